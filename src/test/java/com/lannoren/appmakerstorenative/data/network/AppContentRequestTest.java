/*
 * Robolectric tests that run the app-content request through AppSpiceManager against the test
 * backend and check its two outcomes. On success the listener receives the content, and Realm then
 * holds one status row, one content row and one gadget row per gadget of that content. On failure,
 * with the api pointed at a path the backend does not serve, the ErrorRequestListener gets the
 * HTTP status and the server's error message. Each test builds an activity, starts the manager
 * with an api, executes the request, waits until the listener has filled an atomic holder, and
 * then asserts.
 */
package com.lannoren.appmakerstorenative.data.network;

import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.BackendTestCase;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.request.AppContentRequest;
import com.lannoren.appmakerstorenative.data.realm.RealmAppContent;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class AppContentRequestTest extends BackendTestCase {
    @Test
    public void contentRequestStoresStatusAndContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSpiceManager spiceManager = new AppSpiceManager();
        // The manager is started with the api from the application's component before any request
        // is executed.
        spiceManager.start(AMSApplication.get(activity).getApiComponent().getApi());
        // A holder the anonymous listener can set, since captured locals must be effectively
        // final; the wait below polls it.
        AtomicReference<RealmAppContent> result = new AtomicReference<>();
        spiceManager.execute(new AppContentRequest(activity), new RequestListener<RealmAppContent>() {
            @Override
            public void onRequestSuccess(RealmAppContent content) {
                result.set(content);
            }

            @Override
            public void onRequestFailure(Throwable throwable) {
                // Any failure becomes an AssertionError instead of leaving the holder empty.
                throw new AssertionError(throwable);
            }
        });
        waitFor(() -> result.get() != null);

        Realm realm = Realm.getDefaultInstance();
        assertEquals(1, realm.where(RealmAppStatus.class).count());
        assertEquals(1, realm.where(RealmAppContent.class).count());
        assertTrue(realm.where(RealmAppContent.class).findFirst().getGadgets().size() > 20);
        // The content's gadget count equals the number of stored gadgets, so no gadget is stored
        // twice or left over from elsewhere.
        assertEquals(realm.where(RealmAppContent.class).findFirst().getGadgets().size(), realm.where(RealmGadget.class).count());
        // The gadget is looked up by its key field, not by position.
        RealmGadget information = realm.where(RealmGadget.class).equalTo("key", "information").findFirst();
        assertNotNull(information);
        assertTrue(information.getItems().size() > 0);
        // A Realm from getDefaultInstance is reference counted and has to be closed.
        realm.close();
    }

    @Test
    public void failingStatusReachesTheListenerWithTheServersMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A new ApiComponent is built while the property points under /gone, so its api carries
        // that prefix, as the asserted message shows. The property is reset right after; the
        // component already built keeps the prefix.
        System.setProperty(AMSApplication.API_URL, server.baseUrl() + "/gone");
        AppSpiceManager spiceManager = new AppSpiceManager();
        spiceManager.start(new AMSApplication.ApiComponent().getApi());
        System.setProperty(AMSApplication.API_URL, server.baseUrl());
        AtomicReference<String> message = new AtomicReference<>();
        AtomicReference<Integer> status = new AtomicReference<>();
        spiceManager.execute(new AppContentRequest(activity), new ErrorRequestListener<RealmAppContent>() {
            @Override
            public void onRequestSuccess(RealmAppContent content) {
                throw new AssertionError("no content expected");
            }

            @Override
            public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                status.set(statusCode);
                message.set(errorResponse.error.message);
            }

            @Override
            public void onNoNetwork() {
                // The backend answered with a 404, so the no-network branch must not be taken.
                throw new AssertionError("the server answered");
            }
        });
        waitFor(() -> message.get() != null);

        assertEquals(404, (int) status.get());
        // The message is passed as the assertion text so a failure shows it. The path shows the
        // status call is the one that failed.
        assertTrue(message.get(), message.get().startsWith("Not found: GET /gone/native/api/v17/apps/YOUR_APP_UID/status.json"));
    }
}
