/*
 * Shows incoming order notifications as list rows, each with a pickup address, the distance from
 * the driver, the tip and a countdown on the ignore button. setList filters and ranks the orders
 * before getView binds them. getView starts one MyCount per row, and each tick writes the
 * remaining seconds into orderTimeMap so a rebound row resumes its countdown. Accepting calls
 * DataProvider and then firmOrder, while ignoring or a timer reaching zero calls ignoreToMap,
 * which cancels the timers, drops the order's saved time and posts a message to
 * DriverMapActivity.handler. notifyDataSetChanged also cancels every timer, so the next getView
 * pass restarts them from the saved seconds.
 */
package com.velratro.driveto.adapter;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.entity.CallRecord;
import com.velratro.driveto.protocol.IMMsgClientOrderNotify;
import com.velratro.driveto.provider.CallRecordsProvider;
import com.velratro.driveto.provider.DataProvider;
import com.velratro.driveto.ui.DriverMapActivity;
import com.velratro.driveto.util.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PassengerCallCarAdapter extends BaseAdapter{

	/**
	 * Rows shown, replaced wholesale by setList; getCount and getItem read it by position.
	 */
	private List<IMMsgClientOrderNotify> list = new ArrayList<IMMsgClientOrderNotify>();
	
	/**
	 * Running timers started by getView, kept so clearTimeList can cancel them together.
	 */
	private List<MyCount> timeList = new ArrayList<MyCount>();

	/**
	 * Remaining countdown seconds keyed by the order id as a decimal string, e.g. order 42 is
	 * stored under "42".
	 */
	private Map<String,Integer> orderTimeMap = new HashMap<String,Integer>();

	private LayoutInflater inflater = null;

	private Context mContext;
	
	public PassengerCallCarAdapter(Context context,List<IMMsgClientOrderNotify> list){
		this.mContext = context;
		this.inflater = LayoutInflater.from(context);
		// The given list is filtered and ranked rather than stored as is; with no known driver
		// location the adapter starts empty.
		setList(list);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes whenever setList reorders the rows.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parentView) {
		
		// Rows are recycled, so every view and listener below is rebound on each call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.passenger_call_car, null);
		}

		convertView.setVisibility(View.VISIBLE);

		final IMMsgClientOrderNotify order = list.get(position);

		TextView item_title = ((TextView) convertView.findViewById(R.id.item_title));

		TextView  distance_txv = (TextView) convertView.findViewById(R.id.distance_txv);

		TextView  face_inc_txv = (TextView) convertView.findViewById(R.id.face_inc_txv);

		final Button btn_rev =  (Button) convertView.findViewById(R.id.btn_rev);

		Button btn_ignore =  (Button) convertView.findViewById(R.id.btn_ignore);

		View.OnClickListener btn_revOnClickListener = new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {

				// Accepting sends the phone-call request first and then the state change in
				// firmOrder, and disables the button so a second tap sends neither again.
				DataProvider.orderPhoneCall(DriveToApplication.address,DriveToApplication.port,
						order.getOrderId(),DriveToApplication.sessionId,DriveToApplication.userId);

				firmOrder(order);

				btn_rev.setClickable(false);
			}
		};

		View.OnClickListener btn_ignoreOnClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ignoreToMap(order.getOrderId());
			}
		};

		btn_rev.setOnClickListener(btn_revOnClickListener);

		btn_ignore.setOnClickListener(btn_ignoreOnClickListener);

		Common.getAddress(order.getLat(),order.getLon(),item_title,null,null);

		// Without a driver location the distance text is not set on this pass.
		if(DriveToApplication.myLocation!=null){

			int distance = Common.distanceByLngLat(DriveToApplication.myLocation.getLongitude(),
					DriveToApplication.myLocation.getLatitude(),order.getLon(),order.getLat());

			distance_txv.setText("\u8ddd\u79bb\u6211"+distance+"\u7c73");
		}

		// Example: a tip of 15 gives "+15" plus the suffix character, and the span covers indexes
		// 1 to 3, which is just the digits.
		SpannableString ss = new SpannableString("+"+order.getTip()+"\u5143");

		// enlarge the tip amount between "+" and the currency sign
		ss.setSpan(new TextAppearanceSpan("",0,46,null,null),1,ss.toString().indexOf("\u5143"),0);

		face_inc_txv.setText(ss);

		MyCount count = null;

		// A stored value above zero means this order was already counting, e.g. 12 seconds left
		// after earlier ticks, so the timer resumes at 12000 ms; otherwise it starts from the
		// order's leftSecond.
		int countTime = getMyCountTime(order.getOrderId());

		if(countTime>0){
			count = new MyCount(countTime * 1000,1000,order.getOrderId(),btn_ignore);
		}else{
			// If leftSecond is zero or negative, the timer gets no time and finishes as soon as it
			// starts, which ignores the order at once.
			setMyCountTime(order.getOrderId(),order.getLeftSecond());
			countTime = getMyCountTime(order.getOrderId());
			count = new MyCount(countTime * 1000,1000,order.getOrderId(),btn_ignore);
		}

		// A timer left on this order or on this recycled row is stopped first, so each order and
		// each row runs one countdown; every timer started here is kept so clearTimeList can
		// cancel it.
		for (Iterator<MyCount> it = timeList.iterator(); it.hasNext();) {
			MyCount old = it.next();
			if (old.id == order.getOrderId() || old.button == btn_ignore) {
				old.cancel();
				it.remove();
			}
		}
		if(count!=null){
			timeList.add(count);
			count.start();
		}

		return convertView;
	}

	/**
	 * Keeps the five nearest orders and orders them by tip, highest first.
	 */
	public void setList(List<IMMsgClientOrderNotify> lists){

		List<IMMsgClientOrderNotify> orderList = new ArrayList<IMMsgClientOrderNotify>();

		if(lists!=null&&!lists.isEmpty()){

			if(DriveToApplication.myLocation!=null){

				List<IMMsgClientOrderNotify> filterOrders = new ArrayList<IMMsgClientOrderNotify>();

				ComparatorDistanceOrder distanceOrder = new ComparatorDistanceOrder(DriveToApplication.myLocation);

				// Sorts the caller's list in place, nearest first; a null or empty list, or an
				// unknown location, leaves the result empty.
				Collections.sort(lists,distanceOrder);

				int length = lists.size()<5?
						lists.size():5;

				for (int i = 0; i < length; i++) {
					filterOrders.add(lists.get(i));
				}


				if(!filterOrders.isEmpty()){
					ComparatorTipOrder tipOrder = new ComparatorTipOrder();
					Collections.sort(filterOrders,tipOrder);
				}

				// The tip sort is ascending, so walking it backwards gives highest first: tips
				// 3,0,8,5,1 sort to 0,1,3,5,8 and are added as 8,5,3,1,0.
				for (int i = filterOrders.size()-1; i >=0 ; i--) {
					IMMsgClientOrderNotify order = filterOrders.get(i);
					orderList.add(order);
				}

			}
		}

		this.list = orderList;
	}

	/**
	 * Sends order state 5 with the driver's role, phone, name and current position; nothing is
	 * sent when no location is known.
	 */
	public void firmOrder(IMMsgClientOrderNotify order) {

		if (DriveToApplication.myLocation != null) {

			byte orderState = 5;

			byte role = (byte) DriveToApplication.role;

			DataProvider.orderStateChange(DriveToApplication.address,DriveToApplication.port, order.getOrderId(),
					DriveToApplication.sessionId, DriveToApplication.userId, role, DriveToApplication.phoneNo,
					DriveToApplication.name, DriveToApplication.myLocation.getLatitude(),
					DriveToApplication.myLocation.getLongitude(), orderState);
		}

	}

	/**
	 * Returns the remaining countdown seconds stored for the order, or 0.
	 *
	 * @param orderId
	 */
	public int getMyCountTime(int orderId) {

		int nextTime = 0;

		if (orderTimeMap.containsKey(orderId + "")) {
			nextTime = orderTimeMap.get(orderId + "");
		}

		return nextTime;
	}

	public void setMyCountTime(int orderId) {
		// Resets the order's countdown to the application-wide default number of seconds.
		setMyCountTime(orderId,DriveToApplication.NewOrderDismissPollingTime);
	}

	public void setMyCountTime(int orderId,int orderCreateTime) {
		orderTimeMap.put(orderId + "", orderCreateTime);

	}

	public void removeMyCountTime(int orderId){
		if(orderTimeMap.containsKey(orderId+"")){
			orderTimeMap.remove(orderId+"");
		}
	}

	public void removeAllCountTime(){
		// Clearing the key set also removes every entry from the backing map.
		Set<String> orderId = orderTimeMap.keySet();

		if(orderId!=null){
			orderId.clear();
		}
	}

	public void ignoreToMap(int orderId){

		// Every timer is cancelled, not only this order's; rows get new ones on their next
		// getView.
		clearTimeList();

		removeMyCountTime(orderId);

		Message msg = new Message();
		// DriverMapActivity's handler receives code 99 with the order id in arg1; takeOrders sends
		// the same shape with code 98.
		msg.what = 99;
		msg.arg1 = orderId;
		DriverMapActivity.handler.sendMessage(msg);
	}

	public void takeOrders(int orderId){

		clearTimeList();

		removeMyCountTime(orderId);

		Message msg = new Message();
		msg.what = 98;
		msg.arg1 = orderId;
		DriverMapActivity.handler.sendMessage(msg);
	}

	@Override
	public void notifyDataSetChanged(){

		// Timers are cancelled before the list redraws; each row's getView then starts a fresh one
		// from the seconds saved in orderTimeMap.
		clearTimeList();

		super.notifyDataSetChanged();
	}

	/**
	 * Countdown for one order that shows the remaining seconds on its button and saves them on
	 * each tick; reaching zero ignores the order.
	 */
	class MyCount extends CountDownTimer {

		/**
		 * The row's ignore button, which getView compares against to stop a timer left on a
		 * recycled row.
		 */
		private Button button;

		private int id = 0;

		public MyCount(long millisInFuture, long countDownInterval,int id,Button button) {
			super(millisInFuture, countDownInterval);
			this.button = button;
			this.id = id;
		}

		@Override
		public void onFinish() {

			// Runs ignoreToMap, which cancels every timer, this one included, and removes this
			// order's saved seconds.
			ignoreToMap(id);
		}

		@Override
		public void onTick(long millisUntilFinished) {

			button.setText("\u5ffd\u7565(" + millisUntilFinished / 1000 + ")");

			// Saving on each tick is what lets getView resume rather than restart; e.g. a tick at
			// 12499 ms stores 12.
			setMyCountTime(id,(int) (millisUntilFinished / 1000));
		}

	}

	/*
	 * Orders by distance from the given location, nearest first.
	 */
	class ComparatorDistanceOrder implements Comparator {

		private Location location;

		public ComparatorDistanceOrder(Location location){
			this.location = location;
		}

		@Override
		public int compare(Object arg1, Object arg2) {

			IMMsgClientOrderNotify am = (IMMsgClientOrderNotify) arg1;

			// Distances are recomputed on every comparison; equal distances compare as 0, so the
			// stable sort keeps their input order.
			int distance1 = Common.distanceByLngLat(location.getLongitude(),
					location.getLatitude(),am.getLon(),am.getLat());

			IMMsgClientOrderNotify bm = (IMMsgClientOrderNotify) arg2;

			int distance2 = Common.distanceByLngLat(location.getLongitude(),
					location.getLatitude(),bm.getLon(),bm.getLat());

			return Integer.compare(distance1, distance2);
		}

	}

	/*
	 * Orders by the tip amount.
	 */
	class ComparatorTipOrder implements Comparator {

		@Override
		public int compare(Object arg1, Object arg2) {

			IMMsgClientOrderNotify am = (IMMsgClientOrderNotify) arg1;

			IMMsgClientOrderNotify bm = (IMMsgClientOrderNotify) arg2;

			// Ascending by tip; setList walks the result backwards to get highest first.
			return Integer.compare(am.getTip(), bm.getTip());
		}

	}

	protected void callPhone(Context mContext,String phoneNumber){

		// An empty number does nothing, and any exception from starting the call is caught and
		// only logged.
		if(!"".equals(phoneNumber)){

			Intent mIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phoneNumber));

			try {
				mContext.startActivity(mIntent);
			} catch (Exception e) {
				Log.e("system.err","system is not phone");
			}
		}

	}

	public void saveCallRecord(int orderId,String addressMsg,String phoneNumber){

		// Stores the order id, the address text as the name, the number and the current time as
		// one record, and closes the provider right after the insert.
		CallRecord record = new CallRecord();

		record.setId(orderId);

		record.setName(addressMsg);

		record.setPhone(phoneNumber);

		record.setTime(System.currentTimeMillis());

		CallRecordsProvider provider = new CallRecordsProvider();
		provider.insert(record);
		provider.close();
	}

	/**
	 * Cancels the timers and empties the list.
	 */
	public void clearTimeList(){
		// Each timer is cancelled before the list is emptied, so no dropped timer can later fire
		// onFinish and call ignoreToMap.
		if(!timeList.isEmpty()){
			for (MyCount count : timeList) {
				if(count!=null){
					count.cancel();
				}
			}
			timeList.clear();
		}
	}
}
