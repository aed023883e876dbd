/*
 * Maps a message id to the IMMsg class that parses it. The map is loaded once from a properties
 * asset whose keys are hex ids and whose values are fully qualified class names. getInstance
 * creates one shared instance lazily, using double-checked locking on the volatile helper field.
 * Construction reads DriveToApplication.app, so that must already be set.
 */
package com.velratro.driveto.protocol;

import android.content.res.AssetManager;

import com.velratro.driveto.DriveToApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * 用于加载并提供消息类型命令字和对应的解析类
 * 
 * */
public class IMMsgHelper {
	private IMMsgHelper() {
		try {
			AssetManager amgr = DriveToApplication.app.getAssets();
			InputStream is = amgr.open(DEFAULT_NAME);
			Properties properties = new Properties();
			properties.load(is);
			loadClassMap(properties);
			is.close();
		} catch (IOException e) {
			throw new RuntimeException("加载配置文件出错:assets/" + DEFAULT_NAME);
		}
	}

	public static IMMsgHelper getInstance() {
		if (helper == null) {
			synchronized (IMMsgHelper.class) {
				if (helper == null) {
					helper = new IMMsgHelper();
				}
			}
		}

		return helper;
	}

	/**
	 * Returns null for an id missing from the asset or whose class failed to load.
	 */
	public Class<? extends IMMsg> getClassByMsgId(short msgId) {
		return map.get(msgId);
	}

	private void loadClassMap(Properties p) {
		map = new HashMap<Short, Class<? extends IMMsg>>();
		Set<Object> keys = p.keySet();
		for (Iterator<Object> it = keys.iterator(); it.hasNext();) {
			String key = (String) it.next();
			// 键形如 0x1001，去掉前缀后按十六进制解析
			Short msgId = Short.valueOf(key.substring(2), 16);
			String classStr = p.getProperty(key);
			Class<? extends IMMsg> clz;
			try {
				clz = (Class<? extends IMMsg>) Class.forName(classStr);
				map.put(msgId, clz);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	private static volatile IMMsgHelper helper;
	private HashMap<Short, Class<? extends IMMsg>> map;
	private static final String DEFAULT_NAME = "immsg_id_content_map.properties";	
}
