/*
 * Declares what the take-away order screen must provide to the code driving it. That covers
 * filling drop-downs, payment solutions and custom fields from GadgetSettings, and showing price,
 * tax, discount and delivery texts. It also covers opening the delivery, discount and finish
 * screens and showing alerts and dialogs. It exposes the form's current input (payment solution,
 * custom fields, drop-downs, additional text) and validation checks, so the caller can read and
 * check the form without touching widgets.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import com.lannoren.appmakerstorenative.base.GadgetMvpView
import com.lannoren.appmakerstorenative.data.entity.DeliveryLocation
import com.lannoren.appmakerstorenative.data.network.AppSpiceManager
import com.lannoren.appmakerstorenative.data.realm.Discount
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings

interface TakeAwayProcessOrderView : GadgetMvpView{

    fun initDropDowns(settings: GadgetSettings)

    fun setAdditionalDiscountVisible(visible: Boolean)

    fun updatePaymentSolutionsSpinner(allAvailable: Boolean)

    fun showPrivacyPolicyDialog(mPrivacyPolicyText: String, okUnit: () -> Unit)

    fun setTotalPayText(totalPriceWithText: String)

    fun initAndShowCustomFields(settings: GadgetSettings)

    fun setDiscountText(totalDiscountWithCurrency: String)

    fun startDeliveryChooserFragment(deliveryType: String?, deliveryLocation: DeliveryLocation?)

    val singleThreadSpiceManager: AppSpiceManager

    fun openDiscountsChooser(discounts: List<Discount>)

    fun openFinishFragment(deliveryAddress: String?)

    fun showDiscountNotSelectedAlert()

    fun initPaymentSolutions(settings: GadgetSettings)

    fun getCurrentPaymentSolution(): String

    fun setDeliveryPriceText(deliveryPrice: String)

    fun setOrderTotalText(totalOrderWithCurrency: String)

    fun setTaxesTexts(taxTitle: String?, taxAmount: String, taxPercent: Float)

    fun setAdditionalDiscountText(discountValue: String)

    /**
     * The result is nullable, so callers must handle null as well as an empty map.
     */
    fun getCustomFieldsValues(): Map<Long, String>?

    fun showAdditionalTextBlock()

    fun getAdditionalTextBlock(): String

    fun showLoginDialog(goToLogin: Boolean)

    fun showLackOfPointsDialog(availablePoints: Int)

    /**
     * The isDelivery flag selects which drop-downs are updated and summed, and the call returns a
     * Double amount.
     */
    fun updateDropDownsAndGetAmount(isDelivery: Boolean): Double

    /**
     * Both keys and values are Long ids, and a value may be null.
     */
    fun getDropDownsValues(isDelivery: Boolean): Map<Long, Long?>

    fun showAdditionalDiscountsChooser()

    fun validateEditTexts(): Boolean

    fun validateDropDowns(isDelivery: Boolean): Boolean

    fun showDeliveryTypeNotSelectedAlert()

    fun hideDeliveryTypes()
}
