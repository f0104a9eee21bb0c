/*
 * Shows one of two legal texts on a screen hosted by ThemedActivity, chosen by an int argument.
 * showStartDialog decides whether the user gets a choice: it offers a selector only when the
 * stored app status holds non-blank text, and otherwise opens the privacy policy directly.
 * startInActivity packs the type into the argument bundle, and onViewCreated reads it back to set
 * the action bar title and fill the single TextView.
 */
package com.lannoren.appmakerstorenative.fragments.privacy_policy

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.ThemedActivity
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus
import com.lannoren.appmakerstorenative.utils.AssetUtils
import com.lannoren.appmakerstorenative.view.ActionBarUtils
import org.jetbrains.anko.selector

class PrivacyPolicyFragment : BaseAppFragment() {

	companion object {
		const val ARG_TYPE = "arg_type"
		const val TYPE_USER_AGREEMENT = 0
		const val TYPE_PRIVACY_POLICY = 1

		fun startInActivity(context: Context, type: Int) {
			val args = Bundle().apply { putInt(ARG_TYPE, type) }
			val fragmentName = PrivacyPolicyFragment::class.java.name
			context.startActivity(ThemedActivity.getStartIntent(context, fragmentName, args))
		}

		fun showStartDialog(context: Context) {
			val status = RealmAppStatus.getInstance()
			val hasUserAgreement = !status.privacyPolicyText.isNullOrBlank()
			if (hasUserAgreement) {
				context.selector(null, listOf(
						context.getString(R.string.privacy_policy),
						context.getString(R.string.user_agreement)
				)) { _, position ->
					when (position) {
						0 -> startInActivity(context, TYPE_PRIVACY_POLICY)
						1 -> startInActivity(context, TYPE_USER_AGREEMENT)
					}
				}
			} else startInActivity(context, TYPE_PRIVACY_POLICY)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Arguments must be present, as startInActivity guarantees; a bundle without ARG_TYPE
		// reads as 0, which selects TYPE_USER_AGREEMENT.
		val arguments = arguments!!
		val type = arguments.getInt(ARG_TYPE)
		val privacyPolicyText = when (type) {
			TYPE_USER_AGREEMENT -> {
				ActionBarUtils.setTitle(activity, getString(R.string.user_agreement))
				RealmAppStatus.getInstance().privacyPolicyText
			}
			TYPE_PRIVACY_POLICY -> {
				ActionBarUtils.setTitle(activity, getString(R.string.privacy_policy))
				// The privacy policy text comes from the bundled asset, not from the stored app
				// status.
				AssetUtils.readAssetToString(activity!!, "eula.txt")
			}
			else -> null
		}

		// An unknown type leaves the title unchanged and sets the text to null.
		this.view!!.findViewById<TextView>(R.id.tvText).text = privacyPolicyText
	}
}
