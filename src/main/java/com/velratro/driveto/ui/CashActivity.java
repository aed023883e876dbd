/*
 * Withdrawal screen: it inflates the cash layout and labels the title and the back and save
 * navigation buttons. The back button finishes the screen, and the submit button opens
 * CashSubmitActivity.
 */
package com.velratro.driveto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;

public class CashActivity extends BaseActivity {

    private TextView txvTitle;
    private Button btnMain;
    private Button btnSave;
    private Button btnSubmit;

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up every view with findViewById.
        super.setContentView(R.layout.cash);
        // Registers this screen in the application-wide activity list.
        DriveToApplication.activityList.add(this);
        init();
    }
    
    /**
     * 返回按钮
     */
    private View.OnClickListener btnMainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes this screen and returns to the one below it in the back stack.
            finish();
        }
    };

    /**
     * 保存
     */
    private View.OnClickListener btnSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * 提交
     */
    private View.OnClickListener btnSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // mContext is used because inside this anonymous listener, this refers to the
            // listener, not the activity.
            Intent intent = new Intent(mContext, CashSubmitActivity.class);
            startActivity(intent);
        }
    };

    private void init() {
        mContext = this;

        txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText("我要提现");

        btnMain = (Button) findViewById(R.id.nav_btn1);
        btnMain.setText("返回");
        btnMain.setOnClickListener(btnMainClickListener);

        btnSave = (Button) findViewById(R.id.nav_btn2);
        btnSave.setText("保存");
        btnSave.setOnClickListener(btnSaveClickListener);

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(btnSubmitClickListener);
    }
}
