package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Hosts a gadget screen that brings its own toolbar (the POI details), so the window has no
 * action bar.
 */
class GadgetActivityNoActionBar : GadgetActivity() {

    /**
     * Without an action bar, getSupportActionBar is null, so initToolbar does nothing.
     */
    override fun applyTheme() {
        setTheme(R.style.AppTheme_NoActionBar)
    }

    companion object {
        fun getStartIntent(context: Context, fragmentName: String?, bundle: Bundle?): Intent {
            return BaseGadgetActivity.getStartIntent(context, fragmentName, bundle, GadgetActivityNoActionBar::class.java)
        }

        fun start(context: Context, fragmentName: String?, bundle: Bundle?) {
            context.startActivity(getStartIntent(context, fragmentName, bundle))
        }
    }
}
