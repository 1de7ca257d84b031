/*
 * Shows a plain list of items() and rebuilds it on resume and after every status reply (type 9);
 * subclasses change only items() to list other session data. The list gets android.R.id.list so it
 * can be found like a standard list view.
 */
package com.braladex.taxi.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import core.AppContext;
import driver.orders.AppEvent;

/** The orders of the list last asked for; the screens below list other things the same way. */
public class Orders extends BaseActivity {
    private ArrayAdapter<Object> adapter;

    protected List<?> items() {
        return AppContext.session.orders;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onEvent(AppEvent event) {
        super.onEvent(event);
        // The base handling runs first, so it may already have started another screen.
        if (event.type == 9) refresh();
    }

    private void refresh() {
        adapter.clear();
        adapter.addAll(items());
    }
}
