/*
 * Activity for posting an assessment status in category 3200, described by an age bracket, an area
 * and a topic. The user picks these in an AssessmentDatasDialog, opened automatically on every
 * resume of a new post, or later through the area and topic buttons. Each dialog result goes into
 * the three fields, and then the buttons and the status text are refreshed. Cancelling while area
 * or topic is still missing closes the activity. When an existing status is edited, the age comes
 * from its param and the area and topic are parsed back out of its text. The age bracket is also
 * what gets saved as the status param.
 */
package com.ralmelor.bc.ui.post;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.CategoryLabels;
import com.ralmelor.bc.ui.settings.CustomizeAreaTopicAssessment;
import com.ralmelor.bc.ui.settings.CustomizeAssessment;
import com.ralmelor.bc.utils.AssesmentStatus;
import com.ralmelor.bc.utils.BCDateUtils;
import com.ralmelor.bc.utils.BCUtils;
import com.ralmelor.widgets.AssessmentDatasDialog;
import com.ralmelor.widgets.AssessmentDatasListener;

import java.util.Date;

import org.json.JSONObject;

public class PostAssessmentLayout extends PostGenericLayout {

    private String age;
    private String topic;
    private String area;

    Button areaButton;
    Button topicButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        category = 3200;
        super.onCreate(savedInstanceState);
        // The status text is still built by recalcStatusText but is hidden; the two buttons show
        // the selection instead.
        text.setVisibility(View.GONE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.postassessmentlayout;
    }

    @Override
    public void initControls() {
        areaButton = (Button)findViewById(R.id.areaButton);
        topicButton = (Button)findViewById(R.id.topicButton);

        super.initControls();

        // Opens the picker at the AREA step, pre-filled with the current age, area and topic. The
        // topic button below does the same but starts at the TOPIC step.
        areaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssessmentDatasDialog alert = new AssessmentDatasDialog(PostAssessmentLayout.this,
                        loadAssessmentDatas(), new AssessmentDatasListener() {

                    @Override
                    public void onReturn(String age, String area, String topic) {
                        updateDatas(age, area, topic);
                        updateButtons();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling only closes the activity if no complete area and topic pair
                        // has been chosen yet.
                        checkDatas();
                    }

                    @Override
                    public void doCusto(String age, int areaPos) {
                        showCusto(age, areaPos);
                    }
                }, age, area, topic, AssesmentStatus.AREA);
                alert.show();
            }
        });

        topicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssessmentDatasDialog alert = new AssessmentDatasDialog(PostAssessmentLayout.this,
                        loadAssessmentDatas(), new AssessmentDatasListener() {

                    @Override
                    public void onReturn(String age, String area, String topic) {
                        updateDatas(age, area, topic);
                        updateButtons();
                    }

                    @Override
                    public void onCancel() {
                        checkDatas();
                    }

                    @Override
                    public void doCusto(String age, int areaPos) {
                        showCusto(age, areaPos);
                    }
                }, age, area, topic, AssesmentStatus.TOPIC);
                alert.show();
            }
        });
    }

    /**
     * Chooses which customization screen to open. A null age opens the general assessment
     * settings. An areaPos of -1 edits the area list for that age. Any other areaPos edits the
     * topics of the area at that index. The age is kept so that when onResume calls init again,
     * the picker reopens on that bracket.
     */
    public void showCusto(String pAge, int areaPos)
    {
        if (pAge ==null )
        {
            Intent intent = new Intent(PostAssessmentLayout.this, CustomizeAssessment.class);
            startActivity(intent);
        }
        else
        {
            if (areaPos==-1)
            {
                Intent intent = new Intent(PostAssessmentLayout.this, CustomizeAreaTopicAssessment.class);
                intent.putExtra("age", pAge);
                intent.putExtra("index", -1);
                intent.putExtra("currentState", AssesmentStatus.AREA);
                startActivity(intent);
                age = pAge;
            }
            else
            {
                Intent intent = new Intent(PostAssessmentLayout.this, CustomizeAreaTopicAssessment.class);
                intent.putExtra("age", pAge);
                intent.putExtra("index", areaPos);
                intent.putExtra("currentState", AssesmentStatus.TOPIC);
                startActivity(intent);
                age = pAge;
            }
        }
    }

    @Override
    public void initValues() {
        super.initValues();
        // The age bracket comes from the kid's birthday, so a new post starts on the bracket that
        // matches the current age.
        age = getAge();
    }

    @Override
    public void onResume() {
        super.onResume();
        // init runs on every resume, including the return from a customization screen, so for a
        // new post the picker opens again with the updated data.
        init();
    }

    public void init()
    {
        if (statusToEdit == null)
        {
            AssessmentDatasDialog alert = new AssessmentDatasDialog(this, loadAssessmentDatas(),
                    new AssessmentDatasListener() {

                @Override
                public void onReturn(String age, String area, String topic) {
                    updateDatas(age, area, topic);
                    updateButtons();
                }

                @Override
                public void onCancel() {
                    checkDatas();
                }

                @Override
                public void doCusto(String age, int areaPos) {
                    showCusto(age, areaPos);
                }

            }, age, AssesmentStatus.AREA);
            alert.show();
        }
        else
        {
            // The stored text has the form "area <Assessment label>: topic", which
            // recalcStatusText builds. Splitting on "<label>:" turns "Motor Assessment: Crawling"
            // into "Motor " and " Crawling", and these are trimmed into area and topic. If the
            // label is absent, only one piece comes back and area and topic stay as they were.
            age = statusToEdit.params;
            String[] texts = statusToEdit.text.split(BCUtils.getLabel(R.string.Assessment)+":");
            if (texts.length > 1)
            {
                area = texts[0].trim();
                topic = texts[1].trim();
            }
            updateButtons();
        }
    }

    public void checkDatas()
    {
        if (area == null || topic == null)
        {
            finish();
        }
    }

    public void updateDatas(String age, String area, String topic)
    {
        this.age = age;
        this.area = area;
        this.topic = topic;
    }

    public void updateButtons()
    {
        areaButton.setText(area);
        topicButton.setText(topic);
        recalcStatusText();
    }

    @Override
    public void recalcStatusText() {
        // No text is set until both area and topic are chosen.
        if (area != null && topic != null)
        {
            text.setText(area + " " + BCUtils.getLabel(R.string.Assessment) + ": " + topic);
        }
    }

    @Override
    public String 
    getStatusParam()
    {
        return age;
    }

    @Override
    public int getStatusCategory()
    {
        // Matches the category set in onCreate.
        return 3200;
    }

    public JSONObject loadAssessmentDatas()
    {
        return CategoryLabels.loadAssessementDatas(this);
    }

    public String getAge()
    {
        // With no birthday the month count stays 0, so the bracket is "0-6".
        long nbOfMonth = 0;
        if (getKid().birthday != null)
        {
            nbOfMonth = BCDateUtils.getNbMonthBetween2Date(getKid().birthday, new Date());
        }

        // Maps the months since birth to a bracket; for example, 14 months falls in 12 ≤ n < 24
        // and gives "12-24", and 48 months or more gives "48-60".
        return nbOfMonth < 6 ? "0-6" : nbOfMonth >= 6 && nbOfMonth < 12 ? "6-12" : nbOfMonth >= 12 && nbOfMonth < 24 ? "12-24" :
            nbOfMonth >= 24 && nbOfMonth < 36 ? "24-36" : nbOfMonth >= 36 && nbOfMonth < 48 ? "36-48" : nbOfMonth >= 48 ? "48-60" : "0-6";
    }
}
