/*
 * Holds the 38-byte command struct that follows the 2-byte packet header: total length, a 20-byte
 * UDP control block, version, a 2-byte message id and two application ids. The byte[] constructor
 * decodes it from a slice starting at the struct's first byte, and getBytes encodes it in the same
 * order. IMPacket reads getMessageID and getTotalLength to choose and size the message body.
 * Offsets in the field comments count from the packet start, so they are 2 more than the offsets
 * used here.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.ProtocolUtil;

public class IMMsgStruct implements IMMsg
{
	/**
	 * 4 + 20 + 4 + 2 + 4 + 4 = 38.
	 */
	public static final int Length = 38;
	
	@Override
	public int getLength() 
	{
		return Length;
	}
	
	private int totalLength; // 2 - 5
	private IMUDPControlStruct udpControl; // 6 - 25	长度为20
	private int version; // 26 - 29
	private short messageID; // 30 - 31
	private int aPPMainID; // 32 - 35
	private int aPPSubID; // 36 - 39

	public IMMsgStruct()
	{
	}
	
	public IMMsgStruct( int totalLength, int version, short messageID, int aPPMainID, int aPPSubID )
	{
		this.totalLength = totalLength;
		// This constructor creates a new control block, so getBytes writes whatever 20 bytes
		// IMUDPControlStruct.getBytes returns.
		this.udpControl = new IMUDPControlStruct();
		this.version = version;
		this.messageID = messageID;
		this.aPPMainID = aPPMainID;
		this.aPPSubID = aPPSubID;
	}

	public IMMsgStruct( byte[] buff )
	{
		// The local offsets are 0, 4, 24, 28, 30 and 34, each being the previous one plus the
		// width just read; for example, 24 + 4 = 28, and 28 + 2 = 30 after the short.
		int sIndex = 0;
		totalLength = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes( buff, 4, sIndex, true ) ); // 2 - 5
		sIndex = 4;
		udpControl = new IMUDPControlStruct( ProtocolUtil.splitBytes( buff, IMUDPControlStruct.Length, sIndex, false ) ); // 6 - 25
		sIndex = 24;
		version = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes( buff, 4, sIndex, true ) ); // 26 - 29
		sIndex = 28;
		messageID = ProtocolUtil.bytesToShort( ProtocolUtil.splitBytes( buff, 2, sIndex, true ) ); // 30 - 31
		sIndex = 30;
		aPPMainID = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes( buff, 4, sIndex, true ) ); // 32 - 35
		sIndex = 34;
		aPPSubID = ProtocolUtil.bytesToInt( ProtocolUtil.splitBytes( buff, 4, sIndex, true ) ); // 36 - 39
	}
	

	public int getTotalLength() {
		return totalLength;
	}

	@Override
	public byte[] getBytes() 
	{
		byte[] buff = new byte[ Length ];
		int dstPos = 0;
		byte[] bytes = null;

		// 2 - 5
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( totalLength ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );

		// 6 - 25
		bytes = udpControl.getBytes();
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
		
		// 26 - 29
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( version ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
		
		// 30 - 31: only the two low-order bytes are written
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( messageID ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, 2 );
		
		// 32 - 35
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( aPPMainID ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
		
		// 36 - 39
		bytes = ProtocolUtil.reverseArray( ProtocolUtil.intToBytes( aPPSubID ) );
		dstPos = ProtocolUtil.arraycopy( bytes, buff, dstPos, bytes.length );
		
		return buff;
	}
	
	public int getVersion() {
		return version;
	}

	public short getMessageID() {
		return messageID;
	}

	public int getaPPMainID() {
		return aPPMainID;
	}

	public int getaPPSubID() {
		return aPPSubID;
	}
}
