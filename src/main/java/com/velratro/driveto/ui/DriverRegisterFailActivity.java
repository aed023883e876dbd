/*
 * Shows the screen for a failed driver registration, with the phone number taken from the
 * launching intent under PARAM_KEY_PHONE_NUMBER. The navigation button closes the screen. The
 * resend button opens DriverRegisterActivity again and finishes this screen, so the user enters a
 * number again without the screens piling up. The lifecycle overrides only pass through to
 * BaseActivity.
 */
package com.velratro.driveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.driveto.R;

public class DriverRegisterFailActivity extends BaseActivity {
    /**
     * The caller must put the phone number under this key. If it is missing, getStringExtra
     * returns null and the phone view shows no number.
     */
    public static final String PARAM_KEY_PHONE_NUMBER = "phone_number";

    private Button btn_resend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_register_fail);
        init();
    }

    private void init() {
        btn_resend = (Button) findViewById(R.id.btn_resend);
        btn_resend.setOnClickListener(btn_resendClickListener);
        Button btnNav = (Button) findViewById(R.id.nav_btn1);
        btnNav.setText("返回");
        btnNav.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvTitle = (TextView) findViewById(R.id.txvTitle);
        tvTitle.setText("号码错误");
        // 设置手机号码显示
        String phoneNumber = getIntent().getStringExtra(PARAM_KEY_PHONE_NUMBER);
        TextView tvPhone = (TextView) findViewById(R.id.phone_number);
        tvPhone.setText(phoneNumber);

    }

    /**
     * Finishing right after starting registration takes this screen off the back stack, so
     * pressing Back on the new registration screen does not return here.
     */
    private View.OnClickListener btn_resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 重新输入号码
            Intent it = new Intent(DriverRegisterFailActivity.this, DriverRegisterActivity.class);
            startActivity(it);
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
