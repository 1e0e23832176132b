/*
 * Flattens an ordered list of child adapters into one list and puts a generated text header before
 * each section whose title is non-empty. locate maps every position back to a section and a row,
 * and the item, type, enabled and view methods all use it; row -1 means the header. View types are
 * renumbered so headers take type 0 and each section gets its own block of types after them.
 */
package com.ralmelor.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of several adapters one after another, each section led by a header row. An empty header
 * gets no row. Header rows are disabled and their item is null.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    /**
     * Parallel lists: index s of headers is the title of the adapter at index s of sections, and
     * addSection keeps both lists the same length.
     */
    protected final List<Adapter> sections = new ArrayList<Adapter>();
    protected final List<String> headers = new ArrayList<String>();
    private final Context context;

    public SeparatedListAdapter(Context context) {
        this.context = context;
    }

    public void addSection(String header, Adapter adapter) {
        // A null title becomes empty, which headerRows then counts as no header row.
        headers.add(header == null ? "" : header);
        sections.add(adapter);
    }

    private int headerRows(int section) {
        return headers.get(section).length() > 0 ? 1 : 0;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (int s = 0; s < sections.size(); s++) {
            total += headerRows(s) + sections.get(s).getCount();
        }
        return total;
    }

    /** {section, row in the section} of a list position; row -1 is the section's header. */
    private int[] locate(int position) {
        // Example: section 0 is titled and has 3 rows, section 1 is untitled and has 2. Position 4
        // is past the 4 rows of section 0, leaves 0 and returns {1, 0}. Position 6 runs past every
        // section and gives null.
        for (int s = 0; s < sections.size(); s++) {
            int size = headerRows(s) + sections.get(s).getCount();
            if (position < size)
                return new int[] {s, position - headerRows(s)};
            position -= size;
        }
        return null;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at == null || at[1] < 0 ? null : sections.get(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : sections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        if (at == null)
            return IGNORE_ITEM_VIEW_TYPE;
        if (at[1] < 0)
            return TYPE_SECTION_HEADER;
        // Offsets by 1 for the header type plus the type counts of earlier sections. With sections
        // of 1 and 2 types, section 1's type 1 becomes 1 + 1 + 1 = 3, inside the 4 types that
        // getViewTypeCount reports.
        int type = 1;
        for (int s = 0; s < at[0]; s++)
            type += sections.get(s).getViewTypeCount();
        int sectionType = sections.get(at[0]).getItemViewType(at[1]);
        return sectionType < 0 ? sectionType : type + sectionType;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = locate(position);
        if (at == null || at[1] < 0)
            return false;
        Adapter adapter = sections.get(at[0]);
        // A plain Adapter has no isEnabled, so only BaseAdapter sections are asked and all others
        // count as enabled.
        return !(adapter instanceof BaseAdapter) || ((BaseAdapter) adapter).isEnabled(at[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at == null)
            return null;
        if (at[1] >= 0)
            return sections.get(at[0]).getView(at[1], convertView, parent);
        // Reuses convertView when it is a TextView and restyles it on every call.
        TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        header.setText(headers.get(at[0]));
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setTextColor(Color.WHITE);
        header.setBackgroundColor(Color.GRAY);
        // Padding is 4 dp vertically and 12 dp horizontally, converted to pixels by the screen
        // density.
        int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
        header.setPadding(3 * pad, pad, 3 * pad, pad);
        return header;
    }

}
