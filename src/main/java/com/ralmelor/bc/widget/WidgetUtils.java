/*
 * Opens app screens from home-screen widget taps and draws those widgets. Each placed widget's
 * settings are a WidgetBean stored as JSON in shared preferences under "BCWIDGET_" followed by the
 * widget id, and both initWidget and processAction read that same key. buildWidgetViews gives each
 * button a pending intent whose action is the button constant joined to the widget id, then fills
 * in the kid's name, icons and "ago" labels from the bean. processAction takes a bare button
 * constant and a widget id and opens either the post screen for that button's category or the home
 * screen, first making the widget's kid the active one. Failures are shown through PopUpActivity,
 * and updateWidgets asks for a refresh by broadcast.
 */
package com.ralmelor.bc.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.ralmelor.bc.BCApplication;
import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCStatus;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.HomeActivity;
import com.ralmelor.bc.ui.post.PostActivityLayout;
import com.ralmelor.bc.ui.post.PostBibLayout;
import com.ralmelor.bc.ui.post.PostCupLayout;
import com.ralmelor.bc.ui.post.PostDiaperLayout;
import com.ralmelor.bc.ui.post.PostDiaryLayout;
import com.ralmelor.bc.ui.post.PostDoctorVisitLayout;
import com.ralmelor.bc.ui.post.PostDropoffLayout;
import com.ralmelor.bc.ui.post.PostHeadSizeLayout;
import com.ralmelor.bc.ui.post.PostHealthLayout;
import com.ralmelor.bc.ui.post.PostHeightLayout;
import com.ralmelor.bc.ui.post.PostMedicineLayout;
import com.ralmelor.bc.ui.post.PostMessageLayout;
import com.ralmelor.bc.ui.post.PostMilestoneLayout;
import com.ralmelor.bc.ui.post.PostMoodLayout;
import com.ralmelor.bc.ui.post.PostNursingLayout;
import com.ralmelor.bc.ui.post.PostPhotoLayout;
import com.ralmelor.bc.ui.post.PostPottyLayout;
import com.ralmelor.bc.ui.post.PostPumpingLayout;
import com.ralmelor.bc.ui.post.PostSleepLayout;
import com.ralmelor.bc.ui.post.PostSolidLayout;
import com.ralmelor.bc.ui.post.PostTemperatureLayout;
import com.ralmelor.bc.ui.post.PostVaccineLayout;
import com.ralmelor.bc.ui.post.PostWeightLayout;
import com.ralmelor.bc.utils.BCKidUtils;
import com.ralmelor.bc.utils.BCUtils;

import java.util.List;
import java.util.logging.Level;

public class WidgetUtils {

    public static void showError(Context context, String messageError) {

        // The message goes through a static field, not an intent extra, so it has to be assigned
        // before the activity starts, and a later call replaces it.
        PopUpActivity.popupText = messageError;

        // Finally start intent
        Intent myIntent = new Intent(context, PopUpActivity.class);
        // The context may not be an Activity (for example the application context), and Android
        // requires NEW_TASK to start an activity from such a context.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }

    /**
     * actionIntent must be the bare WidgetConstantes value. The "-id" suffix added by
     * buildButtonPendingIntent has to be stripped first, or no branch below matches and the tap
     * does nothing.
     */
    public static void processAction(Context context, String actionIntent, int appWidgetId ) {

        // A widget that was never saved has no entry, so the null default is what reaches
        // fromJson.
        WidgetBean widgetBean = WidgetBean.fromJson(BCPreferences.getSharedPreferences().getString("BCWIDGET_" + appWidgetId, null));

        BCUtils.log( Level.INFO, "processAction "+actionIntent+" - "+appWidgetId+" - "+(widgetBean == null ? "null" : "nn"));

        // The error code tells the two failures apart: "Internal Error (1)" means the action was
        // null, and "(2)" means there was an action but no saved bean for this widget id.
        boolean processBasicAction = actionIntent != null && widgetBean != null;
        if ( ! processBasicAction ) {
            showError(context, "Internal Error " + (actionIntent == null ? "(1)" : "(2)"));
        }

        else {
            // Each numbered button opens the category stored in its slot. An action matching none
            // of these constants is ignored without a message.
            if ( actionIntent.equals( WidgetConstantes.ACTION_BUTTON_1 ) ) {
                openActivity( widgetBean.getButton1(), context , widgetBean.getKidId(), appWidgetId);
            }
            else if ( actionIntent.equals( WidgetConstantes.ACTION_BUTTON_2 ) ) {
                openActivity( widgetBean.getButton2(), context , widgetBean.getKidId(), appWidgetId);
            }
            else if ( actionIntent.equals( WidgetConstantes.ACTION_BUTTON_3 ) ) {
                openActivity( widgetBean.getButton3(), context , widgetBean.getKidId(), appWidgetId);
            }
            else if ( actionIntent.equals( WidgetConstantes.ACTION_BUTTON_4 ) ) {
                openActivity( widgetBean.getButton4(), context , widgetBean.getKidId(), appWidgetId);
            }
            else if ( actionIntent.equals( WidgetConstantes.ACTION_BUTTON_PHOTO ) ) {
                // The photo button ignores categories and always opens the home screen for the
                // widget's kid.
                openApp( context , widgetBean.getKidId());
            }
        }
    }

    /**
     * Maps a category to its post screen. normalizeCategory runs first, so raw values can differ
     * from the case labels. An unmapped value, including 0 for an empty slot, ends in an error
     * popup.
     */
    private static void openActivity(int category, Context context, long kidId, int appWidgetId) {

        Class theLayoutClass = null;

        switch (BCStatus.normalizeCategory(category)) {
            case 350: {
                theLayoutClass = PostNursingLayout.class;
                break;
            }
            case 400: {
                theLayoutClass = PostDiaperLayout.class;
                break;
            }
            case 100: {
                theLayoutClass = PostDropoffLayout.class;
                break;
            }
            case 500: {
                theLayoutClass = PostSleepLayout.class;
                break;
            }
            case 600: {
                theLayoutClass = PostMoodLayout.class;
                break;
            }
            case 700: {
                theLayoutClass = PostActivityLayout.class;
                break;
            }
            case 800: {
                theLayoutClass = PostTemperatureLayout.class;
                break;
            }
            case 2500: {
                theLayoutClass = PostPottyLayout.class;
                break;
            }
            case 2700: {
                theLayoutClass = PostCupLayout.class;
                break;
            }
            // Both 300 and 2400 open the same bib screen.
            case 300:
            case 2400: {
                theLayoutClass = PostBibLayout.class;
                break;
            }
            case 200: {
                theLayoutClass = PostSolidLayout.class;
                break;
            }
            case 2200: {
                theLayoutClass = PostPumpingLayout.class;
                break;
            }
            case 1000: {
                theLayoutClass = PostPhotoLayout.class;
                break;
            }
            case 1100: {
                theLayoutClass = PostMessageLayout.class;
                break;
            }
            case 1400: {
                theLayoutClass = PostHealthLayout.class;
                break;
            }
            case 1500: {
                theLayoutClass = PostMedicineLayout.class;
                break;
            }
            case 1600: {
                theLayoutClass = PostVaccineLayout.class;
                break;
            }
            case 2000: {
                theLayoutClass = PostDoctorVisitLayout.class;
                break;
            }
            case 1800: {
                theLayoutClass = PostHeightLayout.class;
                break;
            }
            case 1700: {
                theLayoutClass = PostWeightLayout.class;
                break;
            }
            case 1900: {
                theLayoutClass = PostHeadSizeLayout.class;
                break;
            }
            case 1300: {
                theLayoutClass = PostMilestoneLayout.class;
                break;
            }
            case 2600: {
                theLayoutClass = PostDiaryLayout.class;
                break;
            }

            // Unmapped categories leave the class null, and the error branch below reports them.
            default: {
                theLayoutClass = null;
            }

        }

        // The log and the error message both use the raw category, not the normalized one.
        BCUtils.log( Level.INFO, "openActivity category="+category);

        if (theLayoutClass != null) {

            // Make the widget's kid the active one; without a user, open the home screen
            BCUser activeUser = BCUser.getActiveUser();

            // If the kid id is not among the user's kids, the previous active kid stays in place
            // and the post screen still opens.
            if (activeUser != null) {
                BCKid kid = activeUser.findKid(kidId);
                if (kid != null) {
                    activeUser.setActiveKid(kid);
                }
            }
            else {
                // With no active user the post screen is replaced by the home screen, so this path
                // never shows an error.
                theLayoutClass = HomeActivity.class;
            }
            // Finally start intent

            Intent myIntent = new Intent(context, theLayoutClass);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
        } else {

            BCUtils.log( Level.INFO, "openActivity theLayoutClass==null ");

            // The raw category is embedded after a minus sign, so category 1234 gives "Internal
            // Error (-1234)" and an empty slot gives "Internal Error (-0)".
            showError(context, "Internal Error (-" + category + ")");
        }
    }

    public static void openApp(Context context, long kidId) {
        // Make the widget's kid the active one before opening the app

        BCUser activeUser = BCUser.getActiveUser();

        // Unlike openActivity, this always opens the home screen. It only switches the active kid
        // when both a user and that kid are found.
        if (activeUser != null) {
            BCKid activeKid = activeUser.findKid(kidId);
            if (activeKid != null) {
                activeUser.setActiveKid(activeKid);
            }
        }

        // Finally start intent
        Intent myIntent = new Intent(context, HomeActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }



    /**
     * The views of one placed widget drawn from its saved configuration, with the tap actions
     * WidgetConfigure gives it.
     */
    public static RemoteViews buildWidgetViews(Context context, int id, int layout, TypeWidget type) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // All five tap targets are wired before any content is drawn. So if initWidget returns
        // early because of a missing bean, wrong type or unknown kid, the buttons still send their
        // actions.
        views.setOnClickPendingIntent(R.id.widgetAction1, buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_1, id));
        views.setOnClickPendingIntent(R.id.widgetAction2, buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_2, id));
        views.setOnClickPendingIntent(R.id.widgetAction3, buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_3, id));
        views.setOnClickPendingIntent(R.id.widgetAction4, buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_4, id));
        views.setOnClickPendingIntent(R.id.childPhoto, buildButtonPendingIntent(context, WidgetConstantes.ACTION_BUTTON_PHOTO, id));
        // initWidget reads this widget's saved bean by id. The type passed here must equal the
        // saved type, or the views keep the layout's defaults.
        initWidget(context, views, id, type);
        return views;
    }

    public static PendingIntent buildButtonPendingIntent(Context context, String action, int appWidgetId) {
        // Action carries the widget id so each button gets its own pending intent
        Intent intent = new Intent(context, WidgetActivity.class);
        // With widget 7 and ACTION_BUTTON_1 the action becomes that constant followed by "-7".
        // Because the request code is always 0, a distinct action is what keeps PendingIntent from
        // returning one shared intent for every button and widget.
        intent.setAction(action + "-" + String.valueOf(appWidgetId));
        // FLAG_UPDATE_CURRENT reuses a matching pending intent, which is the same action here, and
        // refreshes its contents instead of creating a new one.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Draws only when four things hold: a saved bean exists, its type equals expectedTypeWidget,
     * there is an active user, and that user has the bean's kid. If any of these fails, the
     * RemoteViews are returned unchanged.
     */
    public static void initWidget(Context context, RemoteViews rview, int appWidgetId, TypeWidget expectedTypeWidget) {

        WidgetBean widgetBean = WidgetBean.fromJson(BCPreferences.getSharedPreferences().getString("BCWIDGET_" + appWidgetId, null));

       if (widgetBean != null) {

           if (widgetBean.getType().equals(expectedTypeWidget) ) {

               BCUser activeUser = BCUser.getActiveUser();
               BCKid kid = activeUser == null ? null : activeUser.findKid(widgetBean.getKidId());
               if (kid != null) {
                   rview.setTextViewText(R.id.widgetChildName, kid.name);
                   if ( BCPreferences.isDailyConnect() ) {
                       // The background is swapped only for DailyConnect: TYPE_1X2 gets the 1x2
                       // drawable, TYPE_1X3 the 1x3 one, and any other type the 1x4 one.
                       rview.setInt(R.id.widgetTopLayout, "setBackgroundResource", expectedTypeWidget == TypeWidget.TYPE_1X2 ? R.drawable.widget_bg_1x2_dc : expectedTypeWidget == TypeWidget.TYPE_1X3 ? R.drawable.widget_bg_1x3_dc : R.drawable.widget_bg_dc_1x4);
                   }

                   // drawId is reused for all four slots. Each slot is drawn from its own button
                   // category.
                   int drawId;
                   // A category of 0 marks an empty slot. Its icon is hidden, and openActivity
                   // would report it as an error.
                   if (widgetBean.getButton1() != 0) {
                       drawId = BCStatus.getDrawableId(widgetBean.getButton1());
                       rview.setImageViewResource(R.id.widgetAction1, drawId);

                       // The label is computed from the kid's local info for this category. Null
                       // and "" both hide the label, so a slot with no history shows only its
                       // icon.
                       String labelAgo = BCKidUtils.recalcLabelAgoForCategory( widgetBean.getButton1(), kid.getLocalInfo() );

                       if ( labelAgo != null && ! labelAgo.equals("")) {
                           rview.setViewVisibility(R.id.widgetAction1TextAgo, View.VISIBLE );
                           rview.setTextViewText(R.id.widgetAction1TextAgo, labelAgo);
                       }
                       else {
                           rview.setViewVisibility(R.id.widgetAction1TextAgo, View.GONE );
                       }

                   }
                   else {
                       // Only the icon is hidden here. The slot's ago label keeps whatever
                       // visibility the layout gives it, and the same is true for the other three
                       // slots.
                       rview.setViewVisibility(R.id.widgetAction1, View.GONE );
                   }

                   if (widgetBean.getButton2() != 0) {
                       drawId = BCStatus.getDrawableId(widgetBean.getButton2());
                       rview.setImageViewResource(R.id.widgetAction2, drawId);

                       String labelAgo = BCKidUtils.recalcLabelAgoForCategory( widgetBean.getButton2(), kid.getLocalInfo() );

                       if ( labelAgo != null && ! labelAgo.equals("")) {
                           rview.setViewVisibility(R.id.widgetAction2TextAgo, View.VISIBLE );
                           rview.setTextViewText(R.id.widgetAction2TextAgo, labelAgo);
                       }
                       else {
                           rview.setViewVisibility(R.id.widgetAction2TextAgo, View.GONE );
                       }
                   }
                   else {
                       rview.setViewVisibility(R.id.widgetAction2, View.GONE );
                   }

                   if (widgetBean.getButton3() != 0) {
                       drawId = BCStatus.getDrawableId(widgetBean.getButton3());
                       rview.setImageViewResource(R.id.widgetAction3, drawId);

                       String labelAgo = BCKidUtils.recalcLabelAgoForCategory( widgetBean.getButton3(), kid.getLocalInfo() );

                       if ( labelAgo != null && ! labelAgo.equals("")) {
                           rview.setViewVisibility(R.id.widgetAction3TextAgo, View.VISIBLE );
                           rview.setTextViewText(R.id.widgetAction3TextAgo, labelAgo);
                       }
                       else {
                           rview.setViewVisibility(R.id.widgetAction3TextAgo, View.GONE );
                       }
                   }
                   else {
                       rview.setViewVisibility(R.id.widgetAction3, View.GONE );
                   }

                   if (widgetBean.getButton4() != 0) {
                       drawId = BCStatus.getDrawableId(widgetBean.getButton4());
                       rview.setImageViewResource(R.id.widgetAction4, drawId);

                       String labelAgo = BCKidUtils.recalcLabelAgoForCategory( widgetBean.getButton4(), kid.getLocalInfo());

                       if ( labelAgo != null && ! labelAgo.equals("")) {
                           rview.setViewVisibility(R.id.widgetAction4TextAgo, View.VISIBLE );
                           rview.setTextViewText(R.id.widgetAction4TextAgo, labelAgo);
                       }
                       else {
                           rview.setViewVisibility(R.id.widgetAction4TextAgo, View.GONE );
                       }
                   }
                   else {
                       rview.setViewVisibility(R.id.widgetAction4, View.GONE );
                   }

                   // The photo replaces the frame of button 1 only when a photo URL exists. With a
                   // null URL the layout is left as it is.
                   if (widgetBean.isPhoto()) {
                       String photoUrl = kid.getPhotoUrl(true);
                       if (photoUrl != null) {
                           rview.setViewVisibility(R.id.widgetFrameButton1, View.GONE );
                           rview.setViewVisibility(R.id.childPhoto, View.VISIBLE );

                           // The bitmap comes from the application's image loader for the URL, and
                           // its result is passed straight to the view.
                           rview.setImageViewBitmap(R.id.childPhoto, BCApplication.getImageLoader().getBitmap(photoUrl));
                       }
                   }
               }
            }
       }

    }


    /**
     * Linear search over the active user's kids that returns the first with a matching id. It
     * returns null when there is no user, the list is null, or no id matches.
     */
    public static BCKid getKid(long kidId) {

        // Look up the kid among the active user's kids
        BCUser activeUser = BCUser.getActiveUser();
        List<BCKid> kids = activeUser == null ? null : activeUser.kids;

        if (kids != null) {
            for (BCKid k : kids) {
                if ( k.kidId == kidId) {
                    return k;
                }
            }
        }

        return null;
    }




    // Update all widgets
    public static void updateWidgets() {

        //*******************************
        // Update widget
        //*******************************
        Intent synchIntentToUpdate = new Intent( WidgetConstantes.SYNCH_WIDGET_UPDATE );

        // The broadcast carries only the SYNCH_WIDGET_UPDATE action, with no widget ids or extras.
        // It goes through the application context, so it can be called without an Activity.
        BCApplication.getContext().sendBroadcast(synchIntentToUpdate);
    }
}
