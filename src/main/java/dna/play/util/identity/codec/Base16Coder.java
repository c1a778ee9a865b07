package dna.play.util.identity.codec;

import java.util.HexFormat;

public class Base16Coder
{
	/**
	 * Two lower-case hex digits per byte.
	 */
	public static String encodeBytes(byte[] bytes)
	{
		return HexFormat.of().formatHex(bytes);
	}
}
