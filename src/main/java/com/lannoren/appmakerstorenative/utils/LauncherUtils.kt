package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.content.Intent
import com.lannoren.appmakerstorenative.MainActivity

/**
 * Base of the helpers that build notifications leading back into the app.
 */
open class LauncherUtils {

    companion object {

        /**
         * The intent the launcher uses to open the app: it brings the existing task to the front
         * rather than starting a second MainActivity.
         */
        @JvmStatic
        fun getLaunchIntent(context: Context): Intent {
            // Action and category match the launcher's own entry, which is what lets
            // RESET_TASK_IF_NEEDED resume the running task.
            return Intent(context, MainActivity::class.java)
                    .setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
    }
}
