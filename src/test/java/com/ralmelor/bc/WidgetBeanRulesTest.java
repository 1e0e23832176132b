package com.ralmelor.bc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCUser;
import com.ralmelor.bc.ui.post.PostWeightLayout;
import com.ralmelor.bc.widget.PopUpActivity;
import com.ralmelor.bc.widget.TypeWidget;
import com.ralmelor.bc.widget.WidgetBean;
import com.ralmelor.bc.widget.WidgetConstantes;
import com.ralmelor.bc.widget.WidgetUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 4: a widget's configuration, saved as WidgetBean.toString(), is read back by WidgetUtils. */
public class WidgetBeanRulesTest extends JobTestBase {

    private static String startedClass(Application app) {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void aSavedWidgetsButtonOpensItsCategoryForItsKid() {
        logInAnnWithKids("Lea", "Tom");
        BCKid tom = BCUser.getActiveUser().kids.get(1);
        WidgetBean bean = new WidgetBean();
        bean.setId(7);
        bean.setButton1(300);
        bean.setButton2(1700);
        bean.setKidId(tom.kidId);
        bean.setType(TypeWidget.TYPE_1X2);
        BCPreferences.getSharedPreferences().edit().putString("BCWIDGET_7", bean.toString()).commit();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null)
            ;

        WidgetUtils.processAction(app, WidgetConstantes.ACTION_BUTTON_2, 7);
        assertEquals(PostWeightLayout.class.getName(), startedClass(app));
        assertEquals(tom.kidId, BCKid.getActiveKid().kidId);
    }

    @Test
    public void aMissingOrDamagedWidgetConfigShowsTheInternalError() {
        Application app = RuntimeEnvironment.getApplication();
        BCPreferences.getSharedPreferences().edit().putString("BCWIDGET_8", "{\"button1\":").commit();
        for (int id : new int[] {8, 9}) {
            PopUpActivity.popupText = null;
            WidgetUtils.processAction(app, WidgetConstantes.ACTION_BUTTON_1, id);
            assertEquals(PopUpActivity.class.getName(), startedClass(app));
            assertEquals("Internal Error (2)", PopUpActivity.popupText);
        }
    }
}
