/*
 * Fills the 20-byte control slot inside the command struct. getBytes returns a new array of Length
 * bytes, all zero, which IMMsgStruct copies in at its offset 4.
 */
package com.velratro.driveto.protocol;

public class IMUDPControlStruct implements IMMsg
{
	public static final int Length = 20;
	
	@Override
	public int getLength() 
	{
		return Length;
	}
	
	private short flag;
	private short ctl;
	private long objID;
	private int msgID;
	private int dwCheckTime;

	public IMUDPControlStruct()
	{
	}
	
	public IMUDPControlStruct( byte[] buff )
	{
	}


	@Override
	public byte[] getBytes() {
		byte[] buff = new byte[ Length ];
		return buff;
	}
}
