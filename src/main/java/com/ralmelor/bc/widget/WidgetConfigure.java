/*
 * Abstract configuration screen run when a home-screen widget is placed. Step one picks a kid, and
 * is skipped when the active user has exactly one; step two lets the user reorder and check the
 * categories that become the widget's buttons. The categories array is shared by the list adapter,
 * the drag-and-drop handler and saving, and a category's sign records whether it is checked.
 * Saving stores a WidgetBean string in shared preferences, pushes RemoteViews with click intents,
 * and returns RESULT_OK with the widget id. Subclasses supply the button count, widget type and
 * layout.
 */
package com.ralmelor.bc.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCChildCare;
import com.ralmelor.bc.core.BCChildCareRoomInfo;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.login.LoginActivity;
import com.ralmelor.bc.ui.settings.CustomizeHome;
import com.ralmelor.bc.ui.slide.KidItem;
import com.ralmelor.bc.ui.slide.ListKidAdapter;
import com.ralmelor.bc.ui.slide.RoomItem;
import com.ralmelor.bc.utils.BCConnect;
import com.ralmelor.bc.utils.BCConnectAsynchResult;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.widgets.TouchListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base configuration screen for the widgets.
 */
public abstract class WidgetConfigure extends Activity implements TouchListView.DropListener {
	static final String TAG = "WidgetConfigure";
	/**
	 * Preference keys are this prefix plus the widget id, for example BCWIDGET_42 for widget 42.
	 */
	public static final String PREF_PREFIX_KEY = "BCWIDGET_";
	private TouchListView list;
	private ListView listKidsview;
	/**
	 * Read from the launching intent's extras; it stays INVALID_APPWIDGET_ID when the extras are
	 * absent.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Category codes in display order; a positive value is checked and a negative one unchecked.
	 * Filled by initCategories, reordered by drop, sign-toggled by row clicks and read by
	 * saveWidget.
	 */
	private Integer[] categories;

	private BCKid selectedKid;

	/**
	 * Classroom whose kids the list currently shows; it is replaced after a refresh from the
	 * server.
	 */
	private RoomItem currentRoom;

	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Set first so that leaving the screen by any route other than save tells the widget host
		// to cancel placement of the widget.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.widgetconfigurelayout);

		mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		list = (TouchListView) findViewById(R.id.widget_list_category_view);
		// With no active user neither the kid list nor the category step is filled.
		initKid();

		list.setDropListener(this);

		/* Get the id of the widget that called this activity. */
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		/**
		 * No appwidget id: finish.
		 */
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		Button saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final Context context = WidgetConfigure.this;
				// The configuration is saved before the RemoteViews are built and pushed.
				saveWidget(context, mAppWidgetId);

				/*
				 * The widget will not be place unless an AppWidgetManager marks the widget that is being configured for
				 * the app. It also updates the widget so the user can see the results of the configuration.
				 */
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				// The layout comes from the subclass, so each widget size inflates its own view
				// tree.
				RemoteViews views = new RemoteViews(context.getPackageName(), getLayout());

				// Each of the four action slots and the photo gets a pending intent carrying its
				// action constant and this widget id.
				views.setOnClickPendingIntent(R.id.widgetAction1, WidgetUtils.buildButtonPendingIntent(context,
						WidgetConstantes.ACTION_BUTTON_1, mAppWidgetId));
				views.setOnClickPendingIntent(R.id.widgetAction2, WidgetUtils.buildButtonPendingIntent(context,
						WidgetConstantes.ACTION_BUTTON_2, mAppWidgetId));
				views.setOnClickPendingIntent(R.id.widgetAction3, WidgetUtils.buildButtonPendingIntent(context,
						WidgetConstantes.ACTION_BUTTON_3, mAppWidgetId));
				views.setOnClickPendingIntent(R.id.widgetAction4, WidgetUtils.buildButtonPendingIntent(context,
						WidgetConstantes.ACTION_BUTTON_4, mAppWidgetId));

				views.setOnClickPendingIntent(R.id.childPhoto, WidgetUtils.buildButtonPendingIntent(context,
						WidgetConstantes.ACTION_BUTTON_PHOTO, mAppWidgetId));
				WidgetUtils.initWidget(context, views, mAppWidgetId, getTypeWidget());
				appWidgetManager.updateAppWidget(mAppWidgetId, views);

				/* Make sure we pass back the original appWidgetId */
				Intent resultValue = new Intent();
				// The host keeps a configured widget only when the activity returns RESULT_OK with
				// the same widget id.
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});

	}

	private void initKid() {
		if (BCUser.getActiveUser() != null) {
			// A single kid needs no choice, so the screen jumps straight to step two.
			if (BCUser.getActiveUser().kids.size() == 1) {
				setSelectedKid(BCUser.getActiveUser().kids.get(0));
				onKidSelected();
			} else {
				initListKid();
			}
		}

	}

	public void initListKid() {
		listKidsview = (ListView) findViewById(R.id.widget_list_kids_view);
		BCUser user = BCUser.getActiveUser();
		List<KidItem> listKidItem = new ArrayList<KidItem>();
		// Child care admins see each child care as a header row, followed by its rooms when the
		// user administers it. Other users see their kids, with the active kid marked selected.
		if (user.isAdminChildCare()) {
			for (BCChildCare childCare : user.getCcl()) {
				listKidItem.add(new KidItem(childCare.name));
				if (childCare != null && childCare.rooms != null && !childCare.rooms.isEmpty() && childCare.isAdmin()) {
					for (BCChildCareRoomInfo room : childCare.rooms) {
						listKidItem.add(new KidItem(new RoomItem(room)));
					}
				}
			}
		} else {
			for (BCKid kid : user.kids) {
				KidItem kidItem = new KidItem(kid);
				kidItem.setSelected(BCUser.getActiveUser().getActiveKid().kidId == kid.kidId);
				listKidItem.add(kidItem);
			}
		}

		updateListKidView(listKidItem);
	}

	private void updateListKidView(List<KidItem> listKidItem) {
		ListKidAdapter adpater = new ListKidAdapter(getApplicationContext(), listKidItem);
		listKidsview.setAdapter(adpater);
		listKidsview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) {
				ListKidAdapter listKidAdapter = (ListKidAdapter) listView.getAdapter();
				KidItem kidItem = listKidAdapter.getListKidItem().get(position);
				// Kid rows move on to step two and classroom rows replace the list with that
				// room's kids. Child care header rows do nothing.
				if (!kidItem.isChildCare() && !kidItem.isClassroom()) {
					setSelectedKid(kidItem.getKid());
					onKidSelected();
				} else if (kidItem.isClassroom()) {
					currentRoom = kidItem.getRoom();
					updateListKidForRoom();
				}
			}
		});
	}

	private void updateListKidForRoom() {
		// A stale kid list is fetched for the room's user id and today's day timestamp; otherwise
		// the cached list is shown at once.
		if (currentRoom.getRoomInfo().isNeedToRefreshKidList()) {
			BCConnect.asynchCommandRequest(this, R.string.pleaseWait, "UserInfo&withDisable=true&forid="
					+ currentRoom.getUserId() + "&pdt=" + BCDateUtils.getDayTimeStampFromDate(new Date()),
					new BCConnectAsynchResult() {

						@Override
						public void onError(String error) {
							BCUtils.showError(WidgetConfigure.this, error);
						}

						@Override
						public void redirectToLogin() {
							WidgetConfigure.this.startActivity(new Intent(WidgetConfigure.this, LoginActivity.class));
						}

						@Override
						public void onSuccess(JSONObject result) throws JSONException {

							// A reply with an Error field is shown to the user and the list is
							// left unchanged.
							if (result.has("Error")) {
								BCUtils.showError(WidgetConfigure.this, result.getString("Error"));
							} else {
								BCUser newUser = new BCUser();
								newUser.setFromJSON(result);
								// The fresh data updates the active user's room and becomes the
								// current room before its kids are listed.
								BCUser.getActiveUser().updateRoom(newUser);
								currentRoom = new RoomItem(newUser);
								refreshKidList(newUser.kids);
							}
						}

					}, null);

		} else {
			refreshKidList(currentRoom.getListKids());
		}
	}

	/**
	 * Builds rows for the given kids, marks the active kid as selected, and swaps a new adapter
	 * onto the same list view.
	 */
	private void refreshKidList(List<BCKid> listKids) {
		List<KidItem> listKidItem = new ArrayList<KidItem>();
		for (BCKid kid : listKids) {
			KidItem kidItem = new KidItem(kid);
			kidItem.setSelected(BCUser.getActiveUser().getActiveKid().kidId == kid.kidId);
			listKidItem.add(kidItem);
		}
		updateListKidView(listKidItem);

	}

	public BCKid getSelectedKid() {
		return selectedKid;
	}

	public void setSelectedKid(BCKid selectedKid) {
		this.selectedKid = selectedKid;
	}

	public ListView getListKidsview() {
		return listKidsview;
	}

	public void setListKidsview(ListView listKidsview) {
		this.listKidsview = listKidsview;
	}

	private void onKidSelected() {
		// Hides the kid chooser and shows the category step, whose label includes the number of
		// buttons.
		findViewById(R.id.widgetconfigure_step1).setVisibility(View.GONE);
		findViewById(R.id.widgetconfigure_step2).setVisibility(View.VISIBLE);
		String step2Label = String.format(BCUtils.getLabel(R.string.widgetstep2), getNbButton());
		TextView textview = (TextView) findViewById(R.id.textViewStep2);
		textview.setText(step2Label);
		initCategories();
		resetList();
	}

	/**
	 * Initialize the different categories: <br>
	 * - Remove the categories not managed by the widget<br>
	 * - Change 2400 -> 300<br>
	 * - Only the first getNbButton() categories are checked
	 * */
	private void initCategories() {
		// Example with getNbButton() = 3 and stored categories [2400, 100, 1000, 500, 200]:
		// removal gives [2400, 100, 500, 200], then 2400 becomes 300 and the fourth entry is
		// negated, leaving [300, 100, 500, -200].
		categories = CustomizeHome.getCategories(getSelectedKid(), true);
		// Remove the categories not managed by the widget
		categories = removeBadCategories(categories);
		for (int i = 0; i < categories.length; i++) {
			// Any sign from the stored list is dropped, so only position decides the initial
			// checked state.
			categories[i] = Math.abs(categories[i]);
			// 2400 is shown as 300
			if (categories[i] == 2400) {
				categories[i] = 300;
			}
			if (i >= getNbButton()) {
				categories[i] = -categories[i];
			}
		}
	}

	/**
	 * Removes the categories 1000 and 2300, which the widget does not manage.
	 * */
	private Integer[] removeBadCategories(Integer[] pCategories) {
		// The list is copied into an ArrayList because Arrays.asList has a fixed size.
		// remove(Object) drops only the first match, so each code and its negation are removed
		// once.
		List<Integer> listCategories = new ArrayList<Integer>(Arrays.asList(pCategories));
		listCategories.remove(Integer.valueOf(2300));
		listCategories.remove(Integer.valueOf(-2300));
		listCategories.remove(Integer.valueOf(1000));
		listCategories.remove(Integer.valueOf(-1000));
		return listCategories.toArray(new Integer[listCategories.size()]);
	}

	protected void resetList() {
		// A new adapter over the categories array is set on each call, so every reorder redraws
		// all rows from the array.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(this, R.layout.listitem_customizehome, R.id.content,
				categories) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View vi = convertView;
				// Recycled rows are reused, and only their icon, label, checkbox state and
				// listener are rebound.
				if (convertView == null) {

					vi = mInflater.inflate(R.layout.listitem_customizehome, parent, false);
				}
				final int row = position;
				// Icons and labels use the absolute value, so unchecked rows still show their
				// category.
				int category = getCategoryForRow(row);
				((ImageView) vi.findViewById(R.id.icon)).setImageBitmap(BCStatus.getIcon(category));
				((TextView) vi.findViewById(R.id.name)).setText(BCStatus.getCategoryLabel(category));
				((TextView) vi.findViewById(R.id.name)).setTextColor(Color.BLACK);

				CheckBox check = (CheckBox) vi.findViewById(R.id.check);
				check.setChecked(isRowChecked(row));

				((CheckBox) vi.findViewById(R.id.check)).setOnClickListener(new View.OnClickListener() {

					// Flipping the sign keeps the array in step with the checkbox. No limit is
					// placed on how many rows are checked.
					@Override
					public void onClick(View v) {
						// A negative value marks an unchecked category
						categories[row] = -categories[row];
					}
				});
				return vi;
			}
		};
		list.setAdapter(adapter);
	}

	protected boolean isRowChecked(int row) {
		// Rows out of range count as unchecked.
		return row >= 0 && row < categories.length && categories[row] > 0;
	}

	protected int getCategoryForRow(int row) {
		int category;
		// Entries out of range or null yield category 0, and negative values are flipped to
		// positive.
		if (row >= 0 && row < categories.length && categories[row] != null) {
			category = categories[row];
		} else {
			category = 0;
		}
		if (category <= 0) {
			category = -category;
		}
		return category;
	}

	@Override
	public void drop(int from, int to) {
		// Swaps the two entries rather than shifting the ones between them. Each entry keeps its
		// sign, so a category's checked state travels with it.
		Integer tmp = categories[from];
		categories[from] = categories[to];
		categories[to] = tmp;
		resetList();
	}

	/**
	 * Write the prefix to the SharedPreferences object for this widget
	 */
	private void saveWidget(Context context, int appWidgetId) {
		WidgetBean widget = new WidgetBean();
		widget.setId(appWidgetId);
		List<Integer> listSelectedCategories = getSelectedCategories();
		// The photo takes the first button only when fewer categories are checked than there are
		// buttons and the kid has a photo URL. The categories then shift one slot right.
		boolean showPhoto = ((listSelectedCategories.size() < getNbButton()) && (selectedKid.getPhotoUrl(true) != null));
		// Example with four buttons and checked [300, 100, 500]: with a photo the buttons are 0,
		// 300, 100, 500, and without one they are 300, 100, 500, 0. Checked categories beyond the
		// button slots are not stored.
		widget.setButton1(showPhoto ? 0 : (listSelectedCategories.size() > 0 ? listSelectedCategories.get(0) : 0));
		widget.setButton2(showPhoto ? (listSelectedCategories.size() > 0 ? listSelectedCategories.get(0) : 0)
				: (listSelectedCategories.size() > 1 ? listSelectedCategories.get(1) : 0));
		widget.setButton3(showPhoto ? (listSelectedCategories.size() > 1 ? listSelectedCategories.get(1) : 0)
				: (listSelectedCategories.size() > 2 ? listSelectedCategories.get(2) : 0));
		widget.setButton4(showPhoto ? (listSelectedCategories.size() > 2 ? listSelectedCategories.get(2) : 0)
				: (listSelectedCategories.size() > 3 ? listSelectedCategories.get(3) : 0));
		widget.setKidId(getSelectedKid().kidId);
		widget.setType(getTypeWidget());
		widget.setPhoto(showPhoto);
		// commit writes synchronously, so the entry is stored before the widget is updated.
		SharedPreferences.Editor editor = BCPreferences.getSharedPreferences().edit();
		editor.putString(PREF_PREFIX_KEY + appWidgetId, widget.toString());
		editor.commit();

	}

	private List<Integer> getSelectedCategories() {
		// Collects the checked categories in their displayed order.
		List<Integer> listSelectedCategories = new ArrayList<Integer>();
		for (int i = 0; i < categories.length; i++) {
			if (categories[i] > 0) {
				listSelectedCategories.add(categories[i]);
			}
		}
		return listSelectedCategories;
	}

	@Override
	public void onBackPressed() {

		// The cancel result still carries the widget id read from the launching intent.
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		Intent myIntent = new Intent();
		myIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, myIntent);
		super.onBackPressed();
	}

	/**
	 * Number of button slots. It sets the step two label, how many categories start checked, and
	 * whether the photo fits.
	 */
	public abstract int getNbButton();

	/**
	 * Stored in the saved widget configuration and passed to WidgetUtils.initWidget.
	 */
	public abstract TypeWidget getTypeWidget();

	/**
	 * Layout resource for the RemoteViews built on save.
	 */
	public abstract int getLayout();
}
