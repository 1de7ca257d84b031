/*
 * Drives the shift-start screens under Robolectric in two ways. Most tests open
 * PlannedWorkEndActivity or DriverUnlimitAndStartWork from a Regions button while the
 * DispatchServer in stub answers. They then wait for AppContext.session.workState to become 1 and
 * check what that server recorded. The rest close the server and feed PlannedWorkEndActivity their
 * own type-93 XmlMessage through withParams, which tests only the screen's hour arithmetic, toasts
 * and dialogs.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

import core.AppContext;
import driver.orders.XmlMessage;

/** Starting a shift from the screens Regions opens, against the stand-in. */
public class ShiftTest extends Harness {
    @Before
    public void noOffers() {
        drop("ExtraWork", "Prepayment");
    }

    private <T extends BaseActivity> T openFromRegions(int button, Class<T> screen) throws Exception {
        Regions regions = startRegions();
        await(() -> regions.findViewById(button).getVisibility() == View.VISIBLE);
        regions.findViewById(button).performClick();
        // Regions is paused as launching the next screen would leave it, so a test can resume it
        // later and check what it shows on return.
        regionsController.pause();
        return opened(regions, screen);
    }

    private static void chooseOffer(DriverUnlimitAndStartWork screen, int offer) {
        ListView list = screen.findViewById(R.id.offerList);
        // Offers count from 0, but row 0 is not an offer (in the unlimit test it shows the active
        // unlimit's time left), hence offer + 1. The freshly built row view's own click listener
        // selects it.
        list.getAdapter().getView(offer + 1, null, list).performClick();
        screen.findViewById(R.id.driver_button_OK).performClick();
    }

    @Test
    public void plannedWorkEndStartsTheShift() throws Exception {
        drop("Services");
        Element params = (Element) stub.world.getElementsByTagName("WorkEnd").item(0);
        // Status 0 is none of the statuses the warning test covers; this test expects confirming
        // six hours to finish the screen without a dialog.
        params.setAttribute("EntryTariffStatus", "0");
        PlannedWorkEndActivity screen = openFromRegions(R.id.statusButton, PlannedWorkEndActivity.class);
        await(() -> screen.findViewById(R.id.help_text).getVisibility() == View.INVISIBLE);
        NumberPicker picker = screen.findViewById(R.id.hours_picker);
        assertEquals(12, picker.getMaxValue());
        picker.setValue(6);
        screen.findViewById(R.id.confirm_button).performClick();
        assertTrue(screen.isFinishing());
        await(() -> AppContext.session.workState == 1);
        // The server stores field 1 of the start request unchanged as endTime, so the app must
        // send startTime plus 6 × 3,600,000 = 21,600,000 ms.
        assertEquals(String.valueOf(screen.startTime + 6 * 3600000L), driver().getAttribute("endTime"));
        regionsController.resume();
        assertEquals(View.VISIBLE, regionsController.get().findViewById(R.id.filterGrid).getVisibility());
    }

    /** The parameters as event 93 brings them, with the stand-in gone so that nothing else arrives. */
    private PlannedWorkEndActivity withParams(String attributes, String children) {
        stub.close();
        PlannedWorkEndActivity screen = Robolectric.buildActivity(PlannedWorkEndActivity.class).setup().get();
        // 135 is the key under which the server puts the WorkEnd XML in its type-93 reply, so this
        // looks like that reply decoded. Each test adds only the attributes it varies to
        // MaxWorkCount 12.
        XmlMessage params = new XmlMessage(135);
        params.type = 93;
        params.xml = "<P MaxWorkCount='12' " + attributes + ">" + children + "</P>";
        screen.onEvent(params);
        return screen;
    }

    private static String confirm(PlannedWorkEndActivity screen, int hours) {
        // Reset first, so the latest dialog can only come from this click and null means none was
        // shown.
        ShadowAlertDialog.reset();
        ((NumberPicker) screen.findViewById(R.id.hours_picker)).setValue(hours);
        screen.findViewById(R.id.confirm_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void plannedHoursCountFromTheStartHourOverMidnightAndByDay() {
        // Night: StartHour 22 to EntryEndHour 4 is 24 − 22 + 4 = 6 hours across midnight; from 3
        // to 4 is 1.
        String night = "EntryTariffStatus='2' SessionStartHour='20' SessionEndHour='6' EntryEndHour='4' StartHour=";
        assertEquals(6, withParams(night + "'22'", "").getPlannedHours());
        assertEquals(1, withParams(night + "'3'", "").getPlannedHours());
        // Day: 10 to EntryEndHour 18 is 8 hours; a start at 19, past 18, leaves 0.
        String day = "EntryTariffStatus='2' SessionStartHour='8' SessionEndHour='20' EntryEndHour='18' StartHour=";
        assertEquals(8, withParams(day + "'10'", "").getPlannedHours());
        assertEquals(0, withParams(day + "'19'", "").getPlannedHours());
    }

    @Test
    public void confirmChecksTheMinimumAndWarnsAboutFinesAndStatus() {
        PlannedWorkEndActivity screen = withParams("MinWorkCount='5'", "");
        assertNull(confirm(screen, 3));
        assertEquals("Вы должны работать минимум 5 часов", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // Planned hours here are 16 − 8 = 8 and each case confirms 5. Status 2 with
        // DecreaseTimeFine warns of a fine and a lower status, 1 of the fine only, and 3 of the
        // lower status only. Status 1 without a fine shows nothing.
        String booked = "SessionStartHour='8' SessionEndHour='20' StartHour='8' EntryEndHour='16' ";
        assertTrue(confirm(withParams(booked + "EntryTariffStatus='2' DecreaseTimeFine='1'", ""), 5)
                .contains("Вы будете оштрафованы и Ваш статус будет понижен!"));
        assertTrue(confirm(withParams(booked + "EntryTariffStatus='1' DecreaseTimeFine='1'", ""), 5)
                .endsWith("Вы будете оштрафованы! Выбрать время работы заново?"));
        assertTrue(confirm(withParams(booked + "EntryTariffStatus='3'", ""), 5)
                .endsWith("Ваш статус будет понижен! Выбрать время работы заново?"));
        assertNull(confirm(withParams(booked + "EntryTariffStatus='1'", ""), 5));
    }

    @Test
    public void extensionIsAskedOnce() {
        PlannedWorkEndActivity screen = withParams("SessionStartHour='8' SessionEndHour='20' StartHour='8' "
                + "EntryEndHour='10' EntryTariffStatus='2'", "<DriversLackType><L Type='0'/><L Type='0'/><L Type='0'/>"
                + "<L Type='2'/></DriversLackType>");
        // Three hours is one more than the 2 planned (10 − 8) and asks about the extension. Once
        // that is accepted, the same 3 hours confirm with no dialog and the screen finishes.
        assertTrue(confirm(screen, 3).contains("ваш статус золотой будет продлён"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(confirm(screen, 3));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void incomeCountsUpToTheTopHour() {
        AppContext.session.selectedWorkHours = 3;
        // selectedWorkHours 3 takes the first three sums: 100 + 200 + 300 = 600.
        PlannedWorkEndActivity screen = withParams("", "<PlannedIncome><I Sum='100'/><I Sum='200'/><I Sum='300'/></PlannedIncome>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("600", ((TextView) screen.findViewById(R.id.work_count)).getText().toString());
    }

    @Test
    public void unlimitNeedsAChoiceAndConfirmsOverAnActiveOne() throws Exception {
        drop("Services");
        Element active = stub.world.createElement("UnlimitParams");
        // 7200 s must read as 2 h 0 min (7200 / 3600 = 2, remainder 0) in row 0.
        active.setAttribute("driverUnlimitLeftSec", "7200");
        stub.world.getDocumentElement().appendChild(active);
        DriverUnlimitAndStartWork screen = openFromRegions(R.id.unlimitButton, DriverUnlimitAndStartWork.class);
        ListView list = screen.findViewById(R.id.offerList);
        assertTrue(rows(list).get(0).endsWith("закончится через 2 ч. 0 мин."));
        assertEquals("Безлимит на сутки — 300 руб.", rows(list).get(1));
        screen.findViewById(R.id.driver_button_OK).performClick();
        assertEquals("Выберите безлимит", ShadowToast.getTextOfLatestToast());

        chooseOffer(screen, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With an unlimit active, the choice asks first. The positive button then starts the
        // shift, and the server makes the bought unlimit the active one.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("У Вас ещё действует безлимит."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> AppContext.session.workState == 1);
        assertEquals("Безлимит на сутки", AppContext.session.activeUnlimit.name);
    }

    @Test
    public void startButtonComesBackWhenNoReplyCan() throws Exception {
        drop("Services");
        DriverUnlimitAndStartWork screen = openFromRegions(R.id.unlimitButton, DriverUnlimitAndStartWork.class);
        // The server is closed and the session seen as disconnected, so no reply can come; the
        // test waits for OK to be enabled again after the choice.
        stub.close();
        await(() -> !AppContext.session.connected);
        chooseOffer(screen, 1);
        await(() -> screen.findViewById(R.id.driver_button_OK).isEnabled());
    }

    @Test
    public void servicesStartTheShift() throws Exception {
        DriverUnlimitAndStartWork unlimit = openFromRegions(R.id.unlimitButton, DriverUnlimitAndStartWork.class);
        chooseOffer(unlimit, 1);
        SelectAddServicesActivity services = opened(unlimit, SelectAddServicesActivity.class);
        ListView list = services.findViewById(R.id.services);
        assertEquals("Перевозка животных", rows(list).get(1));
        list.setItemChecked(1, true);
        services.findViewById(R.id.confirm).performClick();
        assertTrue(services.isFinishing());
        await(() -> AppContext.session.workState == 1);
        // Checking row 1 gives "[2]", which is how Arrays.toString prints the int array the start
        // request carries in field 2.
        assertEquals("[2]", driver().getAttribute("services"));
        assertEquals("Скидочный тариф на неделю", AppContext.session.activeUnlimit.name);
    }
}
