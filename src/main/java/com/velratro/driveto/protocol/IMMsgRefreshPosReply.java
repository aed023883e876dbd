/*
 * Decodes a reply made of a 4-byte user count followed by that many 25-byte IMUserPos records. The
 * records are collected into listUser in buffer order.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

import java.util.ArrayList;
import java.util.List;

public class IMMsgRefreshPosReply implements IMMsg
{
	// 4 + nUserPosi * 25 
	public static final int Length = 4; 
	
	private int userCount;
	private List<IMUserPos> listUser = new ArrayList<IMUserPos>();
	
	public IMMsgRefreshPosReply( )
	{}
	
	public IMMsgRefreshPosReply( byte[] buff )
	{
		//0		-	3		nUserCount			int，之后紧跟着 nUserCount * 25 字节的 struct UserPosi 列表
		userCount = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes( buff, 4, 0, true) );
		//4 -		struct UserPosi[]	结构体，nUserCount个
		if( userCount > 0 )
		{
			// The loop is capped at the records the buffer actually holds; with 79 bytes, (79 - 4)
			// / 25 = 3, so a count of 5 yields 3 entries while getUserCount still reports 5.
			int available = Math.max( 0, ( buff.length - Length ) / IMUserPos.Length );
			int count = Math.min( userCount, available );
			for( int i = 0; i < count; i ++ )
			{
				// Record i starts at 4 + 25 * i, directly after the count field.
				IMUserPos user = new IMUserPos( ProtocolUtil.splitBytes( buff, IMUserPos.Length, IMUserPos.Length * i + Length, false) );
				listUser.add( user );
			}
		}
	}

	@Override
	public int getLength() 
	{
		return Length;
	}

	@Override
	public byte[] getBytes() 
	{
		return null;
	}
	
	public int getUserCount()
	{
		return this.userCount;
	}
	
	public List<IMUserPos> getListUser()
	{
		return this.listUser;
	}
}
