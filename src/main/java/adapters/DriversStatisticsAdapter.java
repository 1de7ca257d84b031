/*
 * Lists the session's stand statistics as plain text rows, one "name: count" line per pair;
 * refresh rebuilds them from the session.
 */
package adapters;

import android.content.Context;
import android.util.Pair;
import android.widget.ArrayAdapter;

import core.AppContext;

/** One row per stand: its name and how many drivers stand there. */
public class DriversStatisticsAdapter extends ArrayAdapter<String> {
    public DriversStatisticsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        refresh();
    }

    /**
     * Call again after standStatistics changes; clearing first keeps old rows from staying.
     */
    public void refresh() {
        clear();
        for (Pair<String, Integer> row : AppContext.session.standStatistics)
            add(row.first + ": " + row.second);
    }
}
