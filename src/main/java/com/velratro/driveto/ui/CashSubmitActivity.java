/*
 * Confirmation screen shown after a withdrawal is submitted: it hides the back button, shows a
 * done button that finishes it, and displays a waiting notice.
 */
package com.velratro.driveto.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;

public class CashSubmitActivity extends BaseActivity {

    private TextView txvTitle;
    private Button btnMain;
    private Button btnSave;
    private TextView txvPS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.cash_submit);
        DriveToApplication.activityList.add(this);
        init();
    }

    /**
     * 保存
     */
    private View.OnClickListener btnSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing returns to the screen below, which is CashActivity when this screen was
            // opened from its submit button.
            finish();
        }
    };

    /**
     * 初始化
     */
    private void init() {
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText("提现申请已提交");

        btnMain = (Button) findViewById(R.id.nav_btn1);
        // With the back button hidden, the only ways out are done or the system back key.
        btnMain.setVisibility(View.GONE);

        btnSave = (Button) findViewById(R.id.nav_btn2);
        btnSave.setText("完成");
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setOnClickListener(btnSaveClickListener);

        txvPS = (TextView) findViewById(R.id.txvPS);
        // Html.fromHtml turns the <br/> tags into line breaks inside the TextView.
        txvPS.setText(Html.fromHtml("请您耐心等待3-5个工作日，<br/>如有问题请致电驾到服务<br/>电话！"));
    }
}
