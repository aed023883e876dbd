/*
 * Shows a download address in a themed dialog. Confirming opens that address through an
 * ACTION_VIEW intent and closes the dialog; cancelling only closes it.
 */
package com.velratro.driveto.custom.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.driveto.R;

/**
 * 版本更新对话框：确定用浏览器打开下载地址，取消关闭
 */
public class CustomAppUpdateDialog extends Dialog {
	private Context mContext;
	private String url;

	public CustomAppUpdateDialog(Context context, int theme, String url) {
		super(context, theme);
		mContext = context;
		this.url = url;
		// The listeners attached just below are field initialisers, which Java runs before this
		// constructor body, so they are already non-null here.
		setContentView(R.layout.app_update_view);
		((TextView) findViewById(R.id.tvContent)).setText(url);
		((Button) findViewById(R.id.btn_ok)).setOnClickListener(btnOkClickListener);
		((Button) findViewById(R.id.btn_cancel)).setOnClickListener(btnCancelClickListener);
	}

	private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The url is parsed exactly as passed in, so it must be a full address that some
			// installed app can open.
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			dismiss();
		}
	};

	private View.OnClickListener btnCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
}
