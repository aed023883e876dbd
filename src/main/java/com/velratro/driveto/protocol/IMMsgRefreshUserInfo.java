/*
 * Encodes a 9-byte request body from a session id, a user id and a data id byte, all supplied
 * through the constructor.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

/**
 * 更新用户信息
 */
public class IMMsgRefreshUserInfo implements IMMsg
{
	// 9
	public static final int Length = 9; 
	
	private int sID;
	private int userID;
	private byte dataId;
	
	public IMMsgRefreshUserInfo( )
	{
	}
	
	public IMMsgRefreshUserInfo( int sID, int userID, byte dataId )
	{
		this.sID = sID;
		this.userID = userID;
		this.dataId = dataId;
	}

	@Override
	public int getLength() 
	{
		return Length;
	}

	@Override
	public byte[] getBytes() 
	{
		// The session id goes at 0, the user id at 4 and dataId at 8. The two ints go through
		// reverseArray like the other encoders, and the id byte is copied as it is.
		byte[] buff = new byte[ Length ];
		int dstPos = 0;
		byte[] bytes = null;

		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( this.sID ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( this.userID ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		bytes = new byte[ 1 ];
		bytes[ 0 ] = this.dataId;
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		return buff;
	}
}
