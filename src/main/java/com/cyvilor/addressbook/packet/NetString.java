package com.cyvilor.addressbook.packet;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A string as it goes over the wire: a short byte count, then the UTF-8 bytes. A null string is
 * sent as an empty one.
 */
public class NetString
{
	static final Charset UTF8 = Charset.forName("UTF-8");

	final byte[] bytes;

	public NetString(String str)
	{
		bytes = (str == null ? "" : str).getBytes(UTF8);
	}

	/**
	 * Reads one string at the buffer's position and moves past it.
	 */
	public NetString(ByteBuffer bb)
	{
		int length = bb.getShort() & 0xFFFF;
		bytes = new byte[length];
		bb.get(bytes);
	}

	public int GetSize()
	{
		return 2 + bytes.length;
	}

	public void Write(ByteBuffer bb)
	{
		bb.putShort((short) bytes.length);
		bb.put(bytes);
	}

	@Override
	public String toString()
	{
		return new String(bytes, UTF8);
	}
}
