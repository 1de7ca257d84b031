/*
 * Talks to the dispatch server over one socket. connect and every request go through a single
 * sender thread, so the socket exists before the login is written and requests leave in call
 * order; each writer waits in the waiting map under its sequence id. A reader thread per socket
 * matches replies to writers, lets the writer decode them and posts the events to the main thread
 * for AppContext.deliver. When writing or reading fails, lost drops the socket and the waiting
 * writers and marks the session disconnected, so the timer in AppContext connects again.
 */
package driver.orders;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.braladex.taxi.R;

import core.AppContext;
import core.PhoneRequest;
import core.Unlimit;
import model.Zone;
import net.PacketBuffer;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection to the dispatch server named in the settings. Requests are sent in order on one
 * thread; each writer is kept by its sequence id until the reply with that id comes, and decodes
 * it. The event is handed to the app on the main thread.
 */
public class DispatchClient {
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final Map<Integer, PacketWriter> waiting = new ConcurrentHashMap<>();
    private volatile Socket socket;
    /**
     * Set while a connection is being made or held; only lost clears it, so a second connect does
     * nothing meanwhile.
     */
    private volatile boolean connecting;
    /**
     * Read from the settings on each connect and written into every request; 0 until the first
     * connect.
     */
    private int driverId;

    /** Connects and logs in (packet 1); the login reply marks the session connected. */
    public void connect() {
        if (connecting) return;
        connecting = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.app);
        String host = prefs.getString("host", AppContext.app.getString(R.string.defaultHost));
        // Integer.parseInt throws on a port or driver id that is not a number, before anything is
        // queued.
        int port = Integer.parseInt(prefs.getString("port", AppContext.app.getString(R.string.defaultPort)));
        driverId = Integer.parseInt(prefs.getString("driverId", AppContext.app.getString(R.string.defaultDriverId)));
        sender.execute(() -> {
            try {
                Socket s = new Socket(host, port);
                socket = s;
                // A new reader thread for each socket; lost ignores its failure once a newer
                // socket has replaced it.
                new Thread(() -> readReplies(s)).start();
            } catch (Exception e) {
                Log.e("DispatchClient", "no connection to " + host + ":" + port, e);
            }
        });
        // Queued after the socket task on the same thread, so it is written once the socket
        // exists.
        send(writer(1));
    }

    private PacketWriter writer(int type) {
        return new PacketWriter(type, driverId, false);
    }

    private void send(PacketWriter w) {
        waiting.put(w.getSequenceId(), w);
        sender.execute(() -> {
            Socket s = socket;
            try {
                s.getOutputStream().write(w.toBytes());
            } catch (Exception e) {
                // When no socket was made, s is null and the write throws; lost(null) still goes
                // through because socket is null too, which clears connecting so the next tick can
                // retry.
                lost(s);
            }
        });
    }

    private void readReplies(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] packet = PacketBuffer.readPacket(in);
                PacketBuffer head = new PacketBuffer(packet);
                head.readByte();
                head.readInt();
                // The sequence id follows the header's first byte and int; replies nobody waits
                // for, or that were already answered, are skipped.
                PacketWriter w = waiting.remove(head.readInt());
                if (w == null) continue;
                try {
                    AppEvent event = w.decodePacket(new PacketBuffer(packet));
                    new Handler(Looper.getMainLooper()).post(() -> {
                        AppContext.deliver(event);
                        // A successful login is followed at once by a status request instead of
                        // waiting for the timer.
                        if (event.type == 1 && AppContext.session.connected) requestUpdate(false);
                    });
                } catch (Exception e) {
                    Log.e("DispatchClient", "bad reply to packet " + w.packetType, e);
                }
            }
        } catch (Exception e) {
            lost(s);
        }
    }

    /**
     * No reply can come to what is waiting. Only the start-work screen waits on its reply in a way
     * an empty event can answer (it enables its button again), so only that request gets one.
     */
    private synchronized void lost(Socket s) {
        // A failure from an older socket leaves the current one alone.
        if (s != socket) return;
        socket = null;
        connecting = false;
        try {
            if (s != null) s.close();
        } catch (Exception ignored) {
        }
        ArrayList<PacketWriter> unanswered = new ArrayList<>(waiting.values());
        // Copied and cleared here, but acted on later on the main thread, where session data is
        // changed.
        waiting.clear();
        new Handler(Looper.getMainLooper()).post(() -> {
            AppContext.session.connected = false;
            for (PacketWriter w : unanswered)
                if (w.packetType == 85) AppContext.deliver(w.newEmptyPacket("startWork"));
        });
    }

    /** Asks for the session's list (packet 9): its kind and region. */
    public void requestUpdate(boolean force) {
        Zone region = AppContext.session.selectedRegion;
        PacketWriter w = writer(9);
        // The server gets the enum ordinal, so reordering OrderType changes what is asked for.
        w.writeInt(124, AppContext.session.orderType.ordinal());
        w.writeInt(17, region == null ? 0 : region.id);
        w.writeBool(1, force);
        send(w);
    }

    public void requestTariffStatus() {
        send(writer(106));
    }

    public void requestWorkEndParams() {
        send(writer(93));
    }

    public void requestSubareaStatistics() {
        send(writer(62));
    }

    public void createOrder() {
        send(writer(72));
    }

    public void sendPhoneRequest(PhoneRequest request) {
        PacketWriter w = writer(36);
        w.writeString(1, request.phone);
        send(w);
    }

    public void enterStand(int standId) {
        PacketWriter w = writer(13);
        w.writeInt(17, standId);
        send(w);
    }

    /** 0 declines the offer; otherwise the end time of the chosen option. */
    public void answerExtraWorkOffer(long endTime) {
        PacketWriter w = writer(108);
        w.writeLong(1, endTime);
        send(w);
    }

    /** type 4 pays in full, 3 in part. */
    public void requestPrepayment(int type, int orderId) {
        PacketWriter w = writer(64);
        w.writeInt(1, type);
        w.writeInt(2, orderId);
        send(w);
    }

    public void startWork(long endTime, int[] services, boolean extended, Unlimit unlimit) {
        PacketWriter w = writer(85);
        w.writeLong(1, endTime);
        // No services go as an empty array, and no unlimit as 0.
        w.writeIntArray(2, services == null ? new int[0] : services);
        w.writeBool(3, extended);
        w.writeInt(4, unlimit == null ? 0 : unlimit.num);
        send(w);
    }
}
