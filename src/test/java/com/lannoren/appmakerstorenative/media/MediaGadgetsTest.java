package com.lannoren.appmakerstorenative.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.GadgetActivity;
import com.lannoren.appmakerstorenative.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaGadgetsTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
        System.setProperty(AMSApplication.API_URL, server.baseUrl());
        System.setProperty(AMSApplication.SECURE_API_URL, server.baseUrl());
        System.setProperty("ams.youtube_api_url", server.baseUrl() + "/");
        System.setProperty("ams.flickr_api_url", server.baseUrl());
        System.setProperty("ams.facebook_graph_url", server.baseUrl() + "/graph");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private Activity open(String key, long gadgetId) {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> io.realm.Realm.getDefaultInstance().where(com.lannoren.appmakerstorenative.data.realm.RealmGadget.class).count() > 0);
        Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("SERVICE " + service);
        if (service != null) Robolectric.buildService(com.lannoren.appmakerstorenative.GadgetUpdateService.class, service).create().startCommand(0, 1);
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idle(); try { Thread.sleep(50); } catch (InterruptedException e) { } }
        io.realm.Realm r = io.realm.Realm.getDefaultInstance();
        System.out.println("COUNTS photo=" + r.where(com.lannoren.appmakerstorenative.data.gadget_item.RealmPhotoItem.class).count()
            + " forecast=" + r.where(com.lannoren.appmakerstorenative.data.gadget_item.RealmForecastItem.class).count()
            + " gadgets=" + r.where(com.lannoren.appmakerstorenative.data.realm.RealmGadget.class).count()
            + " gi=" + r.where(com.lannoren.appmakerstorenative.data.realm.RealmGadgetItem.class).count());
        Intent intent = com.lannoren.appmakerstorenative.GadgetTransactionImpl.Companion.getStartIntent(main, key, gadgetId, 0, false);
        return Robolectric.buildActivity(GadgetActivity.class, intent).setup().get();
    }

    @Test
    public void experiment() {
        String[] keys = {"forecast", "you_tube", "aparat", "facebook", "flickr", "instagram", "photo", "blog"};
        long[] ids = {25, 21, 22, 23, 24, 16, 12, 9};
        for (int k = 0; k < keys.length; k++) {
            String t = keys[k];
            try {
                Activity a = open(t, ids[k]);
                for (int i = 0; i < 40; i++) { shadowOf(Looper.getMainLooper()).idle(); try { Thread.sleep(50); } catch (InterruptedException e) { } }
                System.out.println("==== " + t);
                dump(a.getWindow().getDecorView(), "");
            } catch (Throwable e) {
                System.out.println("==== " + t + " FAILED");
                e.printStackTrace(System.out);
            }
        }
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        System.out.println(indent + v.getClass().getSimpleName() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ");
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met", condition.getAsBoolean());
    }
}
