/*
 * Collects a bank account number and account name for withdrawals, requiring both to be non-empty.
 * It then passes them to SetBankFinishActivity and marks the bank as set, both in memory and in
 * Preferences.
 */
package com.velratro.driveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;

public class SetBankActivity extends BaseActivity {
	private TextView txvTitle;
	private Button btnMain, btnSubmit;
	private EditText edtAccount, edtAccountName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.set_bank);
		DriveToApplication.activityList.add(this);
		init();
	}

	private void init() {
		txvTitle = (TextView) findViewById(R.id.txvTitle);
		txvTitle.setText("设置提现银行卡账号");
		btnMain = (Button) findViewById(R.id.nav_btn1);
		btnMain.setText("返回");
		btnMain.setOnClickListener(btnMainClickListener);
		edtAccount = (EditText) findViewById(R.id.edtAccount);
		edtAccountName = (EditText) findViewById(R.id.edtAccountName);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(btnSubmitClickListener);
	}

	private OnClickListener btnMainClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private OnClickListener btnSubmitClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String account = edtAccount.getText().toString();
			String accountName = edtAccountName.getText().toString();
			// Input is not trimmed, so a field holding only spaces passes.
			if (account.equals("")) {
				edtAccount.setError("银行账号不能为空!");
				edtAccount.requestFocus();
			} else if (accountName.equals("")) {
				edtAccountName.setError("银行开户名不能为空!");
				edtAccountName.requestFocus();
			} else {
				Intent intent = new Intent(SetBankActivity.this, SetBankFinishActivity.class);
				// These extra keys must match those SetBankFinishActivity reads.
				intent.putExtra("account", account);
				intent.putExtra("accountName", accountName);
				startActivity(intent);

				// Only the boolean flag is saved here; the account values travel only in the
				// intent extras.
				DriveToApplication.setBank = true;
				Preferences.setBank(true);
				// Finishing the form means Back from the confirmation screen skips it.
				finish();
			}
		}
	};
}
