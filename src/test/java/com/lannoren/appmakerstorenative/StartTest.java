/*
 * Robolectric tests of the home screen, run against the test backend that BackendTestCase
 * provides. One test checks which gadget titles the home list shows, and the other opens the
 * Events gadget and checks its first screen. Both start from AppTestSupport.launchHome and use
 * waitFor to let asynchronous loading finish before asserting.
 */
package com.lannoren.appmakerstorenative;

import static com.lannoren.appmakerstorenative.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.lannoren.appmakerstorenative.gadgets.events.EventsMainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The program's start: the home screen lists the sample app's gadgets, and a tap opens a gadget.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends BackendTestCase {
    @Test
    public void homeListsGadgetsWithScreensOnly() {
        MainActivity main = AppTestSupport.launchHome();
        RecyclerView list = main.findViewById(R.id.rvGadgets);
        // The adapter is set and filled only after the gadget list has loaded, so asserting any
        // earlier could see no rows at all.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        assertTrue(rowExists(main, "Guide"));
        assertTrue(rowExists(main, "Events"));
        assertFalse("the Like button key has no screen", rowExists(main, "Like us"));
        assertFalse("the ads key has no screen", rowExists(main, "Ads"));
    }

    @Test
    public void tappingAGadgetOpensItsMainFragmentWithItsItems() {
        MainActivity main = AppTestSupport.launchHome();
        Activity events = AppTestSupport.openGadget(main, "Events");

        assertEquals(GadgetActivity.class, events.getClass());
        Fragment shown = ((GadgetActivity) events).getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof EventsMainFragment);
        // The items load asynchronously into the fragment's view. Once the first title appears,
        // the second is asserted without waiting again.
        waitFor(() -> AppTestSupport.hasText(shown.getView(), "Coffee tasting"));
        assertTrue(AppTestSupport.hasText(shown.getView(), "Latte art evening"));
    }

    /**
     * A RecyclerView has child views only for rows on screen, so each position is scrolled to and
     * the looper idled before the visible children are searched. The method returns false only
     * after every position has been tried without a match.
     */
    private static boolean rowExists(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.rvGadgets);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            AppTestSupport.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (AppTestSupport.hasText(list.getChildAt(i), title)) {
                    return true;
                }
            }
        }
        return false;
    }
}
