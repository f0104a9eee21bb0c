/*
 * Sets up one gadget screen in a fixed order: theme, base setup, layout, action bar, a title from
 * the gadget, then the intent's fragment on a fresh start only. The companion builds and sends
 * intents aimed at this class.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Hosts a gadget screen under the app's action bar.
 */
open class GadgetActivity : BaseGadgetActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // An override of applyTheme, as in GadgetActivityNoActionBar, puts a theme without an
        // action bar in place here for subclasses that reuse this onCreate.
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gadget)
        initToolbar()
        initBaseUI()
        if (savedInstanceState == null) {
            loadBundleFragment()
        }
    }

    companion object {
        fun getStartIntent(context: Context, fragmentName: String?, bundle: Bundle?): Intent {
            return BaseGadgetActivity.getStartIntent(context, fragmentName, bundle, GadgetActivity::class.java)
        }

        fun start(context: Context, fragmentName: String?, bundle: Bundle?) {
            context.startActivity(getStartIntent(context, fragmentName, bundle))
        }
    }
}
