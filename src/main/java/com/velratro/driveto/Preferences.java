/*
 * Reads and writes the user's saved settings in one private SharedPreferences file. Each getter
 * falls back to an empty string or false for a key never written, and each save commits
 * synchronously.
 */
package com.velratro.driveto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的用户设置
 */
public class Preferences {
	private static final String NAME = "driveto";

	/**
	 * Resolved on every call through DriveToApplication.app, so it throws NullPointerException if
	 * used before the application object exists.
	 */
	private static SharedPreferences get() {
		return DriveToApplication.app.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static void saveName(String name) {
		get().edit().putString("name", name).commit();
	}

	public static String getName() {
		return get().getString("name", "");
	}

	public static void savePhoneNo(String phoneNo) {
		get().edit().putString("phoneNo", phoneNo).commit();
	}

	public static String getPhoneNo() {
		return get().getString("phoneNo", "");
	}

	public static void saveIsReg(boolean isReg) {
		get().edit().putBoolean("isReg", isReg).commit();
	}

	public static boolean getIsReg() {
		return get().getBoolean("isReg", false);
	}

	public static void setBank(boolean setBank) {
		get().edit().putBoolean("setBank", setBank).commit();
	}

	public static boolean getBank() {
		return get().getBoolean("setBank", false);
	}

	/** GPS提示“不再提示” */
	public static void saveIsOpenDialog() {
		get().edit().putBoolean("isOpenDialog", true).commit();
	}

	/**
	 * No method here ever writes false, so once saveIsOpenDialog has run, this returns true from
	 * then on.
	 */
	public static boolean getIsOpenDialog() {
		return get().getBoolean("isOpenDialog", false);
	}
}
