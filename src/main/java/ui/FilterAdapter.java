/*
 * Adapter for the stand row. It copies the given list, so clear and addAll never change the
 * caller's list, and setItems replaces the contents in place.
 */
package ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import model.FilterItem;

/** The stand row: one cell per stand, captioned with its short name. */
public class FilterAdapter extends ArrayAdapter<FilterItem> {
    public FilterAdapter(Context context, List<FilterItem> items) {
        super(context, android.R.layout.simple_list_item_1, new ArrayList<>(items));
    }

    public void setItems(List<FilterItem> items) {
        clear();
        addAll(items);
    }
}
