/*
 * Displays the app-locked layout and makes its tappable area open an external page through
 * IntentUtils, passing the hosting activity so the link opens outside this fragment.
 */
package com.lannoren.appmakerstorenative.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.utils.IntentUtils;

public class AppLockedFragment extends BaseAppFragment {

    public static AppLockedFragment newInstance() {
        return new AppLockedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot stays false because the fragment manager attaches the returned view to the
        // container itself; attaching it here as well would add it twice.
        final View root = inflater.inflate(R.layout.fragment_app_locked, container, false);
        root.findViewById(R.id.app_locked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String linkAppLocked = "http://apps.builder.example/pricing_plan";
                IntentUtils.openLink(getActivity(), linkAppLocked);
            }
        });
        return root;
    }
}
