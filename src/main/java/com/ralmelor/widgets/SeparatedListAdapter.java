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

    protected final List<Adapter> sections = new ArrayList<Adapter>();
    protected final List<String> headers = new ArrayList<String>();
    private final Context context;

    public SeparatedListAdapter(Context context) {
        this.context = context;
    }

    public void addSection(String header, Adapter adapter) {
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

    @Override
    public Object getItem(int position) {
        for (int s = 0; s < sections.size(); s++) {
            int size = headerRows(s) + sections.get(s).getCount();
            if (position < size) {
                int row = position - headerRows(s);
                return row < 0 ? null : sections.get(s).getItem(row);
            }
            position -= size;
        }
        return null;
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
        int type = 1;
        for (int s = 0; s < sections.size(); s++) {
            Adapter adapter = sections.get(s);
            int size = headerRows(s) + adapter.getCount();
            if (position < size) {
                int row = position - headerRows(s);
                if (row < 0) {
                    return TYPE_SECTION_HEADER;
                }
                int sectionType = adapter.getItemViewType(row);
                return sectionType < 0 ? sectionType : type + sectionType;
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (int s = 0; s < sections.size(); s++) {
            Adapter adapter = sections.get(s);
            int size = headerRows(s) + adapter.getCount();
            if (position < size) {
                int row = position - headerRows(s);
                if (row < 0) {
                    return false;
                }
                return !(adapter instanceof BaseAdapter) || ((BaseAdapter) adapter).isEnabled(row);
            }
            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int s = 0; s < sections.size(); s++) {
            Adapter adapter = sections.get(s);
            int size = headerRows(s) + adapter.getCount();
            if (position < size) {
                int row = position - headerRows(s);
                if (row >= 0) {
                    return adapter.getView(row, convertView, parent);
                }
                TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
                header.setText(headers.get(s));
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setTextColor(Color.WHITE);
                header.setBackgroundColor(Color.GRAY);
                int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
                header.setPadding(3 * pad, pad, 3 * pad, pad);
                return header;
            }
            position -= size;
        }
        return null;
    }

}
