/*
 * Describes a payment method by an alias and a display name, and holds the known alias strings as
 * constants. getPaymentSolutionNameByType turns a type string into its localized name from string
 * resources and returns null for any other string. toString returns the name, so the object can be
 * shown directly in list widgets. offlineList groups four of the types: invoice, cash, card on
 * delivery and card by phone.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.process_order

import android.content.Context

import com.lannoren.appmakerstorenative.R

class PaymentSolution(var alias: String?=null, var name:String?=null) {

    companion object {
        const val MIDTRANS ="midtrans"
        const val PAYPAL="paypal"
        const val POINTS="points"
        const val STRIPE="stripe"
        const val CASH="cash"
        const val CARD_DELIVERY="card_delivery"
        const val AUTHORIZENET="authorizenet"
        const val CARD_PHONE="card_phone"
        const val INVOICE="invoice"


        /**
         * Lookups compare against these exact strings, so a new type in this group must be added
         * here.
         */
        val offlineList = listOf(INVOICE, CASH, CARD_DELIVERY, CARD_PHONE)

        /**
         * The match is exact and case-sensitive, so "Stripe" returns null while "stripe" returns
         * the Stripe name.
         */
        fun getPaymentSolutionNameByType(context: Context, type: String): String? {
            return when (type) {
                MIDTRANS -> context.getString(R.string.take_away_payment_names_midtrans)
                PAYPAL -> context.getString(R.string.take_away_payment_names_paypal)
                POINTS -> context.getString(R.string.take_away_payment_names_points)
                STRIPE -> context.getString(R.string.take_away_payment_names_stripe)
                CASH -> context.getString(R.string.take_away_payment_names_cash)
                CARD_DELIVERY -> context.getString(R.string.take_away_payment_names_card_delivery)
                AUTHORIZENET -> context.getString(R.string.take_away_payment_names_auth_net)
                CARD_PHONE -> context.getString(R.string.take_away_payment_names_card_phone)
                INVOICE -> context.getString(R.string.take_away_payment_names_invoice)
                else -> null
            }
        }
    }

    /**
     * A null name gives an empty row instead of the text "null".
     */
    override fun toString(): String {
        return name?:""
    }
}
