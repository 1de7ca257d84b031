/*
 * Reads the login reply: a first block of settings, then a list head whose count says how many
 * service rows follow, each a kind 1 block with the id in field 1 and the name in field 2.
 */
package driver.orders;

import android.util.Pair;

import java.util.ArrayList;

/** The login reply: what the driver may do, and the additional services (id, name) he may take. */
public class LoginResponse extends AppEvent {
    public String version;
    public String currency;
    public boolean standsEnabled;
    public boolean canCreateOrder;
    public boolean canViewStandStats;
    public final ArrayList<Pair<Integer, String>> services = new ArrayList<>();

    @Override
    void read() throws Exception {
        PacketReader rdr = readBlock(0);
        version = rdr.getString(1);
        // Only the version is required; the other settings fall back to empty or false.
        currency = rdr.optString(2, "");
        standsEnabled = rdr.optBoolean(3, false);
        canCreateOrder = rdr.optBoolean(4, false);
        canViewStandStats = rdr.optBoolean(5, false);
        PacketReader head = readBlock(0);
        // Runs count times; a count of 0 leaves services empty.
        while (head.count-- > 0) {
            PacketReader row = readBlock(1);
            services.add(new Pair<>(row.getInt(1), row.getString(2)));
        }
    }
}
