/*
 * Loads take-away tab items for a widget, using the Realm copy when its updatedAt equals the
 * widget's recorded update time and otherwise fetching from the service. A fresh result is stamped
 * with the widget id and that update time, then stored in place of any earlier cached entry. The
 * next call with an unchanged update time therefore skips the network.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.TakeAwayTabsGadgetItems;
import com.lannoren.appmakerstorenative.data.realm.WidgetUpdates;

import io.realm.Realm;

public class TakeAwayTabsItemsRequest extends BaseRetrofitRequest<TakeAwayTabsGadgetItems> {

    private long widgetId;

    public TakeAwayTabsItemsRequest(long widgetId) {
        this.widgetId = widgetId;
    }

    @Override
    public TakeAwayTabsGadgetItems loadDataFromNetwork() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        TakeAwayTabsGadgetItems tabsItems;
        try {
            WidgetUpdates widgetUpdates = realm.where(WidgetUpdates.class).equalTo("id", widgetId).findFirst();
            TakeAwayTabsGadgetItems savedTabsItems = realm.where(TakeAwayTabsGadgetItems.class).equalTo("id", widgetId).findFirst();
            // Cached copy is still current for this widget's update time
            if (widgetUpdates != null && savedTabsItems != null && savedTabsItems.getUpdatedAt() == widgetUpdates.getUpdatedAt()) {
                // A detached copy stays usable after the realm is closed in the finally block.
                return realm.copyFromRealm(savedTabsItems);
            }

            tabsItems = getService().getTakeAwayTabsItems(widgetId);
            // Without a WidgetUpdates record there is no time to compare against later, so the
            // fetched result is returned without being cached.
            if (widgetUpdates != null) {
                tabsItems.setId(widgetId);
                tabsItems.setUpdatedAt(widgetUpdates.getUpdatedAt());
                realm.executeTransaction(transactionRealm -> {
                    // This clears every cached entry, not just this widget's, so only one widget's
                    // tabs are kept; for example, caching widget 7 drops widget 5's copy.
                    transactionRealm.delete(TakeAwayTabsGadgetItems.class);
                    transactionRealm.insertOrUpdate(tabsItems);
                });
            }
        } finally {
            realm.close();
        }
        return tabsItems;
    }
}
