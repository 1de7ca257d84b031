/*
 * Tests the stand statistics, extra work offer and prepayment screens against the stub. Offers
 * come from the ExtraWork and Prepayment elements of the stub's world, so each test drops the ones
 * it does not want. The app opens an offer screen by itself after the first status reply. The
 * tests then check what the driver sees and what the stub recorded on its Driver element.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.braladex.taxi.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import core.AppContext;

/** Drivers at stands, extra work offers and prepayments, as the app opens them. */
public class OffersTest extends Harness {
    /**
     * Pauses Regions, as the host does before another screen comes up, then builds the screen
     * Regions started in response to the status reply.
     */
    private <T extends BaseActivity> T openedByStatus(Class<T> screen) throws Exception {
        Regions regions = startRegions();
        regionsController.pause();
        return opened(regions, screen);
    }

    private static List<String> buttons(ExtraWorkOfferActivity screen) {
        LinearLayout container = screen.findViewById(R.id.extra_container);
        List<String> texts = new ArrayList<>();
        // Each child of the container is a TextView whose text is one option's caption.
        for (int i = 0; i < container.getChildCount(); i++) texts.add(((TextView) container.getChildAt(i)).getText().toString());
        return texts;
    }

    @Test
    public void statisticsCountTheDriversAtEachStand() throws Exception {
        // With both offers gone, the next started screen is the statistics screen and not an
        // offer.
        drop("ExtraWork", "Prepayment");
        Regions regions = startRegions();
        // Menu item 10 starts the statistics screen.
        regions.onOptionsItemSelected(shadowOf(regions).getOptionsMenu().findItem(10));
        regionsController.pause();
        DriversAtSubareasStatistics screen = opened(regions, DriversAtSubareasStatistics.class);
        ListView list = screen.findViewById(R.id.ItemList);
        // Polls, because the list fills only after the statistics reply arrives.
        await(() -> rows(list).equals(Arrays.asList("Вокзал: 3", "Аэропорт: 1")));
        // This driver enters stand 4, which should raise Аэропорт's count from 1 to 2.
        AppContext.client.enterStand(4);
        // Advancing the looper clock by 8 s lets delayed work the screen posted, such as a new
        // request, run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        await(() -> rows(list).equals(Arrays.asList("Вокзал: 3", "Аэропорт: 2")));

        // With the permission flag off, the screen finishes during create and never shows.
        AppContext.session.canViewStandStats = false;
        assertTrue(Robolectric.buildActivity(DriversAtSubareasStatistics.class).create().get().isFinishing());
    }

    @Test
    public void extraWorkOptionIsSentAndNoDeclineAfterIt() throws Exception {
        ExtraWorkOfferActivity screen = openedByStatus(ExtraWorkOfferActivity.class);
        assertEquals("Дополнительная работа со статусом «золотой»", ((TextView) screen.findViewById(R.id.extra_title)).getText());
        assertEquals(Arrays.asList("Ещё 2 ч.", "Ещё 4 ч.", "Отказаться"), buttons(screen));
        ((LinearLayout) screen.findViewById(R.id.extra_container)).getChildAt(0).performClick();
        // Choosing the first option closes the screen straight away.
        assertTrue(screen.isFinishing());
        // Back after a choice must not send a decline.
        screen.onBackPressed();
        AppContext.client.requestUpdate(false);
        // Waits for a status reply that no longer carries the offer.
        await(() -> AppContext.session.extraWorkOffer == null);
        // The stub still holds the value the first option sent, not the decline value "0".
        assertEquals("1800007200000", driver().getAttribute("extraWork"));
    }

    @Test
    public void extraWorkLeavesWhenTheOfferIsGoneAndDeclines() throws Exception {
        ExtraWorkOfferActivity screen = openedByStatus(ExtraWorkOfferActivity.class);
        // With the offer gone from the world, the next status reply makes the open screen finish.
        drop("ExtraWork");
        AppContext.client.requestUpdate(false);
        await(screen::isFinishing);
        // Leaving because the offer vanished sends a decline; a further status round lets the stub
        // record it as "0".
        AppContext.client.requestUpdate(false);
        awaitStatus();
        assertEquals("0", driver().getAttribute("extraWork"));
    }

    @Test
    public void prepaymentIsPaidAndTheScreenLeaves() throws Exception {
        drop("ExtraWork");
        PrepaymentActivity screen = openedByStatus(PrepaymentActivity.class);
        // The amount and description come from the stub's Prepayment element.
        assertEquals("500 руб.", ((TextView) screen.findViewById(R.id.amount_text)).getText().toString());
        assertEquals("Заказ: Садовая 12 → Аэропорт, завтра в 9:00", ((TextView) screen.findViewById(R.id.description_text)).getText().toString());
        // Full payment is reported to the stub, which sets prepaid to "4", and the screen then
        // closes.
        screen.findViewById(R.id.pay_full_button).performClick();
        await(screen::isFinishing);
        assertEquals("4", driver().getAttribute("prepaid"));
    }

    @Test
    public void payBeforeTheTermsAreShownSendsNothing() throws Exception {
        drop("ExtraWork");
        startRegions();
        // Built directly rather than opened by a status reply, the screen has no terms yet.
        PrepaymentActivity screen = Robolectric.buildActivity(PrepaymentActivity.class).create().get();
        // Tapping pay here must send nothing.
        screen.findViewById(R.id.pay_part_button).performClick();
        AppContext.client.requestUpdate(false);
        awaitStatus();
        // After a full status round the attribute is still absent; getAttribute gives "" for a
        // missing attribute.
        assertEquals("", driver().getAttribute("prepaid"));
    }
}
