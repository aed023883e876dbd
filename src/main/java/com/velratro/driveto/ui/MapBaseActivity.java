/*
 * Provides shared setup for map screens. On creation it checks whether the GPS provider is
 * enabled. If it is off and no preference to skip the prompt has been saved, it shows a dialog
 * that leads to the location settings, with a checkbox that saves that preference when ticked.
 * setMapZoom sets a map view's zoom from the distance between a given point and the last fix
 * stored in DriveToApplication.myLocation. The lifecycle overrides only pass through to
 * BaseActivity.
 */
package com.velratro.driveto.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.Preferences;

public class MapBaseActivity extends BaseActivity {
    public static DriveToApplication app = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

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

    private void init() {
        // The prompt is shown only when GPS is off and Preferences.getIsOpenDialog() returns
        // false. Ticking the checkbox calls saveIsOpenDialog, and that saved value is what this
        // check reads.
        if (!isLocationServiceAvailable() && !Preferences.getIsOpenDialog()) {
            setLocationConfig();
        }
    }

    /**
     * GPS定位
     *
     * @return true:可用
     */
    public boolean isLocationServiceAvailable() {
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so location from other providers being on still counts
        // as unavailable here.
        return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void setLocationConfig() {
        final CheckBox cb = new CheckBox(this);
        cb.setText("不再提示");
        cb.setChecked(false);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The preference is saved as soon as the box is ticked, whichever button is
                // pressed afterwards. Unticking does nothing, so this dialog never undoes it.
                if (isChecked) {
                    Preferences.saveIsOpenDialog();
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margins are in pixels. The negative top margin pulls the checkbox up toward the
        // dialog message.
        params.setMargins(20, -15, 0, 0);
        cb.setLayoutParams(params);
        new AlertDialog.Builder(this)
                .setTitle("友情提示")
                .setMessage("如果您在室外，建议您打开GPS以获得更精准的位置！")
                .setView(cb)
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton("设置",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                startActivityForResult(
                                        new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        0);
                            }
                        }).show();

    }

    /**
     * 调整地图显示范围
     */
    public static void setMapZoom(MapView mMapView, GeoPoint point) {
        // Nothing happens without a saved fix. Spans are in microdegrees: a point 0.01° north and
        // 0.02° east of the fix gives spans 10000 and 20000, so zoomToSpan gets 30000 by 60000,
        // three times the distance in each direction. The cast to int cuts off the fraction of the
        // fix's microdegree value.
        if (DriveToApplication.myLocation != null) {
            int latSpan = Math
                    .abs(point.getLatitudeE6()
                            - (int) (DriveToApplication.myLocation.getLatitude() * 1e6));
            int lngSpan = Math
                    .abs(point.getLongitudeE6()
                            - (int) (DriveToApplication.myLocation.getLongitude() * 1e6));
            mMapView.getController().zoomToSpan(latSpan * 3, lngSpan * 3);
        }
    }
}
