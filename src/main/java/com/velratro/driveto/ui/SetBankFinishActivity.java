/*
 * Confirms a bank account change by showing the account and name that SetBankActivity sent as
 * extras, with a back button that closes the screen.
 */
package com.velratro.driveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;

public class SetBankFinishActivity extends BaseActivity {
	private TextView txvTitle, txvAccount, txvAccountName;
	private Button btnMain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.set_bank_finish);
		DriveToApplication.activityList.add(this);
		init();
	}

	private void init() {
		txvTitle = (TextView) findViewById(R.id.txvTitle);
		txvTitle.setText("修改成功");
		btnMain = (Button) findViewById(R.id.nav_btn1);
		btnMain.setText("返回");
		btnMain.setOnClickListener(btnMainClickListener);
		txvAccount = (TextView) findViewById(R.id.txvAccount);
		txvAccountName = (TextView) findViewById(R.id.txvAccountName);

		Intent intent = getIntent();
		// Reads with the same keys SetBankActivity writes; a missing extra gives null.
		txvAccount.setText(intent.getStringExtra("account"));
		txvAccountName.setText(intent.getStringExtra("accountName"));
	}

	private OnClickListener btnMainClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
