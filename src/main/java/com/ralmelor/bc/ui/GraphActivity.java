/*
 * Shows a scrollable, zoomable bar chart of one kid's tracked data per day, week or month. It also
 * shows a row of category buttons, a command bar of measures for the chosen category, and legends
 * for stacked or per-unit views. The selection lives in the static selected_button and
 * selected_command_id: onButtonClick rebuilds the command bar, onCommandClick records the measure,
 * and fillData rebuilds renderer and dataset from per-period BCKidSummary values before redrawing.
 * getGraphUnit, isStacked, getColorSolid, getGraphValue and getCommandsForButton all branch on the
 * same selection pair, so a new category or measure has to be added to each of them. Category
 * buttons are recomputed from an overall summary, on a background task after each redraw and
 * directly in onResume, and the action menu exports the chart layout as a bitmap for email and
 * sharing.
 */
package com.ralmelor.bc.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.app.BCTimer;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCKidSummary;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.enums.GraphChartType;
import com.ralmelor.bc.ui.settings.CustomizeHome;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.widgets.ActionItem;
import com.ralmelor.widgets.QuickAction;
import com.ralmelor.widgets.chart.ColorForLegend;
import com.ralmelor.widgets.chart.ListStackedValue;
import com.ralmelor.widgets.chart.MoreCategoriesPickerDialog;
import com.ralmelor.widgets.chart.MoreCategoriesPickerListener;
import com.ralmelor.widgets.chart.StackedValuesData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Acts as its own axis label formatter for the chart, and receives the category chosen in the
 * overflow picker through onMoreCategoriesReturn.
 */
public class GraphActivity extends ChildMenuAbstractActivity implements
		MoreCategoriesPickerListener, DefaultRenderer.ILabelFormatter {

	/**
	 * Period granularity of the chart; saved in onSaveInstanceState, and reset to DAILY on first
	 * creation or when the active kid changes.
	 */
	private GraphChartType currentGraphChartType;

	/**
	 * Id of the kid whose chart is shown; onListChangedInternal compares it with the active kid to
	 * detect a switch and reset the period and category.
	 */
	private long currentKidId;

	public static final String TYPE = "type";

	/**
	 * Unit codes returned by getGraphUnit; fillData and formatLabel use them to choose duration,
	 * volume or plain number axis labels.
	 */
	static final int UNIT_DURATION = 1;
	static final int UNIT_NUMBER = 0;
	static final int UNIT_VOLUME = 2;

	/**
	 * Category ids in button order. The first ones with data get buttons and the rest go to the
	 * overflow list; onButtonClick moves a category picked from the overflow to the front.
	 */
	private List<Integer> listCategories;

	/**
	 * Set by initButtons for each category in the kid's customized home list; hasValue and the
	 * fallback selection only offer a category whose flag is set.
	 */
	boolean hasSleep;
	boolean hasDiaper;
	boolean hasPotty;
	boolean hasPumping;
	boolean hasNursing;
	boolean hasMore;
	boolean hasCup;
	boolean hasBottle;
	boolean hasSolidFood;
	boolean hasStartStop;

	/**
	 * Chart view rebuilt on every fillData call and added to the chart layout after that layout's
	 * old children are removed.
	 */
	private GraphicalView mChartView;

	/**
	 * Replaced on every fillData call; the old renderer's x-axis minimum is read first so the pan
	 * position can survive a redraw.
	 */
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();

	/**
	 * Static, so the selected category and measure persist across instances of this activity; -1
	 * means no category is chosen yet, and createButton then selects the first button it makes.
	 */
	static int selected_button = -1;
	static int selected_command_id = 0;

	/**
	 * Command bar button currently marked selected; onCommandClick clears its state before
	 * selecting the new one.
	 */
	View selected_command = null;

	View zoomin, zoomout;

	int sizeUnit;
	String sizeUnitLabel;

	/**
	 * Zoom factor, doubled or halved by the zoom buttons within 1, 2, 4, 8, 16; it multiplies the
	 * number of visible bars and spreads out the date labels.
	 */
	int zoomLevel = 1;
	public static final int ZOOM_MAX = 16;

	/**
	 * Category id to button view, for the categories shown in the button row.
	 */
	private Map<Integer, LinearLayout> listeButton = new HashMap<Integer, LinearLayout>();

	/**
	 * Categories with data that did not fit in the button row; these are offered by the More
	 * button's picker.
	 */
	private List<Integer> listMoreButton = new ArrayList<Integer>();

	private List<GraphChartType> listGraphChartType = new ArrayList<GraphChartType>();

	/**
	 * Every solid-food unit key seen by getGraphValue, in first-seen order, used to build the unit
	 * legend; unitSelected is the one charted.
	 */
	private List<String> listUnit = new ArrayList<String>();

	private String unitSelected;

	/**
	 * Legend entries keyed by stacked-series key. Entries persist across redraws so a key keeps
	 * its color and selected state, while the used flag tracks whether the current data has that
	 * key.
	 */
	private Map<String, ColorForLegend> listColorForLegend;

	/**
	 * Eighteen colors read through colorByIndex, which interleaves them so that consecutive
	 * indices land two entries apart in this list.
	 */
	static String s_materialColors[] = { "#F44336", "#E91E63",
			"#9C27B0", "#673AB7", "#3F51B5", "#2196F3", "#03A9F4", "#00BCD4",
			"#009688", "#4CAF50", "#8BC34A", "#CDDC39", "#FFC107", "#FF9800",
			"#FF5722", "#795548", "#9E9E9E", "#607D8B" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation, restore the period and kid id; the category itself is static and is
		// restored below from preferences.
		if (savedInstanceState != null) {
			setCurrentGraphChartType((GraphChartType) savedInstanceState
					.getSerializable("CURRENT_GRAPH_TYPE"));
			currentKidId = savedInstanceState.getLong("CURRENT_KID_ID");
		} else
			setCurrentGraphChartType(GraphChartType.DAILY);

		// Fixed initial button order: 500, 400, 300, 350, 2200, 2500, 2700, 200, 100.
		listCategories = new ArrayList<Integer>();
		listCategories.addAll(Arrays.asList(500, 400, 300, 350, 2200, 2500,
				2700, 200, 100));

		setContentView(R.layout.chart);

		zoomin = findViewById(R.id.zoomin);
		zoomout = findViewById(R.id.zoomout);

		// A bib unit of 1 means milliliters for labels and axis; any other value means ounces.
		sizeUnit = BCPreferences.getBibUnit();
		sizeUnitLabel = BCUtils
				.getLabel(sizeUnit == 1 ? R.string.ml
						: R.string.oz);

		initTypeGraphList();

		// Restore the last category picked by the user, stored by onCategoryButtonClick as a long
		// setting; -1 means nothing stored.
		long lastCategorySelected = BCPreferences.getLongSettings(
				"PrefsLastGraphCategorySelected", -1);
		if (lastCategorySelected != -1)
			GraphActivity.selected_button = (int) lastCategorySelected;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		savedInstanceState.putSerializable("CURRENT_GRAPH_TYPE",
				getCurrentGraphChartType());
		savedInstanceState.putLong("CURRENT_KID_ID", currentKidId);

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void showMenuButtons() {
		// Shows the home action and hides the graph action while this screen is up.
		findViewById(R.id.actionBarHome).setVisibility(View.VISIBLE);
		findViewById(R.id.actionBarGraph).setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the whole chart for the current period, selection and zoom. resetPosition true
	 * jumps back to the newest period; false keeps the user's pan position when it is far enough
	 * left. It ends by starting a background reload of the overall summary to refresh the category
	 * buttons.
	 */
	public void fillData(boolean resetPosition) {

		// Text size is 10dp in pixels but at least 12 pixels; it also drives w2, the screen width
		// measured in text-size units.
		int pixsize = BCUtils.dpToPixel(10);
		if (pixsize < 12)
			pixsize = 12;
		Display display = getWindowManager().getDefaultDisplay();
		int w = display.getWidth();
		int w2 = w * 10 / pixsize;
		int tmp1;
		int tmp2;

		if (w > 1024) {
			tmp1 = 17 * zoomLevel;
		} else if (w >= 800) {
			tmp1 = 13 * zoomLevel;
		} else if (w >= 480) {
			tmp1 = 10 * zoomLevel;
		} else {
			tmp1 = 5 * zoomLevel;
		}

		// Visible bar count grows with screen width and zoom. Example: a 720px wide screen shows
		// 17 bars at zoom 1 and 68 at zoom 4; a 320px screen with 12px text gives w2 = 266, so 5
		// bars.
		if (w >= 600) {
			tmp2 = 17 * zoomLevel;
		} else if (w >= 360) {
			tmp2 = 13 * zoomLevel;
		} else if (w2 >= 320) {
			tmp2 = 10 * zoomLevel;
		} else {
			tmp2 = 5 * zoomLevel;
		}

		// visible items:
		int nbItemVisible = tmp2;
		// Total bars built is nine screens' worth plus ten: 17 visible bars give 163 items, which
		// also set the left pan limit.
		int nbItems = (nbItemVisible * 9) + 10;

		// Read before the renderer is replaced so the current pan offset is not lost.
		double minXAxis = mRenderer.getXAxisMin();
		mRenderer = new XYMultipleSeriesRenderer();
		mDataset = new XYMultipleSeriesDataset();

		mRenderer.setLabelsTextSize(pixsize); // text size
		mRenderer.setLegendTextSize(pixsize); // legend text size
		mRenderer.setMargins(new int[] { BCUtils.dpToPixel(15),
				BCUtils.dpToPixel(35), 0, BCUtils.dpToPixel(30) });
		mRenderer.setAntialiasing(true);
		mRenderer.setShowLegend(false);

		mRenderer.setPanEnabled(true, false);

		mRenderer.setBarSpacing(0.25);
		mRenderer.setShowLabels(true);

		mRenderer.setLabelsColor(Color.DKGRAY);

		mRenderer.setLabelFormatter(this);
		mRenderer.setZoomEnabled(true);
		mRenderer.setMarginsColor(Color.WHITE);
		mRenderer.initAxesRange(mRenderer.getScalesCount());
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
		mRenderer.setYAxisMin(0);

		// Bars sit at x = 0 for the current period and at negative x for older ones. The window is
		// kept only if it was scrolled past the first screen; otherwise it shows -nbItemVisible to
		// 0.5, the newest bars.
		if (minXAxis < -nbItemVisible
				&& resetPosition == false) { // keep position
			mRenderer.setXAxisMin(minXAxis);
			mRenderer.setXAxisMax(minXAxis + nbItemVisible);
		} else { // reset position
			mRenderer.setXAxisMin(-nbItemVisible);
			mRenderer.setXAxisMax(.5);
		}

		mRenderer.setXLabels(nbItemVisible);
		// Panning is limited to x between -nbItems and 0.5, the span the series covers.
		mRenderer.setPanLimits(new double[] { -nbItems, .5f, 0, 0 });

		mRenderer.clearXTextLabels();

		// Axis formatting modes follow the current measure's unit; ml formatting applies only to
		// volume measures when the unit is milliliters.
		mRenderer.setYAxisTime(getGraphUnit() == UNIT_DURATION);
		mRenderer.setYAxisMl(getGraphUnit() == UNIT_VOLUME
				&& sizeUnit == 1);

		BCKid activeKid = BCKid.getActiveKid();

		// Stacked measures split each bar by map key, with one series per key; the others build a
		// single series.
		switch (getCurrentGraphChartType()) {
		case DAILY:
			if (isStacked())
				buildStackedDailySeries(activeKid, nbItems);
			else
				buildDailySeries(activeKid, nbItems);
			break;

		case MONTHLY:
			if (isStacked())
				buildStackedMonthlySeries(activeKid, nbItems);
			else
				buildMonthlySeries(activeKid, nbItems);
			break;

		case WEEKLY:
			if (isStacked())
				buildStackedWeeklySeries(activeKid, nbItems);
			else
				buildWeeklySeries(activeKid, nbItems);
			break;
		}

		// Zoom in is hidden at zoom 1 and zoom out at ZOOM_MAX, matching the limits enforced in
		// onButtonClick.
		zoomin.setVisibility(zoomLevel <= 1 ? View.GONE : View.VISIBLE);
		zoomout.setVisibility(zoomLevel >= ZOOM_MAX ? View.GONE : View.VISIBLE);
		LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
		layout.removeAllViews();

		// Legends are drawn after the series are built, because building is what fills
		// listColorForLegend and listUnit.
		if (isStacked())
			drawStackedLegend();
		else
			hideStackedLegend();

		// Category 200 charts one unit at a time, so it gets the unit picker legend.
		if (GraphActivity.selected_button == 200)
			drawUnitLegend();
		else
			hideUnitLegend();

		mChartView = ChartFactory.getBarChartView(GraphActivity.this, mDataset,
				mRenderer, isStacked() ? BarChart.Type.STACKED : BarChart.Type.DEFAULT);
		layout.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// start an async task to recalc the buttons, because it can be rather
		// slow
		class RecalcButtonTask extends AsyncTask<Void, Void, BCKidSummary> {
			/**
			 * Runs off the UI thread and returns the summary that initButtons uses to decide which
			 * categories have data.
			 */
			@Override
			protected BCKidSummary doInBackground(Void... nothing) {
				return BCKidSummary.reloadOverallData(BCKid.getActiveKid());
			}

			@Override
			protected void onPostExecute(BCKidSummary overallSummary) {
				// Back on the UI thread the buttons are rebuilt; a null summary leaves only the
				// fallback 300 button.
				initButtons(overallSummary);
			}
		}

		new RecalcButtonTask().execute();
	}

	/**
	 * Rebuilds the category button row from the kid's customized categories and the overall
	 * summary. It replaces views, so it must run on the UI thread.
	 */
	protected void initButtons(BCKidSummary overallSummary) {
		hasMore = false;

		// Each category in the kid's customized list turns its flag on; 2400 also turns on the 300
		// flag.
		Integer[] categories = CustomizeHome.getCategories(
				BCKid.getActiveKid(), true);

		for (int cat : categories) {
			if (cat == 400)
				hasDiaper = true;
			else if (cat == 300 || cat == 2400)
				hasBottle = true;
			else if (cat == 500)
				hasSleep = true;
			else if (cat == 2500)
				hasPotty = true;
			else if (cat == 2200)
				hasPumping = true;
			else if (cat == 350)
				hasNursing = true;
			else if (cat == 2700)
				hasCup = true;
			else if (cat == 200)
				hasSolidFood = true;
			else if (cat == 100)
				hasStartStop = true;
		}

		((LinearLayout) findViewById(R.id.buttonLayout)).removeAllViews();

		// Both collections are rebuilt from scratch so that categories that lost their data
		// disappear.
		listeButton.clear();
		listMoreButton.clear();

		// Example: a 1080px width with 60dp buttons of 180px gives 6. The pre-increment sends the
		// sixth category with data, and any later ones, to the overflow list, leaving a slot for
		// the More button.
		int maxButton = getNbMaxButton();
		int index = 0;

		for (int category : listCategories) {
			// some buttons will only be added if they have non-zero data:
			if (hasValue(category, overallSummary)) {
				if (++index >= maxButton) {
					hasMore = true;
					listMoreButton.add(category);
					continue;
				}
				createButton(category);
			}
		}

		// When no category has data, a lone 300 button is still shown so the screen has a
		// selection.
		if (listeButton.isEmpty())
			createButton(300);

		if (hasMore) {
			createMoreButton();
		}

		// when the current category display is an empty one (has no data),
		// select one of the non-empty categories
		View v = listeButton.get(GraphActivity.selected_button);
		// If the remembered category is neither a button nor in the overflow, the first category
		// with data is chosen in the order 500, 400, 350, 2200, 2500, 2700, 200, 100, else 300.
		// This is skipped when the summary is null.
		if (v == null
				&& !listMoreButton.contains(GraphActivity.selected_button)
				&& overallSummary != null)
			onButtonClick(hasSleep
					&& overallSummary.getNrOfSleep(null) > 0 ? 500
					: hasDiaper && overallSummary.nrOfDiapers > 0 ? 400
							: hasNursing && overallSummary.nrOfNursing > 0 ? 350
									: hasPumping && overallSummary.nrOfPumping > 0 ? 2200
											: hasPotty
													&& overallSummary.nrOfPotty > 0 ? 2500
													: hasCup
															&& overallSummary.nrOfCup > 0 ? 2700
															: hasSolidFood
																	&& overallSummary.nrOfSolidFood > 0 ? 200
																	: hasStartStop
																			&& overallSummary.totalStartStopDuration > 0 ? 100
																			: 300);
	}

	/** figure out whether the category is shown and has non-zero data */
	private boolean hasValue(int category, BCKidSummary overallSummary) {
		// Unknown categories and a null summary count as empty; each known category needs its flag
		// set and a positive count or duration.
		boolean result = true;
		if (overallSummary == null)
			result = false;
		else
			switch (category) {
			case 500:
				if (!hasSleep || overallSummary.getNrOfSleep(null) <= 0)
					result = false;
				break;

			case 400:
				if (!hasDiaper || overallSummary.nrOfDiapers <= 0)
					result = false;
				break;

			case 2500:
				if (!hasPotty || overallSummary.nrOfPotty <= 0)
					result = false;
				break;

			case 2200:
				if (!hasPumping || overallSummary.nrOfPumping <= 0)
					result = false;
				break;

			case 350:
				if (!hasNursing || overallSummary.nrOfNursing <= 0)
					result = false;
				break;

			case 2700:
				if (!hasCup || overallSummary.nrOfCup <= 0)
					result = false;
				break;
			case 200:
				if (!hasSolidFood || overallSummary.nrOfSolidFood <= 0)
					result = false;
				break;
			case 300:
				if (!hasBottle || overallSummary.nrOfBottle <= 0)
					result = false;
				break;
			case 100:
				if (!hasStartStop || overallSummary.totalStartStopDuration <= 0)
					result = false;
				break;
			default:
				result = false;
			}

		return result;
	}

	/**
	 * Builds one series by walking back one day per bar from today, from x = 0 down to
	 * -(totalNrOfItems-1), using 0 where no summary exists. Summaries come from the kid's local
	 * info, and saveSummaryIfNeeded is called once after the loop.
	 */
	private void buildDailySeries(BCKid activeKid, int totalNrOfItems) {
		XYSeries mCurrentSeries = new XYSeries("");

		XYSeriesRenderer mCurrentRenderer = initCurrentRenderer();

		if (activeKid != null) {
			BCKidLocalInfo kid = activeKid.getLocalInfo();
			Calendar dt = Calendar.getInstance();
			for (int i = 0; i < totalNrOfItems; i++) {
				BCKidSummary summary = kid.getSummaryForDay(dt.getTime(), true);
				double value = 0;

				if (summary != null)
					value = getGraphValue(summary);
				mCurrentSeries.add(-i, value);
				// A dated label goes on every 2*zoomLevel bars and a blank label where 2i is a
				// multiple of zoomLevel. Example at zoom 4: dates at i = 0, 8, 16, blanks at the
				// other even i, nothing at odd i; at zoom 1 every odd bar gets a blank.
				if (i % (2 * zoomLevel) == 0) {
					String sdt = DateUtils
							.formatDateTime(this, dt.getTime().getTime(),
									DateUtils.FORMAT_ABBREV_MONTH
											| DateUtils.FORMAT_NO_YEAR);
					mRenderer.addXTextLabel(-i, sdt);
				} else if ((2 * i) % zoomLevel == 0)
					mRenderer.addXTextLabel(-i, "");
				// Steps back one day; Calendar carries the change across month and year borders.
				dt.add(Calendar.DAY_OF_YEAR, -1);
			}
			kid.saveSummaryIfNeeded();
		}

		mDataset.addSeries(mCurrentSeries);
		mRenderer.addSeriesRenderer(mCurrentRenderer);

	}

	/**
	 * Same walk as buildDailySeries, but one calendar month per bar, labeled with the short month
	 * name.
	 */
	private void buildMonthlySeries(BCKid activeKid, int totalNrOfItems) {
		XYSeries mCurrentSeries = new XYSeries("");

		XYSeriesRenderer mCurrentRenderer = initCurrentRenderer();

		if (activeKid != null) {
			BCKidLocalInfo kid = activeKid.getLocalInfo();
			Calendar dt = Calendar.getInstance();
			for (int i = 0; i < totalNrOfItems; i++) {
				BCKidSummary summary = kid.getSummaryForMonth(dt.getTime());
				double value = 0;

				if (summary != null)
					value = getGraphValue(summary);
				mCurrentSeries.add(-i, value);

				if (i % (2 * zoomLevel) == 0) {
					// Uses the default locale's abbreviated month name.
					String sdt = new SimpleDateFormat("MMM").format(dt
							.getTime());
					mRenderer.addXTextLabel(-i, sdt);
				} else if ((2 * i) % zoomLevel == 0)
					mRenderer.addXTextLabel(-i, "");
				dt.add(Calendar.MONTH, -1);
			}
			kid.saveSummaryIfNeeded();
		}

		mDataset.addSeries(mCurrentSeries);
		mRenderer.addSeriesRenderer(mCurrentRenderer);

	}

	/**
	 * Same walk with one week per bar; the label shows the first day of that week rather than the
	 * current weekday.
	 */
	private void buildWeeklySeries(BCKid activeKid, int totalNrOfItems) {
		XYSeries mCurrentSeries = new XYSeries("");

		XYSeriesRenderer mCurrentRenderer = initCurrentRenderer();

		if (activeKid != null) {
			BCKidLocalInfo kid = activeKid.getLocalInfo();
			Calendar dt = Calendar.getInstance();
			for (int i = 0; i < totalNrOfItems; i++) {
				BCKidSummary summary = kid.getSummaryForWeek(dt.getTime());
				double value = 0;

				if (summary != null)
					value = getGraphValue(summary);
				mCurrentSeries.add(-i, value);
				if (i % (2 * zoomLevel) == 0) {

					// weekly mode: only display the starting date for each week
					long weekTS = BCDateUtils.getFirstDayTSOfWeek(dt.getTime());
					String sdt = DateUtils.formatDateTime(this,
							BCDateUtils.getDateWithDayTimeStamp(weekTS)
									.getTime(), DateUtils.FORMAT_ABBREV_MONTH
									| DateUtils.FORMAT_NO_YEAR);
					mRenderer.addXTextLabel(-i, sdt);
				} else if ((2 * i) % zoomLevel == 0)
					mRenderer.addXTextLabel(-i, "");
				dt.add(Calendar.WEEK_OF_YEAR, -1);
			}
			kid.saveSummaryIfNeeded();
		}

		mDataset.addSeries(mCurrentSeries);
		mRenderer.addSeriesRenderer(mCurrentRenderer);

	}

	/**
	 * Stacked version of the daily walk. Each bar keeps its x index, title and a map of values per
	 * key from getStackedGraphValue, and buidStackedDataSet turns the collected bars into one
	 * series per key.
	 */
	private void buildStackedDailySeries(BCKid activeKid, int totalNrOfItems) {

		if (activeKid != null) {
			BCKidLocalInfo kid = activeKid.getLocalInfo();
			StackedValuesData values = new StackedValuesData();

			Calendar dt = Calendar.getInstance();
			for (int i = 0; i < totalNrOfItems; i++) {
				BCKidSummary summary = kid.getSummaryForDay(dt.getTime(), true);
				ListStackedValue stackedValue = new ListStackedValue();
				stackedValue.setIndex(-i);
				// A null map is allowed here; checkAndCompleteStackedValues replaces it with an
				// empty one.
				stackedValue.setValues(getStackedGraphValue(summary));
				if (i % (2 * zoomLevel) == 0) {
					String sdt = DateUtils
							.formatDateTime(this, dt.getTime().getTime(),
									DateUtils.FORMAT_ABBREV_MONTH
											| DateUtils.FORMAT_NO_YEAR);
					stackedValue.setTitle(sdt);
				} else if ((2 * i) % zoomLevel == 0)
					stackedValue.setTitle("");
				values.getListValues().add(stackedValue);
				dt.add(Calendar.DAY_OF_YEAR, -1);
			}
			kid.saveSummaryIfNeeded();

			buidStackedDataSet(values);
		}

	}

	/**
	 * Stacked monthly walk, going back one calendar month per bar.
	 */
	private void buildStackedMonthlySeries(BCKid activeKid, int totalNrOfItems) {

		if (activeKid != null) {
			BCKidLocalInfo kid = activeKid.getLocalInfo();
			StackedValuesData values = new StackedValuesData();
			Calendar dt = Calendar.getInstance();
			for (int i = 0; i < totalNrOfItems; i++) {
				BCKidSummary summary = kid.getSummaryForMonth(dt.getTime());

				ListStackedValue stackedValue = new ListStackedValue();
				stackedValue.setIndex(-i);
				stackedValue.setValues(getStackedGraphValue(summary));

				if (i % (2 * zoomLevel) == 0) {
					String sdt = new SimpleDateFormat("MMM").format(dt
							.getTime());
					stackedValue.setTitle(sdt);
				} else if ((2 * i) % zoomLevel == 0)
					stackedValue.setTitle("");

				values.getListValues().add(stackedValue);

				dt.add(Calendar.MONTH, -1);
			}
			kid.saveSummaryIfNeeded();
			buidStackedDataSet(values);
		}

	}

	/**
	 * Stacked weekly walk; titles show the first day of each week.
	 */
	private void buildStackedWeeklySeries(BCKid activeKid, int totalNrOfItems) {

		if (activeKid != null) {
			BCKidLocalInfo kid = activeKid.getLocalInfo();
			StackedValuesData values = new StackedValuesData();
			Calendar dt = Calendar.getInstance();
			for (int i = 0; i < totalNrOfItems; i++) {
				BCKidSummary summary = kid.getSummaryForWeek(dt.getTime());

				ListStackedValue stackedValue = new ListStackedValue();
				stackedValue.setIndex(-i);
				stackedValue.setValues(getStackedGraphValue(summary));

				if (i % (2 * zoomLevel) == 0) {

					// weekly mode: only display the starting date for each week
					long weekTS = BCDateUtils.getFirstDayTSOfWeek(dt.getTime());
					String sdt = DateUtils.formatDateTime(this,
							BCDateUtils.getDateWithDayTimeStamp(weekTS)
									.getTime(), DateUtils.FORMAT_ABBREV_MONTH
									| DateUtils.FORMAT_NO_YEAR);
					stackedValue.setTitle(sdt);
				} else if ((2 * i) % zoomLevel == 0)
					stackedValue.setTitle("");

				values.getListValues().add(stackedValue);
				dt.add(Calendar.WEEK_OF_YEAR, -1);
			}
			kid.saveSummaryIfNeeded();

			buidStackedDataSet(values);

		}

	}

	/**
	 * Linear scan of the legend colors; it is called inside the color search loop, which runs at
	 * most 18 times per new key.
	 */
	private boolean isColorAlreadyUsed(int color) {
		boolean result;
		for (ColorForLegend legendColor : listColorForLegend.values()) {
			if (legendColor.getColor() == color) {
				result = true;
				return result;
			}
		}
		result = false;
		return result;
	}

	/**
	 * Turns the per-bar value maps into one series per key and gives each key a lasting legend
	 * color. Only keys whose legend entry is selected get a series, so a deselected key drops out
	 * of the stack but stays in the legend.
	 */
	private void buidStackedDataSet(StackedValuesData values) {

		// Must run first, so every bar has a value for every key and all series share the same x
		// points.
		checkAndCompleteStackedValues(values);

		// An existing legend is kept with its colors and selections; only its used flags are
		// cleared.
		if (listColorForLegend == null)
			listColorForLegend = new HashMap<String, ColorForLegend>();
		else
			resetLegend();

		for (String key : values.getListKey()) {

			XYSeries series = new XYSeries("");

			for (ListStackedValue value : values.getListValues()) {

				double doubleValue;
				// Map values may be Integer counts or Double sizes; the gaps filled in earlier are
				// Double zeros.
				if (value.getValues().get(key) instanceof Integer)
					doubleValue = ((Integer) value.getValues().get(key))
							.doubleValue();
				else
					doubleValue = (Double) value.getValues().get(key);

				series.add(value.getIndex(), doubleValue);

				// The same title is set again for each key pass, so each x keeps one label.
				mRenderer.addXTextLabel(value.getIndex(), value.getTitle());
			}

			XYSeriesRenderer renderer = initStackedRenderer();

			// Create group color
			ColorForLegend colorForLegend = new ColorForLegend();
			// For a new key, the search starts from its stored preference index, or else from the
			// legend's current size. Example: with two keys already in the legend and no
			// preference, index 2 is tried, then 3, 4 and so on while that color is taken, for at
			// most 18 tries.
			if (!listColorForLegend.containsKey(key)) {
				colorForLegend.setKey(key);
				colorForLegend.setUsed(true);
				int index = BCPreferences.getColorForLabel(key);
				if (index == -1) {
					// If no color exists yet, take the next index
					index = listColorForLegend.size();
					BCUtils.log(Level.INFO, "Color index for stack chart: "
							+ index);
				} else {
					BCUtils.log(Level.INFO,
							"Pref color index for stack chart: " + index);
				}
				int i = 0;

				// search for a different color for the current item
				while (i < s_materialColors.length
						&& isColorAlreadyUsed(colorByIndex(index))) {
					index++;
					i++;
				}
				colorForLegend.setColor(colorByIndex(index));
				BCPreferences.setColorForLabel(key, listColorForLegend.size());
				listColorForLegend.put(key, colorForLegend);
				renderer.setColor(colorForLegend.getColor());
				BCUtils.log(Level.INFO, "Color for stack chart: "
						+ colorForLegend.getColor());
			} else {
				// Get color for existing key
				colorForLegend = listColorForLegend.get(key);
				// A known key keeps the color it got when first seen, and is marked used again so
				// the legend shows it.
				renderer.setColor(colorForLegend.getColor());
				colorForLegend.setUsed(true);
				BCUtils.log(Level.INFO, "Color Ex for stack chart: "
						+ colorForLegend.getColor());
			}

			// Deselected keys are left out of the dataset, so their values vanish from the stack.
			if (colorForLegend.isSelected()) {
				mDataset.addSeries(series);
				mRenderer.addSeriesRenderer(renderer);
			}

		}
	}

	/**
	 * Collects the union of keys across all bars, in first-seen order, then fills each bar's
	 * missing keys with 0. Example: bars {a:1} and {b:2} become {a:1, b:0} and {b:2, a:0}, with
	 * keys [a, b].
	 */
	private void checkAndCompleteStackedValues(StackedValuesData values) {
		// Look for all keys
		for (ListStackedValue value : values.getListValues()) {
			// Null maps from getStackedGraphValue become empty maps here, so the later loops can
			// read every bar.
			if (value.getValues() == null)
				value.setValues(new HashMap<String, Object>());
			for (String key : value.getValues().keySet()) {
				if (!values.getListKey().contains(key))
					values.getListKey().add(key);
			}
		}

		// Complete values
		for (String key : values.getListKey()) {
			for (ListStackedValue value : values.getListValues()) {
				if (!value.getValues().containsKey(key))
					value.getValues().put(key, new Double(0));
			}
		}

	}

	/**
	 * Single-series renderer colored by the current category and measure; bar values are printed
	 * only at zoom 1, where the bars are widest.
	 */
	private XYSeriesRenderer initCurrentRenderer() {
		XYSeriesRenderer mCurrentRenderer = new XYSeriesRenderer();

		mCurrentRenderer.setColor(getColorSolid());
		mCurrentRenderer
				.setChartValuesTextAlign(Paint.Align.CENTER);
		mCurrentRenderer.setDisplayChartValues(zoomLevel == 1);
		BCUtils.log(Level.INFO, "Color for chart: " + getColorSolid());
		return mCurrentRenderer;
	}

	/**
	 * Stacked renderer; buidStackedDataSet sets its color per key.
	 */
	private XYSeriesRenderer initStackedRenderer() {
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setChartValuesTextAlign(Paint.Align.CENTER);
		renderer.setDisplayChartValues(zoomLevel == 1);

		return renderer;
	}

	/**
	 * Reads one number from a period summary for the current category and measure. It returns 0
	 * for a null summary, an unmatched pair, or a zero count under an average or interval.
	 */
	@SuppressWarnings("unchecked")
	public double getGraphValue(BCKidSummary summary) {

		double value = .0;

		if (summary != null)
			switch (selected_button) {
			case 500:
				switch (selected_command_id) {
				case R.string.graphCount:
					value = summary.getNrOfSleep(summary.kid.getTimer(BCTimer.TIMERID_SLEEP));
					break;

				case R.string.graphLongest:
					value = summary.longuestSleepDuration;
					break;

				case R.string.graphInterval:
					// The interval value is the total divided by 60 times the number of intervals.
					// Example: a total of 7200 over 2 intervals gives 60.
					if (summary.intervalSleepNr > 0)
						value = summary.intervalSleepTotal
								/ (60 * summary.intervalSleepNr);
					break;

				case R.string.graphTotal:
					value = summary.getTotalSleepDuration(summary.kid.getTimer(BCTimer.TIMERID_SLEEP));
					break;
				}
				break;

			case 400:
				switch (selected_command_id) {
				case R.string.graphTotal:
					value = summary.nrOfDiapers;
					break;

				case R.string.graphWet:
					value = summary.nrOfWetDiapers;
					break;

				case R.string.graphBM:
					value = summary.nrOfBMDiapers;
					break;

				case R.string.graphInterval:
					if (summary.intervalDiapersNr > 0)
						value = summary.intervalDiapersTotal
								/ (60 * summary.intervalDiapersNr);
					break;
				}
				break;

			case 2500:
				switch (selected_command_id) {
				case R.string.graphTotal:
					value = summary.nrOfPotty;
					break;

				case R.string.Poo:
					value = summary.nrOfBMPotty;
					break;

				case R.string.Pee:
					value = summary.nrOfWetPotty;
					break;

				case R.string.graphInterval:
					if (summary.intervalPottyNr > 0)
						value = summary.intervalPottyTotal
								/ (60 * summary.intervalPottyNr);
					break;
				}
				break;

			case 2200:
				switch (selected_command_id) {
				case R.string.graphTotal:
					value = summary.totalPumpingSize;
					break;

				case R.string.graphDuration:
					value = summary.totalPumpingDuration;
					break;

				case R.string.graphCount:
					value = summary.nrOfPumping;
					break;

				case R.string.graphVolume:
					// Amount per session: the total size over the number of sessions, guarded
					// against a zero count.
					if (summary.nrOfPumping > 0)
						value = summary.totalPumpingSize
								/ summary.nrOfPumping;
					break;

				case R.string.graphInterval:
					if (summary.intervalPumpingNr > 0)
						value = summary.intervalPumpingTotal
								/ (60 * summary.intervalPumpingNr);
					break;
				}
				break;

			case 2700:
				switch (selected_command_id) {
				case R.string.graphCount:
					value = summary.nrOfCup;
					break;

				case R.string.graphTotal:
					value = summary.totalCupSize;
					break;

				case R.string.graphAvg:
					if (summary.nrOfCup > 0)
						value = summary.totalCupSize / summary.nrOfCup;
					break;

				case R.string.graphInterval:
					if (summary.intervalCupNr > 0)
						value = summary.intervalCupTotal
								/ (60 * summary.intervalCupNr);
					break;
				}
				break;

			case 200:
				// Category 200 charts one unit key of the summary's size map. The first key ever
				// seen becomes unitSelected, each key visited up to and including the selected one
				// is added to listUnit, and the scan stops at the selected key.
				if (summary.nrOfSolidFood > 0) {
					if (summary.totalSolidFoodSizeMap != null)
						scan: for (String key : summary.totalSolidFoodSizeMap
								.keySet()) {
							if (unitSelected == null) {
								unitSelected = key;
							}
							if (!listUnit.contains(key))
								listUnit.add(key);
							if (key.equals(unitSelected)) {
								value = summary.totalSolidFoodSizeMap.get(key).doubleValue();
								break scan;
							}

						}
				}
				break;

			case 300:
				switch (selected_command_id) {
				case R.string.graphCount:
					value = summary.nrOfBottle;
					break;

				case R.string.graphTotal:
					value = summary.totalBottleSize;
					break;

				case R.string.graphAvg:
					if (summary.nrOfBottle > 0)
						value = summary.totalBottleSize / summary.nrOfBottle;
					break;

				case R.string.graphInterval:
					if (summary.intervalBottleNr > 0)
						value = summary.intervalBottleTotal
								/ (60 * summary.intervalBottleNr);
					break;
				}
				break;

			case 350:
				switch (selected_command_id) {
				case R.string.graphCount:
					value = summary.nrOfNursing;
					break;

				case R.string.graphLeft:
					value = summary.totalNursingL;
					break;

				case R.string.graphRight:
					value = summary.totalNursingR;
					break;

				case R.string.graphTotal:
					value = summary.totalNursingDuration;
					break;

				case R.string.graphAvg:
					if (summary.nrOfNursing > 0)
						value = summary.totalNursingDuration
								/ summary.nrOfNursing;
					break;

				case R.string.graphInterval:
					if (summary.intervalNursingNr > 0)
						value = summary.intervalNursingTotal
								/ (60 * summary.intervalNursingNr);
					break;
				}
				break;

			// For category 100, only the duration measure yields a value.
			case 100:
				switch (selected_command_id) {
				case R.string.graphDuration:
					value = summary.totalStartStopDuration;
					break;
				}
				break;
			}
		return value;
	}

	/**
	 * Returns a copy of the per-key map for the count and total measures of categories 2700 and
	 * 300. It returns null for other selections or missing maps, and the callers treat that as an
	 * empty bar.
	 */
	@SuppressWarnings("unchecked")
	public Map getStackedGraphValue(BCKidSummary summary) {
		Map result = null;

		if (summary != null)
			switch (selected_button) {
			case 2700:
				switch (selected_command_id) {
				case R.string.graphCount:
					if (summary.nrOfCupMap != null)
						result = new HashMap<Object, Object>(
								summary.nrOfCupMap);

					break;

				case R.string.graphTotal:
					if (summary.totalCupSizeMap != null)
						result = new HashMap<Object, Object>(
								summary.totalCupSizeMap);

					break;

				}
				break;

			case 300:
				switch (selected_command_id) {
				case R.string.graphCount:
					if (summary.nrOfBottleMap != null)
						result = new HashMap<Object, Object>(
								summary.nrOfBottleMap);

					break;

				case R.string.graphTotal:
					if (summary.totalBottleSizeMap != null)
						result = new HashMap<Object, Object>(
								summary.totalBottleSizeMap);

					break;

				}
				break;
			}
		return result;
	}

	/**
	 * Stacked only for categories 300 and 2700 with a measure other than interval or average; the
	 * listed single-series categories and any unknown id give false.
	 */
	public boolean isStacked() {
		boolean result = true;

		switch (selected_button) {

		case 500:
		case 200:
		case 400:
		case 350:
		case 2200:
		case 2500:
		case 100:
			result = false;
			break;

		case 300:
			switch (selected_command_id) {
			case R.string.graphCount:
			case R.string.graphTotal:
				result = true;
				break;

			case R.string.graphInterval:
			case R.string.graphAvg:
				result = false;
				break;
			}
			break;

		case 2700:
			switch (selected_command_id) {
			case R.string.graphCount:
			case R.string.graphTotal:
				result = true;
				break;

			case R.string.graphInterval:
			case R.string.graphAvg:
				result = false;
				break;
			}

			break;

		default:
			result = false;
		}

		return result;
	}

	/**
	 * Fixed color for each category and measure pair; anything unmatched falls back to
	 * colorByIndex(0).
	 */
	public int getColorSolid() {

		switch (selected_button) {
		case 500:
			switch (selected_command_id) {
			case R.string.graphLongest:
				return colorByIndex(0);
			case R.string.graphCount:
				return colorByIndex(5);
			case R.string.graphTotal:
				return colorByIndex(4);
			case R.string.graphInterval:
				return colorByIndex(7);
			}
			break;

		case 400:
			switch (selected_command_id) {
			case R.string.graphWet:
				return colorByIndex(10);
			case R.string.graphTotal:
				return colorByIndex(8);
			case R.string.graphBM:
				return colorByIndex(9);
			case R.string.graphInterval:
				return colorByIndex(11);
			}
			break;

		case 2500:
			switch (selected_command_id) {
			case R.string.Poo:
				return colorByIndex(13);
			case R.string.Pee:
				return colorByIndex(14);
			case R.string.graphTotal:
				return colorByIndex(12);
			case R.string.graphInterval:
				return colorByIndex(15);
			}
			break;

		case 2200:
			switch (selected_command_id) {
			case R.string.graphCount:
				return colorByIndex(4);
			case R.string.graphDuration:
				return colorByIndex(7);
			case R.string.graphTotal:
				return colorByIndex(3);
			case R.string.graphVolume:
				return colorByIndex(8);
			case R.string.graphInterval:
				return colorByIndex(10);
			}
			break;

		case 300:
			switch (selected_command_id) {
			case R.string.graphAvg:
				return colorByIndex(2);
			case R.string.graphCount:
				return colorByIndex(1);
			case R.string.graphTotal:
				return colorByIndex(0);
			case R.string.graphInterval:
				return colorByIndex(3);

			}
			break;

		case 2700:
			switch (selected_command_id) {
			case R.string.graphAvg:
				return colorByIndex(16);
			case R.string.graphCount:
				return colorByIndex(14);
			case R.string.graphTotal:
				return colorByIndex(12);
			case R.string.graphInterval:
				return colorByIndex(18);

			}
			break;

		case 350:
			switch (selected_command_id) {
			case R.string.graphLeft:
				return colorByIndex(17);
			case R.string.graphCount:
				return colorByIndex(1);
			case R.string.graphTotal:
				return colorByIndex(16);
			case R.string.graphRight:
				return colorByIndex(0);
			case R.string.graphAvg:
				return colorByIndex(2);
			case R.string.graphInterval:
				return colorByIndex(3);
			}
			break;

		}
		return colorByIndex(0);
	}

	/**
	 * Maps any index onto the 18-color list: indices 0 to 8 take the even entries, 9 to 17 take
	 * the odd ones, and larger indices wrap. Example: 10 gives entry 3, and 20 wraps to 2 and
	 * gives entry 4.
	 */
	public int colorByIndex(int index) {
		index = index % 18;
		int color;
		if (index < 9) {
			color = Color.parseColor(s_materialColors[index * 2]);
		} else {
			color = Color.parseColor(s_materialColors[(index - 9)
					* 2 + 1]);
		}

		return color;
	}

	/**
	 * Unit of the current measure, read by fillData for the axis mode and by formatLabel; unlisted
	 * pairs count as plain numbers.
	 */
	public int getGraphUnit() {
		int result = UNIT_NUMBER;
		switch (selected_button) {
		case 100:
			switch (selected_command_id) {
			case R.string.graphDuration:
				result = UNIT_DURATION;
				break;
			}
			break;

		case 500:
			switch (selected_command_id) {
			case R.string.graphLongest:
				result = UNIT_DURATION;
				break;
			case R.string.graphCount:
				result = UNIT_NUMBER;
				break;
			case R.string.graphTotal:
				result = UNIT_DURATION;
				break;
			case R.string.graphInterval:
				result = UNIT_DURATION;
				break;
			}
			break;

		case 400:
			switch (selected_command_id) {
			case R.string.graphWet:
			case R.string.graphTotal:
			case R.string.graphBM:
				result = UNIT_NUMBER;
				break;
			case R.string.graphInterval:
				result = UNIT_DURATION;
				break;
			}
			break;

		case 2500:
			switch (selected_command_id) {
			case R.string.Poo:
			case R.string.Pee:
			case R.string.graphTotal:
				result = UNIT_NUMBER;
				break;
			case R.string.graphInterval:
				result = UNIT_DURATION;
				break;
			}
			break;

		case 2200:
			switch (selected_command_id) {

			case R.string.graphInterval:
				result = UNIT_DURATION;
				break;
			case R.string.graphVolume:
				result = UNIT_VOLUME;
				break;
			case R.string.graphTotal:
				result = UNIT_VOLUME;
				break;
			case R.string.graphCount:
				result = UNIT_NUMBER;
				break;
			case R.string.graphDuration:
				result = UNIT_DURATION;
				break;
			}
			break;

		case 300:
			switch (selected_command_id) {
			case R.string.graphCount:
				result = UNIT_NUMBER;
				break;

			case R.string.graphTotal:
			case R.string.graphAvg:
				result = UNIT_VOLUME;
				break;

			case R.string.graphInterval:
				result = UNIT_DURATION;
				break;
			}
			break;

		case 2700:
			switch (selected_command_id) {
			case R.string.graphCount:
				result = UNIT_NUMBER;
				break;

			case R.string.graphTotal:
			case R.string.graphAvg:
				result = UNIT_VOLUME;
				break;

			case R.string.graphInterval:
				result = UNIT_DURATION;
				break;
			}
			break;

		case 350:
			switch (selected_command_id) {
			case R.string.graphTotal:
			case R.string.graphLeft:
			case R.string.graphRight:
			case R.string.graphAvg:
			case R.string.graphInterval:
				result = UNIT_DURATION;
				break;

			case R.string.graphCount:
				result = UNIT_NUMBER;
				break;
			}
			break;
		}

		return result;
	}

	/**
	 * Axis label text for a value: empty at 0, a formatted duration for duration measures, and
	 * otherwise a number rounded to one decimal below 100 and to a whole number from 100 up.
	 */
	@Override
	public String formatLabel(double label, boolean shortFormat) {
		String result;
		if (label == 0)
			result = ""; // 0 needs no label
		else {
			String unit = "";
			switch (getGraphUnit()) {
			case UNIT_DURATION:
				result = BCDateUtils.formatDuration((long) label, true, false);
				break;

			case UNIT_VOLUME:
				// Volumes are converted when the unit is milliliters, and the unit label is added
				// only to long labels; this case then falls through into the number formatting.
				if (sizeUnit == 1) {
					label = BCUtils.OZ2ML(label);
				}
				if (!shortFormat) {
					unit = sizeUnitLabel;
				}
			default:
				// Example: 12.345 becomes 12.3, 4.0 prints as 4, 150.6 prints as 151, and 99.96
				// rounds to 100.0 and prints as 100.
				if (label != Math.round(label) && label < 100)
					label = (Math.round(label * 10d)) / 10d;
				if (label == Math.round(label) || label >= 100)
					result = (Math.round(label)) + unit;
				else
					result = (Math.round(label * 10d)) / 10d + unit;
				break;
			}
		}

		return result;
	}

	/**
	 * Recomputes the buttons synchronously in case the data changed while the screen was away,
	 * then replays the stored category so the command bar and chart are rebuilt.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// recalc the command buttons in onResume - just in case the maximum
		// data just changed:
		initButtons(BCKidSummary.reloadOverallData(BCKid.getActiveKid()));

		onButtonClick(GraphActivity.selected_button);

	}

	/**
	 * Measures offered per category, in command bar order; the first one is the default when the
	 * previous measure is not offered. Other ids give null.
	 */
	public int[] getCommandsForButton(int buttonId) {
		int[] commands = null;

		switch (buttonId) {
		case 300:
			commands = new int[] { R.string.graphTotal, R.string.graphCount,
					R.string.graphAvg, R.string.graphInterval };
			break;
		case 400:
			commands = new int[] { R.string.graphTotal, R.string.graphBM,
					R.string.graphWet, R.string.graphInterval };
			break;
		case 2500:
			commands = new int[] { R.string.graphTotal, R.string.Poo,
					R.string.Pee, R.string.graphInterval };
			break;
		case 350:
			commands = new int[] { R.string.graphTotal, R.string.graphLeft,
					R.string.graphRight, R.string.graphCount,
					R.string.graphAvg, R.string.graphInterval };
			break;
		case 2700:
			commands = new int[] { R.string.graphTotal, R.string.graphCount,
					R.string.graphAvg, R.string.graphInterval };
			break;

		case 500:
			commands = new int[] { R.string.graphTotal, R.string.graphCount,
					R.string.graphLongest, R.string.graphInterval };
			break;

		case 2200:
			commands = new int[] { R.string.graphTotal, R.string.graphCount,
					R.string.graphDuration, R.string.graphVolume,
					R.string.graphInterval };
			break;

		case 200:
			commands = new int[] { R.string.graphTotal };
			break;

		case 100:
			commands = new int[] { R.string.graphDuration };
			break;
		}
		return commands;
	}

	/**
	 * Builds the share title by filling the graphTitleFormat string: %1 is the kid's name, %2 the
	 * measure label and %3 the period label. Any %1 inside the measure label itself is first
	 * replaced by the category label.
	 */
	public String getTitleForEmail(BCKid kid) {
		String label = BCUtils.getLabel(R.string.graphTitleSleepTotal);
		int perday = R.string.byDay;
		switch (getCurrentGraphChartType()) {
		case MONTHLY:
			perday = R.string.byMonth;
			break;

		case WEEKLY:
			perday = R.string.byWeek;
			break;
		}

		// Stays 0 when no category matches, which leaves the default sleep total label.
		int category = 0;

		switch (GraphActivity.selected_button) {
		case 200:
			category = 200;
			label = BCStatus.getCategoryLabel(category)
					+ " : "
					+ BCUtils
							.getLabel(R.string.graphTotal);

			break;
		case 300:
			category = 300;
			if (GraphActivity.selected_command_id == R.string.graphTotal)
				label = BCUtils.getLabel(R.string.graphTitleBibTotal);
			else if (GraphActivity.selected_command_id == R.string.graphCount)
				label = BCUtils.getLabel(R.string.graphTitleBibCount);
			else if (GraphActivity.selected_command_id == R.string.graphAvg)
				label = BCUtils.getLabel(R.string.graphTitleBibAvg);
			else if (GraphActivity.selected_command_id == R.string.graphInterval)
				label = BCUtils.getLabel(R.string.graphTitleBibInt);
			break;

		case 350:
			category = 350;
			if (GraphActivity.selected_command_id == R.string.graphTotal)
				label = BCUtils.getLabel(R.string.graphTitleNursingTotal);
			else if (GraphActivity.selected_command_id == R.string.graphLeft)
				label = BCUtils.getLabel(R.string.graphTitleNursingLeft);
			else if (GraphActivity.selected_command_id == R.string.graphRight)
				label = BCUtils.getLabel(R.string.graphTitleNursingRight);
			else if (GraphActivity.selected_command_id == R.string.graphCount)
				label = BCUtils.getLabel(R.string.graphTitleNursingCount);
			else if (GraphActivity.selected_command_id == R.string.graphAvg)
				label = BCUtils.getLabel(R.string.graphTitleNursingAvg);
			else if (GraphActivity.selected_command_id == R.string.graphInterval)
				label = BCUtils.getLabel(R.string.graphTitleNursingInt);
			break;

		case 400:
			category = 400;
			if (GraphActivity.selected_command_id == R.string.graphTotal)
				label = BCUtils.getLabel(R.string.graphTitleDiaperTotal);
			else if (GraphActivity.selected_command_id == R.string.graphBM)
				label = BCUtils.getLabel(R.string.graphTitleDiaperBM);
			else if (GraphActivity.selected_command_id == R.string.graphWet)
				label = BCUtils.getLabel(R.string.graphTitleDiaperWet);
			else if (GraphActivity.selected_command_id == R.string.graphInterval)
				label = BCUtils.getLabel(R.string.graphTitleDiaperInt);
			break;

		case 500:
			category = 500;
			if (GraphActivity.selected_command_id == R.string.graphTotal)
				label = BCUtils.getLabel(R.string.graphTitleSleepTotal);
			else if (GraphActivity.selected_command_id == R.string.graphCount)
				label = BCUtils.getLabel(R.string.graphTitleSleepCount);
			else if (GraphActivity.selected_command_id == R.string.graphLongest)
				label = BCUtils.getLabel(R.string.graphTitleSleepLongest);
			else if (GraphActivity.selected_command_id == R.string.graphInterval)
				label = BCUtils.getLabel(R.string.graphTitleSleepInt);
			break;

		case 2500:
			category = 2500;
			if (GraphActivity.selected_command_id == R.string.graphTotal)
				label = BCUtils.getLabel(R.string.graphTitlePottyTotal);
			else if (GraphActivity.selected_command_id == R.string.Poo)
				label = BCUtils.getLabel(R.string.graphTitlePottyPoo);
			else if (GraphActivity.selected_command_id == R.string.Pee)
				label = BCUtils.getLabel(R.string.graphTitlePottyPee);
			else if (GraphActivity.selected_command_id == R.string.graphInterval)
				label = BCUtils.getLabel(R.string.graphTitlePottyInt);
			break;
		case 2700:
			category = 2700;

			if (GraphActivity.selected_command_id == R.string.graphTotal)
				label = BCUtils.getLabel(R.string.graphTotal);
			else if (GraphActivity.selected_command_id == R.string.graphCount)
				label = BCUtils.getLabel(R.string.graphCount);
			else if (GraphActivity.selected_command_id == R.string.graphAvg)
				label = BCUtils.getLabel(R.string.graphAvg);
			else if (GraphActivity.selected_command_id == R.string.graphInterval)
				label = BCUtils.getLabel(R.string.graphInterval);
			// Category 2700 uses the generic measure names, prefixed with the category name.
			label = BCStatus.getCategoryLabel(category) + " : " + label;
			break;

		case 2200:
			category = 2200;
			if (GraphActivity.selected_command_id == R.string.graphTotal)
				label = BCUtils.getLabel(R.string.graphTitlePumpingTotal);
			else if (GraphActivity.selected_command_id == R.string.graphCount)
				label = BCUtils.getLabel(R.string.graphTitlePumpingTotalCount);
			else if (GraphActivity.selected_command_id == R.string.graphDuration)
				label = BCUtils.getLabel(R.string.graphTitlePumpingAvg);
			else if (GraphActivity.selected_command_id == R.string.graphVolume)
				label = BCUtils.getLabel(R.string.graphTitlePumpingQty);
			else if (GraphActivity.selected_command_id == R.string.graphInterval)
				label = BCUtils.getLabel(R.string.graphTitlePumpingInt);

			break;
		case 100:
			category = 100;
			label = BCStatus.getCategoryLabel(category) + " : "
					+ BCUtils.getLabel(R.string.graphDuration);
			break;
		}

		String fmt = BCUtils.getLabel(R.string.graphTitleFormat);

		return fmt
				.replace("%1", kid.name)
				.replace(
						"%2",
						label.replace("%1", BCStatus.getCategoryLabel(category)))
				.replace("%3", BCUtils.getLabel(perday));
	}

	/**
	 * Adds one equally weighted measure button, 30dp tall, whose click selects that measure.
	 */
	public Button addButtonToCommandBar(LinearLayout commandBar,
			final int labelId) {
		Button button = new Button(this);
		button.setText(BCUtils.getLabel(labelId));
		button.setPadding(0, 0, 0, 0);
		button.setTextColor(Color.WHITE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCommandClick(v, labelId);
			}
		});

		button.setBackgroundResource(R.drawable.button_small_graph);

		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				BCUtils.dpToPixel(30));
		lparam.setMargins(0, 0, 0, 0);
		lparam.weight = 1f;

		commandBar.addView(button, lparam);

		return button;
	}

	/**
	 * Moves the selected state to the clicked button, stores the measure id, and redraws while
	 * keeping the pan position.
	 */
	public void onCommandClick(View view, int labelId) {
		if (selected_command != null)
			selected_command.setSelected(false);

		selected_command = view;
		selected_command_id = labelId;

		selected_command.setSelected(true);

		fillData(false);
	}

	/**
	 * Category buttons use their category as view id, so the id is tried as a category first and
	 * otherwise passed to the parent handler.
	 */
	@Override
	public void onClick(View view) {
		if (!onCategoryButtonClick(view.getId()))
			super.onClick(view);
	}

	/**
	 * Stores the category in preferences only when it is a known button or overflow entry, so
	 * onCreate can restore it later.
	 */
	public boolean onCategoryButtonClick(int category) {
		if (listeButton.containsKey(category)
				|| listMoreButton.contains(category))
			BCPreferences.setLongSettings(
					"PrefsLastGraphCategorySelected", category);
		return onButtonClick(category);
	}

	/**
	 * Handles category, zoom and action button ids, and reports whether the click was consumed.
	 */
	public boolean onButtonClick(int viewId) {
		boolean handled;
		switch (viewId) {
		case 300:
		case 350:
		case 2700:
		case 400:
		case 500:
		case 2500:
		case 2200:
		case 200:
		case 100:
			// The category path needs at least one button. Switching keeps the previous measure if
			// the new category offers it, else takes the first. Example: average on 300, then
			// switching to 400, which lacks average, selects total.
			if (listeButton.size() > 0) {
				if (GraphActivity.selected_button != -1) {
					if (listeButton.containsKey(GraphActivity.selected_button))
						listeButton.get(GraphActivity.selected_button)
								.setSelected(false);
				}
				GraphActivity.selected_button = viewId;
				LinearLayout layout = (LinearLayout) findViewById(R.id.commandbar);
				layout.removeAllViews();

				int[] commands = getCommandsForButton(viewId);
				int new_command_id = commands[0];
				View sel_view = null;
				for (int i : commands) {
					View button = addButtonToCommandBar(layout, i);
					if (i == GraphActivity.selected_command_id) {
						new_command_id = GraphActivity.selected_command_id;
						sel_view = button;
					}
				}

				if (sel_view == null)
					sel_view = layout.getChildAt(0);
				// This call redraws the chart through fillData.
				onCommandClick(sel_view, new_command_id);
				// We place the button clicked at the top of the list:
				if (listMoreButton.contains(GraphActivity.selected_button)) {
					// The moved category gets a button on the next initButtons run, because
					// buttons are handed out in listCategories order.
					int index = listCategories
							.indexOf(GraphActivity.selected_button);
					listCategories.remove(index);
					listCategories.add(0, GraphActivity.selected_button);
				}
				handled = true;
				break;
			}
			// without any category button, continues into the zoom out handling
		case R.id.zoomout:
			// Zoom doubles up to ZOOM_MAX; the redraw keeps the pan position when possible.
			if (zoomLevel < ZOOM_MAX)
				zoomLevel *= 2;
			fillData(false);
			handled = true;
			break;
		case R.id.zoomin:
			if (zoomLevel > 1)
				zoomLevel /= 2;
			fillData(false);
			handled = true;
			break;
		case R.id.ButtonAction:
			// Popup anchored on the action button, listing email and social posting and, when
			// enabled, share and tweet items.
			final QuickAction menu = new QuickAction(findViewById(viewId));

			// prepare email button:
			{
				ActionItem email = new ActionItem();
				email.setTitle(BCUtils.getLabel(R.string.sendViaEmail));
				email.setIcon(getResources().getDrawable(R.drawable.email));
				email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.dismiss();
						doEmail();
					}
				});

				ActionItem facebook = new ActionItem();
				facebook.setTitle(BCUtils.getLabel(R.string.postToFacebook));
				facebook.setIcon(getResources()
						.getDrawable(R.drawable.facebook));
				facebook.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.dismiss();
						String title = getTitleForEmail(BCKid.getActiveKid());
						FacebookActivity.postToFacebook(GraphActivity.this,
								getViewToBitmap(title, true));
					}
				});

				// The comparison item appears only for these categories, and only for a user of
				// type 1, in English, when isDailyConnect is false.
				boolean showNYUStudy = GraphActivity.selected_button == 300
						|| GraphActivity.selected_button == 400
						|| GraphActivity.selected_button == 350
						|| GraphActivity.selected_button == 500
						|| GraphActivity.selected_button == 200;

				if (!BCPreferences.isDailyConnect() && showNYUStudy
						&& BCUser.getActiveUser().userType == 1
						&& BCPreferences.lg.equals("en")) {
					ActionItem nyuStudyAction = new ActionItem();
					nyuStudyAction.setTitle("Compare (NYU Study)");
					nyuStudyAction.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// validate the user has signed up to nyu study
							BCKid kid = BCKid.getActiveKid();
							boolean hasNYU = false;

							// Registration is detected by a parent account with a fixed study
							// address; when found, the kid id is passed in the comparison page
							// link.
							for (BCUser user : kid.parents) {
								if (user.email
										.equalsIgnoreCase("babysleepstudy@cns.nyu.edu")) {
									hasNYU = true;
									break;
								}
							}

							if (hasNYU) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://www.tracker.example/nyu_compare?kid="
												+ kid.kidId)));
							} else {
								// Only the positive button opens the study information page;
								// cancel just closes the dialog.
								DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int which) {
										if (which == AlertDialog.BUTTON_POSITIVE) {
											startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("https://www.tracker.example/nyu_study")));
										}
									}
								};

								AlertDialog.Builder builder = new AlertDialog.Builder(
										GraphActivity.this);
								builder.setTitle("Compare (NYU Study)");
								builder.setMessage(
										"Comparison is done by an external research team at New York University. To compare your data, you first need to register to the study.\n\nTracker App will not share your data with NYU if you do not register.")
										.setCancelable(true)
										.setNegativeButton("Cancel",
												clickListener)
										.setPositiveButton("Learn more",
												clickListener);
								builder.create().show();
							}
						}
					});

					menu.addActionItem(nyuStudyAction);
					menu.addActionItem(new ActionItem()); // separator
				}

				menu.addActionItem(email);
				menu.addActionItem(facebook);

				if (BCPreferences.isNewShareFeatureAvailable()) {
					ActionItem share = new ActionItem();
					share.setTitle(BCUtils
							.getLabel(R.string.settingsShareTitle));
					share.setIcon(getResources().getDrawable(
							R.drawable.social_share));
					share.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							share();
						}
					});
					menu.addActionItem(share);
				}

				if (BCPreferences.isTwitterFeatureAvailable()) {
					ActionItem twitter = new ActionItem();
					twitter.setTitle(BCUtils.getLabel(R.string.Tweet));
					twitter.setIcon(getResources()
							.getDrawable(R.drawable.twitter));
					twitter.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							menu.dismiss();
							String title = getTitleForEmail(BCKid
									.getActiveKid());
							TwitterActivity.Tweet(GraphActivity.this, title,
									getViewToBitmap(title, true));
						}
					});
					menu.addActionItem(twitter);
				}

				menu.setAnimStyle(5);
				menu.show();
			}
			// the click is still reported as not handled
		default:
			handled = false;
		}

		return handled;
	}

	@Override
	public void showGraphs() {

	}

	@Override
	public boolean hasGraphs() {
		return false;
	}

	public String getEmailLabel() {
		return BCUtils.getLabel(R.string.menuEmailGraph);
	}

	/**
	 * Runs when the kid list changes. On a switch to another active kid it returns to the daily
	 * view and restores the stored category; in every case it then rebuilds the period list and
	 * redraws.
	 */
	@Override
	public void onListChangedInternal() {
		BCKid kid = BCKid.getActiveKid();
		if (kid != null && currentKidId != kid.kidId) {
			setCurrentGraphChartType(GraphChartType.DAILY);
			currentKidId = BCKid.getActiveKid().kidId;

			long lastCategorySelected = BCPreferences.getLongSettings(
					"PrefsLastGraphCategorySelected", -1);
			if (lastCategorySelected != -1)
				GraphActivity.selected_button = (int) lastCategorySelected;
		}

		// Runs even without a kid switch, since the first entry date, and so the offered periods,
		// may have changed.
		initTypeGraphList();
		fillData(false);
	}

	/**
	 * Customization changes only redraw the navigation bar here; the category buttons refresh on
	 * the next initButtons run.
	 */
	@Override
	void onCustoChanged() {
		redrawNavBar();
	}

	/**
	 * Captures the chart with watermark and title and hands it to the posting helper.
	 */
	public void doFacebook() {
		String title = getTitleForEmail(BCKid.getActiveKid());
		FacebookActivity.postToFacebook(this, getViewToBitmap(title, true));
	}

	/**
	 * Same capture as doFacebook, passed with the title to the tweet helper.
	 */
	public void doTwitter() {
		String title = getTitleForEmail(BCKid.getActiveKid());
		TwitterActivity.Tweet(this, title, getViewToBitmap(title, true));
	}

	/**
	 * Same capture, handed to the generic share helper.
	 */
	public void share() {
		String title = getTitleForEmail(BCKid.getActiveKid());
		BCUtils.share(this, getViewToBitmap(title, true));
	}

	/**
	 * Sends the chart as a JPEG attachment to every caregiver except the active user, with the
	 * share title as subject; the file name is the app name without spaces followed by Graph.jpg.
	 */
	public void doEmail() {
		Intent emailIntent = new Intent();
		emailIntent.setType("image/jpg");

		BCKid kid = BCKid.getActiveKid();
		String title = getTitleForEmail(kid);

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, kid
				.getEmailListOfCaregiversExceptMe(BCUser.getActiveUser()));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);

		Bitmap originalImage = getViewToBitmap(title, true);

		BCUtils.addImageToEmail(this, BCPreferences.getAppName()
				.replace(" ", "") + "Graph.jpg", originalImage, emailIntent,
				90);

		emailIntent.setAction(android.content.Intent.ACTION_SEND);
		startActivity(Intent.createChooser(emailIntent, BCUtils.getLabel(R.string.pleaseWait)));
	}

	/**
	 * Only the email menu entry is handled here; other items go to the parent.
	 */
	@Override
	public boolean onOptionsItemSelected(int itemId) {
		boolean handled = true;

		switch (itemId) {
		case R.id.menuEmail:
			doEmail();
			break;

		default:
			handled = super.onOptionsItemSelected(itemId);
			break;
		}

		return handled;
	}

	/**
	 * Daily is always offered, weekly after more than 7 days of history and monthly after more
	 * than 31, counted from the kid's first entry. Without an active kid nothing changes,
	 * including the button's click listener.
	 */
	private void initTypeGraphList() {
		BCKid akid = BCKid.getActiveKid();
		BCKidLocalInfo kid = akid == null ? null : akid.getLocalInfo();

		if (akid != null) {
			int nbDay = BCDateUtils
					.getNbDaysBetween2Date(BCDateUtils
							.getDateWithDayTimeStamp(kid.firstEntryTimeStamp));

			getListGraphChartType().clear();
			getListGraphChartType().add(GraphChartType.DAILY);

			if (nbDay > 7) {
				getListGraphChartType().add(GraphChartType.WEEKLY);
			}

			if (nbDay > 31) {
				getListGraphChartType().add(GraphChartType.MONTHLY);
			}

			updateChartTypeButtonLabel();

			findViewById(R.id.graphTypeButton).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final QuickAction quickAction = new QuickAction(v);
							ActionItem item;

							// Each popup item captures its own period in a final local; choosing
							// one redraws with the position reset, because the same x index means
							// a different period.
							for (int i = 0; i < getListGraphChartType().size(); i++) {
								item = new ActionItem();
								final GraphChartType graphChartType = getListGraphChartType()
										.get(i);
								item.setTitle(getChartTypeText(getListGraphChartType()
										.get(i)));

								if (getCurrentGraphChartType() == graphChartType)
									item.selected = true;

								item.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										setCurrentGraphChartType(graphChartType);
										quickAction.dismiss();
										updateChartTypeButtonLabel();

										fillData(true);
									}
								});

								quickAction.addActionItem(item);
							}

							quickAction
									.setAnimStyle(5);
							quickAction.show();
						}
					});
		}
	}

	protected void updateChartTypeButtonLabel() {
		TextView graphTypeButton = (TextView) findViewById(R.id.graphTypeButton);
		graphTypeButton.setText(getChartTypeText(getCurrentGraphChartType()));
	}

	/**
	 * Returns an empty label for any period type other than the three handled.
	 */
	protected String getChartTypeText(GraphChartType type) {
		String label;

		switch (type) {
		case DAILY:
			label = BCUtils.getLabel(R.string.byDay);
			break;
		case MONTHLY:
			label = BCUtils.getLabel(R.string.byMonth);
			break;
		case WEEKLY:
			label = BCUtils.getLabel(R.string.byWeek);
			break;
		default:
			label = "";
			break;
		}
		return label;
	}

	/**
	 * Adds a square 60dp button for a category, with its icon and one-line label; the view id is
	 * the category so onClick can route it. The first button made while nothing is selected
	 * becomes the selection.
	 */
	protected void createButton(final int category) {
		int pixelsHeight = BCUtils.dpToPixel(60);
		int pixelsWidth = pixelsHeight;

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setId(category);

		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setClickable(true);
		linearLayout.setFocusable(true);

		linearLayout.setBackgroundResource(R.drawable.action_item_btn);

		linearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GraphActivity.this.onClick(v);
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				pixelsWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		linearLayout.setLayoutParams(params);

		ImageView image = new ImageView(this);
		image.setImageResource(BCStatus.getDrawableId(category));
		FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, pixelsHeight, Gravity.CENTER);
		image.setLayoutParams(imageLayoutParams);

		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);

		FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		textView.setLayoutParams(textLayoutParams);
		textView.setText(BCStatus.getCategoryLabel(category));
		textView.setSingleLine();
		textView.setEllipsize(TextUtils.TruncateAt.END);

		linearLayout.addView(image);
		linearLayout.addView(textView);

		((LinearLayout) findViewById(R.id.buttonLayout))
				.addView(linearLayout);

		listeButton.put(category, linearLayout);

		if (GraphActivity.selected_button == -1)
			GraphActivity.selected_button = category;

		if (GraphActivity.selected_button == category)
			linearLayout.setSelected(true);
		else
			linearLayout.setSelected(false);

	}

	/**
	 * Adds an 80dp More button that opens the picker with the overflow categories and the current
	 * selection; the picker reports back through onMoreCategoriesReturn.
	 */
	protected void createMoreButton() {

		int pixelsHeight = BCUtils.dpToPixel(60);
		int pixelsWidth = BCUtils.dpToPixel(80);

		LinearLayout linearLayout = new LinearLayout(this);

		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setClickable(true);
		linearLayout.setFocusable(true);

		linearLayout.setBackgroundResource(R.drawable.action_item_btn);

		linearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog dialog = new MoreCategoriesPickerDialog(
						GraphActivity.this, GraphActivity.this,
						listMoreButton, GraphActivity.selected_button);
				dialog.show();
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				pixelsWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		linearLayout.setLayoutParams(params);

		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.button_bgnd_more);
		FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, pixelsHeight, Gravity.CENTER);
		image.setLayoutParams(imageLayoutParams);

		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);

		FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);
		textView.setLayoutParams(textLayoutParams);
		textView.setText(R.string.More);

		linearLayout.addView(image);
		linearLayout.addView(textView);

		(((LinearLayout) findViewById(R.id.buttonLayout))).addView(linearLayout);

	}

	/**
	 * Number of 60dp buttons that fit across the screen width; initButtons keeps one of these
	 * slots for the More button.
	 */
	private int getNbMaxButton() {
		int buttonWidth = BCUtils.dpToPixel(60);
		Display display = getWindowManager().getDefaultDisplay();

		int screenWidth = display.getWidth();
		return screenWidth / buttonWidth;
	}

	/**
	 * One row per unit seen so far; tapping a row charts that unit. unitSelected is set whenever
	 * listUnit has entries, because getGraphValue assigns it before adding a unit.
	 */
	private void drawUnitLegend() {
		(findViewById(R.id.graphUnitLegend)).setVisibility(View.VISIBLE);

		LinearLayout layoutItems = (LinearLayout) findViewById(R.id.graphUnitLegendLayout);
		layoutItems.removeAllViews();
		for (String unit : listUnit) {
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setTag(unit);

			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			itemLayout.setClickable(true);
			itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tag = (String) v.getTag();
					unitSelected = tag;
					fillData(false);

				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 20, 0);
			itemLayout.setLayoutParams(params);

			ImageView image = new ImageView(this);

			if (unitSelected.equals(unit))
				image.setBackgroundResource(R.drawable.checked_legend);
			else
				image.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.empty_legend));

			LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(
					BCUtils.dpToPixel(20), BCUtils.dpToPixel(20));
			imageLayoutParam.setMargins(BCUtils.dpToPixel(5),
					BCUtils.dpToPixel(5), BCUtils.dpToPixel(5),
					BCUtils.dpToPixel(5));

			image.setLayoutParams(imageLayoutParam);
			itemLayout.addView(image);

			TextView text = new TextView(this);
			text.setText(unit);

			LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					BCUtils.dpToPixel(30));
			textLayoutParam.setMargins(BCUtils.dpToPixel(5),
					BCUtils.dpToPixel(5), BCUtils.dpToPixel(5),
					BCUtils.dpToPixel(5));

			text.setLayoutParams(textLayoutParam);
			itemLayout.addView(text);

			layoutItems.addView(itemLayout);

		}

	}

	private void hideUnitLegend() {
		((LinearLayout) findViewById(R.id.graphUnitLegend))
				.setVisibility(View.GONE);
	}

	private void hideStackedLegend() {
		((LinearLayout) findViewById(R.id.graphLegendLayout))
				.setVisibility(View.GONE);
	}

	/**
	 * One row per used legend entry: a colored square when selected, an empty box otherwise, with
	 * the key as text. Tapping toggles the entry's selection and redraws, which adds or drops that
	 * key's series.
	 */
	private void drawStackedLegend() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.graphLegendLayout);
		layout.removeAllViews();
		layout.setVisibility(View.VISIBLE);
		for (final ColorForLegend colorForLegend : getLegendItems()) {

			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setTag(colorForLegend.getKey());

			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			itemLayout.setClickable(true);
			itemLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String tag = (String) v.getTag();
					if (listColorForLegend.containsKey(tag)) {
						listColorForLegend.get(tag).changeSelect();
						fillData(false);
					}

				}
			});

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			itemLayout.setLayoutParams(params);

			ImageView image = new ImageView(this);

			if (colorForLegend.isSelected())
				image.setBackgroundColor(colorForLegend.getColor());
			else
				image.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.empty_legend));

			LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(
					BCUtils.dpToPixel(20), BCUtils.dpToPixel(20));
			imageLayoutParam.setMargins(BCUtils.dpToPixel(5),
					BCUtils.dpToPixel(5), BCUtils.dpToPixel(5),
					BCUtils.dpToPixel(5));

			image.setLayoutParams(imageLayoutParam);
			itemLayout.addView(image);

			TextView text = new TextView(this);
			text.setText(colorForLegend.getKey());

			LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					BCUtils.dpToPixel(30));
			textLayoutParam.setMargins(0, BCUtils.dpToPixel(5),
					BCUtils.dpToPixel(5), BCUtils.dpToPixel(5));

			text.setLayoutParams(textLayoutParam);
			itemLayout.addView(text);

			layout.addView(itemLayout);

		}

	}

	/**
	 * Clears every used flag before a stacked rebuild; buidStackedDataSet sets it again for the
	 * keys present in the new data.
	 */
	private void resetLegend() {
		if (listColorForLegend != null) {
			for (String key : listColorForLegend.keySet()) {
				listColorForLegend.get(key).setUsed(false);
			}
		}
	}

	/**
	 * Legend entries with the used flag set, in the map's iteration order, which a HashMap does
	 * not fix.
	 */
	private List<ColorForLegend> getLegendItems() {
		List<ColorForLegend> result = new ArrayList<ColorForLegend>();
		if (listColorForLegend != null) {
			for (String key : listColorForLegend.keySet()) {
				ColorForLegend colorForLegend = listColorForLegend.get(key);
				if (colorForLegend.isUsed())
					result.add(colorForLegend);
			}
		}
		return result;
	}

	/**
	 * An overflow picker choice is handled like a button tap, including being stored in
	 * preferences.
	 */
	@Override
	public void onMoreCategoriesReturn(int category) {
		onCategoryButtonClick(category);

	}

	public GraphChartType getCurrentGraphChartType() {
		return currentGraphChartType;
	}

	public void setCurrentGraphChartType(
			GraphChartType currentGraphChartType) {
		this.currentGraphChartType = currentGraphChartType;
	}

	public List<GraphChartType> getListGraphChartType() {
		return listGraphChartType;
	}

	public void setListGraphChartType(
			List<GraphChartType> listGraphChartType) {
		this.listGraphChartType = listGraphChartType;
	}

	/**
	 * Hides the legend rows that are not selected, so the image shows only what is charted, then
	 * renders the whole chart layout. Those rows stay hidden until the next fillData rebuilds the
	 * legend.
	 */
	protected Bitmap getViewToBitmap(String title, boolean addWatermark) {
		// hide all items of the legend not selected:
		if (isStacked())
			hideStackedLegendItemNotSelected();
		else if (GraphActivity.selected_button == 200)
			hideUnitLegendItemNotSelected();
		return BCUtils.bitmapFromView(findViewById(R.id.chartLayout),
				addWatermark, title);
	}

	/**
	 * Row tags are legend keys taken from listColorForLegend, so each tag has an entry there.
	 */
	private void hideStackedLegendItemNotSelected() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.graphLegendLayout);

		for (int i = 0; i < layout.getChildCount(); i++) {
			View items = layout.getChildAt(i);
			String tag = (String) items.getTag();
			ColorForLegend colorForLegend = listColorForLegend.get(tag);
			if (!colorForLegend.isSelected())
				items.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides every unit row except the selected one.
	 */
	private void hideUnitLegendItemNotSelected() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.graphUnitLegendLayout);

		for (int i = 0; i < layout.getChildCount(); i++) {
			View items = layout.getChildAt(i);
			String tag = (String) items.getTag();
			if (!tag.equals(unitSelected))
				items.setVisibility(View.GONE);
		}
	}

}
