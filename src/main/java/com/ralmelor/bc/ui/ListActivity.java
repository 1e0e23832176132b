/*
 * Shows a list of entries, either month by month (filter -1) or for one category given by the
 * "filter" intent extra. onCreate restores currentDate from the saved bundle, then from the
 * non-configuration instance, then from preferences, and otherwise uses the 1st of the current
 * month. onStart builds the adapter through showFilteredList, which ends in resetDateTitleBar to
 * sync the title and arrow buttons. The arrows, both date pickers and the empty month row all
 * change currentDate in place and then call resetDateTitleBar. The scroll position saved in
 * onItemClick is restored in onResume and after each refresh.
 */
package com.ralmelor.bc.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.ui.post.StatusUIHelper;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.widgets.MonthYearDatePickerDialog;
import com.ralmelor.widgets.MyDatePicker;
import com.ralmelor.widgets.MyDatePickerDialog;

import java.lang.reflect.Field;
import java.util.Date;

public class ListActivity extends ChildMenuAbstractActivity
    implements AdapterView.OnItemClickListener, MyDatePickerDialog.OnDateSetListener, View.OnClickListener {

    ListView listView;
    BaseAdapter statusListAdapter;
    /**
     * Shared by reference with the month adapter (see showFilteredList), so every in-place
     * setMonth or setYear here also changes the date that adapter holds.
     */
    Date currentDate;
    // -1: monthly list of all categories, otherwise the category shown
    int filter = -1;
    /**
     * Position and pixel offset of the first visible row, captured in onItemClick and reapplied
     * with setSelectionFromTop.
     */
    int firstVisibleItem = 0;
    int yIndex = 0;

    //comportement date picker dialog sans date sauf mois et annee avec MonthYearDatePickerDialog.java
    MonthYearDatePickerDialog datePickerDialog;
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Date counts years from 1900, so a picked year of 2015 is stored as 115; the day of
            // month is left unchanged.
            currentDate.setYear(year - 1900);
            currentDate.setMonth(monthOfYear);
            resetDateTitleBar();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listlayout);

        listView = (ListView) findViewById(R.id.ListView);
        listView.setOnItemClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            filter = extras.getInt("filter", -1);
        }
        // The add button appears only in category mode and never for category 2800;
        // resetDateTitleBar applies the same rule again.
        findViewById(R.id.ButtonAddNew).setVisibility(((filter != -1) && (filter != 2800)) ? View.VISIBLE : View.GONE);

        // Restore order is saved bundle, then non-configuration instance, then stored preference;
        // each later source is tried only while currentDate is still null.
        if (savedInstanceState != null){
            currentDate = (Date)savedInstanceState.getSerializable("currentDate");
        }

        if (currentDate == null){
            currentDate = (Date)this.getLastNonConfigurationInstance();
            if (currentDate == null){
                // A stored value of 0 is the default, so it counts as nothing stored.
                long lastDateStored = BCPreferences.getLongSettings("LastDateListActivity", 0);
                if (lastDateStored > 0){
                    currentDate = new Date();
                    currentDate.setTime(lastDateStored);
                }
            }


            if (currentDate == null){
                currentDate = new Date();
                // Setting the day to 1 stops later month steps from rolling over: with a lenient
                // Date, Jan 31 plus one month would land in early March.
                currentDate.setDate(1);
            }
        }

    }

    @Override
    public void onStart(){
        super.onStart();
        // The list is rebuilt each time the screen becomes visible, so entries edited on another
        // screen show up when the user comes back.
        showFilteredList(this.filter);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        savedInstanceState.putSerializable("currentDate", currentDate);
        super.onSaveInstanceState(savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();
        // The restore is posted so that it runs after the list has been laid out; a saved position
        // of 0 needs no restore.
        if (firstVisibleItem != 0) {
            listView.post(new Runnable() {
                public void run() {
                    listView.setSelectionFromTop(firstVisibleItem, yIndex);
                }
            });
        }
    }

    public void onPause() {
        super.onPause();
        // Keeps the viewed month in preferences so onCreate can reuse it if the activity is
        // created again before onDestroy clears it.
        if (currentDate != null){
            long lTime = currentDate.getTime();
            BCPreferences.setLongSettings("LastDateListActivity", lTime);
        }

    }


    public void onDestroy(){
        super.onDestroy();
        // Once the activity is destroyed, the next launch opens on the current month again.
        BCPreferences.removeSettings("LastDateListActivity");
    }

    @Override
    public void showFilteredList(int override) {
        filter = override;

        // The month adapter receives listView in refresh, while the other two adapters are
        // attached to the list here and notified.
        if (filter == -1) {
            StatusListMonthAdapter monthAdapter = new StatusListMonthAdapter(this);
            monthAdapter.date = currentDate;
            monthAdapter.refresh(listView);
            statusListAdapter = monthAdapter;
        } else {
            showWaitMessage(true);
            if (filter == 2000) {
                StatusListDoctorVisitAdapter adapter = new StatusListDoctorVisitAdapter(this);
                adapter.refresh(listView);
                statusListAdapter = adapter;
            } else {
                StatusListDayAdapter adapter = new StatusListDayAdapter(this);
                // The filter must be set before refresh so that the day adapter loads only that
                // category.
                adapter.filter = filter;
                adapter.refresh();
                statusListAdapter = adapter;
            }
            listView.setAdapter(statusListAdapter);
            statusListAdapter.notifyDataSetChanged();
            showWaitMessage(false);
        }
        resetDateTitleBar();

    }

    public void resetDateTitleBar(){
       Button dateButton = (Button)this.findViewById(R.id.ButtonDate);

        // The cast holds because showFilteredList always installs a StatusListMonthAdapter
        // whenever filter is -1.
        if (filter == -1) {
            ((StatusListMonthAdapter)statusListAdapter).changeDate(currentDate, listView);
            ((Button) findViewById(R.id.ButtonDate)).setText(BCDateUtils.formatMonth(currentDate));

            Date dateNow = new Date();
            // Months are compared as year*100+month, for example year 124, month 5 gives 12405.
            // The right arrow hides once the shown month is not before the current one.
            boolean isCurrentMonth = currentDate.getYear() * 100  + currentDate.getMonth() >= dateNow.getYear() * 100 + dateNow.getMonth();
            findViewById(R.id.ButtonDateRight).setVisibility(isCurrentMonth ? View.GONE : View.VISIBLE);
            findViewById(R.id.ButtonDateLeft).setVisibility(View.VISIBLE);

            findViewById(R.id.filter).setVisibility(View.GONE);
            findViewById(R.id.ButtonAddNew).setVisibility(View.GONE);

        } else {
            findViewById(R.id.ButtonDateRight).setVisibility(View.GONE);
            findViewById(R.id.ButtonDateLeft).setVisibility(View.GONE);
            ImageView imgView = (ImageView)findViewById(R.id.filter);
            imgView.setVisibility(View.VISIBLE);
            imgView.setImageBitmap( BCStatus.getIcon(filter));
            if (filter != 2800)
                findViewById(R.id.ButtonAddNew).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.ButtonAddNew).setVisibility(View.GONE);

            dateButton.setText(BCStatus.getCategoryLabel(filter));
        }
    }

    /**
     * Picks the refresh path from the adapter's runtime type, then restores the saved scroll
     * position.
     */
    public void onListChangedInternal()
    {
        if (statusListAdapter instanceof StatusListMonthAdapter){
            ((StatusListMonthAdapter)statusListAdapter).refresh(listView);
        }
        else if (statusListAdapter instanceof  StatusListDoctorVisitAdapter){
            ((StatusListDoctorVisitAdapter)statusListAdapter).refresh(listView);
        }else {
            showWaitMessage(true);
            ((StatusListDayAdapter) statusListAdapter).refresh();
            showWaitMessage(false);
        }

        // Posted so that the scroll position is applied after the refreshed rows are laid out.
        listView.post(new Runnable() {
            public void run() {
                listView.setSelectionFromTop(firstVisibleItem, yIndex);
            }
        });
    }

    void onCustoChanged() {
        redrawNavBar();
    }

    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.ButtonDate:
                if (filter == -1) {

                    // Below Honeycomb, the custom dialog is limited to month and year; the day
                    // passed in is always 1.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        MyDatePickerDialog dateDialog = new MyDatePickerDialog(this, this, currentDate.getYear() + 1900, currentDate.getMonth(), 1);
                        dateDialog.setMonthYearOnly();
                        dateDialog.show();
                    }
                    else {
                        createDialogWithoutDateField().show();
                    }

                } else {
                    // In category mode, the date button acts as the menu item instead of opening a
                    // picker.
                    onOptionsItemSelected(R.id.menuList);
                }
                break;

            case R.id.ButtonAddNew:
                StatusUIHelper.editStatus(filter, null, this, 0);
                break;

            case R.id.ButtonDateLeft:
                // Date is lenient, so going back from January (month 0) sets month -1, which
                // becomes December of the previous year.
                currentDate.setMonth(currentDate.getMonth() - 1);
                resetDateTitleBar();
                break;

            case R.id.ButtonDateRight:
                // There is no upper bound here; the limit comes from resetDateTitleBar hiding this
                // button at the current month.
                currentDate.setMonth(currentDate.getMonth() + 1);
                resetDateTitleBar();
                break;

            default:
                super.onClick(v);
        }
    }

    //comportement date picker dialog sans date sauf mois et annee avec MonthYearDatePickerDialog.java
    private DatePickerDialog createDialogWithoutDateField() {

        datePickerDialog = new MonthYearDatePickerDialog(this, myDateListener, currentDate.getYear() + 1900, currentDate.getMonth(), 1);

        DatePickerDialog dpd	= datePickerDialog.getPicker();

        try {
            // Uses reflection to find the dialog's private mDatePicker field and, inside its
            // declared type, mDayPicker or mDaySpinner, then hides that view. Any exception is
            // swallowed, so the dialog still opens, possibly with the day field shown.
            Field[] datePickerDialogFields 		= dpd.getClass().getDeclaredFields();

            for (Field datePickerDialogField : datePickerDialogFields) {
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
                    // Reads the fields of the field's declared type, not of the picker's runtime
                    // class.
                    Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();

                    for (Field datePickerField : datePickerFields) {
                        if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = new Object();
                            dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        catch (Exception ex){
        }

        return dpd;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        BCStatus aStatus = (BCStatus) statusListAdapter.getItem(position);
        // A null row in category mode past position 0 asks the day adapter for more entries. Any
        // other null row moves back one month.
        if (aStatus == null && position > 0 && filter >= 0) {
            ((StatusListDayAdapter) statusListAdapter).getMore();
        } else if (aStatus == null){
            currentDate.setMonth(currentDate.getMonth() - 1);
            resetDateTitleBar();
        } else {
            // Entries whose normalized category is 1000 open the photo slideshow with the status
            // as an extra; all others open the editor for their category.
            if (BCStatus.normalizeCategory(aStatus.category) == 1000) {
                Intent theImage = new Intent(getBaseContext(), PhotoSlideShowLayout.class);
                theImage.putExtra("Status", aStatus);
                startActivity(theImage);
            }
            else {
                StatusUIHelper.editStatus(aStatus.category, aStatus, this, 0);
            }
        }
        // Saves the scroll state for onResume. yIndex is the first child's top minus the top
        // padding, for example top -20 with padding 0 gives -20, which keeps a partly scrolled row
        // in place.
        firstVisibleItem = listView.getFirstVisiblePosition();
        View v2 = listView.getChildAt(0);
        yIndex = (v2 == null) ? 0 : (v2.getTop() - listView.getPaddingTop());
    }

    @Override
    public void onDateSet(MyDatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Same update as myDateListener, for the pre-Honeycomb dialog.
        currentDate.setYear(year - 1900);
        currentDate.setMonth(monthOfYear);
        resetDateTitleBar();
    }


    public void showWaitMessage(final boolean show) {
        // The text is set on the calling thread right away, while the visibility change is posted
        // to the UI thread.
        TextView text = (TextView)getSyncMsgView().findViewById(R.id.syncing);
        text.setText(show ? R.string.pleaseWait : R.string.syncing);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showSyncingMessageInternal(show);

            }
        });
    }

}
