/*
 * Lists the user's loyalty points for each take-away gadget. Once the activity exists, gadgets
 * keyed "take_away" are read from the fragment's realm. Only those whose settings give a positive
 * reward and a positive amount are kept, each joined to the user's PointDetails for that gadget
 * from the user realm. The results go into a map keyed by gadget id, which PointsAdapter receives;
 * an empty map shows the empty label instead.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.PointsAdapter;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.PointDetails;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;

import io.realm.Realm;
import io.realm.RealmResults;

public class LoginPointsListFragment  extends BaseAppFragment {

    /**
     * Keyed by gadget id and rebuilt on every onActivityCreated.
     */
    private LongSparseArray<PointsInfo> mPointInfos;
    private PointsAdapter mAdapter;
    private TextView tvNoResults;

    public static LoginPointsListFragment newInstance() {
        Bundle args = new Bundle();
        LoginPointsListFragment fragment = new LoginPointsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_login_points_list, container, false);

        // Uses the platform empty-view id; initTAGadgetNamesMapping toggles it.
        tvNoResults = (TextView) contentView.findViewById(android.R.id.empty);

        final RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.rvPointDetails);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration decoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(decoration);
        // Turned off so the list does not take part in nested scrolling with an enclosing
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        mAdapter = new PointsAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so tvNoResults and mAdapter already exist when the mapping
        // fills them.
        initTAGadgetNamesMapping();

        ActionBarUtils.setTitle(getActivity(), getString(R.string.my_points));
    }

    private void initTAGadgetNamesMapping() {
        mPointInfos = new LongSparseArray<>();
        Realm userRealm = RealmUtils.getUserRealm();
        RealmResults<RealmGadget> realmGadgetList = getRealm()
                .where(RealmGadget.class).equalTo("key", "take_away").findAll();

        for (RealmGadget realmGadget : realmGadgetList) {
            GadgetSettings settings = realmGadget.getSettings();
            // Both values must be above zero and settings must exist; a gadget with reward 10 but
            // amount 0 is left out.
            if (settings != null && settings.getPointsReward() > 0 && settings.getAmountForPoints() > 0 )  {
                PointsInfo pointsInfo = new PointsInfo(realmGadget.getId(), realmGadget.getTitle());
                pointsInfo.setCurrency(realmGadget.getCurrencySymbol());
                pointsInfo.setAmountForPoints(settings.getAmountForPoints());
                pointsInfo.setPointsReward(settings.getPointsReward());

                // findFirst gives null when the user has no record for that gadget, and then
                // pointDetails stays null. copyFromRealm detaches the record so it stays readable
                // after userRealm is closed below.
                PointDetails pointDetails = userRealm.where(PointDetails.class).equalTo("gadgetId", realmGadget.getId()).findFirst();
                if (pointDetails != null) {
                    pointsInfo.setPointDetails(userRealm.copyFromRealm(pointDetails));
                }

                // A repeated gadget id would overwrite the earlier entry, so the map holds one
                // entry per id.
                mPointInfos.put(realmGadget.getId(), pointsInfo);
            }
        }
        // Closed once the loop is done, since this method opened it and only detached copies leave
        // it.
        userRealm.close();

        if (mPointInfos.size() == 0) {
            tvNoResults.setVisibility(View.VISIBLE);
        } else {
            tvNoResults.setVisibility(View.GONE);
        }

        mAdapter.setData(mPointInfos);
    }

    /**
     * Plain holder for one gadget's title, currency, reward rule and the user's optional
     * PointDetails, read by PointsAdapter.
     */
    public static class PointsInfo {

        long id;
        String title;
        String currency;
        PointDetails pointDetails;
        int pointsReward;
        int amountForPoints;

        public PointsInfo(long id, String title) {
            this.id = id;
            this.title = title;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public PointDetails getPointDetails() {
            return pointDetails;
        }

        public void setPointDetails(PointDetails pointDetails) {
            this.pointDetails = pointDetails;
        }

        public int getPointsReward() {
            return pointsReward;
        }

        public void setPointsReward(int pointsReward) {
            this.pointsReward = pointsReward;
        }

        public int getAmountForPoints() {
            return amountForPoints;
        }

        public void setAmountForPoints(int amountForPoints) {
            this.amountForPoints = amountForPoints;
        }
    }
}
