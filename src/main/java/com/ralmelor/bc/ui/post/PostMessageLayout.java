/*
 * Message post screen that keeps up to ten recent messages as a JSON array in preferences under
 * LastMessages, and lets the left and right buttons step through them. current is -1 for the
 * user's own draft, which is stored in zeroText on leaving it, and 0 upward for history entries.
 * Saving puts the new text at the head of the history.
 */
package com.ralmelor.bc.ui.post;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.ralmelor.bc.R;
import com.ralmelor.bc.app.BCPreferences;
import com.ralmelor.bc.utils.BCUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class PostMessageLayout extends PostGenericLayout {

    int current=-1;
    String zeroText="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        category = 1100;

        canSaveInFuture=true;
        super.onCreate(savedInstanceState);

    }
    public int getLayoutId(){
        return R.layout.postmessagelayout;
    }

    ImageButton buttonLeft;
    ImageButton buttonRight;

    public void initControls()
    {
        buttonLeft= (ImageButton) findViewById(R.id.ButtonLeft);
        buttonRight= (ImageButton) findViewById(R.id.ButtonRight);

        super.initControls();
    }

    JSONArray array;
    public void initValues()
    {
        super.initValues();
        String tmp=BCPreferences.getStringSettings("LastMessages", null);
        try {
            if (tmp==null)
                array=new JSONArray();
            else
                array=new JSONArray(tmp);
        }catch (JSONException e){
           // Unreadable history is treated as empty.
           array=new JSONArray();
        }
        updateButtons();
    }

    public void updateButtons()
    {
        // Left hides at the draft (-1) and right hides at the last stored entry, so the buttons
        // don't step past either end.
        buttonLeft.setVisibility(current<0?View.INVISIBLE:View.VISIBLE);
        buttonRight.setVisibility(current<(array.length()-1)?View.VISIBLE:View.INVISIBLE);
    }

    public void move(int newval){
        if (current==-1)
            zeroText=text.getText().toString();
        try{
        if (newval==-1){
            text.setText(zeroText);
        }else{
            if (newval>=0 && newval<array.length()){
                text.setText(array.getString(newval));
            }
        }
        }
        catch (JSONException e){

        }
        current=newval;
        updateButtons();
    }

    public void onClick(View v) {
        if (v.getId() ==R.id.ButtonLeft){
            move(current-1);
        }
        else if (v.getId() ==R.id.ButtonRight){
            move(current+1);
        }
        else if (v.getId() == R.id.ButtonSave){

            try{
                // Empty text shows an alert and returns without saving or calling the base
                // handler.
                if (text.getText().length()==0){
                    BCUtils.showAlert(this,R.string.errorEmptyText);
                    return;
                }
                JSONArray newarray=new JSONArray();
                newarray.put(text.getText().toString());

                // Keeps at most ten entries: the new text, then the old ones except the one shown.
                // E.g. ten stored with current 3 gives the new text plus entries 0-2 and 4-9; from
                // the draft, the last stored entry drops off.
                for(int i=0;newarray.length()<10 && i<array.length();i++){
                    if (i!=current)
                        newarray.put(array.getString(i));
                }
                BCPreferences.setStringSettings("LastMessages",newarray.toString());
            }catch (JSONException e){

            }
            super.onButtonClick(v);
        }
        else{
            super.onButtonClick(v);
        }
    }
}
