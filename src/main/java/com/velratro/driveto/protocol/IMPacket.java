/*
 * Frames a message as header, command struct, body and tail, and splits a received buffer back
 * into those parts. Outgoing packets are built from a command and a message and serialized by
 * getBytes. Incoming packets are parsed by the byte[] constructor, which decodes the command
 * struct first because its message id and total length decide how the body is read. The header and
 * tail are new default instances rather than being read from the buffer.
 */
package com.velratro.driveto.protocol;

import com.velratro.driveto.util.LogHelper;
import com.velratro.driveto.util.ProtocolUtil;

import java.lang.reflect.Constructor;

public class IMPacket 
{
	private IMMsgHeader header = new IMMsgHeader();
	private IMMsgStruct command;
	private IMMsg msg;
	private IMMsgTail tail;
	
	public IMPacket( IMMsgStruct command, IMMsg msg )
	{
		this.command = command;
		this.msg = msg;
		
		this.tail = new IMMsgTail();
	}


	public IMPacket( byte[] buff )
	{
		/*
		 * 0 - 1		header
		 * 2 - 39		command struct IMMsgStruct
		 * 40 - n		message body, parsed by message id
		 * last 2 bytes	tail
		 */
		command = new IMMsgStruct( ProtocolUtil.splitBytes( buff, IMMsgStruct.Length, IMMsgHeader.Length, false ) );  
		// parseMsg returns null for an unmapped id, an out-of-range length or a failed
		// constructor, so getMsg can return null on a parsed packet.
		msg = parseMsg( command, buff );
		tail = new IMMsgTail();
	}

	public byte[] getBytes()
	{ 
		// The buffer size is the sum of each part's getLength, and each getBytes result is copied
		// at the running offset; for example, a 25-byte body gives 2 + 38 + 25 + 2 = 67 bytes.
		int headerLength = header.getLength();
		int commandLength = command.getLength();
		int msgLength = msg.getLength();
		int tailLength = tail.getLength();
		
		// header + command + msg + tail
		byte[] buff = new byte[ headerLength + commandLength + msgLength + tailLength ];
	
		System.arraycopy( header.getBytes(), 0, buff, 0, headerLength );
		System.arraycopy( command.getBytes(), 0, buff, headerLength, commandLength );
		System.arraycopy( msg.getBytes(), 0, buff, headerLength + commandLength, msgLength );
		System.arraycopy( tail.getBytes(), 0, buff, headerLength + commandLength + msgLength, tailLength );
		return buff;
	}

	public IMMsgHeader getHeader() {
		return header;
	}

	public IMMsgStruct getCommand() {
		return command;
	}

	public IMMsg getMsg() {
		return msg;
	}

	public IMMsgTail getTail() {
		return tail;
	}
	
	private void dealPicket( short cmd, byte[] buff )
	{
		// message body starts after the 2-byte header and the command struct
		int sIndex = IMMsgHeader.Length + IMMsgStruct.Length;
		switch ( cmd )
		{
			case IMCommand.IM_LoginReply:
				msg = new IMMsgLoginReply( ProtocolUtil.splitBytes( buff, IMMsgLoginReply.Length, sIndex, false ) );
				break;
			case IMCommand.IM_RegToIMServerReply:
				msg = new IMMsgRegToIMServerReply( ProtocolUtil.splitBytes( buff, IMMsgRegToIMServerReply.Length, sIndex, false ) );
				break;
			case IMCommand.IM_LoginHeartBeatReply:
				msg = new IMMsgLoginHeartBeatReply( ProtocolUtil.splitBytes( buff, IMMsgLoginHeartBeatReply.Length, sIndex, false ) );
				break;
			case IMCommand.IM_RefreshPosReply:
				msg = new IMMsgRefreshPosReply( ProtocolUtil.splitBytes( buff, IMMsgRefreshPosReply.Length, sIndex, false ) );
				break;
			default:
				break;
		}
	}

	private IMMsg parseMsg( IMMsgStruct struct, byte[] buff)
	{
		short cmd = struct.getMessageID();
		int totalLength = struct.getTotalLength();
		// message body starts after the 2-byte header and the command struct
		int sIndex = IMMsgHeader.Length + IMMsgStruct.Length;
		IMMsg msg;
		// The class is looked up by message id and instantiated reflectively through its byte[]
		// constructor, so every mapped message class needs one.
		Class<? extends IMMsg> clz = IMMsgHelper.getInstance().getClassByMsgId( cmd );
		if (clz == null) {
			LogHelper.addLog("no class mapping for msgId:" + cmd  );
			msg = null;
		} else {
			// totalLength minus header (2), command struct (38) and tail (2)
			int msgContentLength = totalLength - IMMsgHeader.Length - IMMsgStruct.Length - IMMsgTail.Length;
			// This rejects a negative body length or one running past the buffer end; for example,
			// totalLength 67 gives 67 - 42 = 25 body bytes, which needs at least 2 + 38 + 25 = 65
			// bytes in buff.
			if ( msgContentLength < 0 || msgContentLength > buff.length - sIndex ) {
				LogHelper.addLog("invalid message length:" + totalLength + " for msgId:" + cmd );
				return null;
			}
			try {
				byte[] bytes = ProtocolUtil.splitBytes( buff, msgContentLength, sIndex , false );
				Constructor<? extends IMMsg> c = clz.getDeclaredConstructor( byte[].class );
				msg = c.newInstance( bytes );
			} catch (Exception e) {
				// Reflection or constructor failures are printed and turn into a null message
				// instead of propagating to the caller.
				e.printStackTrace();
				msg = null;
			}
		}
		return msg;
	}
}
