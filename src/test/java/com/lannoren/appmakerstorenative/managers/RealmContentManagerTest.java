/*
 * Checks the Realm persistence rules of RealmContentManager under Robolectric. Each test works on
 * the default Realm, which is opened before the test and closed after it. Test data is built from
 * JSON parsed by the application's Gson with the gadget deserializer, and each test ends by
 * asserting row counts. The tests cover replacing the app content, which gadgets a widget-updates
 * list reports or deletes, deleting gadgets while keeping take-away items, and mapping a gadget
 * key to its item class.
 */
package com.lannoren.appmakerstorenative.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.lannoren.appmakerstorenative.data.gadget_item.ItemClassGenerator;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem;
import com.lannoren.appmakerstorenative.data.network.GadgetDeserializer;
import com.lannoren.appmakerstorenative.data.realm.Banner;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.realm.WidgetUpdates;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class RealmContentManagerTest {

    /** The converter's Gson, as the application's API component builds it. */
    private final Gson gson = GadgetDeserializer.GsonInstance.INSTANCE.getGson().newBuilder()
            .registerTypeAdapter(RealmGadget.class, new GadgetDeserializer()).create();
    /**
     * Every helper and assertion in a test reads and writes this one instance.
     */
    private Realm realm;

    @Before
    public void openRealm() {
        realm = Realm.getDefaultInstance();
    }

    @After
    public void closeRealm() {
        realm.close();
    }

    /**
     * Builds the gadget's JSON from the arguments, with items pasted in as raw JSON, then parses
     * it through the gadget deserializer and stores it through the manager. For example, (1,
     * "information", 10, "[...]") gives
     * {"id":1,"key":"information","updated_at":10,"items":[...]}.
     */
    private void addGadget(long id, String key, long updatedAt, String items) {
        RealmContentManager.INSTANCE.addGadgetToRealm(realm, gson.fromJson("{\"id\":" + id + ",\"key\":\"" + key
                + "\",\"updated_at\":" + updatedAt + ",\"items\":" + items + "}", RealmGadget.class));
    }

    /**
     * Wraps the list as a RealmAppStatus's widget_updates and asks the manager which gadgets need
     * fetching. Only their ids are returned, in a set, so the order the manager returns them in
     * does not matter.
     */
    private Set<Long> updatedIds(String widgetUpdates) {
        RealmAppStatus status = gson.fromJson("{\"widget_updates\":" + widgetUpdates + "}", RealmAppStatus.class);
        Set<Long> ids = new HashSet<>();
        for (WidgetUpdates update : RealmContentManager.INSTANCE.getWidgetUpdates(realm, status)) {
            ids.add(update.getId());
        }
        return ids;
    }

    @Test
    public void appContentKeepsOneRowWithTheNewChildren() {
        // Two updates in a row: the second, which has one banner, must replace the first, which
        // has two.
        RealmContentManager.INSTANCE.updateAppContent(realm,
                gson.fromJson("{\"banners\":[{\"gadget_key\":\"news\"},{\"gadget_key\":\"radio\"}]}", RealmAppContent.class));
        RealmContentManager.INSTANCE.updateAppContent(realm,
                gson.fromJson("{\"banners\":[{\"gadget_key\":\"photo\"}]}", RealmAppContent.class));

        // Exactly one content row and only the new banner remain, so the first update's banners
        // were deleted rather than left behind.
        assertEquals(1, realm.where(RealmAppContent.class).count());
        assertEquals(1, realm.where(Banner.class).count());
        assertEquals(1, realm.where(Banner.class).equalTo("gadgetKey", "photo").count());
    }

    @Test
    public void widgetUpdatesReturnNewAndNewerGadgetsAndDeleteAbsentOnes() {
        // Three gadgets are stored, each updated at 10 and each with one information item.
        addGadget(1, "information", 10, "[{\"id\":11,\"title\":\"A\"}]");
        addGadget(2, "information", 10, "[{\"id\":21,\"title\":\"B\"}]");
        addGadget(3, "information", 10, "[{\"id\":31,\"title\":\"C\"}]");

        // Gadget 1 is newer (20 against 10), gadget 2 is unchanged (10), gadget 4 is not stored
        // locally, and gadget 3 is missing from the list.
        Set<Long> ids = updatedIds("[{\"id\":1,\"updated_at\":20},{\"id\":2,\"updated_at\":10},{\"id\":4,\"updated_at\":5}]");

        // New and newer gadgets come back, including gadget 4 even though its timestamp 5 is older
        // than any stored one. An equal timestamp does not count as an update.
        assertEquals(new HashSet<>(java.util.Arrays.asList(1L, 4L)), ids);
        // Gadget 3, absent from the updates, is deleted together with its information items, which
        // leaves gadgets 1 and 2.
        assertNull(realm.where(RealmGadget.class).equalTo("id", 3L).findFirst());
        assertEquals(0, realm.where(RealmInformationItem.class).equalTo("gadgetId", 3L).count());
        assertEquals(2, realm.where(RealmGadget.class).count());
    }

    @Test
    public void emptyWidgetUpdatesChangeNothing() {
        addGadget(1, "information", 10, "[{\"id\":11,\"title\":\"A\"}]");

        // An empty list reports nothing and deletes nothing, even though gadget 1 is absent from
        // it.
        assertTrue(updatedIds("[]").isEmpty());
        assertEquals(1, realm.where(RealmGadget.class).count());
    }

    @Test
    public void deletingGadgetsLeavesTakeAwayItemsAlone() {
        // One take-away gadget and one information gadget, each with one item.
        addGadget(1, "take_away", 10, "[{\"id\":11,\"name\":\"Pizza\"}]");
        addGadget(2, "information", 10, "[{\"id\":21,\"title\":\"B\"}]");
        assertEquals(1, realm.where(RealmTakeAwayItem.class).count());

        // Realm rejects writes outside a transaction, so deleteAllGadgets runs inside one.
        realm.executeTransaction(r -> RealmContentManager.INSTANCE.deleteAllGadgets(r));

        assertEquals(0, realm.where(RealmGadget.class).count());
        // The take-away item survives the deletion of the gadgets, while the information item is
        // removed.
        assertEquals(1, realm.where(RealmTakeAwayItem.class).count());
        assertEquals(0, realm.where(RealmInformationItem.class).count());
    }

    @Test
    public void itemClassFollowsTheGadgetKey() {
        assertEquals(RealmInformationItem.class, ItemClassGenerator.INSTANCE.getRealmItemClassForGadgetKey("information"));
        assertEquals(RealmTakeAwayItem.class, ItemClassGenerator.INSTANCE.getRealmItemClassForGadgetKey("take_away"));
        // An unknown key maps to null rather than to a default class.
        assertNull(ItemClassGenerator.INSTANCE.getRealmItemClassForGadgetKey("no_such_gadget"));
    }
}
