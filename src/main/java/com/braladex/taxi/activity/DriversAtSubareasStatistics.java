/*
 * Shows driver statistics per subarea and keeps them current while the screen is visible. onResume
 * sends a request at once and starts a repeating request loop on the Handler. onPause removes
 * every pending callback, which ends the loop. Responses arrive as event type 62, which creates or
 * refreshes the list adapter.
 */
package com.braladex.taxi.activity;

import core.AppContext;

import adapters.DriversStatisticsAdapter;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.braladex.taxi.R;

import driver.orders.AppEvent;

/**
 * Shows driver statistics per subarea. It closes at once when canViewStandStats is false.
 */
public class DriversAtSubareasStatistics extends BaseActivity {

    private ListView listView;
    private DriversStatisticsAdapter adapter;

    private Handler handler = new Handler();

    // Statistics are requested again every 8 seconds
    private void scheduleRefresh() {
        handler.postDelayed(refreshTask, 8000L);
    }

    /**
     * The first call creates the adapter and attaches it to the list. Later calls only ask the
     * existing adapter to refresh.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new DriversStatisticsAdapter(this);
            listView.setAdapter(adapter);
            listView.invalidateViews();
        } else {
            adapter.refresh();
        }
    }

    /**
     * Each run requests statistics and then posts itself again. The loop continues until onPause
     * clears the handler.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            AppContext.client.requestSubareaStatistics();
            scheduleRefresh();
        }
    };

    @Override
    public void onEvent(AppEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 62:
                refreshAdapter();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppContext.session.canViewStandStats) {
            onBackPressed();
            return;
        }
        setContentView(R.layout.drivers_at_subareas_statistics_activity);
        listView = findViewById(R.id.ItemList);
    }


    protected void onPause() {
        super.onPause();
        // Passing null removes all callbacks and messages, including the pending refreshTask.
        handler.removeCallbacksAndMessages(null);
    }

    protected void onResume() {
        super.onResume();

        AppContext.client.requestSubareaStatistics();
        scheduleRefresh();

        // The adapter is set up here without waiting for the first event 62.
        refreshAdapter();
    }
}
