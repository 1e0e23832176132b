/*
 * Draws the active kid's weight, height or head-size measurements as a line chart against days
 * since the growth reference date, overlaid with the 5th, 25th, 50th, 75th and 95th percentile
 * curves. onCreate builds one dataset and one multi-renderer holding six series in a fixed order.
 * onResume creates the chart view once and triggers the first fill, and fillData clears and
 * refills every series whenever the metric button, the zoom level or the underlying list changes.
 * Measurements and percentile values are converted into the user's display unit before plotting,
 * and formatLabel converts axis values back in order to format them. An action menu exports the
 * rendered chart by email, Facebook or Twitter.
 */
package com.ralmelor.bc.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.post.PostHeadSizeLayout;
import com.ralmelor.bc.ui.post.PostHeightLayout;
import com.ralmelor.bc.ui.post.PostWeightLayout;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.GrowthPercentiles;
import com.ralmelor.widgets.ActionItem;
import com.ralmelor.widgets.QuickAction;

import java.util.ArrayList;
import java.util.Date;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GrowthChartActivity extends ChildMenuAbstractActivity implements DefaultRenderer.ILabelFormatter {
    /**
     * Zoom level runs from 1 to this value. Level 1 shows the whole history from the reference
     * date, at least two years wide; the top level shows only the span of recorded measurements.
     * The zoom buttons double or halve the level.
     */
    public static final int ZOOM_MAX = 2;

    public static final String TYPE = "type";

    private GraphicalView mChartView;
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    /**
     * mSeries holds the kid's own measurements and the others hold percentile curves; they are
     * added in the same order as their renderers, because the dataset and the multi-renderer pair
     * series by index.
     */
    private XYSeries mSeries, mSeries5, mSeries25, mSeries50, mSeries75, mSeries95;
    private XYSeriesRenderer mCurrentRenderer, mRenderer5, mRenderer25, mRenderer50, mRenderer75, mRenderer95;
    private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

    /**
     * Id of the metric button currently shown; it picks the category, the unit conversions and the
     * label formatting.
     */
    int selected_button = R.id.weight;
    int zoomLevel = ZOOM_MAX;
    /**
     * Unit code read from preferences for the selected metric in fillData; the converters and
     * formatLabel rely on it being set before they run.
     */
    int targetUnit;

    View zoomin, zoomout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.growthchart);

        zoomin = findViewById(R.id.zoomin);
        zoomout = findViewById(R.id.zoomout);

        mCurrentRenderer = new XYSeriesRenderer();
        mCurrentRenderer.setColor(Color.BLACK);
        mRenderer.addSeriesRenderer(mCurrentRenderer);
        mRenderer.setPointSize(3);
        mRenderer.setPanEnabled(false, false);
        mCurrentRenderer.setLineWidth(2);
        mCurrentRenderer.setPointStyle(PointStyle.SQUARE);
        mCurrentRenderer.setFillPoints(true);

        // Label and legend text never drops below 12 pixels, even where 12dp converts to fewer.
        int pixSize = BCUtils.dpToPixel(12);
        if (pixSize < 12)
            pixSize = 12;
        mRenderer.setLabelsTextSize(pixSize);
        // Left and bottom margins scale with density, while the right margin is a fixed 40 pixels.
        mRenderer.setMargins(new int[]{0, BCUtils.dpToPixel(40), BCUtils.dpToPixel(20), 40});
        mRenderer.setAntialiasing(true);
        mRenderer.setShowLegend(true);
        mRenderer.setLegendTextSize(pixSize);
        mRenderer.setShowLabels(true);
        mRenderer.setLabelsColor(Color.DKGRAY);
        // Axis labels are produced by formatLabel in this class.
        mRenderer.setLabelFormatter(this);
        mRenderer.setZoomEnabled(true);
        mRenderer.setMarginsColor(Color.WHITE);

        // Starts with an empty title; fillData sets it to the selected metric's name.
        mSeries = new XYSeries("");
        mDataset.addSeries(mSeries);

        mSeries5 = new XYSeries(BCUtils.getPercentileText(5));
        mDataset.addSeries(mSeries5);

        mRenderer5 = new XYSeriesRenderer();
        mRenderer5.setColor(Color.rgb(252, 210, 2));
        mRenderer.addSeriesRenderer(mRenderer5);

        mSeries25 = new XYSeries(BCUtils.getPercentileText(25));
        mDataset.addSeries(mSeries25);

        mRenderer25 = new XYSeriesRenderer();
        mRenderer25.setColor(Color.rgb(255, 102, 0));
        mRenderer.addSeriesRenderer(mRenderer25);

        mSeries50 = new XYSeries(BCUtils.getPercentileText(50));
        mDataset.addSeries(mSeries50);

        mRenderer50 = new XYSeriesRenderer();
        mRenderer50.setColor(Color.rgb(255, 258, 1));
        mRenderer.addSeriesRenderer(mRenderer50);

        mSeries75 = new XYSeries(BCUtils.getPercentileText(75));
        mDataset.addSeries(mSeries75);

        mRenderer75 = new XYSeriesRenderer();
        mRenderer75.setColor(Color.rgb(176, 222, 9));
        mRenderer.addSeriesRenderer(mRenderer75);

        mSeries95 = new XYSeries(BCUtils.getPercentileText(95));
        mDataset.addSeries(mSeries95);

        mRenderer95 = new XYSeriesRenderer();
        mRenderer95.setColor(Color.rgb(80, 180, 50));
        mRenderer.addSeriesRenderer(mRenderer95);
    }

    @Override
    public void showGrowthChart() {
        //do nothing - we're already on growth chart
    }

    @Override
    public boolean hasGrowthChart() {
        return false;
    }

    @Override
    public void showMenuButtons() {
        findViewById(R.id.actionBarHome).setVisibility(View.VISIBLE);
        findViewById(R.id.actionBarGraph).setVisibility(View.GONE);
    }

    public void fillData() {
        // Weight when the weight button is selected, Height for height, and Head size for any
        // other id.
        mSeries.setTitle(BCUtils.getLabel(selected_button == R.id.weight ? R.string.Weight : ((selected_button == R.id.height) ? R.string.Height : R.string.HeadSize)));

        // Resets the axis ranges and clears every series and x label, so each call rebuilds the
        // chart from scratch.
        mRenderer.initAxesRange(mRenderer.getScalesCount());
        mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        mRenderer.setPointSize(3);
        mRenderer.clearXTextLabels();
        mSeries.clear();
        mSeries5.clear();
        mSeries25.clear();
        mSeries50.clear();
        mSeries75.clear();
        mSeries95.clear();

        BCKid kid = BCKid.getActiveKid();

        // 1700 = weight, 1800 = height, 1900 = head size
        int category = selected_button == R.id.weight ? 1700 : ((selected_button == R.id.height) ? 1800 : 1900);

        ArrayList<BCStatus> list = (kid == null) ? null : kid.getLocalInfo().getListForCategory(category, false);

        Date birthdate = (kid == null) ? null : kid.dateForGrowthPercentile();

        // Without a reference date no point can be placed on the days-since-birth axis, so the
        // chart is swapped for the birthday prompt.
        if (birthdate == null) {
            findViewById(R.id.needBirthday).setVisibility(View.VISIBLE);
            findViewById(R.id.chart).setVisibility(View.GONE);
        } else {
            findViewById(R.id.needBirthday).setVisibility(View.GONE);
            findViewById(R.id.chart).setVisibility(View.VISIBLE);

            if (list != null) {
                Date dateEnd, dateBegin = birthdate;
                // When zoomed in and there is data, the range spans just the measurements: from
                // two days before the earliest, snapped back to the birth day of month, to two
                // days after the latest.
                if (zoomLevel != 1 && list.size() != 0) {
                    // The last entry is used as the earliest measurement and entry 0 as the
                    // latest, so the list is read as newest first.
                    BCStatus status = list.get(list.size() - 1);
                    dateBegin = status != null && status.getStartTime() != null ? status.getStartTime().getDate() : dateBegin;
                    if (dateBegin != null)
                        dateBegin.setDate(dateBegin.getDate() - 2);
                    if (birthdate != null && dateBegin != null && dateBegin.before(birthdate))
                        dateBegin = birthdate;
                    else {
                        // Aligns the start to the birthday's day of month so monthly steps land on
                        // whole months of age; e.g. birth on the 20th and start on 5 March gives
                        // previousMonth true, so the start becomes 20 February.
                        boolean previousMonth = birthdate.getDate() > dateBegin.getDate();
                        dateBegin.setDate(birthdate.getDate());
                        if (previousMonth)
                            dateBegin.setMonth(dateBegin.getMonth() - 1);
                    }
                    status = list.get(0);
                    dateEnd = status != null && status.getStartTime() != null ? status.getStartTime().getDate() : new Date();
                    dateEnd.setDate(dateEnd.getDate() + 2);
                } else {
                    dateEnd = new Date();
                }

                // Span in 31-day months, rounded down; e.g. 400 days gives 12.
                long nrOfMonth = (dateEnd.getTime() / 1000 - dateBegin.getTime() / 1000) / (86400 * 31);
                // At full zoom-out the span is at least two years from the start, so a newborn's
                // chart still covers 24 months.
                if (zoomLevel == 1 && nrOfMonth < 24) {
                    dateEnd = (Date) dateBegin.clone();
                    dateEnd.setYear(dateEnd.getYear() + 2);
                    nrOfMonth = 24;
                }
                int legendInterval;
                // Spacing in months between x-axis age labels: e.g. a 10-month span gives a label
                // every 2 months, 20 months every 4, and spans of 36 months or more every 24.
                if (nrOfMonth <= 6)
                    legendInterval = 1;
                else if (nrOfMonth <= 12)
                    legendInterval = 2;
                else if (nrOfMonth <= 24)
                    legendInterval = 4;
                else if (nrOfMonth < 36)
                    legendInterval = 6;
                else if (nrOfMonth < 5)
                    legendInterval = 12;
                else
                    legendInterval = 24;

                switch (selected_button) {
                    case R.id.weight:
                        // Unit codes are stored as strings with default "0"; Integer.valueOf
                        // throws if a stored value is not numeric.
                        targetUnit = Integer.valueOf(BCPreferences.getStringSettings("WeightUnit", "0"));
                        break;
                    case R.id.height:
                        targetUnit = Integer.valueOf(BCPreferences.getStringSettings("HeightUnit", "0"));
                        break;
                    case R.id.headsize:
                        targetUnit = Integer.valueOf(BCPreferences.getStringSettings("HeadSizeUnit", "0"));
                        break;
                }

                // Only the zoomed-out view pins the y axis at zero.
                if (zoomLevel == 1) {
                    mRenderer.setYAxisMin(0);
                }

                // dt starts at the range start, is pulled back to the earliest measurement, then
                // clamped forward to the reference date before the month-by-month walk for the
                // percentile curves.
                Date dt = (Date) dateBegin.clone();

                float maxPercentile = 0;

                if (list != null) {
                    for (BCStatus bcs : list) {
                        if (bcs != null) {
                            Date bedt = bcs.getStartTime().getDate();

                            // X value is whole days since the reference date, truncated by integer
                            // division; e.g. 45.5 days gives 45.
                            long dayOfBirthDate = (bedt.getTime() - birthdate.getTime()) / (1000 * 60 * 60 * 24);

                            double dv = BCUtils.extractDouble(bcs.params);

                            // maxPercentile keeps the highest percentile any measurement reaches,
                            // and that decides which curves are drawn.
                            float percValue = GrowthPercentiles.getPercentileForCategory(category, bedt, kid, kid.isBoy, dv);

                            if (percValue > maxPercentile) {
                                maxPercentile = percValue;
                            }

                            mSeries.add(dayOfBirthDate, valueFromParamUnit(dv));
                            if (bedt.before(dt))
                                dt = (Date) bedt.clone();
                        }
                    }
                }

                // Rounded up to a curve threshold: below 5 becomes 5, below 25 becomes 25, below
                // 50 becomes 50. So the 5th curve is always drawn, the 25th once any measurement
                // reaches 5, and the 50th, 75th and 95th once any reaches 25.
                if (maxPercentile < 5)
                    maxPercentile = 5;
                else if (maxPercentile < 25)
                    maxPercentile = 25;
                else if (maxPercentile < 50)
                    maxPercentile = 50;

                int nrOfMonths = 0;
                if (dt.before(kid.dateForGrowthPercentile())) {
                    dt = (Date) kid.dateForGrowthPercentile().clone();
                }

                // Steps one calendar month at a time, adding a point to each allowed curve and an
                // age label at intervals; the loop stops at the first dt not before dateEnd, so
                // the last point may lie up to a month past it.
                while (true) {
                    long dayOfBirthDate = (dt.getTime() - birthdate.getTime()) / (1000 * 60 * 60 * 24);
                    if (dayOfBirthDate >= 0) {
                        double dv;

                        dv = GrowthPercentiles.getValue(category, dt, kid, kid.isBoy, 0.05);
                        // A negative value from getValue is treated as having no percentile for
                        // that date, so the point is left out.
                        if (dv >= 0)
                            mSeries5.add(dayOfBirthDate, valueFromPercentileUnit(dv));

                        dv = GrowthPercentiles.getValue(category, dt, kid, kid.isBoy, 0.25);
                        if (dv >= 0 && maxPercentile >= 25)
                            mSeries25.add(dayOfBirthDate, valueFromPercentileUnit(dv));

                        dv = GrowthPercentiles.getValue(category, dt, kid, kid.isBoy, 0.5);
                        if (dv >= 0 && maxPercentile >= 50)
                            mSeries50.add(dayOfBirthDate, valueFromPercentileUnit(dv));

                        dv = GrowthPercentiles.getValue(category, dt, kid, kid.isBoy, 0.75);
                        if (dv >= 0 && maxPercentile >= 50)
                            mSeries75.add(dayOfBirthDate, valueFromPercentileUnit(dv));

                        dv = GrowthPercentiles.getValue(category, dt, kid, kid.isBoy, 0.95);
                        if (dv >= 0 && maxPercentile >= 50)
                            mSeries95.add(dayOfBirthDate, valueFromPercentileUnit(dv));
                    }

                    // Month 0 never gets a label; later months get one when the count is a
                    // multiple of legendInterval, e.g. with interval 4 at months 4, 8 and 12.
                    if (nrOfMonths > 0) {
                        if ((nrOfMonths % legendInterval) == 0)
                            mRenderer.addXTextLabel(dayOfBirthDate, kid.getFormattedAge(dt, birthdate, true, true));
                    }

                    if (dt.before(dateEnd)) {
                        int month = dt.getMonth();
                        // setMonth(month + 1) rolls December into January of the next year, and a
                        // day such as the 31st can spill into the following month.
                        dt.setMonth(month + 1);
                        nrOfMonths++;
                    } else
                        break;
                }
            }

            // Zoom-out is hidden at level 1 and zoom-in at ZOOM_MAX.
            zoomout.setVisibility(zoomLevel <= 1 ? View.GONE : View.VISIBLE);
            zoomin.setVisibility(zoomLevel >= ZOOM_MAX ? View.GONE : View.VISIBLE);

            // Before onResume creates the view there is nothing to repaint.
            if (mChartView != null)
                mChartView.repaint();
        }
    }

    /**
     * Converts a stored measurement into the display unit. Weight in ounces is divided by 16, or
     * multiplied by 28.4/1000 for unit code 2; e.g. 160 becomes 10 or 4.544. Centimetre lengths
     * are divided by 2.54 unless the unit code is 2 for height or 1 for head size.
     */
    public double valueFromParamUnit(double value) {
        switch (selected_button) {
            case R.id.weight:
                value = targetUnit == 2 ? value * 28.4 / 1000 : value / 16;
                break;
            case R.id.height:
                if (targetUnit != 2)
                    value /= 2.54;
                break;
            case R.id.headsize:
                if (targetUnit != 1)
                    value /= 2.54;
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Converts a GrowthPercentiles value into the same display unit as valueFromParamUnit, so
     * curves and measurements line up; weight is scaled by 1000/454.4 unless the unit code is 2,
     * e.g. 4.544 becomes 10, matching 160 ounces.
     */
    public double valueFromPercentileUnit(double value) {
        switch (selected_button) {
            case R.id.weight:
                value = targetUnit != 2 ? 1000 * value / 454.4 : value;
                break;
            case R.id.height:
                if (targetUnit != 2)
                    value /= 2.54;
                break;
            case R.id.headsize:
                if (targetUnit != 1)
                    value /= 2.54;
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    /**
     * Inverse of the weight conversion, turning an axis value back into ounces: e.g. 10 becomes
     * 160, and with unit code 2, 4.544 also becomes 160.
     */
    public double weightToOz(double value) {
        return targetUnit == 2 ? 1000 * value / 28.4 : value * 16;
    }

    /**
     * Inverse of the length conversion, from display value back to centimetres; head size below
     * uses unit code 1 where height uses 2.
     */
    public double heightToCm(double value) {
        return targetUnit != 2 ? value * 2.54 : value;
    }

    public double headSizeToCm(double value) {
        return targetUnit != 1 ? value * 2.54 : value;
    }

    @Override
    public String formatLabel(double value, boolean isForList) {
        String formattedValue = "";
        // Zero and negative axis values get an empty label.
        if (value <= 0) {
        } else {
            switch (selected_button) {
                case R.id.weight:
                    formattedValue = PostWeightLayout.getWeightFromOz(weightToOz(value), targetUnit, true);
                    break;
                case R.id.height:
                    formattedValue = PostHeightLayout.getHeightFromCm(heightToCm(value), targetUnit, true);
                    break;
                case R.id.headsize:
                    formattedValue = PostHeadSizeLayout.getHeadSizeFromCm(headSizeToCm(value), targetUnit, true);
                    break;
            }
            // Spaces are removed from the formatted text.
            formattedValue = formattedValue.replaceAll(" ", "");
        }
        return formattedValue;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The chart view is created on the first resume only, and the first fill goes through
        // onButtonClick so the selected button state is set as well; later resumes just repaint.
        if (mChartView == null) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
            mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
            layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            onButtonClick(selected_button);
        } else {
            mChartView.repaint();
        }
    }

    @Override
    public void onClick(View view) {
        // Ids this screen does not handle, and the branches that return false, are passed on to
        // the superclass.
        if (!onButtonClick(view.getId()))
            super.onClick(view);
    }

    public boolean onButtonClick(int id) {
        switch (id) {
            case R.id.ButtonAction: {
                // The menu is anchored to the action button, and each item dismisses it before
                // acting.
                final QuickAction menu = new QuickAction(findViewById(id));

                ActionItem itemEmail = new ActionItem();

                itemEmail.setTitle(BCUtils.getLabel(R.string.sendViaEmail));
                itemEmail.setIcon(getResources().getDrawable(R.drawable.email));
                itemEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        doEmail();
                    }
                });

                ActionItem itemFacebook = new ActionItem();

                itemFacebook.setTitle(BCUtils.getLabel(R.string.postToFacebook));
                itemFacebook.setIcon(getResources().getDrawable(R.drawable.facebook));
                itemFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.dismiss();
                        String title = getTitleForEmail(BCKid.getActiveKid());
                        // The shared image is a bitmap built from the chart view together with the
                        // title.
                        FacebookActivity.postToFacebook(GrowthChartActivity.this, BCUtils.bitmapFromView(mChartView, true, title));
                    }
                });

                menu.addActionItem(itemEmail);
                menu.addActionItem(itemFacebook);

                // The Twitter item is added only when the preference reports the feature as
                // available.
                if (BCPreferences.isTwitterFeatureAvailable()) {
                    ActionItem itemTwitter = new ActionItem();

                    itemTwitter.setTitle(BCUtils.getLabel(R.string.Tweet));
                    itemTwitter.setIcon(getResources().getDrawable(R.drawable.twitter));
                    itemTwitter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            menu.dismiss();
                            String title = getTitleForEmail(BCKid.getActiveKid());
                            TwitterActivity.Tweet(GrowthChartActivity.this, title, BCUtils.bitmapFromView(mChartView, true, title));
                        }
                    });

                    menu.addActionItem(itemTwitter);
                }

                menu.setAnimStyle(5);
                menu.show();
                return true;
            }
            case R.id.zoomin:
                // Zoom doubles up to ZOOM_MAX, and with ZOOM_MAX at 2 the only levels are 1 and 2;
                // fillData runs even if the level did not change.
                if (zoomLevel < ZOOM_MAX)
                    zoomLevel *= 2;
                fillData();
                return true;
            case R.id.zoomout:
                if (zoomLevel > 1)
                    zoomLevel /= 2;
                fillData();
                return true;

            case R.id.weight:
            case R.id.height:
            case R.id.headsize:
                // The previous button is deselected before the new one is selected, so one metric
                // button shows as selected.
                View oldButton = findViewById(selected_button);
                if (oldButton != null) {
                    oldButton.setSelected(false);
                }
                selected_button = id;
                findViewById(id).setSelected(true);
                fillData();
                return true;

            case R.id.ButtonList:
                Intent intentList = new Intent(this, ListActivity.class);
                // Opens the list filtered by the normalised category of the current metric.
                intentList.putExtra("filter", BCStatus.normalizeCategory(getCategory()));
                startActivity(intentList);
                // Breaks to the final return false, so onClick also hands this view to the
                // superclass.
                break;

            case R.id.ButtonAdd:
                // Defaults to the weight form if selected_button is none of the three metric ids.
                Class clss = PostWeightLayout.class;
                switch (selected_button) {
                    case R.id.weight:
                        clss = PostWeightLayout.class;
                        break;
                    case R.id.height:
                        clss = PostHeightLayout.class;
                        break;
                    case R.id.headsize:
                        clss = PostHeadSizeLayout.class;
                        break;
                }
                Intent intentAdd = new Intent(this, clss);
                startActivity(intentAdd);
                break;

            default:
                return false;
        }
        // Reached only from the list and add branches.
        return false;
    }

    public String getEmailLabel() {
        return BCUtils.getLabel(R.string.menuEmailGrowthChart);
    }

    @Override
    public void onListChangedInternal() {
        fillData();
    }

    @Override
    void onCustoChanged() {
        redrawNavBar();
    }

    public String getTitleForEmail(BCKid kid) {
        int id = R.string.graphTitleWeight;
        switch (selected_button) {
            case R.id.weight:
                id = R.string.graphTitleWeight;
                break;
            case R.id.height:
                id = R.string.graphTitleHeight;
                break;
            case R.id.headsize:
                id = R.string.graphTitleHeadSize;
                break;
        }
        String st = BCUtils.getLabel(R.string.growthChartTitleFormat);

        // %1 is replaced by the kid's name and %2 by the metric's graph title.
        st = st.replace("%1", kid.name);
        st = st.replace("%2", BCUtils.getLabel(id));

        return st;
    }

    public void doEmail() {
        Intent emailIntent = new Intent();
        emailIntent.setType("image/jpg");
        BCKid kid = BCKid.getActiveKid();

        String title = getTitleForEmail(kid);

        // Addresses the other caregivers of the active kid, excluding the active user.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, kid.getEmailListOfCaregiversExceptMe(BCUser.getActiveUser()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        Bitmap originalImage = BCUtils.bitmapFromView(mChartView, true, title);
        // Attaches the chart bitmap as a JPEG named after the app name with spaces removed.
        BCUtils
                .addImageToEmail(this, BCPreferences.getAppName().replace(" ", "") + "GrowthChart.jpg", originalImage, emailIntent, 90);
        emailIntent.setAction("android.intent.action.SEND");
        // The chooser uses the please-wait label as its title.
        startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.pleaseWait)));
    }

    @Override
    public boolean onOptionsItemSelected(int featureId) {
        boolean result;
        switch (featureId) {
            case R.id.menuEmail:
                doEmail();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(featureId);
        }
        return result;
    }

    /**
     * Uses the same codes as fillData, 1700 weight, 1800 height and 1900 head size, but any other
     * selection falls back to weight here.
     */
    public int getCategory() {
        switch (selected_button) {
            case R.id.headsize:
                return 1900;
            case R.id.height:
                return 1800;
            case R.id.weight:
            default:
                return 1700;
        }
    }


}
