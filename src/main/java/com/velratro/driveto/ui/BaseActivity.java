/*
 * Shared base for the app's map-capable screens. In onCreate it checks whether the concrete
 * activity's simple name is listed in Constants.NOTIFYONLINE_ACTIVITIES and whether
 * DriveToApplication.role is 0; if both hold, it registers a broadcast receiver for the IM
 * client-order-notify action, and onDestroy unregisters it. When that broadcast carries an
 * IMMsgClientOrderNotify, the receiver stores it in the static order and notifyOrderFlag fields,
 * which every subclass shares, and opens DriverMapActivity. clearOrderNotify resets both fields.
 * The class also offers helpers for dialing a number and saving a call record.
 */
package com.velratro.driveto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.baidu.mapapi.MapActivity;
import com.velratro.driveto.Constants;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.entity.CallRecord;
import com.velratro.driveto.network.IMMsgReceiver;
import com.velratro.driveto.protocol.IMCommand;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.provider.CallRecordsProvider;
import com.velratro.driveto.util.LogHelper;

import java.io.Serializable;

public class BaseActivity extends MapActivity {

    /**
     * Static, so a notification received by any screen stays visible to all the others until
     * clearOrderNotify sets it back to null.
     */
    protected static IMMsgClientOrderNotify order = null;
    protected static boolean notifyOrderFlag = false;
    private BaseActivity base;
    /**
     * Set only by registerMethod.
     */
    private boolean orderReceiverRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both conditions are checked again in onReceive, since role can change after
        // registration.
        if (isNotifyOrderActivity() && DriveToApplication.role == 0) {
            registerMethod();
        }
        init();
    }
    
    @Override
    protected void onDestroy() {
        // Only a receiver that registerMethod registered is unregistered, whatever the role is now.
        if (orderReceiverRegistered) {
            unregisterReceiver(msgReceiver);
        }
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

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    private void init() {
        base = this;
    }

    /**
     * 拨打电话
     */
    protected void callPhone(Context context, String phone) {
        // An empty number places no call. A failure to start the dialer, such as a
        // SecurityException from a missing CALL_PHONE permission, is caught and only logged.
        if (!"".equals(phone)) {
            Intent mIntent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + phone));
            try {
                context.startActivity(mIntent);
            } catch (Exception e) {
                Log.e("system.err", "system is not phone");
            }
        }
    }

    /**
     * 保存联系信息
     * 
     * @param id
     * @param name
     * @param phone
     */
    protected void saveCallRecord(int id, String name, String phone) {
        CallRecord record = new CallRecord();
        record.setId(id);
        record.setName(name);
        record.setPhone(phone);
        // Stamps the record with the current wall-clock time in milliseconds.
        record.setTime(System.currentTimeMillis());

        CallRecordsProvider callRecords = new CallRecordsProvider();
        // 写入数据
        callRecords.insert(record);
        // A new provider is opened for each call and closed right after its single insert.
        callRecords.close();
    }
    
    private boolean isNotifyOrderActivity() {
        boolean isNotifyOrderActivity = false;
        
        String activityName = getLocalClassName();
        // getLocalClassName is relative to the application package, so it may keep a subpackage
        // prefix; everything up to the first dot is dropped, so "ui.CashActivity" becomes
        // "CashActivity" and can be compared with the simple names in the list.
        if (activityName.indexOf(".") != -1) {
            activityName = activityName.substring(activityName.indexOf(".")+1);
        }
        
        for (String className : Constants.NOTIFYONLINE_ACTIVITIES) {
            if (activityName.equals(className)) {
                isNotifyOrderActivity = true;
                break;
            }
        }
        
        return isNotifyOrderActivity;
    }
    
    private IMMsgReceiver msgReceiver = new IMMsgReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to the error status.
            int status = intent.getIntExtra(IMMsgReceiver.RECEIVER_STATUS, IMMsgReceiver.RECEIVER_STATUS_ERROR);
            if (status == IMMsgReceiver.RECEIVER_STATUS_ERROR) {
                LogHelper.addLog("is error.");
            } else {
                Serializable obj = intent.getSerializableExtra(IMMsgReceiver.RECEIVER_MSG);
                // A message of any other type is ignored.
                if ((obj instanceof IMMsgClientOrderNotify) && isNotifyOrderActivity() && DriveToApplication.role == 0) {
                    IMMsgClientOrderNotify msg = (IMMsgClientOrderNotify) obj;
                    order = msg;
                    notifyOrderFlag = true;
                    // base is this activity, set by init. Each live instance that registered gets
                    // the broadcast and starts DriverMapActivity on its own.
                    Intent it = new Intent(base, DriverMapActivity.class);
                    base.startActivity(it);
                }
            }
        }
    };
    
    private void registerMethod() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IMMsgReceiver
                .makeAction(IMCommand.IM_ClientOrderNotify));
        registerReceiver(msgReceiver, intentFilter);
        orderReceiverRegistered = true;
    }

    public void clearOrderNotify() {
        order = null;
        notifyOrderFlag = false;
    }
}
