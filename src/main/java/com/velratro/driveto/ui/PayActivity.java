/*
 * Collects a phone number and an amount and checks them. It then shows a confirmation dialog with
 * both values and a fixed fee text. Confirming shows a success toast and closes the screen;
 * cancelling closes only the dialog.
 */
package com.velratro.driveto.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.util.Common;

public class PayActivity extends BaseActivity {
	private Context mContext;
	private TextView txvTitle, txvPrice, txvAccount, txvBalance;
	private Button btnMain, btnPay;
	private EditText edtPhone, edtPrice;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.pay);
		// Adds itself to the shared activityList, as the bank screens do.
		DriveToApplication.activityList.add(this);
		init();
	}

	private void init() {
		// Kept because inside the click listeners this refers to the listener, not the activity,
		// and the inflater and dialog builder need a Context.
		mContext = this;
		txvTitle = (TextView) findViewById(R.id.txvTitle);
		txvTitle.setText("我要支付");
		btnMain = (Button) findViewById(R.id.nav_btn1);
		btnMain.setText("返回");
		btnMain.setOnClickListener(btnMainClickListener);
		txvBalance = (TextView) findViewById(R.id.txvBalance);
		btnPay = (Button) findViewById(R.id.btnPay);
		btnPay.setOnClickListener(btnPayClickListener);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtPrice = (EditText) findViewById(R.id.edtPrice);
	}

	private OnClickListener btnMainClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	private OnClickListener btnPayClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			String phone = edtPhone.getText().toString();
			String price = edtPrice.getText().toString();
			if (!Common.isMobileNum(phone)) {
				edtPhone.setError("手机号码不正确!");
				edtPhone.requestFocus();
			} else if (price.equals("")) {
				edtPrice.setError("金额不能为空!");
				edtPrice.requestFocus();
			} else {
				View view = LayoutInflater.from(mContext).inflate(R.layout.pay_dialog,
						null);
				txvAccount = (TextView) view.findViewById(R.id.txvAccount);
				txvAccount.setText(phone);
				txvPrice = (TextView) view.findViewById(R.id.txvPrice);
				// The amount is joined as text, not added: entering 20 shows 20, then the fixed
				// 3.5 fee text.
				txvPrice.setText(price + "元+3.5元(手续费)");

				AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setTitle("支付确认").setView(view)
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DriveToApplication.showToast("已成功支付!");
								finish();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the dialog closes; the entered phone and amount stay for
								// another try.
								dialog.cancel();
							}
						}).create();
				dialog.show();
			}
		}
	};
}
