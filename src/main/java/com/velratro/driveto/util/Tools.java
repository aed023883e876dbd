package com.velratro.driveto.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for media, HTTP, reflection, parsing and formatting.
 */
public class Tools {

	/**
	 * Shared by every caller of isFastDoubleClick, so a click on one control counts against clicks
	 * on all the others.
	 */
	private static long lastClickTime;
	/**
	 * The map is filled only when a Tools instance is constructed, and each construction
	 * repeats the puts.
	 */
	static Map<String, String> mimeTypes = new HashMap<String, String>();

	public Tools()
	{
		// Until some Tools has been constructed, play(Context,String) finds no type and uses
		// audio/mp3.
		mimeTypes.put(".mp3", "audio/mp3");
		mimeTypes.put(".mp4", "video/mp4");
		mimeTypes.put(".rmvb", "video/rmvb");
		mimeTypes.put(".rm", "video/rm");
		mimeTypes.put(".wmv", "video/wmv");
		mimeTypes.put(".flv", "video/flv");
		mimeTypes.put(".swf", "video/swf");
	}

	public static Bitmap getSDCardBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inSampleSize 1 decodes at full size; decodeFile returns null when the file cannot be
		// decoded.
		options.inSampleSize = 1;
		Log.i("trip/GlobalUtil","load sdcard pic :" + path );
		return BitmapFactory.decodeFile(path, options);
	}

	public static int play(Context context,String url)
	{
		// Returns 1 when nothing was started and 0 otherwise.
		int ret=0;
		// A url with no dot after its first character plays nothing; the extension is taken from
		// the last dot.
		int pos=url.indexOf(".");
		if(pos<=0)
			ret=1;
		else
		{
			String extName = url.substring(url.lastIndexOf("."));
			String s = mimeTypes.get(extName);
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			// The type is the one looked up for the extension, audio/mp3 for any other.
			viewIntent.setDataAndType(Uri.parse(url), s != null ? s : "audio/mp3");
			// Without FLAG_ACTIVITY_NEW_TASK this fails when context is not an Activity.
			context.startActivity(viewIntent);
		}

		return ret;
	}

	public static void play(Context context,String url,String mimeType)
	{
		// Nothing starts when mimeType is null.
		if (mimeType != null)
		{
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(Uri.parse(url), mimeType);
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(viewIntent);
		}
	}

	public static Bitmap getImage(Resources res, int id,int x,int y,int w,int h){

		// decodeResource can scale for screen density, so x, y, w and h are in decoded pixels, not
		// source pixels.
		Bitmap bmp= BitmapFactory.decodeResource(res,id);
		// Throws IllegalArgumentException when the rectangle runs past the decoded bitmap.
		return Bitmap.createBitmap(bmp,x,y,w,h);
	}

	public static String InputStreamToString(InputStream instream){
		String result="";
		try {
			BufferedInputStream buffer=new BufferedInputStream(instream);
			// 32 is only the starting capacity; the buffer grows as it is filled.
			ByteArrayBuffer baf = new ByteArrayBuffer(32);
			int current = 0;
			// Reads one byte at a time into the buffer and decodes as UTF-8 only at the end, so
			// multi-byte characters are not split.
			while((current = buffer.read()) != -1){
				//每次read()读一个字节然后append()到ByteArrayBuffer
				baf.append(current);
			}
			//当前数据转换为字符串
			result = result+EncodingUtils.getString(baf.toByteArray(), "UTF-8");
		} catch (IOException e) {
			// On a read error the result is empty, not partial, because decoding happens after the
			// loop.
			e.printStackTrace();
		}
		return result;
	}

	public static String InputStreamToString1(InputStream instream){
		// The reader uses the platform default charset, unlike InputStreamToString, which decodes
		// as UTF-8.
		BufferedReader reader=new BufferedReader(new InputStreamReader(instream));
		StringBuilder sb=new StringBuilder();
		String line="";
		try {
			// readLine drops the line terminators, so the lines are joined with nothing between
			// them.
			while((line=reader.readLine())!=null){
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	public static JSONObject HttpGet1(String url)
	{
		JSONObject json=new JSONObject();
		try {
			URL u=null;
			HttpURLConnection con=null;
			u=new URL(url);
			// The status is cached after the first getResponseCode, so the repeated calls below do
			// not resend the request.
			con=(HttpURLConnection)u.openConnection();
			// The result always has "code": 200, 404 or 500, and "object" only after a 200 whose
			// body parsed as a JSON object.
			if(con.getResponseCode()==200) {
				json.put("code", 200);
				InputStream in = con.getInputStream();
				String result = InputStreamToString(in);
				// A body that is not a JSON object throws and is reported as code 500, while
				// "code" 200 has already been set and is then overwritten.
				json.put("object", new JSONObject(result));
			}else if(con.getResponseCode()== 404){
				json.put("code",404);
			}else{
				json.put("code",500);
			}
		} catch (Exception e) {
			try {
				json.put("code",500);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		
		return json;
		
	}

	public static JSONObject HttpGet(String url)
	{
		// The HttpGet constructor runs outside the try, so a url that is not a valid URI throws
		// IllegalArgumentException to the caller.
		HttpGet get=new HttpGet(url);
		JSONObject json=new JSONObject();
		try {
			// A new client is created for every call.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			
			// The result has the same shape as HttpGet1: "code" is 200, 404 or 500, and "object"
			// appears only for a 200 whose body is a JSON object.
			if(response.getStatusLine().getStatusCode()==200){

				json.put("code", 200);				
				// A body that is not a JSON object throws, and the result becomes code 500.
				json.put("object", new JSONObject(InputStreamToString1(response.getEntity().getContent())));
			}else if(response.getStatusLine().getStatusCode()== 404){
				json.put("code",404);
			}else{
				json.put("code",500);
			}
		} catch (Exception e) {
			try {
				json.put("code",500);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		
		return json;
		
	}

	public static JSONObject HttpPost(String url,HashMap<String,String> params)
	{
		JSONObject json=new JSONObject();
		// This constructor also runs outside the try, so an invalid url throws
		// IllegalArgumentException to the caller.
		HttpPost post=new HttpPost(url);		
		ArrayList<BasicNameValuePair> postData=new ArrayList<BasicNameValuePair>();		
		// Null or empty params send an empty form body.
		if(params!=null && !params.isEmpty()){
			Iterator<Map.Entry<String,String>> iterator= params.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String,String> en=iterator.next();
				// Field order follows the map's iteration order, which HashMap does not fix.
				postData.add(new BasicNameValuePair(en.getKey(),en.getValue()));
			}		
		}	
		UrlEncodedFormEntity entity;
		try {
			// The form is encoded as application/x-www-form-urlencoded in UTF-8.
			entity = new UrlEncodedFormEntity(postData, "UTF-8");
			post.setEntity(entity);
			HttpResponse response = new DefaultHttpClient().execute(post);  					
			if (response.getStatusLine().getStatusCode()== 200) {
				json.put("code", 200);				
				json.put("object", new JSONObject(InputStreamToString1(response.getEntity().getContent())));
			}else if(response.getStatusLine().getStatusCode()== 404){
				json.put("code",404);
			}else{
				json.put("code",500);
			}
		} catch (Exception e) {
			try {
				json.put("code",500);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
            e.printStackTrace();
		}
		
		return json;
		
	}

	/**
	 * Invokes the getter of the named property on the object.
	 * @param enByName property name
	 * @param object target object
	 * @return the getter's result, or "" for an empty name or on failure
	 */
	public static Object GetMethod(String enByName, Object object)
	{
		Object ret="";
		// A null name is not treated as empty; it throws NullPointerException on substring below.
		if ("".equals(enByName))
		{
			ret="";
		}
		else
		{
			// Only the first letter is upper-cased, e.g. "name" gives getName.
			String enname=ToCapital(enByName.substring(0,1))+enByName.substring(1);
			// A null object throws NullPointerException here, outside the try.
			Class cls = object.getClass();

			try{

				// getMethod finds only public getters, including inherited ones.
				Method m=cls.getMethod("get"+enname);
				ret= m.invoke(object);

			} catch (Exception e)
			{
				e.printStackTrace();
				// A getter that exists and returns null still gives null; "" means the name was
				// empty or the call failed.
				ret="";
			}
		}
		return ret;
	}
	
	/**
	 * Sets the named property through its setter, converting the string value
	 * according to the declared field type.
	 * @param enByName property name
	 * @param enByValue property value
	 * @param object target object
	 * @return the target object, or "" for an empty name
	 */
	public static Object SetMethod(String enByName, String enByValue, Object object)
	{
		Object ret=null;
		if ("".equals(enByName))
		{
			ret="";
		}
		else
		{
			// A null object throws NullPointerException here, outside the try.
			Class cls = object.getClass();	 
			try{			
				// A field with a generic type such as List<String> fails the cast to Class below,
				// and nothing is set.
				Method m;		
				// The field must be declared on the object's own class; inherited fields throw and
				// nothing is set.
				String type=cls.getDeclaredField(enByName).getGenericType().toString().replaceAll("class", "").trim();	
				// The setter parameter type must exactly match the field type.
				m = cls.getMethod("set"+ToCapital(enByName.substring(0,1))+enByName.substring(1),(Class) cls.getDeclaredField(enByName).getGenericType());		
				// type is the field type without "class", for example "java.lang.Integer" or
				// "int"; a boolean field gets the raw string, its setter call throws, and the
				// exception is only printed.
				if("int".equals(type) || "java.lang.Integer".equals(type)){
					m.invoke(object,genInt(enByValue));
				}else if("java.lang.Double".equals(type) || "double".equals(type)){
					m.invoke(object,genDouble(enByValue));
				}else if("java.lang.Float".equals(type) || "float".equals(type)){
					m.invoke(object,genFloat(enByValue));
				}else if("java.util.Date".equals(type) || "date".equals(type)){
					m.invoke(object,genDate(enByValue));
				}else if("java.lang.Short".equals(type) || "short".equals(type)){
					m.invoke(object,genShort(enByValue));
				}else if("java.lang.Long".equals(type) || "long".equals(type)){
					m.invoke(object,genLong(enByValue));
				}else{
					// The raw string is passed to any other type.
					m.invoke(object, enByValue);		
				}
							
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			// The object is returned even when the setter failed; the failure is only printed.
			ret=object;
		}
		return ret;
	}
		
	/**
	 * Converts the string to upper case.
	 * @param str source string
	 * @return upper case form, or "" on failure
	 */
	public static String ToCapital(String str)
	{
		String ret="";
		try{
			// Locale.ENGLISH makes the result independent of the device locale; for example "i"
			// still becomes "I" under a Turkish locale.
			ret=str.toUpperCase(Locale.ENGLISH);
		}
		catch(Exception e)
		{
			 ret="";
		}
		return ret;
	}
	
	/**
	 * Parses the string as a date in the given format.
	 * @param sValue date string
	 * @param sFormat date format, "yyyy-MM-dd HH:mm:ss" when null or empty
	 * @return the date, or the epoch on failure
	 */
	public static Date genDate(String sValue,String sFormat)
	{
		Date dValue;
		try
		{
			// A null or blank format falls back to "yyyy-MM-dd HH:mm:ss".
			if(sFormat == null ||sFormat.trim().equals(""))
				sFormat = "yyyy-MM-dd HH:mm:ss";
		
			// Uses the default locale and time zone; parsing is lenient and ignores any text after
			// the match.
			SimpleDateFormat dateFormat=new SimpleDateFormat(sFormat);
			dValue=dateFormat.parse(sValue);
		}
		catch( Exception e)
		{
			// Any parse failure yields the epoch.
			dValue = new Date(0);
		}		
		return dValue;
	}
	
	/**
	 * Parses the string as "yyyy-MM-dd HH:mm:ss", falling back to "yyyy-MM-dd".
	 * @param sValue
	 * @return the date, or the epoch for a null or empty string
	 */
	public static Date  genDate(String sValue)
	{
		Date res;
		if(sValue == null || "".equals(sValue))
			res = new Date(0);
		else
		{
			res = genDate(sValue,"");
			
			// The epoch is taken as a failed full parse, so the string is parsed again as a plain
			// date.
			if(res.getTime() == 0)
				res =  genJustDate(sValue);
		}
		return  res;
	}
	

	
	/**
	 * Parses the string as double, 0 on failure.
	 * @param sValue
	 * @return
	 */
	public static double genDouble(String sValue)
	{
		double fValue;
		try
		{
			fValue = Double.parseDouble(sValue);
		}
		catch(Exception e)
		{
			fValue = 0;
		}
		return fValue;
	}
	
	/**
	 * Parses the string as float, 0 on failure.
	 * @param sValue
	 * @return
	 */
	public static float genFloat(String sValue)
	{
		float fValue;
		try
		{
			fValue = Float.parseFloat(sValue);
		}
		catch(Exception e)
		{
			fValue=0;
		}
		return fValue;
	}
	
	/**
	 * Parses the string as int, 0 on failure.
	 * @param sValue
	 * @return
	 */
	public static int genInt(String sValue)
	{
		int iValue;
		try
		{
			// Decimal digits only; "12.5", " 12" or a value beyond int range give 0.
			iValue = Integer.parseInt(sValue);
		}
		catch(Exception e)
		{
			iValue= 0;
		}
		return iValue;
	}
	
	
	/**
	 * Parses the string as a date in "yyyy-MM-dd" format.
	 * @param sValue date string
	 */
	public static Date genJustDate(String sValue)
	{	
		// A string that does not parse gives the epoch here as well.
		return genDate(sValue,"yyyy-MM-dd");	
	}
	
	/**
	 * Converts the array to a list.
	 * @param s
	 * @return
	 */
	public static List<Object> genList (Object s[])
	{
		List<Object> lst=new ArrayList<Object>();
		// A null array throws NullPointerException.
		for (Object temp:s)
		{
			lst.add(temp);
		}
		return lst;
	}

	/**
	 * Converts the date to milliseconds, 0 for null.
	 * @param date
	 * @return
	 */
	public static long genLong(Date date)
	{
		long ret=0;
		if (date!=null)
			ret=date.getTime();
		return ret;
	}
	
	/**
	 * Parses the string as long, 0 on failure.
	 * @param sValue
	 * @return
	 */
	public static long genLong(String sValue)
	{
		long lValue;
		try
		{
			lValue = Long.parseLong(sValue);
		}
		catch(Exception e)
		{
			lValue= 0l;
		}
		return lValue;
	}
	
	/**
	 * Parses the string as short, 0 on failure.
	 * @param sValue
	 * @return
	 */
	public static short genShort(String sValue)
	{
		short iValue;
		try
		{
			iValue = Short.parseShort(sValue);
		}
		catch(Exception e)
		{
			iValue= 0;
		}
		return iValue;
	}
	
	/**
	 * Converts each character to a \\u escape.
	 * @param str source string
	 * @return the escaped string
	 */
	public static String encodingUnicode(String str){
		String unicodeStr="";
		for(int i=0;i<str.length();i++){
			char c=str.charAt(i);
			unicodeStr=unicodeStr+"\\u"+Integer.toString(c,16);
		}
		return unicodeStr;
	}
	/**
	 * Converts a string of \\u escapes back to characters.
	 * @param unicodeStr escaped string
	 * @return the decoded string
	 */
	public static String decodingUnicode(String unicodeStr){
		// Split on a literal backslash-u; the empty piece before the first escape is skipped.
		String[] strs=unicodeStr.split("\\\\u");
		String str="";
		for(int i=0;i<strs.length;i++){
			if("".equals(strs[i])){
				continue;
			}else{
				// Any piece that is not hex throws NumberFormatException.
				char c=(char)Integer.valueOf(strs[i],16).intValue();
				str=str+c;
			}
		}
		return str;
	}

	/**
	 * Returns a copy of the bitmap with rounded corners.
	 * @param bitmap
	 * @return
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap)
	{
		// The output is always ARGB_8888 whatever the source config, and the source bitmap is not
		// changed.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xFFFF0000;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		// The corner radius is 30 bitmap pixels, not dp, so the rounding looks smaller on large
		// bitmaps.
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The red round rectangle only marks the shape; SRC_IN then keeps the bitmap's pixels
		// inside it.
		canvas.drawRoundRect(rectF, 30, 30, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	

	/**
	 * Guards against a quick double click.
	 * @return
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		// A clock set back gives a negative difference, which counts as a normal click.
		long timeD=time-lastClickTime;
		// A click within 500 ms reports true without updating lastClickTime, so the window counts
		// from the last accepted click.
		if (0 < timeD &&  timeD< 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/** 
	 * Converts dp to px using the screen density.
	 */  
	public static   int dip2px(Context context, float dipValue) {  
		float scale = context.getResources().getDisplayMetrics().density;  
		// Adding 0.5 rounds to nearest, e.g. 10dp at density 1.5 gives 15.
		return (int) (dipValue * scale + 0.5f);  
	}  
	
	/** 
	 * Converts px to dp using the screen density.
	 */  
	public static  int px2dip(Context context, float pxValue) {  
		float scale = context.getResources().getDisplayMetrics().density;  
		// Adding 0.5 rounds to the nearest value; for example 15 px at density 1.5 gives 10 dp.
		return (int) (pxValue / scale + 0.5f);  
	} 
	

	/*
	 * Returns the last day of the given month.
	 */
	public static int getMonthLastDay(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// month is 1-based here while Calendar months are 0-based; for example 2 selects February.
		calendar.set(Calendar.MONTH,month - 1);
		// The day is set to 1 before any field is computed, so a current day beyond the target
		// month's length cannot push the month forward.
		calendar.set(Calendar.DATE, 1);
		// roll wraps inside the month without changing it, so rolling from day 1 by -1 gives the
		// month's last day.
		calendar.roll(Calendar.DATE, -1);
		return calendar.get(Calendar.DATE);
	}

	/**
	 * Formats the date with the given format.
	 * @param date date
	 * @param Format date format, "yyyy-MM-dd HH:mm:ss" when empty
	 * @return the formatted date
	 */
	public static String getDateFormat(Date date,String Format){
		String retDate="";

		// A null Format throws NullPointerException here.
		if(Format.equals(""))
			Format="yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat dateFormat=new SimpleDateFormat(Format);
		// A null date throws here.
		retDate=dateFormat.format(date);
		return retDate;
	}

	/**
	 * MD5 hash as a lower case hex string.
	 * @param string
	 * @return
	 */
	public static String md5(String string){
		char hexDigits[]={'0', '1', '2', '3', '4', '5',
				'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		String s=null;
		try{
			// Bytes come from the platform default charset, so non-ASCII input can hash
			// differently across platforms.
			byte[] btInput = string.getBytes();
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			mdInst.update(btInput);
			byte[] md = mdInst.digest();
			// convert the digest to hex
			int j = md.length;
			// MD5 gives 16 bytes, so the result is 32 hex characters.
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// Masking after the unsigned shift picks the high nibble even for negative bytes.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			s = new String(str);
		}catch(Exception e){

		}
		// Null is returned if hashing fails.
		return s;
	}
	
	
	/**
	 * Turns the parameter map into a JSON object, one string member per entry.
	 */
	public static JSONObject mapToJson(Map<String, String> params)
	{
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			try
			{
				// A null map throws NullPointerException at the loop; a null value removes the key
				// instead of storing it.
				json.put(entry.getKey(), entry.getValue());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return json;
	}
}
