/*
 * Tests the wire codec without a server. Frames are built by hand in little-endian order and
 * parsed through IMPacket, and outgoing messages are serialised and read back field by field. The
 * ProtocolUtil byte helpers are round-tripped. frame() fixes the layout every parsing test relies
 * on: 40 header bytes before the body and two tail bytes after it, so a frame is always 42 bytes
 * longer than its body.
 */
package com.velratro.driveto.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.velratro.driveto.util.Common;
import com.velratro.driveto.util.ProtocolUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/** The wire format: frame, little-endian fields, the message map and the length checks. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	/** A frame as the server sends it: header, length, control block, ids, body, tail. */
	private static byte[] frame(int command, byte[] body, int declaredLength) {
		ByteBuffer p = ByteBuffer.allocate(42 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		// The int at offset 2 is the declared total length, passed in separately so the length
		// checks can be given wrong values; offsets 6 to 25 stay zero.
		p.put((byte) 1).put((byte) 1).putInt(declaredLength).position(26);
		p.putInt(1).putShort((short) command).putInt(1).putInt(1).put(body).put((byte) 4).put((byte) 4);
		return p.array();
	}

	@Test
	public void outgoingPacketIsFramedWithLittleEndianFields() {
		IMMsgLoginHeartBeat beat = new IMMsgLoginHeartBeat(0x01020304, 7);
		byte[] b = new IMPacket(new IMMsgStruct(beat.getLength() + 42, 1, (short) 0x0003, 1, 1), beat).getBytes();
		// The heartbeat body is two ints, so 42 + 8 = 50 bytes: first int at 40, second at 44,
		// tail at 48.
		assertEquals(50, b.length);
		ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x0101, in.getShort(0));
		assertEquals(50, in.getInt(2));
		assertEquals(1, in.getInt(26));
		assertEquals(0x0003, in.getShort(30));
		assertEquals(0x01020304, in.getInt(40));
		assertEquals(7, in.getInt(44));
		assertEquals(0x0404, in.getShort(48));
		// Copies IMMsgStruct.Length bytes starting at offset 2, unreversed, and rebuilds the
		// struct from them.
		IMMsgStruct back = new IMMsgStruct(ProtocolUtil.splitBytes(b, IMMsgStruct.Length, 2, false));
		assertEquals(50, back.getTotalLength());
		assertEquals(0x0003, back.getMessageID());
	}

	@Test
	public void incomingMessagesAreBuiltByTheirId() {
		// Body layout: result byte at 0, user id at 1, name from 5, phone from 9, an int at 20,
		// four address bytes from 24, port at 28; the declared 73 is 42 + 31.
		ByteBuffer body = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
		body.put(0, (byte) 1).putInt(1, 42).put(5, (byte) 'L').put(6, (byte) 'i');
		body.put(9, "13800138000".getBytes());
		body.putInt(20, 3).put(24, (byte) 127).put(27, (byte) 1).putShort(28, (short) 9000);
		IMMsgLoginReply reply = (IMMsgLoginReply) new IMPacket(frame(0x1001, body.array(), 73)).getMsg();
		assertEquals(1, reply.getRes());
		assertEquals(42, reply.getUserId());
		assertEquals("Li", reply.getName());
		assertEquals("13800138000", reply.getPhone());
		assertEquals(3, reply.getImId());
		assertEquals("127.0.0.1", Common.ipInt2String(reply.getAddress()));
		assertEquals(9000, reply.getPort());

		// Ids are hex strings parsed with radix 16, each paired with the simple class name
		// IMMsgHelper must return.
		String[][] map = { { "1002", "IMMsgRegToIMServerReply" }, { "1003", "IMMsgLoginHeartBeatReply" },
				{ "1004", "IMMsgLogStateNotify" }, { "1012", "IMMsgUserPosChangeNotify" },
				{ "1013", "IMMsgRefreshPosReply" }, { "1014", "IMMsgPosNoServiceNotify" },
				{ "1022", "IMMsgClientOrderNotify" }, { "1024", "IMMsgOrderStateChangeNotify" } };
		for (String[] m : map) {
			assertEquals(m[1], IMMsgHelper.getInstance().getClassByMsgId(Short.parseShort(m[0], 16)).getSimpleName());
		}
	}

	@Test
	public void badLengthsAndUnknownIdsGiveNoMessage() {
		// A one-byte body makes a 43-byte frame, so a declared 99 or 40 gives null and only 43
		// gives a message; 0x7777 fails for having no class in the map.
		assertNull(new IMPacket(frame(0x1003, new byte[1], 99)).getMsg());
		assertNull(new IMPacket(frame(0x1003, new byte[1], 40)).getMsg());
		assertNull(new IMPacket(frame(0x7777, new byte[1], 43)).getMsg());
		assertSame(IMMsgLoginHeartBeatReply.class, new IMPacket(frame(0x1003, new byte[1], 43)).getMsg().getClass());
	}

	@Test
	public void refreshReplyReadsOnlyTheRecordsThatFit() {
		// The count claims 3 users but only two 25-byte records follow it, so the parser must stop
		// at two instead of reading past the end.
		ByteBuffer body = ByteBuffer.allocate(4 + 25 * 2).order(ByteOrder.LITTLE_ENDIAN);
		body.putInt(0, 3);
		// Within a record: id at +0, a byte at +4, latitude at +9, longitude at +17; the second
		// record starts at 29.
		body.putInt(4, 11).put(8, (byte) 0).putDouble(13, 31.5).putDouble(21, 121.25);
		body.putInt(29, 12).putDouble(38, -33.75).putDouble(46, 151.5);
		IMMsgRefreshPosReply reply = new IMMsgRefreshPosReply(body.array());
		assertEquals(3, reply.getUserCount());
		assertEquals(2, reply.getListUser().size());
		assertEquals(11, reply.getListUser().get(0).getUserID());
		assertEquals(121.25, reply.getListUser().get(0).getLon(), 0);
		assertEquals(-33.75, reply.getListUser().get(1).getLat(), 0);
	}

	@Test
	public void byteConversionsRoundTripSignedValues() {
		for (double d : new double[] { -121.4737, 0.1, 31.2304e10 }) {
			assertEquals(d, ProtocolUtil.bytesToDouble(ProtocolUtil.doubleToBytes(d)), 0);
		}
		assertEquals(-2, ProtocolUtil.bytesToShort(ProtocolUtil.shortToBytes((short) -2)));
		assertEquals(-123456789, ProtocolUtil.bytesToInt(ProtocolUtil.intToBytes(-123456789)));
		// Takes 4 bytes from offset 1, {1, 2, 3, 4}, and true returns them reversed.
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, ProtocolUtil.splitBytes(new byte[] { 9, 1, 2, 3, 4 }, 4, 1, true));
		byte[] dst = new byte[6];
		// The 3 is a field width: the two source bytes land at offsets 1 and 2, offset 3 stays
		// zero as padding, and the return is 1 + 3 = 4.
		assertEquals(4, ProtocolUtil.arraycopy(new byte[] { 5, 6 }, dst, 1, 3));
		assertArrayEquals(new byte[] { 0, 5, 6, 0, 0, 0 }, dst);
	}

	@Test
	public void namesGoOutInGb2312() {
		// Two characters encode to four GB2312 bytes, so the name field spans 24 to 28 in the
		// state change and 25 to 29 in the order.
		byte[] name = "张三".getBytes(Charset.forName("GB2312"));
		byte[] state = new IMMsgOrderStateChange(1, 2, 3, (byte) 0, "13800138000", "张三", 31.2, 121.4, (byte) 5)
				.getBytes();
		assertArrayEquals(name, Arrays.copyOfRange(state, 24, 28));
		byte[] order = new IMMsgClientOrder(2, 3, (byte) 1, 31.2, 121.4, 5, "张三", "13800138000", "b", "m").getBytes();
		assertArrayEquals(name, Arrays.copyOfRange(order, 25, 29));
	}
}
