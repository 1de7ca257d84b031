/*
 * Shows the session's additional services as a multiple-choice list and, on confirm, stores the
 * ids of the ticked ones in session.selectedServices. With the mode extra at 1 it then sends the
 * start of the shift (packet 85) and asks for a fresh status; with any other mode it only stores
 * the choice. The screen always closes after confirming.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braladex.taxi.R;

import java.util.ArrayList;

import core.AppContext;

/**
 * The driver ticks the additional services he takes. In mode 1 confirming starts the shift with
 * them, the endTime extra, the status extension and the chosen unlimit.
 */
public class SelectAddServicesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_services);
        ArrayList<Pair<Integer, String>> services = AppContext.session.additionalServices;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        // Rows are added in the order of services, so a list position is also an index into
        // services.
        for (Pair<Integer, String> service : services) adapter.add(service.second);
        ListView list = findViewById(R.id.services);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        findViewById(R.id.confirm).setOnClickListener(v -> {
            SparseBooleanArray checked = list.getCheckedItemPositions();
            ArrayList<Integer> ids = new ArrayList<>();
            for (int i = 0; i < services.size(); i++)
                if (checked.get(i)) ids.add(services.get(i).first);
            // Replaced on every confirm, and an empty array rather than null when nothing is
            // ticked; ticking rows 0 and 2 of services (5,a), (7,b), (9,c) gives {5, 9}.
            AppContext.session.selectedServices = ids.stream().mapToInt(Integer::intValue).toArray();
            if (getIntent().getIntExtra("mode", 0) == 1) {
                AppContext.client.startWork(getIntent().getLongExtra("endTime", 0L), AppContext.session.selectedServices,
                        AppContext.session.statusExtended, AppContext.session.selectedUnlimit);
                AppContext.client.requestUpdate(false);
            }
            finish();
        });
    }
}
