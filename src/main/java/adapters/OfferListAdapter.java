/*
 * Shows a single-choice list whose first row is a fixed message and whose other rows are the
 * offers, drawn through their toString. The chosen offer is kept as an index into offers, so list
 * position p maps to offer p - 1. A tap stores that index and redraws, so only that row is
 * checked, and callers read the choice back through getSelectedPosition or getSelectedOffer.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.List;

import core.Unlimit;

/** The message row, then one row per offer; tapping an offer selects it. */
public class OfferListAdapter extends BaseAdapter {
    private final Context context;
    private final List<Unlimit> offers;
    private final String message;
    /**
     * Index into offers, not a list position; -1 means nothing is chosen.
     */
    private int selected = -1;

    public OfferListAdapter(Context context, List<Unlimit> offers, String message) {
        this.context = context;
        this.offers = offers;
        this.message = message;
    }

    @Override
    public int getCount() {
        // One extra for the message row, so an empty offers list still shows one row.
        return offers.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? message : offers.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (position == 0) {
            TextView row = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            row.setText(message);
            return row;
        }
        CheckedTextView row = (CheckedTextView) inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        row.setText(getItem(position).toString());
        // Rows are inflated anew each time, so the check state comes only from selected; tapping
        // position 3 sets selected to 2 and that row is checked on the redraw.
        row.setChecked(position - 1 == selected);
        row.setOnClickListener(v -> {
            selected = position - 1;
            notifyDataSetChanged();
        });
        return row;
    }

    /** The chosen offer's index, -1 until one is tapped. */
    public int getSelectedPosition() {
        return selected;
    }

    public Unlimit getSelectedOffer() {
        return selected < 0 ? null : offers.get(selected);
    }
}
