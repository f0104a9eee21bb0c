/*
 * Stores the signed-in user's profile in the user Realm and offers static helpers to read, replace
 * and clear it. Each helper opens the user Realm, does its work and closes it in a finally block,
 * so callers never hold a Realm instance. updateUser and clear share deleteUsers, which empties
 * the table inside the caller's transaction, so at most one user row remains after either call.
 * getUser returns a detached copy that callers can keep after the Realm is closed.
 */
package com.lannoren.appmakerstorenative.data.user_realm;

import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.realm.EndUserCustomField;
import com.lannoren.appmakerstorenative.data.realm.Photo;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in user's profile as the server returns it (sign-in, sign-up, me.json), kept as the
 * only user of the user Realm.
 */
public class RealmUser extends RealmObject {
    /**
     * Primary key: insertOrUpdate overwrites a row with the same id, and deleteUsers also removes
     * rows with other ids.
     */
    @PrimaryKey
    private long id;
    private String token;
    private String login;
    private String email;
    @SerializedName("contact_email")
    private String contactEmail;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String phone;
    private String address;
    private String zip;
    private String city;
    @SerializedName("country_id")
    private long countryId;
    @SerializedName("country_name")
    private String countryName;
    /**
     * Birth date as sent, yyyy-MM-dd.
     */
    private String birthdate;
    /**
     * Birth date in milliseconds, read from birthdate by RealmUserDeserializer; 0 when unknown.
     */
    private long birth;
    /**
     * Null when the user gave no gender.
     */
    private Boolean female;
    private Photo avatar;
    /**
     * Starts as an empty list; pointDetails does not, which is why deleteCascade checks it for
     * null.
     */
    @SerializedName("custom_fields")
    private RealmList<EndUserCustomField> customFields = new RealmList<>();
    @SerializedName("point_details")
    private RealmList<PointDetails> pointDetails;
    @SerializedName("total_points")
    private int totalPoints;
    @SerializedName("locations_count")
    private int locationsCount;
    @SerializedName("is_team_member")
    private boolean isTeamMember;
    @SerializedName("is_sms_confirmation")
    private boolean isSmsConfirmation;
    /**
     * Linked social accounts; only read from the server reply, not stored.
     */
    @Ignore
    @SerializedName("authentications")
    private List<SocialModel> socialModelsList;

    /**
     * A detached copy of the stored user, or null when nobody is signed in.
     */
    public static RealmUser getUser() {
        Realm realm = RealmUtils.getUserRealm();
        try {
            RealmUser user = realm.where(RealmUser.class).findFirst();
            // copyFromRealm detaches the result, because a managed object can't be read after
            // realm.close() in the finally block; changes to the copy are not saved.
            return user != null ? realm.copyFromRealm(user) : null;
        } finally {
            realm.close();
        }
    }

    public static boolean isUserTeamMember() {
        // Opens and closes the user Realm on every call through getUser; when nobody is signed in,
        // the result is false.
        RealmUser user = getUser();
        return user != null && user.isTeamMember;
    }

    /**
     * Stores the given user in place of the previous one; a null user changes nothing.
     */
    public static void updateUser(RealmUser user) {
        if (user == null) {
            return;
        }
        Realm realm = RealmUtils.getUserRealm();
        try {
            realm.executeTransaction(transactionRealm -> {
                // Deleting and inserting in one transaction means readers see either the old user
                // or the new one, never none or two. Without the delete, a user with a new id
                // would sit beside the old row.
                deleteUsers(transactionRealm);
                transactionRealm.insertOrUpdate(user);
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Removes the stored user with everything it holds.
     */
    public static void clear() {
        Realm realm = RealmUtils.getUserRealm();
        try {
            // Runs deleteUsers as the transaction body; the method reference fits because
            // deleteUsers takes the transaction's Realm.
            realm.executeTransaction(RealmUser::deleteUsers);
        } finally {
            realm.close();
        }
    }

    private static void deleteUsers(Realm realm) {
        for (RealmUser old : realm.where(RealmUser.class).findAll()) {
            // Each user's linked rows go first, since deleting by class removes the user rows
            // without following their links.
            old.deleteCascade();
        }
        realm.delete(RealmUser.class);
    }

    /**
     * Removes the avatar, custom fields and point details; the user row itself stays.
     */
    public void deleteCascade() {
        // The list rows are deleted, not just unlinked; the caller then deletes the user row, as
        // deleteUsers does.
        RealmUtils.deleteNotNull(avatar);
        if (customFields != null) {
            customFields.deleteAllFromRealm();
        }
        if (pointDetails != null) {
            pointDetails.deleteAllFromRealm();
        }
    }

    public long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public long getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getBirthdateStr() {
        return birthdate;
    }

    public long getBirth() {
        return birth;
    }

    public void setBirth(long birth) {
        this.birth = birth;
    }

    /**
     * Returns the boxed value, where null means no gender; unboxing it straight into a boolean
     * throws NullPointerException.
     */
    public Boolean isFemale() {
        return female;
    }

    public Photo getAvatar() {
        return avatar;
    }

    public RealmList<EndUserCustomField> getCustomFields() {
        return customFields;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public int getLocationsCount() {
        return locationsCount;
    }

    public boolean isTeamMember() {
        return isTeamMember;
    }

    public boolean isSmsConfirmation() {
        return isSmsConfirmation;
    }

    public List<SocialModel> getSocialModelsList() {
        return socialModelsList;
    }
}
