/*
 * Dialog-style activity without a title bar that shows the text held in the static popupText field
 * and closes when its button is pressed.
 */
package com.ralmelor.bc.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ralmelor.bc.R;

public class PopUpActivity extends Activity {

    /**
     * Read only once, in onCreate, so it must be set before the activity starts.
     */
    public static String popupText;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.bc_widget_debug_popup);

        TextView txt = (TextView) findViewById(R.id.mytxt);
        txt.setText(popupText);

        Button dismissbutton = (Button) findViewById(R.id.closBtn);
        dismissbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }
}
