/*
 * Turns the stand statistics reply into (stand name, driver count) pairs. Block 0 gives the row
 * count, and each row's string key 1 and int key 2 become one pair in arrival order.
 */
package driver.orders;

import android.util.Pair;

import java.util.ArrayList;

/** The statistics reply: per stand its name and how many drivers stand there. */
public class SubareaStatisticsResponse extends AppEvent {
    public final ArrayList<Pair<String, Integer>> rows = new ArrayList<>();

    @Override
    void read() throws Exception {
        PacketReader head = readBlock(0);
        // The post-decrement runs the loop exactly count times, so a count of 0 or less leaves
        // rows empty.
        while (head.count-- > 0) {
            PacketReader row = readBlock(2);
            rows.add(new Pair<>(row.getString(1), row.getInt(2)));
        }
    }
}
