/*
 * Screen that lists cash records in a pull-to-refresh list backed by CashRecordAdapter. It has a
 * back button that finishes it, plus recharge and withdraw buttons. A refresh gesture is completed
 * at once, so the list is never reloaded from here.
 */
package com.velratro.driveto.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.adapter.CashRecordAdapter;
import com.velratro.driveto.custom.ui.DropDownRefreshListView;

public class CashRecrodActivity extends BaseActivity {

    private TextView txvTitle;
    private Button btnMain;
    private Button btnRecharge;
    private Button btnMentionnow;

    private DropDownRefreshListView lstRecord;

    private ProgressDialog dialog;

    private CashRecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.cashrecord);
        DriveToApplication.activityList.add(this);
        init();
    }

    /**
     * 列表刷新
     */
    private DropDownRefreshListView.OnRefreshListener lstRecordOnRefreshListener = new DropDownRefreshListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Ends the refresh state immediately; no data is fetched, so the list keeps whatever
            // the adapter already holds.
            lstRecord.onRefreshComplete();
        }
    };

    /**
     * 返回按钮
     */
    private View.OnClickListener btnMainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * 充值
     */
    private View.OnClickListener btnRechargeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * 现金提现
     */
    private View.OnClickListener btnMentionnowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * 初始化
     */
    private void init() {
        txvTitle = (TextView) findViewById(R.id.txvTitle);
        txvTitle.setText("充值提现记录");

        btnMain = (Button) findViewById(R.id.nav_btn1);
        btnMain.setText("返回");
        btnMain.setOnClickListener(btnMainClickListener);

        btnRecharge = (Button) findViewById(R.id.btnRecharge);
        btnRecharge.setOnClickListener(btnRechargeClickListener);

        btnMentionnow = (Button) findViewById(R.id.btnMentionnow);
        btnMentionnow.setOnClickListener(btnMentionnowClickListener);

        // The adapter is built with this activity as its context.
        adapter = new CashRecordAdapter(this);

        // The list uses the framework id android.R.id.list, so the cashrecord layout must declare
        // its DropDownRefreshListView with that id.
        lstRecord = (DropDownRefreshListView) this
                .findViewById(android.R.id.list);
        lstRecord.setAdapter(adapter);
        lstRecord.setonRefreshListener(lstRecordOnRefreshListener);

        // 不获取焦点
        lstRecord.setItemsCanFocus(false);
    }
}
