/*
 * Writes debug lines under one tag, including a one-line dump of an object's own instance fields.
 */
package com.velratro.driveto.util;

import android.util.Log;

import java.lang.reflect.Field;

/**
 * 日志
 */
public class LogHelper {
	private static final String TAG = "DriveTo";

	public static void addLog(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/** 记录对象的各个字段 */
	public static void logObject(Object o) {
		if (o == null) {
			addLog("null");
			return;
		}
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName());
		// Lists only the fields declared on the runtime class, not inherited ones, e.g. a fresh
		// CallRecord logs as "CallRecord id=0 name=null phone=null time=0".
		for (Field f : o.getClass().getDeclaredFields()) {
			if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			f.setAccessible(true);
			try {
				sb.append(' ').append(f.getName()).append('=').append(f.get(o));
			} catch (IllegalAccessException e) {
				sb.append(' ').append(f.getName()).append("=?");
			}
		}
		addLog(sb.toString());
	}
}
