/*
 * Fills a list with the special list kinds, shown by their captions, followed by the session's
 * regions; callers use isList to pick a layout for their column count.
 */
package com.braladex.taxi.activity;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.EnumSet;

import core.AppContext;

/** The special lists, then the regions of the last status reply; shown as a list for one column. */
public class RegionListAdapter extends ArrayAdapter<Object> {
    public enum ItemKind {
        Current("Текущие"), Near("Ближайшие"), Preorder("Предварительные"), Interurban("Межгород"), All("Все"),
        NotInit("Нераспределённые"), Free("Свободные"), MyPreorder("Мои предварительные"), Region("");

        private final String caption;

        ItemKind(String caption) {
            this.caption = caption;
        }

        @Override
        public String toString() {
            return caption;
        }
    }

    public final boolean isList;

    public RegionListAdapter(Context context, int columnCount) {
        super(context, android.R.layout.simple_list_item_1);
        // Any count of one or less, zero included, counts as a list.
        isList = columnCount <= 1;
    }

    public void refresh() {
        clear();
        // range is inclusive at both ends: Current through MyPreorder, eight kinds, leaving out
        // Region with its empty caption.
        addAll(EnumSet.range(ItemKind.Current, ItemKind.MyPreorder));
        addAll(AppContext.session.regions);
    }
}
