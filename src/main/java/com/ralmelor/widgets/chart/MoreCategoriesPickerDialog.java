/*
 * Shows a titled dialog that lists category ids as rows with a label and an icon, in bold for the
 * category passed in as selected. Tapping a row dismisses the dialog and passes that row's
 * category id to the listener. Closing the dialog any other way reports nothing.
 */
package com.ralmelor.widgets.chart;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.utils.BCUtils;

import java.util.List;

/**
 * Lists the chart categories that have no button of their own, the current one in bold, and returns
 * the picked one to the listener.
 */
public class MoreCategoriesPickerDialog extends Dialog {

    private final MoreCategoriesPickerListener listener;
    private final List<Integer> categories;
    private final int selectedCategory;

    public MoreCategoriesPickerDialog(Context context, MoreCategoriesPickerListener listener, List<Integer> categories,
            int selectedCategory) {
        super(context);
        this.listener = listener;
        this.categories = categories;
        this.selectedCategory = selectedCategory;
        // The title is set once here, before onCreate builds the content.
        setTitle(BCUtils.getLabel(R.string.More));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(getContext());
        // ArrayAdapter first fills R.id.name with each Integer's toString, and getView then
        // overwrites it with the category's label.
        list.setAdapter(new ArrayAdapter<Integer>(getContext(), R.layout.listitem_category, R.id.name, categories) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View vi = super.getView(position, convertView, parent);
                // getItem yields the Integer from categories, unboxed for the comparison with
                // selectedCategory.
                int category = getItem(position);
                TextView tv = (TextView) vi.findViewById(R.id.name);
                tv.setText(BCStatus.getCategoryLabel(category));
                tv.setTypeface(category == selectedCategory ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                ((ImageView) vi.findViewById(R.id.icon)).setImageBitmap(BCStatus.getIcon(category));
                return vi;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // Row positions index categories directly, since the list has no header rows.
                listener.onMoreCategoriesReturn(categories.get(position));
            }
        });
        setContentView(list);
    }

}
