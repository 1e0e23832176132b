/*
 * Hosts two tabs, a SummaryPanel for today and a SummaryPanelOverall, whose views are built by tab
 * content factories only when TabHost first asks for them. onTabChanged records the selected tab
 * view, moves the bold label to it and refreshes only that tab's panel. onListChangedInternal
 * performs the same single-panel refresh when notified. Clicks on the tab indicators switch tabs
 * directly; every other click goes to the parent activity.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.utils.BCUtils;

public class SummaryActivity extends ChildMenuAbstractActivity implements TabHost.OnTabChangeListener,View.OnClickListener
{
	TabHost tabHost; 
	SummaryPanel view1; 
	SummaryPanel view2; 
	
	View tab0;
	View tab1;
	
	View selectedTab;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summarylayout);

		tabHost = (TabHost) this.findViewById(R.id.tabhost); 
		// Registered before any tab is added, so it is already in place when TabHost makes the
		// first added tab current.
		tabHost.setOnTabChangedListener(this);
		tabHost.setup(); 

		TabHost.TabContentFactory fact1=new TabHost.TabContentFactory() 
		{ 
			@Override 
			public View createTabContent(String tag) 
			{ 
				// view1 and view2 stay null until their factories run, which is why
				// onListChangedInternal checks them for null.
				view1=new SummaryPanel(SummaryActivity.this,true);
				return view1;
			}
		}; 

		TabHost.TabContentFactory fact2=new TabHost.TabContentFactory() 
		{ 
			@Override 
			public View createTabContent(String tag) 
			{ 
				view2=new SummaryPanelOverall(SummaryActivity.this);
				return view2;
			}
		}; 
		
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		setupTab(tabHost, new TextView(this), BCUtils.getLabel(R.string.Today), fact1);
		setupTab(tabHost, new TextView(this), BCUtils.getLabel(R.string.Overall), fact2);
	
		// Indicator views are taken by index in the order setupTab added them; onClick compares
		// clicked views against these two references.
		tab0=tabHost.getTabWidget().getChildTabViewAt(0);
		tab0.setOnClickListener(this);//add tab click listener
		tab1=tabHost.getTabWidget().getChildTabViewAt(1);
		tab1.setOnClickListener(this);//add tab click listener

		// The kid display is redrawn before the first panel refresh.
		redrawKid();
		
		onListChangedInternal();		
				
	}//end of onCreate
	
    @Override
    void onListChangedInternal()
    {	
    	// Only the panel of the selected tab is refreshed; a panel on a hidden tab updates when
    	// its tab is next selected.
    	if(selectedTab==tab0)
		{
			if(view1!=null)
				view1.refresh();
		}
		else if(selectedTab==tab1)
		{
			if(view2!=null)
				view2.refresh();
		}
    }
    
    @Override
    void onCustoChanged()
    {    	
    	redrawKid();      
    }
    
	private TabHost.TabSpec setupTab(TabHost tabhost, View view, String tag, TabHost.TabContentFactory fact) 
	{
		View tabview = createTabView(tabhost.getContext(), tag);
		TabHost.TabSpec setContent = tabhost.newTabSpec(tag).setIndicator(tabview);
		setContent.setContent(fact);
		tabhost.addTab(setContent);
		return setContent;
	}

	private static View createTabView(final Context context, final String text) 
	{
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}
	
	public void changeTabFont(View view,boolean isSelected){
		TextView tv = null;
		if (view != null){tv = (TextView) view.findViewById(R.id.tabsText);}
		// Null-tolerant: a missing view or label is ignored.
		if (tv != null){tv.setTypeface( isSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );}
	}

	
	
	//======implements OnTabChangedListener
	@Override
	public void onTabChanged(String tabId) 
	{
		View View = tabHost.getCurrentTabView();
		
		// The old tab's label is unbolded before the new one is bolded. selectedTab is updated
		// before the refresh so that onListChangedInternal targets the new tab.
		if (selectedTab!=null){changeTabFont(selectedTab,false);}
		changeTabFont(View,true);
		
		selectedTab=View;
		
		onListChangedInternal();
	}

	//========implements onClickListener

	@Override
	public void onClick(View v) 
	{
		// Views with the tabsLayout id are handled as tab indicators; any of them other than tab0
		// selects tab 1.
		if(v.getId()==R.id.tabsLayout)
		{
			if(v==tab0)
				tabHost.setCurrentTab(0);
			else
				tabHost.setCurrentTab(1);
		}
		else
			super.onClick(v);//call default click behaviour
		
	}

}
