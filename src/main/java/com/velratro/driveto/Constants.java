/*
 * Holds app-wide constants: for now, one table of screen names kept as plain strings, which other
 * code matches against.
 */
package com.velratro.driveto;

public class Constants {
	/** 司机在这些界面上仍会收到新订单（BaseActivity 由此打开司机地图） */
	public static final String[] NOTIFYONLINE_ACTIVITIES = { "SettingActivity", "ModifyNameActivity",
			"ModifyTelActivity", "DutyActivity", "WalletActivity", "CashActivity", "CashSubmitActivity",
			"CashRecrodActivity", "PayActivity", "SetBankActivity", "SetBankFinishActivity",
			"TelRecordActivity" };
}
