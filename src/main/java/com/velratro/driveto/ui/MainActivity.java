/*
 * This is the entry screen, where the user picks a passenger or driver role and logs in through a
 * chain of asynchronous stages. A role button calls startLogin. That gets a location fix if none
 * is cached, fetches the login server host:port, sends the login request, then registers with the
 * IM server named in the login reply, and starts the chosen screen only when that registration
 * succeeds. Replies come back as broadcasts, and the step field decides which receiver may act.
 * One shared timer holds the timeout of the current stage, and reLoginCount limits retries across
 * both server stages. Receivers are registered in onResume and removed in onPause, and an update
 * check runs once at creation.
 */
package com.velratro.driveto.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;

import com.baidu.mapapi.LocationListener;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.custom.ui.CustomAppUpdateDialog;
import com.velratro.driveto.network.CallBack;
import com.velratro.driveto.network.IMMsgReceiver;
import com.velratro.driveto.protocol.IMCommand;
import com.velratro.driveto.protocol.IMMsgLoginReply;
import com.velratro.driveto.protocol.IMMsgRegToIMServerReply;
import com.velratro.driveto.provider.DataProvider;
import com.velratro.driveto.provider.HttpClientAdapter;
import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.LogHelper;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序主界面
 */
public class MainActivity extends BaseActivity {
    /**
     * 登陆最大尝试次数
     */
    private static final int MAX_RELOGIN_COUNT = 5;

    /**
     * The login progress dialog. Whether it is showing is what says a login is still wanted:
     * doLogin stops if it is gone, and closing it resets step.
     */
    private ProgressDialog progressDialog;
    /**
     * True while a delayed retry is queued, so more failures within the 2 s wait do not queue a
     * second retry.
     */
    private boolean readyLogin = false;
    /**
     * Retries used by the current login attempt, shared by both reply receivers. It is reset to 0
     * on success or when the limit is reached.
     */
    private int reLoginCount = 0;
    /**
     * Holds the single pending stage timeout (location, login or IM registration). The retry timer
     * made in delayReLogin is separate and is not stored here.
     */
    private Timer timer;
    /**
     * 1:请求登陆服务器2:请求注册IM服务器
     */
    private int step = 0;

    /**
     * Once true, later logins skip the location lookup and reuse lat and lon from the first fix.
     */
    private boolean hasLocation = false;
    private double lat;
    private double lon;
    /**
     * Parsed from the server lookup in getServer. It is used for the login request and passed to
     * DriveToApplication.app.login after full success.
     */
    private String loginIp = null;
    private int loginPort;
    private Context mContext;
    private ImageButton btnPassenger;
    private ImageButton btnDriver;
    /**
     * The screen chosen by the role button. It is started only after IM registration succeeds,
     * except for unregistered drivers, who are sent straight to registration.
     */
    private Intent loginIntent;
    /**
     * Static flag set after a complete login. onResume and onDestroy log out and clear it, so
     * coming back to this screen ends the session.
     */
    public static boolean isLogined = false;

    /**
     * 乘客
     */
    private View.OnClickListener btnPassengerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The role value is later cast to a byte and sent in both the login and the IM
            // registration requests.
            DriveToApplication.role = 1;
            DriveToApplication.soundsHelper.playSounds(R.raw.passenger, 0);
            loginIntent = new Intent(mContext, PassengerMapActivity.class);
            startLogin();
        }
    };

    /**
     * 司机
     */
    private View.OnClickListener btnDriverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DriveToApplication.role = 0;
            DriveToApplication.soundsHelper.playSounds(R.raw.driver, 0);
            // Unregistered drivers go to registration without any login. Registered drivers go
            // through the full login and land on the driver map.
            if (DriveToApplication.isReg) {
                loginIntent = new Intent(mContext, DriverMapActivity.class);
                startLogin();
            } else {
                loginIntent = new Intent(mContext, DriverRegisterActivity.class);
                startActivity(loginIntent);
            }
        }
    };
    /**
     * Time the last login or registration request was sent. The receivers use it only to log how
     * long the reply took.
     */
    private long st = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.main);
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        DriveToApplication.activityList.add(this);
        init();
    }

    @Override
    protected void onPause() {
        // Taking the receivers and the timeout away and setting step to 0 means a reply that
        // arrives while the screen is paused is ignored. onResume registers the receivers again.
        unregisterReceiver(LoginImMsgReceiver);
        unregisterReceiver(RegToImServerImMsgReceiver);
        cancelTimer();
        step = 0;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Returning to this screen after a completed login ends that session first.
        if (MainActivity.isLogined) {
            isLogined = false;
            DriveToApplication.app.logout();
        }
        // Login and IM registration replies are matched by their request and reply ids; these
        // must match what IMMsgReceiver uses to broadcast them.
        registerReceiver(LoginImMsgReceiver, IMMsgReceiver.makeIntentFilter(
                IMCommand.IM_Login,
                IMCommand.IM_LoginReply));
        registerReceiver(RegToImServerImMsgReceiver, IMMsgReceiver
                .makeIntentFilter(IMCommand.IM_RegToIMServer,
                        IMCommand.IM_RegToIMServerReply));
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (MainActivity.isLogined) {
            isLogined = false;
            DriveToApplication.app.logout();
        }
        // Stops location updates and the map manager in case a location lookup was still running
        // when the screen closed.
        if (DriveToApplication.app.mBMapMan != null) {
            DriveToApplication.app.mBMapMan.getLocationManager()
                    .removeUpdates(locationListener);
            DriveToApplication.app.mBMapMan.stop();
        }
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    private void init() {
        mContext = this;
        btnPassenger = (ImageButton) findViewById(R.id.btnPassenger);
        btnDriver = (ImageButton) findViewById(R.id.btnDriver);
        btnPassenger.setOnClickListener(btnPassengerClickListener);
        btnDriver.setOnClickListener(btnDriverClickListener);
        // This is only a prompt. init continues either way, and the update check below still runs
        // and reports its own failure.
        if (!Common.isNetworkServiceAvailable(mContext)) {
            setNetWorkConfig();
        }
        // The display metrics are read once and kept in the application-wide field, so later
        // screens do not need to measure again.
        if (DriveToApplication.dm == null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            DriveToApplication.dm = dm;
        }
        checkAppUpdate();
    }

    /**
     * 提示检查网络设置
     */
    private void setNetWorkConfig() {
        new AlertDialog.Builder(this)
                .setTitle("无法连接服务器")
                .setMessage("请检查您的网络设置！")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                startActivityForResult(new Intent(
                                        Settings.ACTION_WIRELESS_SETTINGS), 0);
                            }
                        })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * 获取设备id
     *
     * @return 设备Id
     */
    public String getImei() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * 获取登录服务器地址
     */
    private void getServer() {
        // The server address is fetched over HTTP and handled in the callback. Every failure path
        // closes the dialog, which also resets step.
        HttpClientAdapter.Server(new CallBack() {
            @Override
            public void onFinished(String result) {
                if (result == null || "".equals(result)) {
                    dismissProgressDialog();
                    showToast("不能获取到登录服务器地址，请检查网络后重试！");
                } else {
                    // The result must have the form host:port. For example, "host:8000" gives
                    // loginIp "host" and loginPort 8000. With no colon, idx is -1 and substring(0,
                    // -1) throws. A port that is not a number makes parseInt throw. Both cases
                    // land in the catch.
                    int idx = result.indexOf(':');
                    try {
                        loginIp = result.substring(0, idx);
                        loginPort = Integer.parseInt(result
                                .substring(idx + 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                        dismissProgressDialog();
                        showToast("获取登录服务器地址出错，请稍后重试！");
                        return;
                    }
                    doLogin();
                }

            }
        });
    }

    /**
     * 开始登录
     */
    private void startLogin() {
        // Back cancels the dialog but a touch outside it does not. The cancel listener resets
        // step, so any reply still on its way is ignored.
        progressDialog = ProgressDialog.show(mContext, "", "登录中...");
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                step = 0;
                // A cancelled login waits for no fix and no timeout.
                cancelTimer();
                DriveToApplication.app.mBMapMan.getLocationManager()
                        .removeUpdates(locationListener);
                DriveToApplication.app.mBMapMan.stop();
            }
        });
        // With a cached fix the chain goes straight to the server lookup. Otherwise
        // onLocationChanged starts the lookup when the first fix arrives.
        if (hasLocation) {
            getServer();
        } else {
            getLocation();
        }
    }

    /**
     * 启用定时器
     */
    private void scheduleTimerTask(TimerTask task, long delay) {
        // The previous timeout is cancelled first, so each stage's timeout replaces the earlier
        // one instead of also firing.
        cancelTimer();
        timer = new Timer();
        timer.schedule(task, delay);
    }

    /**
     * 取消定时器
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 调用登录接口
     */
    private void doLogin() {
        // A login whose dialog was cancelled or closed goes no further, e.g. a queued retry.
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        // Step 1 lets only LoginImMsgReceiver act on replies.
        step = 1;
        // Sends the role, the coordinates of the fix, the app version and the phone brand and
        // model. The answer does not come back here; it arrives as a broadcast to
        // LoginImMsgReceiver.
        DataProvider.login(loginIp, loginPort,
                (byte) DriveToApplication.role, lat, lon,
                DriveToApplication.appVersionCode, (byte) 0, 1,
                DriveToApplication.phoneBrand, DriveToApplication.phoneModel);
        // If no reply arrives within 15 s, the dialog closes and step drops to 0, so a late reply
        // is ignored.
        scheduleTimerTask(new TimerTask() {
            @Override
            public void run() {
                dismissProgressDialog();
                showToast("服务器响应超时，请稍后重试！");
            }
        }, 15000);
        st = System.currentTimeMillis();
    }

    /**
     * 注册IMSERVER
     */
    private void doRegIMServer() {
        // Step 2 hands reply handling to RegToImServerImMsgReceiver. The address, port, userId and
        // imId used here were stored from the login reply.
        step = 2;
        DataProvider.regToIMServer(DriveToApplication.address,
                DriveToApplication.port, DriveToApplication.userId,
                (byte) DriveToApplication.role, lat, lon,
                DriveToApplication.imId, (byte) 1);
        scheduleTimerTask(new TimerTask() {
            @Override
            public void run() {
                dismissProgressDialog();
                showToast("服务器响应超时，请稍后重试！");
            }
        }, 15000);
        st = System.currentTimeMillis();
    }

    /**
     * 定位
     */
    private void getLocation() {
        // The listener is registered before the manager starts. If no fix arrives within 20 s, the
        // timeout below stops both. The first fix cancels this timeout in onLocationChanged.
        DriveToApplication.app.mBMapMan.getLocationManager()
                .requestLocationUpdates(locationListener);
        DriveToApplication.app.mBMapMan.start();
        scheduleTimerTask(new TimerTask() {
            @Override
            public void run() {
                dismissProgressDialog();
                showToast("不能获取到您的位置信息，请稍后重试！");
                DriveToApplication.app.mBMapMan.getLocationManager()
                        .removeUpdates(locationListener);
                DriveToApplication.app.mBMapMan.stop();
            }
        }, 20000);
    }

    /**
     * 定位接口
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A null update is ignored and the 20 s timeout keeps running.
            if (location != null) {
                cancelTimer();
                lat = location.getLatitude();
                lon = location.getLongitude();
                // Kept for the map screens: MapBaseActivity.setMapZoom measures its spans from
                // this fix.
                DriveToApplication.myLocation = location;
                hasLocation = true;
                // Only one fix is taken: updates stop as soon as it arrives, and the chain goes on
                // to the server lookup.
                DriveToApplication.app.mBMapMan.getLocationManager()
                        .removeUpdates(this);
                DriveToApplication.app.mBMapMan.stop();
                getServer();
            }
        }
    };

    /**
     * 关闭登录进度框
     */
    private void dismissProgressDialog() {
        // Closing the dialog also resets step, so timeouts and final failures stop reply handling.
        // A queued retry also does nothing once the dialog is gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            step = 0;
        }
    }

    /**
     * 延迟登录
     */
    private void delayReLogin() {
        // Queues doLogin after 2 s. Each retry restarts the whole chain from the login request,
        // even when it was IM registration that failed. step keeps its value during the wait.
        if (!readyLogin) {
            readyLogin = true;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    readyLogin = false;
                    LogHelper.addLog("---------------reLogin " + reLoginCount
                            + "-------------");
                    doLogin();
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 2000);
        }
    }

    /**
     * 展示信息
     */
    private void showToast(String msg) {
        // Timer tasks run on the timer's own thread, so the text is posted to toastHandler. That
        // handler is created with the activity on the main thread and shows the toast there.
        Message message = new Message();
        message.obj = msg;
        toastHandler.sendMessage(message);
    }

    private Handler toastHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DriveToApplication.showToast((String) msg.obj);
        }
    };

    /**
     * 接收登录接口的结果
     */
    IMMsgReceiver LoginImMsgReceiver = new IMMsgReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the time since st in milliseconds and in whole seconds. For example, 2500 ms is
            // logged with 2.
            long se = System.currentTimeMillis();
            LogHelper.addLog("-------login------" + (se - st) + "--:"
                    + ((se - st) / 1000));
            // Replies are ignored unless a login request is pending, for example after a timeout
            // or cancel reset step to 0; only then is its timeout stopped.
            if (step == 1) {
                cancelTimer();
                // A missing status counts as an error, which is treated as a failed send and leads
                // to a retry.
                int receiveStatus = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
                if (receiveStatus == IMMsgReceiver.RECEIVER_STATUS_FINISHED) {
                    Serializable obj = intent
                            .getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
                    // A finished status is expected to carry an IMMsgLoginReply under
                    // RECEIVER_MSG.
                    IMMsgLoginReply reply = (IMMsgLoginReply) obj;
                    // Result 1 means success. Codes 2, 3 and 4 each get their own message and any
                    // other code gets a general failure message. All of these rejections end the
                    // attempt without a retry.
                    if (reply.getRes() == 1) {
                        DriveToApplication.userId = reply.getUserId();
                        DriveToApplication.imId = reply.getImId();
                        int ipInt = reply.getAddress();
                        // The IM server address arrives as an int and is turned into text by
                        // Common.ipInt2String before it is used in doRegIMServer.
                        DriveToApplication.address = Common.ipInt2String(ipInt);
                        DriveToApplication.port = reply.getPort();
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        doRegIMServer();
                    } else {
                        dismissProgressDialog();
                        byte r = reply.getRes();
                        if (r == 2) {
                            showToast("登陆失败，不在服务区！");
                        } else if (r == 3) {
                            showToast("您已被禁止登陆，请联系相关人员！");
                        } else if (r == 4) {
                            showToast("服务器繁忙，请稍后重试！");
                        } else {
                            showToast("登录失败，请稍后重试!");
                        }
                    }
                } else {
                    // Up to MAX_RELOGIN_COUNT (5) retries, each 2 s apart; the counter is cleared
                    // when retries run out or the login succeeds.
                    if (reLoginCount < MAX_RELOGIN_COUNT) {
                        // The count is shared with the IM registration receiver, so failures at
                        // either stage use up the same five retries.
                        reLoginCount++;
                        delayReLogin();
                    } else {
                        dismissProgressDialog();
                        showToast("网络不给力，请检查网络连接后重试！");
                        reLoginCount = 0;
                    }
                }
            }
        }
    };

    /**
     * 注册IM服务器的返回结果
     */
    IMMsgReceiver RegToImServerImMsgReceiver = new IMMsgReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long se = System.currentTimeMillis();
            LogHelper.addLog("-------regIMServer------" + (se - st) + "--:"
                    + ((se - st) / 1000));
            if (step == 2) {
                cancelTimer();
                int receiveStatus = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
                if (receiveStatus == IMMsgReceiver.RECEIVER_STATUS_FINISHED) {
                    Serializable obj = intent
                            .getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
                    // A finished status is expected to carry an IMMsgRegToIMServerReply.
                    IMMsgRegToIMServerReply reply = (IMMsgRegToIMServerReply) obj;
                    // A rejected IM registration is retried through delayReLogin, so the whole
                    // sequence restarts from login.
                    if (reply.getRes() == 1) {
                        DriveToApplication.sessionId = reply.getsId();
                        isLogined = true;
                        reLoginCount = 0;
                        startActivity(loginIntent);
                        // The dialog is closed after the target screen is started. Because that
                        // resets step to 0, a duplicate reply after success is ignored.
                        dismissProgressDialog();
                        DriveToApplication.app.login(loginIp, loginPort);
                    } else {
                        if (reLoginCount < MAX_RELOGIN_COUNT) {
                            reLoginCount++;
                            delayReLogin();
                        } else {
                            dismissProgressDialog();
                            reLoginCount = 0;
                            showToast("网络不给力,请检查网络连接后重试!");
                        }
                    }
                } else {
                    // A failed or missing reply status is retried in the same way as a rejected
                    // registration.
                    if (reLoginCount < MAX_RELOGIN_COUNT) {
                        reLoginCount++;
                        delayReLogin();
                    } else {
                        dismissProgressDialog();
                        reLoginCount = 0;
                        showToast("网络不给力,请检查网络连接后重试!");
                    }
                }
            }
        }
    };

    /**
     * 判断更新版本回调
     */
    private void checkAppUpdate() {
        // Status 1 and 2 both show the update dialog with the Url from the reply. Any other
        // status, or a reply with no Status field, shows nothing. JSON errors are only logged,
        // while an empty or null result shows a network toast.
        HttpClientAdapter.Upgrade(new CallBack() {
            @Override
            public void onFinished(String result) {
                if (result != null && !"".equals(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("Status")) {
                            int status = json.getInt("Status");
                            if (status == 1) {
                                CustomAppUpdateDialog dialog = new CustomAppUpdateDialog(
                                        mContext, R.style.dialog, json.getString("Url"));
                                dialog.show();
                            } else if (status == 2) {
                                CustomAppUpdateDialog dialog = new CustomAppUpdateDialog(
                                        mContext, R.style.dialog, json.getString("Url"));
                                dialog.show();
                            }
                        }
                    } catch (JSONException e) {
                        LogHelper
                                .addLog("check update version to json error.");
                    }
                } else {
                    DriveToApplication.showToast("网络异常，请检查网络然后重新检查版本更新。");
                }
            }
        });
    }

}
