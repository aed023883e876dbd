/*
 * Fills a TextView with a reverse-geocoded address when the map search answers, with an optional
 * prefix before it and an optional suffix after it.
 */
package com.velratro.driveto.util;

import android.widget.TextView;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKSearchListener;

/**
 * 反向地理编码结果：把 标记 + 地址 + 提示 写入 TextView
 */
public class MyMKSearchListener implements MKSearchListener {
	private TextView textView;
	private String flag;
	private String tip;

	public MyMKSearchListener(TextView textView, String flag, String tip) {
		this.textView = textView;
		this.flag = flag;
		this.tip = tip;
	}

	@Override
	public void onGetAddrResult(MKAddrInfo result, int iError) {
		// On an error code or a null result, the text is left as it was.
		if (iError != 0 || result == null) {
			return;
		}
		// A null flag or tip is treated as empty, so the address alone is shown.
		textView.setText((flag == null ? "" : flag) + result.strAddr + (tip == null ? "" : tip));
	}
}
