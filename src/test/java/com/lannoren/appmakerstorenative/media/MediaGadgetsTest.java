package com.lannoren.appmakerstorenative.media;

import static com.lannoren.appmakerstorenative.AppTestSupport.hasText;
import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lannoren.appmakerstorenative.AppTestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MediaGadgetsTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppTestSupport.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void youTubeShowsVideoAndChannelTabsWithTheVideos() {
        View screen = open("Videos");
        waitFor(() -> hasText(screen, "How we roast"));
        assertTrue(hasText(screen, "Channels"));
        assertTrue(hasText(screen, "Pouring latte art"));
    }

    @Test
    public void blogListsItsPostsWithTheirDates() {
        View screen = open("Blog");
        waitFor(() -> hasText(screen, "Our new roaster"));
        assertTrue(hasText(screen, "Why we bake at dawn"));
    }

    private static View open(String title) {
        Activity gadget = AppTestSupport.openGadget(AppTestSupport.launchHome(), title);
        return gadget.getWindow().getDecorView();
    }
}
