/*
 * Wallet screen that sets its title, shows a balance and sends each button to another screen:
 * instant withdrawal to CashActivity, repayment to PayActivity, the record row to
 * CashRecrodActivity, and recharge to a RechargeDialog. The activity adds itself to
 * DriveToApplication.activityList on creation. Every option in the recharge dialog just closes the
 * dialog.
 */
package com.velratro.driveto.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;

public class WalletActivity extends BaseActivity {
	private Context mContext;
	
	private TextView txvTitle;
	
	private Button btnMain;
	
	private TextView txvBalance;
	
	private ImageButton btnMentionnow;// 即时提款
	private ImageButton btnRecharge;	// 充值
	private ImageButton btnPayment;// 还款

	
	private RelativeLayout layoutRecord;
	private RelativeLayout layoutAd;
	
	private RechargeDialog rechargeDialog;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.wallet);
		// Registers this screen in the application-wide activity list before the views are set up;
		// nothing in this class removes it.
		DriveToApplication.activityList.add(this);
		init();
	}
	
	private void init(){
		// Kept so the anonymous listeners can build Intents and the dialog; inside a listener,
		// this would refer to the listener rather than the activity.
		mContext = this;
		
		txvTitle = (TextView) findViewById(R.id.txvTitle);
		txvTitle.setText("我的钱包");

		btnMain = (Button) findViewById(R.id.nav_btn1);
		btnMain.setText("返回");
		btnMain.setOnClickListener(btnMainClickListener);
		
		txvBalance = (TextView) findViewById(R.id.txvBalance);
		// Html.fromHtml renders the amount in red followed by the yuan unit; the amount is fixed
		// text and is not loaded from anywhere.
		txvBalance.setText(Html.fromHtml("<font color=\"red\">150</font>元"));
		
		btnMentionnow = (ImageButton) findViewById(R.id.btnMentionnow);
		btnMentionnow.setOnClickListener(btnMentionnowClickListener);
		
		btnRecharge= (ImageButton) findViewById(R.id.btnRecharge);
		btnRecharge.setOnClickListener(btnRechargeClickListener);
		
		btnPayment= (ImageButton) findViewById(R.id.btnPayment);
		btnPayment.setOnClickListener(btnPaymentClickListener);

		layoutRecord = (RelativeLayout) findViewById(R.id.layoutRecord);
		layoutRecord.setOnClickListener(layoutRecordClickListener);
		
		layoutAd = (RelativeLayout) findViewById(R.id.layoutAd);
		layoutAd.setOnClickListener(layoutAdClickListener);
	}
	
	private View.OnClickListener btnMainClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Qualified with WalletActivity.this because a bare finish() is not available inside
			// the anonymous listener.
			WalletActivity.this.finish();
		}
	};
	
	private View.OnClickListener btnMentionnowClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {		
			Intent intent = new Intent(mContext,CashActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener btnRechargeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each click builds a new dialog with the dialog style and replaces the previous
			// reference.
			rechargeDialog = new RechargeDialog(mContext,R.style.dialog);
			rechargeDialog.show();
		}
	};
	
	private View.OnClickListener btnPaymentClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {		
			Intent intent = new Intent(mContext,PayActivity.class);
			startActivity(intent);
		}
	};
	

	private View.OnClickListener layoutRecordClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {		
			Intent intent = new Intent(mContext,CashRecrodActivity.class);
			startActivity(intent);
		}
	};


	private View.OnClickListener layoutAdClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {		
		}
	};

	// 充值框
	private class RechargeDialog extends Dialog {
		private Button btnTicket;
		private Button btnNetBank;
		private Button btnBankCard;
		private Button btnBankRemit;
		private Button btnCancel;			
		
		/**
		 * The layout is set first so the findViewById calls right after it can resolve the five
		 * buttons from select_dialog; a missing id would leave a null and fail on
		 * setOnClickListener. The listener fields are initialized before this body runs, so they
		 * are non-null when attached.
		 */
		public RechargeDialog(Context context, int theme) {
			super(context, theme);		
			super.setContentView(R.layout.select_dialog);
			
			btnTicket = (Button) findViewById(R.id.btnTicket);
			btnTicket.setOnClickListener(btnTicketClickListener);
			btnNetBank = (Button) findViewById(R.id.btnNetBank);
			btnNetBank.setOnClickListener(btnNetBankClickListener);
			btnBankCard = (Button) findViewById(R.id.btnBankCard);
			btnBankCard.setOnClickListener(btnBankCardClickListener);
			btnBankRemit = (Button) findViewById(R.id.btnBankRemit);
			btnBankRemit.setOnClickListener(btnBankRemitClickListener);
			btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(btnCancelClickListener);
			
		}


		private View.OnClickListener btnTicketClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				// cancel() dismisses the dialog; the other four option buttons do exactly the
				// same.
				cancel();
			}
		};
		private View.OnClickListener btnNetBankClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				cancel();
			}
		};
		private View.OnClickListener btnBankCardClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				cancel();
			}
		};
		private View.OnClickListener btnBankRemitClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				cancel();
			}
		};
		private View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {		
				cancel();
			}
		};

	}

}
