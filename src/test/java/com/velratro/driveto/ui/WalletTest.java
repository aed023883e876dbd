/*
 * Tests the wallet screens: balance, the recharge choices, withdrawal, paying another user with
 * field checks and confirmation, the records list, and setting up a bank account from settings.
 * Each step opens its screen with follow from a click and checks what it shows.
 */
package com.velratro.driveto.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.velratro.driveto.AppTestBase;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.DropDownRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Wallet and bank account. */
public class WalletTest extends AppTestBase {

	@Test
	public void walletShowsBalanceRechargeWithdrawPayAndRecords() throws Exception {
		WalletActivity wallet = open(WalletActivity.class);
		// The balance shows as 150 with the currency suffix.
		assertEquals("150元", ((TextView) wallet.findViewById(R.id.txvBalance)).getText().toString());

		wallet.findViewById(R.id.btnRecharge).performClick();
		Dialog recharge = ShadowDialog.getLatestDialog();
		// The recharge dialog lists four payment choices and closes on cancel.
		assertTrue(texts(recharge.getWindow().getDecorView()).containsAll(
				java.util.Arrays.asList("充值卡", "网上银行", "银行卡", "银行汇款")));
		recharge.findViewById(R.id.btnCancel).performClick();
		assertTrue(!recharge.isShowing());

		// Withdrawing leads to the submitted screen.
		CashActivity cash = follow(wallet, R.id.btnMentionnow, CashActivity.class);
		CashSubmitActivity submitted = follow(cash, R.id.btnSubmit, CashSubmitActivity.class);
		assertEquals("提现申请已提交", ((TextView) submitted.findViewById(R.id.txvTitle)).getText().toString());

		PayActivity pay = follow(wallet, R.id.btnPayment, PayActivity.class);
		EditText phone = pay.findViewById(R.id.edtPhone);
		EditText price = pay.findViewById(R.id.edtPrice);
		// Payment checks the phone number first, then the empty amount.
		phone.setText("1234");
		pay.findViewById(R.id.btnPay).performClick();
		assertEquals("手机号码不正确!", phone.getError().toString());
		phone.setText("13812345678");
		pay.findViewById(R.id.btnPay).performClick();
		assertEquals("金额不能为空!", price.getError().toString());
		price.setText("20");
		pay.findViewById(R.id.btnPay).performClick();
		// The confirm dialog shows the payee number and the amount of 20 with the 3.5 fee;
		// confirming shows the paid toast and finishes the screen.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts(shadowOf(confirm).getView()).containsAll(
				java.util.Arrays.asList("13812345678", "20元+3.5元(手续费)")));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("paid toast", 5000, () -> "已成功支付!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(pay.isFinishing());

		CashRecrodActivity records = follow(wallet, R.id.layoutRecord, CashRecrodActivity.class);
		DropDownRefreshListView list = records.findViewById(android.R.id.list);
		// Drags from y 10 to y 400 over 300 ms as a pull-down refresh, after which the records
		// list is still empty.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, 400, 0));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void bankAccountNeedsAccountAndNameThenWalletOpensDirectly() throws Exception {
		// A driver with no bank account set goes from the wallet item to the bank setup form.
		DriveToApplication.role = 0;
		DriveToApplication.setBank = false;
		SettingActivity settings = open(SettingActivity.class);
		SetBankActivity bank = follow(settings, R.id.layoutWallet, SetBankActivity.class);
		EditText account = bank.findViewById(R.id.edtAccount);
		EditText name = bank.findViewById(R.id.edtAccountName);
		// An empty account is refused first, then an empty holder name.
		bank.findViewById(R.id.btnSubmit).performClick();
		assertEquals("银行账号不能为空!", account.getError().toString());
		account.setText("6222020200112233");
		bank.findViewById(R.id.btnSubmit).performClick();
		assertEquals("银行开户名不能为空!", name.getError().toString());
		name.setText("王五");
		// Submitting both fields shows them on the finish screen and marks the bank as set in
		// Preferences.
		SetBankFinishActivity done = follow(bank, R.id.btnSubmit, SetBankFinishActivity.class);
		assertEquals("6222020200112233", ((TextView) done.findViewById(R.id.txvAccount)).getText().toString());
		assertEquals("王五", ((TextView) done.findViewById(R.id.txvAccountName)).getText().toString());
		assertTrue(Preferences.getBank());
		// With the bank set, the same wallet item now opens the wallet directly.
		follow(settings, R.id.layoutWallet, WalletActivity.class);
	}
}
