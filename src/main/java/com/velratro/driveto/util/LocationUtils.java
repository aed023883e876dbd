/*
 * Keeps one position in step across Baidu, Google and GPS coordinate forms. Each setter stores one
 * value and recomputes the offsets with CoordinateConvert at the pair it now holds. It then
 * derives the other two forms by adding or subtracting those offsets. Latitude and longitude are
 * set by separate calls, so the derived forms match a new position only after both halves are set.
 * convertLatLng returns an offset without touching this state.
 */
package com.velratro.driveto.util;

import com.baidu.mapapi.CoordinateConvert;
import com.baidu.mapapi.GeoPoint;

public class LocationUtils {
	private double mBaiduLocationLat;

	private double mBaiduLocationLng;

	private double mGoogleLocationLat;

	private double mGoogleLocationLng;

	private double mGPSLat;

	private double mGPSLng;

	/**
	 * Index 0 is latitude and 1 longitude, each the Baidu value minus the source value in degrees,
	 * at the last point passed to setOffset.
	 */
	private double offsetGps2Baidu[] = new double[2];

	private double offsetGoogle2Baidu[] = new double[2];

	public double getmBaiduLocationLat() {
		return mBaiduLocationLat;
	}

	public void setmBaiduLocationLat(double aBaiduLocationLat) {
		mBaiduLocationLat = aBaiduLocationLat;
		// The offsets are evaluated at the Baidu position itself and subtracted to step back to
		// the Google and GPS forms.
		setOffset(new double[] { mBaiduLocationLat, mBaiduLocationLng });
		mGoogleLocationLat = mBaiduLocationLat - offsetGoogle2Baidu[0];
		mGoogleLocationLng = mBaiduLocationLng - offsetGoogle2Baidu[1];

		mGPSLat = mBaiduLocationLat - offsetGps2Baidu[0];
		mGPSLng = mBaiduLocationLng - offsetGps2Baidu[1];
	}

	public double getmBaiduLocationLng() {
		return mBaiduLocationLng;
	}

	public void setmBaiduLocationLng(double aBaiduLocationLng) {
		mBaiduLocationLng = aBaiduLocationLng;
		setOffset(new double[] { mBaiduLocationLat, mBaiduLocationLng });
		mGoogleLocationLat = mBaiduLocationLat - offsetGoogle2Baidu[0];
		mGoogleLocationLng = mBaiduLocationLng - offsetGoogle2Baidu[1];

		mGPSLat = mBaiduLocationLat - offsetGps2Baidu[0];
		mGPSLng = mBaiduLocationLng - offsetGps2Baidu[1];
	}

	public double getmGoogleLocationLat() {
		return mGoogleLocationLat;
	}

	public void setmGoogleLocationLat(double aGoogleLocationLat) {
		mGoogleLocationLat = aGoogleLocationLat;
		setOffset(new double[] { mGoogleLocationLat, mGoogleLocationLng });
		// Baidu comes from the Google offset; GPS then subtracts the GPS offset, which was also
		// evaluated at the Google point.
		mBaiduLocationLat = mGoogleLocationLat + offsetGoogle2Baidu[0];
		mBaiduLocationLng = mGoogleLocationLng + offsetGoogle2Baidu[1];

		mGPSLat = mBaiduLocationLat - offsetGps2Baidu[0];
		mGPSLng = mBaiduLocationLng - offsetGps2Baidu[1];
	}

	public double getmGoogleLocationLng() {
		return mGoogleLocationLng;
	}

	public void setmGoogleLocationLng(double aGoogleLocationLng) {
		mGoogleLocationLng = aGoogleLocationLng;
		setOffset(new double[] { mGoogleLocationLat, mGoogleLocationLng });
		mBaiduLocationLat = mGoogleLocationLat + offsetGoogle2Baidu[0];
		mBaiduLocationLng = mGoogleLocationLng + offsetGoogle2Baidu[1];

		mGPSLat = mBaiduLocationLat - offsetGps2Baidu[0];
		mGPSLng = mBaiduLocationLng - offsetGps2Baidu[1];
	}

	public double getmGPSLat() {
		return mGPSLat;
	}

	public void setmGPSLat(double aGPSLat) {
		mGPSLat = aGPSLat;
		setOffset(new double[] { mGPSLat, mGPSLng });
		// Here the GPS offset is taken at the GPS point itself, so the Baidu form equals the
		// converter's result up to microdegree truncation.
		mBaiduLocationLat = mGPSLat + offsetGps2Baidu[0];
		mBaiduLocationLng = mGPSLng + offsetGps2Baidu[1];
		mGoogleLocationLat = mBaiduLocationLat - offsetGoogle2Baidu[0];
		mGoogleLocationLng = mBaiduLocationLng - offsetGoogle2Baidu[1];
	}

	public double getmGPSLng() {
		return mGPSLng;
	}

	public void setmGPSLng(double aGPSLng) {
		mGPSLng = aGPSLng;
		setOffset(new double[] { mGPSLat, mGPSLng });
		mBaiduLocationLat = mGPSLat + offsetGps2Baidu[0];
		mBaiduLocationLng = mGPSLng + offsetGps2Baidu[1];
		mGoogleLocationLat = mBaiduLocationLat - offsetGoogle2Baidu[0];
		mGoogleLocationLng = mBaiduLocationLng - offsetGoogle2Baidu[1];
	}

	private void setOffset(double[] latlng) {
		// Both coordinates are truncated to whole microdegrees before conversion.
		GeoPoint point0 = new GeoPoint((int) (latlng[0] * 1E6),
				(int) (latlng[1] * 1E6));

		GeoPoint point1 = CoordinateConvert.bundleDecode(
				CoordinateConvert.fromWgs84ToBaidu(point0));
		// Offset is converted minus input: a converted latitude of 39.906 for an input of 39.900
		// gives offset 0.006.
		offsetGps2Baidu[0] = point1.getLatitudeE6() / 1E6 - latlng[0];
		offsetGps2Baidu[1] = point1.getLongitudeE6() / 1E6 - latlng[1];

		// The same input point is converted again, this time from GCJ, for the Google offset.
		point1 = CoordinateConvert.bundleDecode(
				CoordinateConvert.fromGcjToBaidu(point0));
		offsetGoogle2Baidu[0] = point1.getLatitudeE6() / 1E6 - latlng[0];
		offsetGoogle2Baidu[1] = point1.getLongitudeE6() / 1E6 - latlng[1];
	}

	/**
	 * GPS 0，谷歌 1
	 * @param latlng
	 * @param type 
	 * @return 到百度经纬度的偏移量
	 */
	public double[] convertLatLng(double[] latlng, int type) {
		GeoPoint point0 = new GeoPoint((int) (latlng[0] * 1E6),
				(int) (latlng[1] * 1E6));

		GeoPoint point1 = null;
		double[] offset2Baidu = new double[2];

		// Type 0 treats the input as GPS and 1 as Google; any other type leaves point1 null and
		// returns {0, 0}. Adding the result to the input gives the Baidu position.
		if (type == 0) {
			// GPS
			point1 = CoordinateConvert.bundleDecode(
					CoordinateConvert.fromWgs84ToBaidu(point0));
		} else if (type == 1) {
			// 谷歌
			point1 = CoordinateConvert.bundleDecode(
					CoordinateConvert.fromGcjToBaidu(point0));
		}

		if (point1 != null) {
			offset2Baidu[0] = point1.getLatitudeE6() / 1E6 - latlng[0];
			offset2Baidu[1] = point1.getLongitudeE6() / 1E6 - latlng[1];
		}

		return offset2Baidu;
	}
}
