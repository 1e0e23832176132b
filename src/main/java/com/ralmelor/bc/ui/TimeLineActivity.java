/*
 * Shows the active kid's status entries for the last 90 days as a scatter chart in which each
 * entry becomes a run of square points. The x axis is time of day on a 0–2400 scale and the y axis
 * is days back from today. showGraph rebuilds everything in order: a fresh renderer, the axis
 * labels, then filldata, which fetches entries into mapEntries, builds the series, sizes and
 * places the chart and builds a clickable legend. Tapping a legend item toggles its category in
 * listHiddenStatus and redraws, and that list survives instance-state saves. The action button
 * offers email, Facebook and, when enabled, Twitter and share, each sending a cropped snapshot of
 * the chart plus legend.
 */
package com.ralmelor.bc.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.bc.utils.TimeLineUtils;
import com.ralmelor.widgets.ActionItem;
import com.ralmelor.widgets.QuickAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TimeLineActivity extends ChildMenuAbstractActivity {
	
	private int nbDaysToShow    = 90;
	private int nbDaysOnScreen  = 31;
	
    private GraphicalView       mChartView;
    private XYMultipleSeriesDataset dataset;
    private XYMultipleSeriesRenderer seriesRenderer;

    /**
     * Holds the category codes the user has hidden. Codes that normalize to 400 are stored as 400,
     * so all of them toggle together. onCreate replaces this list with the saved one.
     */
    private ArrayList<Integer> listHiddenStatus = new ArrayList<Integer>();
    
    /**
     * Maps each category code to its entries from the latest fetch in buildSeries. buildLegend
     * reads the same map, so the legend lists every fetched category, hidden ones included.
     */
    private Map<Integer, List<BCStatus>> mapEntries;
    
    /**
     * Set in filldata and reused by getBitmapFromView, so a snapshot needs filldata to have run
     * first.
     */
    int displayWidth;
    int finalDisplayHeight;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// The hidden list is restored before the first showGraph, so the initial chart already
		// leaves out hidden categories.
		if (savedInstanceState != null)
		{
			listHiddenStatus = (ArrayList<Integer>) savedInstanceState.getSerializable("HIDDEN_STATUS");
		}
    	
        // The content view must be set before showGraph, because filldata and buildLegend look up
        // views in this layout.
        setContentView(R.layout.timeline);
        
        showGraph();
        
        initActionButton();
    }
    
    public void onSaveInstanceState(Bundle savedState)
    {
    	// Saved under the same key that onCreate reads back.
    	savedState.putIntegerArrayList("HIDDEN_STATUS", listHiddenStatus);
    	
    	super.onSaveInstanceState(savedState);
    }
    
    /**
     * Each call replaces the dataset and renderer, so the three steps must run in this order: the
     * later two add to the objects that initTimeline creates.
     */
    public void showGraph()
    {
        initTimeline();
        
        initAxisLabels();
        
        filldata();
    }
    
    private void initTimeline()
    {
        dataset         = new XYMultipleSeriesDataset();
        
        seriesRenderer = new XYMultipleSeriesRenderer();

		DisplayMetrics metrics = getBaseContext().getResources().getDisplayMetrics();
		// A 7 sp label size is converted to pixels with the display metrics, so the labels follow
		// the user's font scale.
		float val = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                (float) 7, metrics);
		
		seriesRenderer.setLabelsTextSize(val);
		// In achartengine, margins are given as top, left, bottom, right. The 35 dp left margin
		// leaves room for the right-aligned date labels.
		seriesRenderer.setMargins(new int[] { 10, getPixelFromDp(35), 0, 30 });
        seriesRenderer.setAntialiasing(true);
        seriesRenderer.setShowLegend(false);
        seriesRenderer.setPanEnabled(false, false);
        seriesRenderer.setZoomEnabled(false, false);
        seriesRenderer.setShowLabels(true);
        seriesRenderer.setLabelsColor(Color.DKGRAY);
        seriesRenderer.setMarginsColor(Color.WHITE);
    }
    
    private void initAxisLabels()
    {
    	int increment = 1;
    	// Portrait labels every second hour and landscape labels every hour. Label positions are
    	// hour × 100, so hour 13 sits at 1300 and hour 24 at 2400.
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    	{
    		increment = 2;
    	}
    	
        for (int x = 0; x <= 24; x += increment)
        {
            seriesRenderer.addXTextLabel(x*100, BCDateUtils.formatTime(x) );
        }
        
        Calendar currentDate = Calendar.getInstance();
        // Row -1 gets an empty label and serves as a padding row under today's row.
        seriesRenderer.addYTextLabel(-1, "");
        // Row 0 is labeled with today's date and each following row with one day earlier, up to
        // row 90.
        for (int y = 0; y <= nbDaysToShow; y++)
        {
            seriesRenderer.addYTextLabel(y, android.text.format.DateUtils.formatDateTime(this, currentDate.getTime().getTime(), android.text.format.DateUtils.FORMAT_NO_YEAR | android.text.format.DateUtils.FORMAT_ABBREV_MONTH) + "   " );
            currentDate.add(Calendar.DAY_OF_YEAR, -1);
        }
    
        seriesRenderer.setShowAxes(true);
        seriesRenderer.setShowLegend(false);
        seriesRenderer.setShowLabels(true);
        // Pan limits are xmin, xmax, ymin, ymax and match the axis ranges and label ranges set
        // here.
        double[] panLimit = { 0, 2400, -1, nbDaysToShow };
        seriesRenderer.setPanLimits(panLimit);
        seriesRenderer.setXAxisMax(2400);
        seriesRenderer.setXAxisMin(0);
        seriesRenderer.setYAxisMax(nbDaysToShow);
        seriesRenderer.setYAxisMin(-1);
        seriesRenderer.setShowCustomTextGrid(true);
        seriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
    }
    
    @Override
    void onListChangedInternal() {
    	// A changed list drops the earlier hidden categories before the chart is redrawn.
    	listHiddenStatus.clear();
    	showGraph();
    }
    
    @Override
    void onCustoChanged() {
    	// Only the navigation bar depends on this change, so the chart is not rebuilt.
    	redrawNavBar();
    }

    public void filldata()
    {
    	buildSeries();
    	
    	Display display   = getWindowManager().getDefaultDisplay(); 
    	int displayheight = display.getHeight();
    	displayWidth = display.getWidth(); 
    	// Chart height is a multiple of the screen height, 4.5 in portrait and 7.5 in landscape.
    	// For example, a 1280 px tall portrait screen gives a 5760 px chart.
    	double chartHeightMultiple = 4.5;
    	
    	if(displayheight < displayWidth){
    		chartHeightMultiple = 7.5;
    	}
    	finalDisplayHeight = (int) Math.floor(displayheight * chartHeightMultiple);
    	
    	seriesRenderer.setPointSize( calcPointSize(displayheight));
    	// Pixel width of a 5-minute slot, computed as width × 5 / 1440 minutes plus one. For
    	// example, 720 px gives 2 + 1 = 3.
    	seriesRenderer.widthForTimeline = ((displayWidth * 5)/(60 * 24) )+1;

    	ZoomView view = (ZoomView) findViewById(R.id.imageTimeLine);

    	// Removing the previous chart keeps repeated showGraph calls from stacking charts inside
    	// the ZoomView.
    	if (mChartView != null)
    	{
    		view.removeView(mChartView);
    	}

    	mChartView = ChartFactory.getScatterChartView(getApplicationContext(), dataset, seriesRenderer);
		view.getLayoutParams().height = finalDisplayHeight;
        view.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        final ScrollView scrollview = ((ScrollView) findViewById(R.id.timelineScroll));
        // The scroll is posted so it runs after layout has applied the new height. Because y grows
        // upward, row 0 (today) sits at the bottom, so scrolling down brings the latest days into
        // view.
        scrollview.post(new Runnable() { 
            public void run() { 
            	scrollview.fullScroll(ScrollView.FOCUS_DOWN);
            } 
        });
        
        buildLegend();
    }
    
    private void buildSeries()
    {
    	// mapEntries is refreshed here and read again later by buildLegend.
    	mapEntries = TimeLineUtils.getMapStatusForXDaysAndActiveKid(nbDaysToShow);
    	
    	for (final Integer key : mapEntries.keySet())
    	{
    		// If status isn't hidden
    		if (!isStatusHidden(key))
    		{
    			XYSeries series = new XYSeries(String.valueOf(key));
    			// Series and renderers are added in pairs and in the same order, because
    			// achartengine matches them by index.
    			XYSeriesRenderer renderer = new XYSeriesRenderer();
	            renderer.setPointStyle(PointStyle.RECT);
	            renderer.setFillPoints(true);
	            renderer.setColor(TimeLineUtils.getColorForcategory(key));
	            renderer.setLineWidth(0);
	            
	        		// For this category, don't fill the points
				if (key == 404)
				{
					renderer.setFillPoints(false);
				}
				
				seriesRenderer.addSeriesRenderer(renderer);
				
				List<BCStatus> listStatus = mapEntries.get(key);
				
				for (final BCStatus currentStatus : listStatus)
				{
					// Each entry becomes one point per 5 units of duration, with a minimum of 3,
					// each point 5 minutes after the previous one. For example, a duration of 40
					// gives 8 points spanning the start time to 35 minutes later, and a duration
					// of 7 gives 3 points.
					int duration = currentStatus.duration;
					double nbRect = Math.floor(duration/5);
					if (nbRect == 0) nbRect = 1;
					if (nbRect < 3) nbRect = 3;
					
					Calendar calendarBegin = Calendar.getInstance();
					calendarBegin.setTimeInMillis(currentStatus.getStartTime().getTimeInMillis());
					for (int i = 0; i < nbRect; i++)
					{
						String hourMinuteStartString = BCDateUtils.formatHoursMinutes(calendarBegin);

	        			// x and y are recomputed for every point, so a run that crosses midnight
	        			// continues on the next day's row.
	        			series.add(Double.parseDouble(hourMinuteStartString), BCDateUtils.getNbDaysBetween2Date(calendarBegin.getTime()));
	        			calendarBegin.add(Calendar.MINUTE, 5);
					}
				}

				dataset.addSeries(series);
    		}
    	}
    	
    	// If no series is shown, add one invisible entry
    	if (dataset.getSeries().length == 0)
    	{
	        // The white, unfilled point at (0, -1) gives the chart one series to render and sits
	        // in the padding row below today.
	        XYSeries series = new XYSeries("empty");
			series.add(0, -1);
			dataset.addSeries(series);
			
			XYSeriesRenderer renderer = new XYSeriesRenderer();
	        renderer.setPointStyle(PointStyle.RECT);
	        renderer.setFillPoints(false);
	        renderer.setColor(Color.WHITE);
	        renderer.setLineWidth(0);
	        seriesRenderer.addSeriesRenderer(renderer);
    	}
    }
    
    private void buildLegend()
    {
    	LinearLayout legendLine1 = (LinearLayout) findViewById(R.id.legendLine1);
    	legendLine1.removeAllViews();
    	LinearLayout legendLine2 = (LinearLayout) findViewById(R.id.legendLine2);
    	legendLine2.removeAllViews();
    	
    	int nbItemLine1 = 0;
    	// Items per line are floor((screen width − 50 dp) / (20 dp + 60 dp + 10)). For example, a
    	// width of 720 at density 2 gives (720 − 100) / 170 = 3, and later items go to the second
    	// line.
    	int pixelsImage = getPixelFromDp(20);
    	int pixelsText = getPixelFromDp(60);
    	int pixelButtonAction = getPixelFromDp(50);
    	
    	double nbMaxItemPerLine = Math.floor(((getWindowManager().getDefaultDisplay().getWidth()) - pixelButtonAction)/(pixelsImage + pixelsText + 10));
    	
    	if (mapEntries != null)
    	{
	    	// The legend is built from normalizeLegendItem applied to the fetched keys, so its
	    	// entries and order can differ from the series.
	    	List<Integer> listEntrieForLegend = TimeLineUtils.normalizeLegendItem(mapEntries.keySet());
	    	
	    	for (final Integer key : listEntrieForLegend)
	    	{
	    		LinearLayout legendLayout = new LinearLayout(this);
	    		LinearLayout.LayoutParams lengendLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    		legendLayout.setLayoutParams(lengendLayoutParam);
	    		
	    		ImageView imageView = new ImageView(this);
	    		LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(pixelsImage, pixelsImage);
	    		imageViewParams.setMargins(5, 0, 5, 0);
	    		imageView.setLayoutParams(imageViewParams);
	    		
	    		// Hidden categories keep their legend entry, shown with an empty icon, so they can
	    		// be tapped to show again. Categories that normalize to 400 use a diaper icon
	    		// instead of a color swatch.
	    		if (isStatusHidden(key))
	    		{
	    			imageView.setBackgroundResource(R.drawable.empty_legend);
	    		}
	    		else if (BCStatus.normalizeCategory(key) == 400)
				{
					imageView.setBackgroundResource(R.drawable.diaper_legend);
				}
				else
				{
					imageView.setBackgroundColor(TimeLineUtils.getColorForcategory(key));
				}
	    		legendLayout.addView(imageView);
	    		
	    		TextView textView = new TextView(this);
	    		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
	    		textView.setGravity(Gravity.CENTER_VERTICAL);
	    		LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(pixelsText, pixelsImage);
	    		textViewParams.setMargins(5, 0, 5, 0);
	    		textView.setLayoutParams(textViewParams);
	    		textView.setText(BCStatus.getCategoryLabel(BCStatus.normalizeCategory(key)));
	    		legendLayout.addView(textView);

				legendLayout.setOnClickListener(new View.OnClickListener()
				{
			    	public void onClick(View v)
			    	{
			    		// A tap toggles the category and rebuilds the whole chart and legend.
			    		setStatusHidden(key);
			    		showGraph();
			    	}
				});
	    		
	    		legendLayout.setBackgroundResource(R.drawable.action_item_btn);
	    		if (nbItemLine1 < nbMaxItemPerLine)
	    		{
	    			legendLine1.addView(legendLayout);
	    		} else {
	    			legendLine2.addView(legendLayout);
	    		}
	    		// This counts every item, so once the first line's capacity is reached, all
	    		// remaining items fall to the second line.
	    		nbItemLine1 ++;
	    	}
    	}
    }
    
    private boolean isStatusHidden(int category)
    {
    	int normalizeCategory = category;
    	// Every code that normalizes to 400 is checked as 400, while other codes are checked as
    	// given, without normalizing.
    	if (BCStatus.normalizeCategory(category) == 400)
    	{
    		normalizeCategory = 400;
    	}
    	
    	// A null list counts as nothing hidden.
    	return ((listHiddenStatus != null) && (listHiddenStatus.contains(normalizeCategory)));
    }
    
    public void setStatusHidden(int category)
    {
    	int normalizeCategory = category;
    	if (BCStatus.normalizeCategory(category) == 400)
    	{
    		normalizeCategory = 400;
    	}
    	
    	if (listHiddenStatus.contains(normalizeCategory))
    	{
    		// Removal goes by the position from indexOf, because passing the int code to remove
    		// would treat it as an index.
    		int index = listHiddenStatus.indexOf(normalizeCategory);
    		listHiddenStatus.remove(index);
    	} else {
    		listHiddenStatus.add(normalizeCategory);
    	}
    }
    
    private void initActionButton()
    {
    	ImageButton imageButton = (ImageButton) findViewById(R.id.ButtonAction);
		imageButton.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {

	    		// The menu is built anew on every tap, so the feature checks below are evaluated
	    		// again each time.
	    		final QuickAction menu = new QuickAction(findViewById(R.id.ButtonAction));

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
	    		facebook.setIcon(getResources().getDrawable(R.drawable.facebook));
	    		facebook.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				menu.dismiss();
	    				String title = getTitleForEmail(BCKid.getActiveKid());
	    				FacebookActivity.postToFacebook(TimeLineActivity.this, getBitmapFromView(title));
	    			}
	    		});
	    		
	    		menu.addActionItem(email);
	    		menu.addActionItem(facebook);
	    		
	    		// The Twitter and share entries are added only when their features report as
	    		// available.
	    		if (BCPreferences.isTwitterFeatureAvailable())
	    		{
		    		ActionItem twitter = new ActionItem();
		    		twitter.setTitle(BCUtils.getLabel(R.string.Tweet));
		    		twitter.setIcon(getResources().getDrawable(R.drawable.twitter));
		    		twitter.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				menu.dismiss();
		    				String title = getTitleForEmail(BCKid.getActiveKid());
		    				TwitterActivity.Tweet(TimeLineActivity.this, title, getBitmapFromView(title));
		    			}
		    		});
		    		menu.addActionItem(twitter);
	    		}

	    		if (BCPreferences.isNewShareFeatureAvailable())
	    		{
		    		ActionItem share = new ActionItem();
		    		share.setTitle(BCUtils.getLabel(R.string.settingsShareTitle));
		    		share.setIcon(getResources().getDrawable(R.drawable.social_share));
		    		share.setOnClickListener(new View.OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				share();
		    			}
		    		});
		    		
		    		menu.addActionItem(share);
	    		}
	    		
	    		menu.setAnimStyle(5);
	    		menu.show();
	    	}
		});
    }
    
    public void share()
    {
    	String title = getTitleForEmail(BCKid.getActiveKid());
    	BCUtils.share(this, getBitmapFromView(title));
    }
    
    public void doEmail()
    {
		// The action is set after the extras and attachment are added, and a chooser then lets the
		// user pick the sending app.
		final Intent emailIntent = new Intent( ); 
		emailIntent.setType( "image/jpg" );

		BCKid kid = BCKid.getActiveKid();
		String title = getTitleForEmail(kid);
		
		// Recipients are the kid's caregivers other than the active user.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, kid.getEmailListOfCaregiversExceptMe(BCUser.getActiveUser()));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				 
		Bitmap originalImage = getBitmapFromView(title);
		// The attachment is named from the app name with its spaces removed, followed by
		// Timeline.jpg.
		BCUtils.addImageToEmail(this, BCPreferences.getAppName().replace(" ", "") + "Timeline.jpg", originalImage, emailIntent, 90);
		
		emailIntent.setAction( Intent.ACTION_SEND);
		startActivity( Intent.createChooser( emailIntent, BCUtils.getLabel(R.string.pleaseWait) ) );
    }
 
    public Bitmap getBitmapFromView(String text)
    {
    	// Hide nav bar button
    	findViewById(R.id.ButtonAction).setVisibility(View.GONE);
    	
    	// The snapshot window is one fifth of the chart height. It starts at the current scroll
    	// offset and is clamped so it stays inside the chart bitmap; for example, with a 5760 px
    	// chart, a 1152 px window and a 5000 px scroll, the start is clamped to 4608.
    	int height = finalDisplayHeight / 5;
		Bitmap bmp = Bitmap.createBitmap(displayWidth, finalDisplayHeight, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bmp);
		mChartView.draw(canvas);
		
		// The footer is captured while the action button is gone, so the legend strip in the image
		// leaves the button out.
		Bitmap legend = Bitmap.createBitmap(displayWidth, findViewById(R.id.timelineFooter).getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasLegend = new Canvas(legend);
		findViewById(R.id.timelineFooter).draw(canvasLegend);
		
		ScrollView scrollView = (ScrollView) findViewById(R.id.timelineScroll);
		
		int initY = scrollView.getScrollY();
		if (initY > (finalDisplayHeight - height)) initY = finalDisplayHeight - height;
		
		Bitmap originalImage = Bitmap.createBitmap(bmp, 0, initY, displayWidth, height);
        // The legend is appended below the crop and the title text is added before the button is
        // shown again.
        originalImage = BCUtils.mergeBitmap(originalImage, legend);
        originalImage = BCUtils.bitmapFromBitmap(originalImage, true, text);
        
        // Show nav bar button
        findViewById(R.id.ButtonAction).setVisibility(View.VISIBLE);
        
        return originalImage;
    }

	/**
	 * Fills the format string's %1 with the kid's name, %2 with the timeline title and %3 with the
	 * per-day label.
	 */
	public String getTitleForEmail(BCKid kid) {
		String summaryTitle;
		
		int title = R.string.timelineTitle;
		int perDay = R.string.graphTitlePerDay;
		
 		String strTitle = BCUtils.getLabel(R.string.graphTitleFormat);
 		
 		strTitle = strTitle.replace("%1", kid.name);
 		strTitle = strTitle.replace("%2", BCUtils.getLabel(title));
 		strTitle = strTitle.replace("%3", BCUtils.getLabel(perDay));
 		
		summaryTitle = strTitle;
		
		return summaryTitle;
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	private float calcPointSize(int height)
	{
		// Point size scales with screen height; for example, 1280 px gives 11.
		return height/ 110;
	}
	
	/**
	 * Converts a dp value to pixels.
	 */
	private int getPixelFromDp(int iDP)
	{
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel; for example, 35 dp at density
		// 1.5 gives 52.5 + 0.5 = 53.
		return (int) (iDP * scale + 0.5f);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
