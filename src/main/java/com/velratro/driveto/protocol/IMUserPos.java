package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * One 25-byte user record of IMMsgRefreshPosReply: user id (4), role (1), name (4), lat (8) and
 * lon (8), laid out like IMMsgUserPosChangeNotify.
 */
public class IMUserPos implements Serializable
{
	private int userID;
	private byte roleId;
	private double lat;
	private double lon;
	private String name;

	public IMUserPos( byte[] buff )
	{
		userID = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes( buff, 4, 0, true ) );
		roleId = buff[ 4 ];
		lat = ProtocolUtil.bytesToDouble( ProtocolUtil.splitBytes( buff, 8, 9, true ) );
		lon = ProtocolUtil.bytesToDouble( ProtocolUtil.splitBytes( buff, 8, 17, true ) );
		try
		{
			name = new String( ProtocolUtil.splitBytes( buff, 4, 5, false ), "gb2312" ).trim();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	public int getUserID() {
		return userID;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public String getName() {
		return name;
	}
}
