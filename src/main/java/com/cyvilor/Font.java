package com.cyvilor;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Glyph buffers that text rendering hands to the GL textures; they are void once the GL context
 * is recreated.
 */
public class Font {
	static ArrayList<ByteBuffer> buffers = new ArrayList<ByteBuffer>();

	public static void invalidateAllFontBuffers()
	{
		synchronized(buffers)
		{
			buffers.clear();
		}
	}
}
