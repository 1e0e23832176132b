/*
 * Walks the user down a three-level choice held in one JSON tree: an age from the root's "Ages"
 * array, then an area from that age's "Areas", then a topic string from that area's "Topics".
 * currentState and currentData hold the level on screen. Each list click moves them and calls
 * reloadDatas to rebuild the list. Picking a topic hands age, area and topic to the
 * AssessmentDatasListener and dismisses; Cancel and Edit also report to that listener and close
 * the dialog.
 */
package com.ralmelor.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralmelor.bc.R;
import com.ralmelor.bc.utils.AssesmentStatus;
import com.ralmelor.bc.utils.AssessementAdapter;
import com.ralmelor.bc.utils.BCUtils;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class AssessmentDatasDialog extends Dialog {
    private Activity activity;
    private AssessmentDatasListener listener;
    /**
     * Root of the tree, never replaced; currentData points at the node whose list is shown: the
     * root, one age object, or one area object.
     */
    private JSONObject datas;
    private JSONObject currentData;
    /**
     * age holds the chosen age's "id", area the chosen area's "name", topic the chosen topic
     * string; each may be null until its level is picked.
     */
    private String age;
    private String area;
    private String topic;
    private AssesmentStatus currentState;
    /**
     * Index of the chosen area within its age's "Areas"; set by an area click or as a side effect
     * of getCurrentArea, and sent by Edit at topic level.
     */
    private int areaPos;

    /**
     * Starts without an area or topic. The context must be an Activity, since it is cast at once
     * and any other context throws ClassCastException.
     */
    public AssessmentDatasDialog(Context context, JSONObject datas, AssessmentDatasListener listener, String age,
            AssesmentStatus currentState) {
        super(context);
        this.listener = listener;
        this.activity = (Activity) context;
        this.datas = datas;
        this.age = age;
        this.currentState = currentState;
    }

    /**
     * Also takes a prior area and topic, so opening with currentState TOPIC can find the area node
     * by its name.
     */
    public AssessmentDatasDialog(Context context, JSONObject datas, AssessmentDatasListener listener, String age,
            String area, String topic, AssesmentStatus currentState) {
        super(context);
        this.listener = listener;
        this.activity = (Activity) context;
        this.datas = datas;
        this.age = age;
        this.area = area;
        this.topic = topic;
        this.currentState = currentState;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.assessment_datas_dialog);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Picks the node for the starting level: the root for AGE, the age whose id equals age for
        // AREA, and the area whose name equals area for TOPIC, which also sets areaPos. When no
        // age or area matches, currentData ends up null.
        switch (currentState) {
        case AGE:
            currentData = datas;
            break;
        case AREA:
            currentData = getCurrentAge();
            break;
        case TOPIC:
            currentData = getCurrentArea();
            break;
        }
        reloadDatas();
        initButtons();
    }

    private void reloadDatas() {

        setTitle();

        // A fresh adapter is built on every level change, carrying the state and the current
        // selections along with the node.
        AssessementAdapter adapter = new AssessementAdapter(activity.getApplicationContext(), currentData, currentState,
                age, area, topic);
        ListView lv = (ListView) findViewById(R.id.list_assessment_datas);
        // The listener is re-attached on each reload and reads currentState at click time, so one
        // handler serves all three levels.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    switch (currentState) {
                    case AGE:
                        currentState = AssesmentStatus.AREA;
                        // Age level has no back row, so pos indexes "Ages" directly; the chosen
                        // age object becomes currentData, and its "Areas" fill the next list.
                        age = datas.getJSONArray("Ages").getJSONObject(pos).getString("id");
                        currentData = datas.getJSONArray("Ages").getJSONObject(pos);

                        reloadDatas();
                        break;
                    case AREA:
                        // At area and topic level row 0 acts as back and row n picks element n-1:
                        // clicking row 3 here selects Areas[2], sets area to its name and areaPos
                        // to 2.
                        if (pos == 0) {
                            // Back to the previous level
                            currentState = AssesmentStatus.AGE;
                            currentData = datas;
                        } else {
                            // next
                            currentState = AssesmentStatus.TOPIC;
                            area = currentData.getJSONArray("Areas").getJSONObject(pos - 1).getString("name");
                            currentData = currentData.getJSONArray("Areas").getJSONObject(pos - 1);
                            areaPos = pos - 1;
                        }
                        reloadDatas();
                        break;
                    case TOPIC:
                        if (pos == 0) {
                            // Back to the previous level
                            currentState = AssesmentStatus.AREA;
                            // The age node is found again by id because the area node in
                            // currentData has no link to its parent.
                            currentData = getCurrentAge();
                            reloadDatas();

                        } else {
                            // next
                            currentState = AssesmentStatus.TOPIC;
                            // Choosing a topic ends the walk: doSave reports the three values and
                            // closes, so no reload follows.
                            topic = currentData.getJSONArray("Topics").getString(pos - 1);
                            doSave();
                        }
                        break;
                    }

                } catch (JSONException e) {
                    // A missing key or index ends the click here after logging; any state field
                    // assigned before the failing call keeps its new value.
                    BCUtils.log(Level.SEVERE, e.getMessage());
                }

            }
        });

        lv.setAdapter(adapter);
    }

    /**
     * Linear scan of "Ages" for the entry whose "id" equals age. It returns null when none
     * matches, when age is null, or when a key is missing, since that exception is swallowed.
     */
    public JSONObject getCurrentAge() {
        JSONObject current = null;
        try {

            for (int i = 0; i < datas.getJSONArray("Ages").length(); i++) {
                if (datas.getJSONArray("Ages").getJSONObject(i).getString("id").equals(age)) {
                    current = datas.getJSONArray("Ages").getJSONObject(i);
                    break;
                }
            }
        } catch (JSONException e) {
        }

        return current;
    }

    /**
     * Searches the current age's "Areas" for the entry whose "name" equals area and records its
     * index in areaPos. It returns null when no area matches or a key is missing.
     */
    public JSONObject getCurrentArea() {
        JSONObject current = null;
        try {

            JSONObject currentAge = getCurrentAge();
            for (int i = 0; i < currentAge.getJSONArray("Areas").length(); i++) {
                if (currentAge.getJSONArray("Areas").getJSONObject(i).getString("name").equals(area)) {
                    areaPos = i;
                    current = currentAge.getJSONArray("Areas").getJSONObject(i);
                    break;
                }
            }
        } catch (JSONException e) {
        }

        return current;
    }

    /**
     * The listener is called before dismiss, with age, area and topic all set by the click that
     * led here.
     */
    public void doSave() {
        listener.onReturn(age, area, topic);
        dismiss();
    }

    public void initButtons() {
        Button bc = (Button) findViewById(R.id.buttonCancel);
        bc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                dismiss();
            }
        });

        // Edit reports how deep the user got, then closes: (null, -1) at age level, (age, -1) at
        // area level, (age, areaPos) at topic level.
        Button be = (Button) findViewById(R.id.buttonEdit);

        be.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (currentState) {
                case AGE:
                    listener.doCusto(null, -1);
                    break;
                case AREA:
                    listener.doCusto(age, -1);
                    break;
                case TOPIC:
                    listener.doCusto(age, areaPos);
                    break;
                }

                dismiss();
            }
        });
    }

    /**
     * Called on every reload, so the title follows the level being shown.
     */
    public void setTitle() {
        switch (currentState) {
        case AGE:
            setTitle(BCUtils.getLabel(R.string.Select_Age));
            break;
        case AREA:
            setTitle(BCUtils.getLabel(R.string.Select_Area));
            break;
        case TOPIC:
            setTitle(BCUtils.getLabel(R.string.Select_Topic));
            break;
        }
    }

}
