/*
 * Shows an informational layout with no window title and closes itself when its single button is
 * tapped; nothing is returned to the screen that opened it.
 */
package com.obrodor.lifelineEDU.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obrodor.lifelineEDU.R;

public class EducationActivity extends BaseActivity {

    Button gotIt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, since requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_education);

        gotIt = (Button) findViewById(R.id.got_it_button);

        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close down this activity
                finish();
            }
        });

    }
}
