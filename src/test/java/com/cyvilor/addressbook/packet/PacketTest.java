package com.cyvilor.addressbook.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

	/**
	 * Writes each value as a 16-bit short, big-endian by ByteBuffer default, then flips so reading
	 * starts at 0; reply(-1005, -999) is 4 bytes.
	 */
	static ByteBuffer reply(int... shorts) {
		ByteBuffer bb = ByteBuffer.allocate(shorts.length * 2);
		for (int s : shorts)
			bb.putShort((short) s);
		bb.flip();
		return bb;
	}

	@Test
	public void errorRepliesFailAndNameTheirCode() {
		Request request = new Request(Request.SET_PUSHID);
		// A reply carrying the request's type succeeds; the negated type marks an error whose code
		// follows.
		assertTrue(request.RecvPacket(reply(1005)).bSucceed);
		int[] codes = { -1000, -999, -998, -997, -5 };
		String[] names = { "BUF_RECVOVER", "DB_SQL", "APP_VERSION", "SERVER_CHECK", "UnknowEroor" };
		for (int i = 0; i < codes.length; i++) {
			ShadowLog.clear();
			assertFalse(request.RecvPacket(reply(-1005, codes[i])).bSucceed);
			// The error name is the second PacketError line; a code outside the table (-5) logs
			// "UnknowEroor".
			assertEquals("ErrorType = " + names[i], ShadowLog.getLogsForTag("PacketError").get(1).msg);
		}
	}

	@Test
	public void packetTypeNames() {
		String[] names = { "GetMyAddress", "SetMyAddress", "GetFriendAddress", "SetFriendAddress", "GetPushId", "SetPushId", "SetInfoBinaray" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], Packet.getPacketType((short) (1000 + i)));
		assertEquals("Error", Packet.getPacketType((short) 0));
		assertEquals("Error", Packet.getPacketType((short) -1002));
		assertNull(Packet.getPacketType((short) 1007));
	}

	@Test
	public void setIsoTakesOnlyTwoLetterCodes() {
		Packet.SetISO("JP");
		// The three-letter code is ignored, so "JP" stays.
		Packet.SetISO("JPN");
		ByteBuffer bb = new Request(Request.GET_MYADDRESS).WritePacket();
		// Skips 6 bytes and one NetString to reach the ISO field.
		bb.position(6);
		new NetString(bb);
		assertEquals("JP", new NetString(bb).toString());
	}
}
