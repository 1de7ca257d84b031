/*
 * Tests the Regions screen as launched from the home screen, against the stub. It covers the
 * special lists and regions in its list, which screen each tap opens, driver restriction messages,
 * stands on shift, the status panel, the menu and the notification launch. Offers are dropped
 * before every test so no offer screen takes the first started intent. Most tests tap a row, wait
 * for the request and reply, then read the rows of the screen Regions started.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.braladex.taxi.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import core.AppContext;
import ui.Settings;

/** Regions as the host starts it, against the stand-in. */
public class RegionsTest extends Harness {
    /**
     * The eight special list rows, which come before the regions.
     */
    private static final List<String> SPECIAL = Arrays.asList("Текущие", "Ближайшие", "Предварительные", "Межгород",
            "Все", "Нераспределённые", "Свободные", "Мои предварительные");

    @Before
    public void noOffers() {
        drop("ExtraWork", "Prepayment");
    }

    private static ListView regionList(Regions regions) {
        return regions.findViewById(R.id.regionList);
    }

    /** The rows of the screen Regions opened; then the driver comes back to Regions. */
    private List<String> openedRows(Regions regions, Class<? extends Orders> screen) {
        // Pausing first mirrors the host, which pauses Regions before the new screen starts.
        // Resuming afterwards lets the next tap act on an active Regions.
        regionsController.pause();
        List<String> rows = rows((ListView) opened(regions, screen).findViewById(android.R.id.list));
        regionsController.resume();
        return rows;
    }

    /**
     * Ids passed here must exist: past the last Order, item returns null and getAttribute throws.
     */
    private Element order(String id) {
        for (int i = 0; ; i++) {
            Element o = (Element) stub.world.getElementsByTagName("Order").item(i);
            if (o.getAttribute("id").equals(id)) return o;
        }
    }

    @Test
    public void startShowsSpecialListsAndRegions() throws Exception {
        Regions regions = startRegions();
        List<String> rows = rows(regionList(regions));
        // The first eight rows are the special lists; the rest are the world's top regions in
        // order.
        assertEquals(SPECIAL, rows.subList(0, 8));
        assertEquals(Arrays.asList("Центр", "Северный", "Аэропорт"), rows.subList(8, rows.size()));
        // The action bar subtitle shows the connection state.
        assertEquals("на связи", regions.getSupportActionBar().getSubtitle());
    }

    @Test
    public void listOrRegionOpensOrders() throws Exception {
        Regions regions = startRegions();
        // A list tap sends an update for that list, and Orders opens only after the reply, hence
        // the wait for a started intent.
        tap(regionList(regions), "Ближайшие");
        await(() -> shadowOf(regions).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList("Ленина 5 → Вокзал — 250"), openedRows(regions, Orders.class));

        tap(regionList(regions), "Северный");
        await(() -> shadowOf(regions).peekNextStartedActivity() != null);
        // A region lists the orders of its area, here two of them.
        assertEquals(Arrays.asList("Садовая 12 → Аэропорт — 900", "Вокзал → Заречье — 2500"), openedRows(regions, Orders.class));
    }

    @Test
    public void ordersOpenOnlyForTheAskedListAndItsRule() throws Exception {
        Regions regions = startRegions();
        // Changing the session's list before the reply comes makes the reply belong to another
        // list.
        tap(regionList(regions), "Межгород");
        AppContext.session.orderType = ui.OrderType.DriverFreeOrders;
        awaitStatus();
        // So nothing opens for it.
        assertNull(shadowOf(regions).getNextStartedActivity());
        // The next plain update asks for the session's current list, and that reply opens Orders.
        AppContext.client.requestUpdate(false);
        awaitStatus();
        assertEquals(Arrays.asList("Вокзал → Заречье — 2500"), openedRows(regions, Orders.class));

        // Order 102 is taken out of every list, so My preorders gets no orders.
        order("102").setAttribute("lists", "");
        tap(regionList(regions), "Мои предварительные");
        awaitStatus();
        // An empty My preorders opens no screen.
        assertNull(shadowOf(regions).getNextStartedActivity());

        // Removing the whole Orders element leaves the world with no orders at all.
        stub.world.getDocumentElement().removeChild(stub.world.getElementsByTagName("Orders").item(0));
        tap(regionList(regions), "Все");
        awaitStatus();
        // All still opens, showing an empty list.
        assertEquals(Arrays.asList(), openedRows(regions, Orders.class));
    }

    @Test
    public void restrictedDriverGetsTheMessageForRefusedLists() throws Exception {
        // A rest status reason makes Regions refuse these lists with a toast of exactly that text,
        // instead of requesting them.
        driver().setAttribute("restStatusReason", "Смена заблокирована");
        Regions regions = startRegions();
        for (String refused : Arrays.asList("Ближайшие", "Все", "Северный", "Предварительные")) {
            // Reset so each check reads only the toast from this tap.
            ShadowToast.reset();
            tap(regionList(regions), refused);
            assertEquals("Смена заблокирована", ShadowToast.getTextOfLatestToast());
        }
        // The preorders-only flag lets both preorder lists through while the restriction stays.
        driver().setAttribute("canShowPreordersOnly", "1");
        tap(regionList(regions), "Мои предварительные");
        await(() -> shadowOf(regions).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList("Садовая 12 → Аэропорт — 900"), openedRows(regions, Orders.class));
        tap(regionList(regions), "Предварительные");
        await(() -> shadowOf(regions).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList("Садовая 12 → Аэропорт — 900"), openedRows(regions, Orders.class));
    }

    @Test
    public void currentOpensTheOrderOrTheCurrentOrders() throws Exception {
        Regions regions = startRegions();
        // With one current order, Текущие opens that order directly.
        tap(regionList(regions), "Текущие");
        assertEquals(Arrays.asList("Мира 1 → Парковая 7 — 300"), openedRows(regions, CurrentOrder.class));

        // A second current order makes Текущие open the list of current orders instead.
        order("101").setAttribute("current", "1");
        tap(regionList(regions), "Все");
        awaitStatus();
        // Requesting All only refreshes the session from the stub; the Orders intent it starts is
        // discarded here.
        shadowOf(regions).getNextStartedActivity();
        tap(regionList(regions), "Текущие");
        assertEquals(2, openedRows(regions, CurrentOrders.class).size());
    }

    @Test
    public void longPressOpensSubregions() throws Exception {
        Regions regions = startRegions();
        ListView list = regionList(regions);
        // The listener is called directly. Центр has no subregions, so nothing opens, while
        // Северный opens its one subregion.
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(list).indexOf("Центр"), 0);
        assertNull(shadowOf(regions).getNextStartedActivity());
        list.getOnItemLongClickListener().onItemLongClick(list, null, rows(list).indexOf("Северный"), 0);
        assertEquals(Arrays.asList("Вокзал"), openedRows(regions, Subregions.class));
    }

    @Test
    public void onShiftTheStandRowEntersAStand() throws Exception {
        // With status 1 the stand row shows in place of the status panel.
        driver().setAttribute("status", "1");
        Regions regions = startRegions();
        GridView stands = regions.findViewById(R.id.filterGrid);
        assertEquals(View.VISIBLE, stands.getVisibility());
        assertEquals(View.GONE, regions.findViewById(R.id.statusPanel).getVisibility());
        assertEquals(Arrays.asList("Вкз", "Аэр"), rows(stands));
        // Here the column count equals the number of stands.
        assertEquals(2, stands.getNumColumns());

        tap(stands, "Аэр");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm title puts the question and the stand's short name on two lines.
        assertEquals("Встать в стоянку\nАэр?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming sends the entry; the session reports stand 4 only after the stub's reply.
        await(() -> AppContext.session.currentStandId == 4);
        // Tapping the stand the driver already holds opens no new dialog.
        tap(stands, "Аэр");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void statusPanelFollowsTheTariffStatus() throws Exception {
        Regions regions = startRegions();
        com.google.android.material.button.MaterialButton status = regions.findViewById(R.id.statusButton);
        // The first tariff status shows the VIP planned-end text along with the unlimit button.
        await(() -> status.getText().toString().equals(regions.getString(R.string.plannedWorkEndVip)));
        assertEquals(View.VISIBLE, regions.findViewById(R.id.unlimitButton).getVisibility());

        Element tariff = (Element) stub.world.getElementsByTagName("Tariff").item(0);
        // A changed tariff status in the world reaches the screen once Regions asks again.
        tariff.setAttribute("EntryTariffStatus", "3");
        // Pause then resume makes Regions ask again; the panel then shows the silver status and
        // hides the unlimit button.
        regionsController.pause().resume();
        await(() -> status.getText().toString().equals("Статус смены: серебряный"));
        assertEquals(View.GONE, regions.findViewById(R.id.unlimitButton).getVisibility());
    }

    @Test
    public void menuCreatesAnOrderAndOpensScreens() throws Exception {
        Regions regions = startRegions();
        Menu menu = shadowOf(regions).getOptionsMenu();
        // Menu item 12 starts phone entry for a new order.
        regions.onOptionsItemSelected(menu.findItem(12));
        await(() -> shadowOf(regions).peekNextStartedActivity() != null);
        regionsController.pause();
        OrderPhoneEdit phone = opened(regions, OrderPhoneEdit.class);
        ((EditText) phone.findViewById(R.id.phone)).setText("+7 900 123-45-67");
        // Confirming the phone creates an order, which the stub then lists under All with cost 0.
        phone.findViewById(R.id.confirm).performClick();
        regionsController.resume();
        tap(regionList(regions), "Все");
        await(() -> shadowOf(regions).peekNextStartedActivity() != null);
        assertTrue(openedRows(regions, Orders.class).contains("Заказ по телефону +7 900 123-45-67 — 0"));

        // Items 10 and 13 start the statistics and settings screens.
        regions.onOptionsItemSelected(menu.findItem(10));
        assertEquals(DriversAtSubareasStatistics.class.getName(), shadowOf(regions).getNextStartedActivity().getComponent().getClassName());
        regions.onOptionsItemSelected(menu.findItem(13));
        assertEquals(Settings.class.getName(), shadowOf(regions).getNextStartedActivity().getComponent().getClassName());
        // A new column count is read when Regions resumes.
        PreferenceManager.getDefaultSharedPreferences(regions).edit().putString("columnCount", "3").commit();
        // visible attaches the window so the grid's column count can be read.
        regionsController.pause().resume().visible();
        await(() -> ((GridView) regions.findViewById(R.id.regionGrid)).getNumColumns() == 3);

        // Back starts a HOME intent and finishes Regions.
        regions.onBackPressed();
        assertTrue(shadowOf(regions).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(regions.isFinishing());
    }

    @Test
    public void notificationOpensTheNearOrders() throws Exception {
        // A proposed-order extra makes Regions open the near orders by itself once connected.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("NotificationProposedOrderId", 5);
        Regions regions = startRegions(launch);
        await(() -> shadowOf(regions).peekNextStartedActivity() != null);
        assertEquals(Arrays.asList("Ленина 5 → Вокзал — 250"), openedRows(regions, Orders.class));
    }
}
