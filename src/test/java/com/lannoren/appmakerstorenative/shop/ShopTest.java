package com.lannoren.appmakerstorenative.shop;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lannoren.appmakerstorenative.AMSApplication;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.stamp.StampGadgetTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The take-away shop (gadget 2, "Shop": Coffee and Bakery), from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static BackendServer server;
    private FragmentActivity shop;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
        System.setProperty(AMSApplication.API_URL, server.baseUrl());
        System.setProperty(AMSApplication.SECURE_API_URL, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void openShop() {
        shop = StampGadgetTest.openGadget("take_away", 2);
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
    }

    @Test
    public void browsesCategoriesAndProducts() {
        assertEquals("Coffee", text(0, R.id.tvTitle));
        list().getChildAt(0).performClick();
        waitFor(() -> "Espresso".equals(text(0, R.id.text)));
        assertEquals("Cappuccino", text(1, R.id.text));
    }

    private RecyclerView list() {
        return shop.findViewById(R.id.rvProducts);
    }

    private String text(int row, int id) {
        View child = list().getChildAt(row);
        TextView view = child == null ? null : child.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    static void waitFor(BooleanSupplier condition) {
        StampGadgetTest.waitFor(condition);
    }
}
