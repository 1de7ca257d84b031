/*
 * Base for Robolectric activity tests that talk to a DispatchServer stub. Before each test it
 * loads the stub's world file, starts the stub on a free port, and resets the global session,
 * client and front screen. It also stores the stub's port in the default preferences so the app
 * connects there; after each test the stub is closed. Tests change the stub's DOM through driver
 * and drop. They then run the main looper with await until the app's session reflects the change.
 */
package com.braladex.taxi.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;

import core.AppContext;
import core.Session;
import dispatch.DispatchServer;
import driver.orders.DispatchClient;

/** Each test: the dispatch stand-in on a free loopback port with the world of stubs/world.xml, a new session. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected DispatchServer stub;
    protected ActivityController<Regions> regionsController;

    @Before
    public void startStub() throws Exception {
        // The world path can be overridden with -Dworld. Port 0 leaves the choice to the stub, and
        // the chosen port is read back as stub.port.
        stub = new DispatchServer(new File(System.getProperty("world", "stubs/world.xml")), 0);
        // Fresh global objects keep one test's session and connection from leaking into the next;
        // front is cleared for the same reason.
        AppContext.session = new Session();
        AppContext.client = new DispatchClient();
        AppContext.front = null;
        // commit writes synchronously, so the port is in place before any activity reads it. It is
        // stored as a string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("port", String.valueOf(stub.port)).commit();
    }

    @After
    public void stopStub() {
        // Runs after every test, failing ones included, so no stub stays bound.
        stub.close();
    }

    /** The stand-in's driver, whose attributes a test may set before the app connects. */
    protected Element driver() {
        // DOM lookups return live nodes, so attributes set on this element change the stub's world
        // directly.
        return (Element) stub.world.getElementsByTagName("Driver").item(0);
    }

    /** Takes elements (ExtraWork, Prepayment ...) out of the stand-in's world. */
    protected void drop(String... tags) {
        // Only the first element of each tag is removed, and missing tags are ignored, so dropping
        // a tag twice is harmless.
        for (String tag : tags) {
            Element e = (Element) stub.world.getElementsByTagName(tag).item(0);
            if (e != null) e.getParentNode().removeChild(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline. Each pass runs the pending main-looper tasks, then sleeps 5 ms so
        // work on other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // In Robolectric's paused looper mode, posted UI work runs only when the test idles
            // the looper like this.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Regions as the host starts it: the launcher intent, connected and showing the first status reply. */
    protected Regions startRegions() throws InterruptedException {
        // The launcher intent for the app's own package, the same one a home screen sends.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return startRegions(launch);
    }

    protected Regions startRegions(Intent launch) throws InterruptedException {
        // setup drives the activity through create, start, post-create, resume and visible.
        regionsController = Robolectric.buildActivity(Regions.class, launch).setup();
        // A non-null orders marks the first status reply, so every test starts from a connected,
        // populated screen.
        await(() -> AppContext.session.orders != null);
        return regionsController.get();
    }

    /** Runs the looper until the next status reply has come. */
    protected static void awaitStatus() throws InterruptedException {
        // Compares by reference, so any new orders object counts, even one equal to the old.
        Object before = AppContext.session.orders;
        await(() -> AppContext.session.orders != before);
    }

    protected static List<String> rows(AdapterView<?> view) {
        List<String> rows = new ArrayList<>();
        // Each row's toString, which for orders, zones and stands is the displayed text.
        for (int i = 0; i < view.getCount(); i++) rows.add(String.valueOf(view.getItemAtPosition(i)));
        return rows;
    }

    /** Taps the row with that text, as the driver would. */
    protected static void tap(AdapterView<?> view, String row) {
        int at = rows(view).indexOf(row);
        // Fails the test when no row has that text; only the first matching row is tapped.
        assertEquals(true, at >= 0);
        // The position is passed as both position and id, and no row view is given.
        view.performItemClick(null, at, at);
    }

    /** The screen that the activity started, created and resumed as the host would. */
    protected static <T extends Activity> T opened(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent. The class check fails on any other screen,
        // and the screen is then built from that same intent so its extras arrive as sent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
