/*
 * Builds beans from JSON: it creates an instance, then hands each key and its value as a string to
 * Tools.SetMethod.
 */
package com.velratro.driveto.util;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON 转换
 */
public class JSONUtils {
	/**
	 * 按字段名把 JSON 的值填入一个新的 bean（经由 Tools.SetMethod）；json 为 null 时得到默认值的 bean。
	 */
	public static <T> T jsonToBean(JSONObject json, Class<T> clz) {
		T bean;
		try {
			// Requires an accessible no-argument constructor; any failure is rethrown as
			// IllegalArgumentException carrying the class name.
			bean = clz.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException(clz.getName(), e);
		}
		if (json != null) {
			for (Iterator<String> it = json.keys(); it.hasNext();) {
				String key = it.next();
				Tools.SetMethod(key, json.optString(key), bean);
			}
		}
		return bean;
	}
}
