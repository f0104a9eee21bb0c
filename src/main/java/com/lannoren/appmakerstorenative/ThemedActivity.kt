/*
 * Builds the named fragment with the intent's bundle as its arguments and places it in
 * R.id.container on a fresh start, after theming and setting up the action bar. getStartIntent
 * packs the class name and bundle under the same keys that onCreate reads back.
 */
package com.lannoren.appmakerstorenative

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment

/**
 * Hosts any one screen, named by its fragment class, in the app's theme; the screen may set the
 * activity's result.
 */
class ThemedActivity : BaseAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.host_themed)
        initToolbar()
        if (savedInstanceState == null) {
            // With no fragment name the activity stays empty rather than failing; the return only
            // leaves onCreate.
            val fragmentName = intent.getStringExtra(EXTRA_FRAGMENT) ?: return
            val fragment = Fragment.instantiate(this, fragmentName, intent.getBundleExtra(EXTRA_BUNDLE))
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
        }
    }

    companion object {
        private const val EXTRA_FRAGMENT = "fragment_name"
        private const val EXTRA_BUNDLE = "fragment_bundle"

        fun getStartIntent(context: Context, fragmentName: String?, bundle: Bundle?): Intent {
            return Intent(context, ThemedActivity::class.java)
                    .putExtra(EXTRA_FRAGMENT, fragmentName)
                    .putExtra(EXTRA_BUNDLE, bundle)
        }
    }
}
