/*
 * Shows a fixed disclaimer page. It sets the layout and title, adds itself to
 * DriveToApplication.activityList on creation, and makes the navigation button a back control that
 * finishes the activity.
 */
package com.velratro.driveto.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;

public class DutyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.duty);
        DriveToApplication.activityList.add(this);
        init();
    }

    private TextView txvTitle;
    private Button btnBack;

    private void init() {
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText("免责声明");

        btnBack = (Button) findViewById(R.id.nav_btn1);
        // Made visible here, so the back control appears whatever visibility the layout gives it.
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(btnBackClickListener);
    }

    private View.OnClickListener btnBackClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };
}
