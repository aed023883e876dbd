/*
 * Lists stored call records, grouped under date headings. initData loads the records through
 * CallRecordsProvider before initAllControls hands that list to ListViewAdapter, so the two calls
 * must keep that order. The provider stays open until onDestroy closes it. Each row shows the
 * phone number and its HH:mm time, and a yyyy/MM/dd heading appears only where a row's day differs
 * from the row before it.
 */
package com.velratro.driveto.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velratro.driveto.DriveToApplication;
import com.velratro.driveto.R;
import com.velratro.driveto.entity.CallRecord;
import com.velratro.driveto.provider.CallRecordsProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 通话记录
 * 
 *
 */
public class TelRecordActivity extends BaseActivity{
	
	private Button btnNav;
	private ListView listView;
	private CallRecordsProvider provider;
	private List<CallRecord> list;
	private ListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.telrecord_list);
		DriveToApplication.activityList.add(this);
		initData();
		initAllControls();
	}

	@Override
	protected void onDestroy() {
		if(provider != null){
			provider.close();
		}
		super.onDestroy();
	}
	
	private void initData(){
		provider = new CallRecordsProvider();
		// The list is loaded once, using the count read here, so records added later appear only
		// when the activity is created again.
		int count = provider.getCount();
		list = provider.find(0, count);
	}
	
	/**
	 * 初始化所有控件。
	 */
	private void initAllControls() {
		btnNav = (Button) findViewById(R.id.nav_btn1);
		btnNav.setText("返回");
		btnNav.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView txvTitle = (TextView)findViewById(R.id.txvTitle);
		txvTitle.setText("通话记录");
		
		listView = (ListView) findViewById(R.id.list1);
		adapter = new ListViewAdapter(TelRecordActivity.this, list);
		listView.setAdapter(adapter);
	}
	
	/** ListView 适配器 **/
	public class ListViewAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private List<CallRecord> data;
		
		public ListViewAdapter(Context context, List<CallRecord> list) {
			inflater = LayoutInflater.from(context);
			data = list;
		}
		public int getCount() {
			return data == null ? 0 : data.size();
		}
		
		public CallRecord getItem(int position) {
			// Returns null for position -1, which getView requests for row 0 when it looks up the
			// previous row.
			return (data != null && position >= 0) ? data.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, so only new rows inflate
			// the layout and look up their three TextViews.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.telrecord_list_item, null);
				holder.titleTime = ((TextView) convertView.findViewById(R.id.tvTitleTime));
		        holder.phone = ((TextView) convertView.findViewById(R.id.tvPhone));
		        holder.time = ((TextView) convertView.findViewById(R.id.tvTime));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Example: for position 0, index is -1, so getItem returns null, dateTitlePre stays
			// empty and the heading is shown. For position 3, the days of records 2 and 3 are
			// compared.
			int index = position-1;
			CallRecord recordPre = getItem(index);
			CallRecord record = getItem(position);
			
			String dateTitlePre = "";
			if(recordPre != null){
				dateTitlePre = getDate(recordPre.getTime());	
			}
			String dateTitle = getDate(record.getTime());
			// Visibility is set in both branches because a recycled view may still hold the
			// heading state of the row it showed before.
			if (recordPre != null && dateTitle.equals(dateTitlePre)) {
				holder.titleTime.setVisibility(View.GONE);
		    } else {
		    	holder.titleTime.setVisibility(View.VISIBLE);
		    	holder.titleTime.setText(dateTitle);
		    }
			holder.phone.setText(record.getPhone());
			holder.time.setText(getTime(record.getTime()));	
			return convertView;
		}
		
		/**
		 * The value is read as milliseconds since the epoch and formatted in the device's default
		 * time zone, so grouping follows local days.
		 */
		private String getDate(long time){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			return sdf.format(new Date(time));
		}
		private String getTime(long time){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			return sdf.format(new Date(time));
		}
	}
	
	final class ViewHolder
	{        
        TextView 	titleTime;        
        TextView 	phone;      
        TextView 	time;
	}
}
