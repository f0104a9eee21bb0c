package com.lannoren.appmakerstorenative;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;

/**
 * Base of the app's dialogs: a request manager that lives as long as the dialog, and a progress
 * indicator. It sets no layout, so subclasses build their own views or dialogs.
 */
public class BaseDialogFragment extends DialogFragment {

    private final AppSpiceManager mSpiceManager = new AppSpiceManager(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is attached during onCreate, so getActivity is not null. Requests work from
        // here until onDestroy.
        mSpiceManager.start(AMSApplication.get(getActivity()).getApiComponent().getApi());
    }

    public AppSpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    /**
     * The dialog's view, which must exist (between onCreateView and onDestroyView).
     */
    public View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " has no view");
        }
        return view;
    }

    public void startProgress() {
        setProgressVisible(true);
    }

    public void stopProgress() {
        setProgressVisible(false);
    }

    /**
     * Does nothing without a view or a progress view. A dialog built only in onCreateDialog has no
     * getView, so it shows no progress here.
     */
    private void setProgressVisible(boolean visible) {
        View view = getView();
        View progress = view == null ? null : view.findViewById(android.R.id.progress);
        if (progress != null) {
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Stopped before super.onDestroy.
        mSpiceManager.shouldStop();
        super.onDestroy();
    }
}
