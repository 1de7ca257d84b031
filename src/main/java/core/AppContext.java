/*
 * Holds the app-wide state as statics and runs a once-a-second timer on the main thread; every
 * tenth tick asks for a status when connected, or reconnects otherwise. Events from the client go
 * through deliver, which updates the session before the screen in front sees them, so screens
 * always read session data that already includes the event.
 */
package core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.braladex.taxi.activity.BaseActivity;
import com.braladex.taxi.activity.CurrentOrder;
import com.braladex.taxi.activity.CurrentOrders;

import driver.orders.AppEvent;
import driver.orders.DispatchClient;

/**
 * What the whole app shares: the session, the connection to the dispatch server, the sounds and
 * the screen in front, which gets each event. While connected, the status is asked for again
 * every REFRESH_SECONDS; refreshCounter counts the seconds since the last request.
 */
public final class AppContext {
    static final int REFRESH_SECONDS = 10;
    public static Session session = new Session();
    public static DispatchClient client = new DispatchClient();
    public static SoundPlayer sounds;
    public static Context app;
    public static BaseActivity front;
    public static boolean refreshOnResume;
    public static int refreshCounter;

    /**
     * Reposts itself after every run, so once started it ticks for as long as the process lives;
     * the counter runs 1 to 10, then resets.
     */
    private static final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (++refreshCounter >= REFRESH_SECONDS) {
                refreshCounter = 0;
                if (session.connected)
                    client.requestUpdate(false);
                else
                    session.refreshState();
            }
            new Handler(Looper.getMainLooper()).postDelayed(this, 1000);
        }
    };

    /** Called as each screen is created; the first call of the application starts the refresh. */
    public static void init(Context context) {
        // Later screens pass the same application context and return here, so only one timer and
        // one sound player are ever made.
        if (app == context.getApplicationContext()) return;
        app = context.getApplicationContext();
        sounds = new SoundPlayer(app);
        new Handler(Looper.getMainLooper()).postDelayed(refresh, 1000);
    }

    /** On the main thread: the session takes the event's data, then the screen in front gets it. */
    public static void deliver(AppEvent event) {
        session.apply(event);
        // With no screen in front, the session is still updated.
        if (front != null) front.handleEvent(event);
    }

    public static void showMessage(String message) {
        Toast.makeText(app, message, Toast.LENGTH_LONG).show();
    }

    public static Class<?> currentOrderActivity() {
        return CurrentOrder.class;
    }

    public static Class<?> currentOrdersActivity() {
        return CurrentOrders.class;
    }
}
