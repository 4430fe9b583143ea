package com.cyvilor.addressbook.packet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the address-book server. On the wire: an int length of what follows, the short
 * packet type, the version and country code as NetStrings, then the fields in the order added.
 * The reply comes back the same way (length, then the body RecvPacket reads).
 */
public class Request extends Packet
{
	public static final short GET_MYADDRESS = PacketType.IS_PT_GET_MYADDRESS;
	public static final short SET_MYADDRESS = PacketType.IS_PT_SET_MYADDRESS;
	public static final short GET_FRIENDADDRESS = PacketType.IS_PT_GET_FRIENDADDRESS;
	public static final short SET_FRIENDADDRESS = PacketType.IS_PT_SET_FRIENDADDRESS;
	public static final short GET_PUSHID = PacketType.IS_PT_GET_PUSHID;
	public static final short SET_PUSHID = PacketType.IS_PT_SET_PUSHID;
	public static final short SET_INFOSTR = PacketType.IS_PT_SET_INFOSTR;

	final List<Object> fields = new ArrayList<Object>();

	public Request(short packetType)
	{
		this.packetType = packetType;
	}

	public Request Add(String str)
	{
		fields.add(new NetString(str));
		return this;
	}

	public Request Add(boolean b)
	{
		fields.add(Boolean.valueOf(b));
		return this;
	}

	public Request Add(int i)
	{
		fields.add(Integer.valueOf(i));
		return this;
	}

	/**
	 * An int byte count, then the bytes; null goes as an empty array.
	 */
	public Request Add(byte[] data)
	{
		fields.add(data == null ? new byte[0] : data);
		return this;
	}

	@Override
	public ByteBuffer WritePacket()
	{
		NetString country = nsCountryCode;
		int size = 2 + nsVersion.GetSize() + country.GetSize();
		for (Object f : fields)
		{
			if (f instanceof NetString)
				size += ((NetString) f).GetSize();
			else if (f instanceof Boolean)
				size += 1;
			else if (f instanceof Integer)
				size += 4;
			else
				size += 4 + ((byte[]) f).length;
		}

		ByteBuffer bb = ByteBuffer.allocate(4 + size);
		bb.putInt(size);
		bb.putShort(packetType);
		nsVersion.Write(bb);
		country.Write(bb);
		for (Object f : fields)
		{
			if (f instanceof NetString)
				((NetString) f).Write(bb);
			else if (f instanceof Boolean)
				bb.put((byte) (((Boolean) f) ? 1 : 0));
			else if (f instanceof Integer)
				bb.putInt((Integer) f);
			else
			{
				bb.putInt(((byte[]) f).length);
				bb.put((byte[]) f);
			}
		}
		bb.flip();
		return bb;
	}
}
