/*
 * Base for protocol packets. Each subclass builds its outgoing bytes through WritePacket, and
 * RecvPacket reads the reply's leading short packet type. A positive type means success. Zero or a
 * negative type is followed by a short error code, which ShowErrorCode logs. The version and
 * country code are kept both as strings and as static NetString copies that SetISO keeps in step.
 * getPacketType and bytesToHexString only produce text for logging.
 */
package com.cyvilor.addressbook.packet;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Formatter;

public abstract class Packet {
	/**
	 * Since getClass() runs on the instance, TAG is the concrete subclass's simple name, not
	 * "Packet".
	 */
	final String TAG = getClass().getSimpleName();

	static final String version = "1.0.1";
	static String CountryCode = "KR";
	static final NetString nsVersion = new NetString(version);
	static NetString nsCountryCode = new NetString(CountryCode);

	/**
	 * Only two-character codes are accepted; any other length leaves both CountryCode and
	 * nsCountryCode unchanged, and a null code throws NullPointerException.
	 */
	public static void SetISO(String code) {
		if (code.length() == 2) {
			CountryCode = code;
			nsCountryCode = new NetString(CountryCode);
		}
	}

	public abstract class ResponsePrototype {
		public boolean bSucceed;
	}
	public class Response extends ResponsePrototype {
		public Response(boolean bSucceed) {
			this.bSucceed = bSucceed;
		}
	}

	protected short packetType;
	public abstract ByteBuffer WritePacket();
	/**
	 * Reads from bb's current position: two bytes on success, four on failure, leaving bb just
	 * past them. For example, a type of -1 followed by -998 returns a failed Response and logs
	 * APP_VERSION.
	 */
	public ResponsePrototype RecvPacket(ByteBuffer bb) {
		short recvPacketType = bb.getShort();
		Log.v(TAG, "RecvPacket " + getPacketType(recvPacketType));
		if (recvPacketType > 0) {
			return new Response(true);
		} else {
			short error_type = bb.getShort();
			ShowErrorCode(error_type);
			return new Response(false);
		}
	}

	class ErrorType {
		static final short IS_E_BUF_RECVOVER = -1000;
		static final short IS_E_DB_SQL = -999;

		static final short IS_E_APP_VERSION = -998;
		static final short IS_E_SERVER_CHECK = -997;
	}
	/**
	 * The raw code is always logged as a warning first, then its name as an error; codes outside
	 * the four constants fall to the default branch.
	 */
	void ShowErrorCode(short error_type) {
		Log.w("PacketError", "ErrorCode = " + error_type);
		switch (error_type) {
			case ErrorType.IS_E_BUF_RECVOVER:
				Log.e("PacketError", "ErrorType = BUF_RECVOVER");
				break;
			case ErrorType.IS_E_DB_SQL:
				Log.e("PacketError", "ErrorType = DB_SQL");
				break;
			case ErrorType.IS_E_APP_VERSION:
				Log.e("PacketError", "ErrorType = APP_VERSION");
				break;
			case ErrorType.IS_E_SERVER_CHECK:
				Log.e("PacketError", "ErrorType = SERVER_CHECK");
				break;
			default:
				Log.e("PacketError", "ErrorType = UnknowEroor");
				break;
		}
	}

	class PacketType {

		static final short IS_PT_GET_MYADDRESS = 1000;
		static final short IS_PT_SET_MYADDRESS = 1001;
		static final short IS_PT_GET_FRIENDADDRESS = 1002;
		static final short IS_PT_SET_FRIENDADDRESS = 1003;
		static final short IS_PT_GET_PUSHID = 1004;
		static final short IS_PT_SET_PUSHID = 1005;
		static final short IS_PT_SET_INFOSTR = 1006;


	}
	/**
	 * Zero or negative gives "Error"; a positive value outside the seven constants returns null,
	 * which RecvPacket's log line prints as "null".
	 */
	public static String getPacketType(short packettype) {
		String sProtocolName = null;
		if (packettype <= 0) {
			sProtocolName = "Error";
		} else {
			switch (packettype) {
				case PacketType.IS_PT_GET_MYADDRESS:
					sProtocolName = "GetMyAddress";
					break;
				case PacketType.IS_PT_SET_MYADDRESS:
					sProtocolName = "SetMyAddress";
					break;
				case PacketType.IS_PT_GET_FRIENDADDRESS:
					sProtocolName = "GetFriendAddress";
					break;
				case PacketType.IS_PT_SET_FRIENDADDRESS:
					sProtocolName = "SetFriendAddress";
					break;
				case PacketType.IS_PT_GET_PUSHID:
					sProtocolName = "GetPushId";
					break;
				case PacketType.IS_PT_SET_PUSHID:
					sProtocolName = "SetPushId";
					break;
				case PacketType.IS_PT_SET_INFOSTR:
					sProtocolName = "SetInfoBinaray";
					break;
			}
		}
		return sProtocolName;
	}

	/**
	 * Each byte becomes two lowercase hex digits, with negatives taken as unsigned, so {0x0A, -1}
	 * gives "0aff" and an empty array gives "".
	 */
	public static String bytesToHexString (byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		Formatter formatter = new Formatter(sb);
		for (byte b : bytes) formatter.format("%02x", b);
		return sb.toString();
	}
}
