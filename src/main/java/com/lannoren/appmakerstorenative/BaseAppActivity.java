package com.lannoren.appmakerstorenative;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lannoren.appmakerstorenative.utils.AppThemeUtilsKt;

/**
 * Base of the app's activities: theme and action bar in the app's colours, up navigation, and
 * back presses offered first to the fragment in R.id.container.
 */
public abstract class BaseAppActivity extends AppCompatActivity {

    /**
     * Set only from outside, through setPoppingBackStack.
     */
    private boolean mPoppingBackStack;

    /**
     * True while the activity pops its back stack by itself, so the screens popped meanwhile can
     * skip their setup.
     */
    public boolean isPoppingBackStack() {
        return mPoppingBackStack;
    }

    public void setPoppingBackStack(boolean poppingBackStack) {
        mPoppingBackStack = poppingBackStack;
    }

    /**
     * Has to be called before super.onCreate, so that every view is inflated with the theme.
     */
    public void applyTheme() {
        setTheme(R.style.AppTheme);
    }

    /**
     * Called after setContentView: colours the action bar with the app's palette (the main one
     * for MainActivity) and shows the up arrow on every screen but the first of the task.
     */
    public void initToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(AppThemeUtilsKt.getThemedPrimaryColor(this)));
            actionBar.setDisplayHomeAsUpEnabled(!isTaskRoot());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves exactly like back, so the container fragment is asked first, and up never
        // starts a parent activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Only the fragment in R.id.container is asked. If it returns false, or is not a listener,
        // the activity pops its back stack or finishes as usual.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof OnBackPressedListener && ((OnBackPressedListener) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
