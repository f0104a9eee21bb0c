/*
 * Derives rating data for information items from Realm: a gadget's rating image URL, an average
 * score for display, and whether the signed-in user has already rated an item.
 */
package com.lannoren.appmakerstorenative.gadgets.information

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem
import com.lannoren.appmakerstorenative.data.realm.InfoRating
import com.lannoren.appmakerstorenative.data.realm.RatedInfoItem
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser
import com.lannoren.appmakerstorenative.data.user_realm.UserToken
import io.realm.Realm
import kotlin.math.roundToInt

object RatingBarUtils {
    fun getImageUrl(realm: Realm, gadgetId: Long): String? {
        return realm.where(RealmGadget::class.java)
                .equalTo("id", gadgetId)
                .findFirst()
                ?.ratingImage
    }

    fun getAverageRating(ratings: List<InfoRating>?): Int {
        // Null or empty lists count as 1, the lowest value this method returns.
        if (ratings == null || ratings.isEmpty()) {
            return 1
        }

        var rating = 0
        for (infoRating in ratings) {
            rating += infoRating.rate
        }

        // Rounded mean with a floor of 1; e.g. rates 4, 5 and 5 sum to 14, 14/3 ≈ 4.67 rounds to
        // 5, while all zeros give 1.
        rating = (rating / ratings.size.toFloat()).roundToInt()
        return Math.max(rating, 1)
    }

    fun isItemRated(realm: Realm, itemId: Long): Boolean {
        val realmAppStatus = RealmAppStatus.getInstance()

        // Only with protection on and an authorized user; otherwise the item counts as unrated.
        if (realmAppStatus.isProtection && UserToken.isAuthorized()) {
            val user = RealmUser.getUser()
            if (user != null) {
                val userId = user.id
                // First checks the user's RatedInfoItem record for this id, then falls back to a
                // rating by this user stored on the item itself.
                if (realm.where(RatedInfoItem::class.java)
                                .equalTo("userId", userId)
                                .equalTo("ratedItemsIds.value", itemId)
                                .findFirst() != null) {
                    return true
                }

                return realm.where(RealmInformationItem::class.java)
                        .equalTo("id", itemId)
                        .equalTo("ratings.userId", userId)
                        .findFirst() != null
            }
        }

        return false
    }
}
