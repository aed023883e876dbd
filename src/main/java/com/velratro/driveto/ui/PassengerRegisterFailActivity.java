/*
 * Shows the phone number the server refused, read from the PARAM_KEY_PHONE_NUMBER extra. It lets
 * the user open a fresh registration screen or simply close.
 */
package com.velratro.driveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.driveto.R;

public class PassengerRegisterFailActivity extends BaseActivity {
	private Button btn_resend, btn_ignore;
	/**
	 * The extra that PassengerRegisterActivity puts the refused number in.
	 */
	public static final String PARAM_KEY_PHONE_NUMBER = "phone_number";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_register_fail);
		init();
	}

	private void init() {
		Button btnNav = (Button) findViewById(R.id.nav_btn1);
		btnNav.setText("返回");
		btnNav.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView txvTitle = (TextView) findViewById(R.id.txvTitle);
		txvTitle.setText("号码错误");
		btn_resend = (Button) findViewById(R.id.btn_resend);
		btn_ignore = (Button) findViewById(R.id.btn_ignore);
		btn_resend.setOnClickListener(btn_resendClickListener);
		btn_ignore.setOnClickListener(btn_ignoreClickListener);
		Intent intent = getIntent();
		// Reads the extra under the same key the registration screen wrote; it is null if the
		// screen was opened without it.
		String phoneNumber = intent.getStringExtra(PARAM_KEY_PHONE_NUMBER);
		TextView tvPhone = (TextView) findViewById(R.id.phone_number);
		tvPhone.setText(phoneNumber);

	}

	private OnClickListener btn_resendClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens a new registration screen; the earlier one finished itself before this screen
			// started, so only one is on the stack.
			Intent it = new Intent(PassengerRegisterFailActivity.this,
					PassengerRegisterActivity.class);
			startActivity(it);
			finish();
		}
	};

	private OnClickListener btn_ignoreClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes without retrying, returning to whatever lies below in the stack.
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
