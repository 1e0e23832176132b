/*
 * Callback that receives the category id picked in MoreCategoriesPickerDialog.
 */
package com.ralmelor.widgets.chart;

public interface MoreCategoriesPickerListener {

    void onMoreCategoriesReturn(int category);

}
