/*
 * Lets the user change their display name. The field is prefilled from the application's static
 * name and the label below it from the current role. Save validates the text, and if it passes,
 * saveName shows a progress dialog and sends the name through HttpClientAdapter.modifyName. When
 * the reply arrives the dialog closes. A non-empty reply updates the static name and Preferences
 * and closes the screen, while an empty or null one only shows a failure toast.
 */
package com.velratro.driveto.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;
import com.velratro.driveto.R;
import com.velratro.driveto.network.CallBack;
import com.velratro.driveto.provider.HttpClientAdapter;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.LogHelper;

public class ModifyNameActivity extends BaseActivity {
	private TextView txvTitle;
	private Button btnMain;
	private Button btnSave;
	private TextView txvLoginNick;
	private EditText edtName;
	private ProgressDialog dialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.modify_name);
		DriveToApplication.activityList.add(this);
		init();
	}

	private void init() {
		txvTitle = (TextView) findViewById(R.id.txvTitle);
		txvTitle.setText("修改我的称呼");
		btnMain = (Button) findViewById(R.id.nav_btn1);
		btnMain.setText("返回");
		btnMain.setOnClickListener(btnMainClickListener);
		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setText("确定");
		btnSave.setOnClickListener(btnSaveClickListener);
		edtName = (EditText) findViewById(R.id.edtName);
		txvLoginNick = (TextView) findViewById(R.id.txvLoginNick);
		edtName.setText(DriveToApplication.name);
		// Role 1 picks the login_passenger text; every other role value, 0 included, picks
		// login_drvier.
		if (DriveToApplication.role == 1) {
			txvLoginNick.setText(getResources().getString(
					R.string.login_passenger));
		} else {
			txvLoginNick.setText(getResources().getString(
					R.string.login_drvier));
		}
	}

	private View.OnClickListener btnMainClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener btnSaveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final String name = edtName.getText().toString();
			// The text is not trimmed, so only a truly empty field fails here; a name longer than
			// two chars (for example three) fails the next check.
			if (name.equals("")) {
				edtName.setError("名称不能为空");
				edtName.requestFocus();
			} else if (name.length() > 2) {
				edtName.setError("称呼不能超过2个字");
				edtName.requestFocus();
			} else {
				saveName(name);
			}
		}
	};

	public void saveName(final String name) {
		dialog = Common.showDialog(this, "正在提交，请稍后...");
		HttpClientAdapter.modifyName(name, new CallBack() {
			@Override
			public void onFinished(String content) {
				if (dialog != null) {
					dialog.dismiss();
				}
				LogHelper.addLog(content);
				// The reply body is not parsed: any non-empty content is taken as success.
				if (content == null || content.equals("")) {
					DriveToApplication.showToast("修改失败!");
				} else {
					DriveToApplication.name = name;
					Preferences.saveName(name);
					DriveToApplication.showToast("修改成功!");
					finish();
				}
			}
		});
	}

}
