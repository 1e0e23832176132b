/*
 * Feeds a GridView with one square ImageView per color swatch. In BUTTON_COLOR mode the swatches
 * are the drawable ids in BCPreferences.BACKGROUND_BUTTON_ID, applied as background resources. In
 * other modes each cell's color comes from BCPreferences.getColorNavBar(position). The grid
 * position is the only identifier, since getItem and getItemId return fixed placeholders.
 */
package com.ralmelor.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.ui.enums.ColorPickerType;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends BaseAdapter {
    private Context context;
    private List<Integer> colorList = new ArrayList<Integer>();
    int colorGridColumnWidth;
    ColorPickerType type;

    public ColorPickerAdapter(Context c, ColorPickerType type) {
        this.context = c;
        this.type = type;
        // Cell side in pixels, as AbsListView.LayoutParams takes it.
        this.colorGridColumnWidth = 128;
        colorList = new ArrayList<Integer>();
        for (int i = 0; i < BCPreferences.BACKGROUND_BUTTON_ID.length; i++) {
            colorList.add(BCPreferences.BACKGROUND_BUTTON_ID[i]);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView img = null;

        // A recycled view already carries its size, so only new ImageViews get layout params. The
        // background is set every time because a recycled cell still shows its previous position's
        // color.
        if (convertView == null) {
            img = new ImageView(context);
            img.setLayoutParams(new AbsListView.LayoutParams(colorGridColumnWidth, colorGridColumnWidth));

        } else {
            img = (ImageView) convertView;
        }

        if (type.equals(ColorPickerType.BUTTON_COLOR)) {
            img.setBackgroundResource(colorList.get(position));
        } else {
            img.setBackgroundColor(BCPreferences.getColorNavBar(position));
        }

        img.setId(position);
        return img;
    }

    @Override
    public int getCount() {
        // Background mode lists two fewer entries than getColorNavBarCount reports: with a count
        // of 10, positions 0 to 7 are shown.
        return type == ColorPickerType.BACKGROUND_COLOR ? BCPreferences.getColorNavBarCount() - 2 : colorList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
