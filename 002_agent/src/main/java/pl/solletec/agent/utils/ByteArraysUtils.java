/*
 * Converts between Java integer types and fixed-size byte arrays through ByteBuffer, little-endian
 * unless a ByteOrder is given. Each one-argument method forwards to its two-argument form with
 * ByteOrder.LITTLE_ENDIAN. The ByteArray2* readers require an exact length of 8, 4 or 2 and throw
 * IllegalArgumentException otherwise. The Bytes2* readers accept any array up to the type's width
 * and always read it little-endian.
 */
package pl.solletec.agent.utils;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Użyteczne narzędzia służące między innymi do konwersji tablic bajtów na wiele formatów i na odwrót.
 */
public final class ByteArraysUtils {
	
	public static final byte[] BigInteger2ByteArray(BigInteger bigInteger) {
		return BigInteger2ByteArray(bigInteger, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Only the low 64 bits survive, through longValue(), so values outside the long range wrap;
	 * for example 2^64+5 yields the same 8 bytes as 5.
	 */
	public static final byte[] BigInteger2ByteArray(BigInteger bigInteger, ByteOrder byteOrder) {
		return Long2ByteArray(bigInteger.longValue(), byteOrder);
	}

	public static final byte[] Long2ByteArray(long value) {
		return Long2ByteArray(value, ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * The buffer wraps the array, so putLong fills the returned array directly; in little-endian
	 * order 1L becomes 01 00 00 00 00 00 00 00.
	 */
	public static final byte[] Long2ByteArray(long value, ByteOrder byteOrder) {
		byte[] bytes = new byte[8];
		ByteBuffer b = ByteBuffer.wrap(bytes);
		b.order(byteOrder);
		b.putLong(value);
		return bytes;
	}
	
	public static final byte[] Int2ByteArray(int value) {
		return Int2ByteArray(value, ByteOrder.LITTLE_ENDIAN);
	}
	
	public static final byte[] Int2ByteArray(int value, ByteOrder byteOrder) {
		byte[] bytes = new byte[4];
		ByteBuffer b = ByteBuffer.wrap(bytes);
		b.order(byteOrder);
		b.putInt(value);
		return bytes;
	}
	
	public static final byte[] Short2ByteArray(short value) {
		return Short2ByteArray(value, ByteOrder.LITTLE_ENDIAN);
	}

	public static final byte[] Short2ByteArray(short value, ByteOrder byteOrder) {
		byte[] bytes = new byte[2];
		ByteBuffer b = ByteBuffer.wrap(bytes);
		b.order(byteOrder);
		b.putShort(value);
		return bytes;
	}
	
	public static final BigInteger ByteArray2BigInteger(byte[] bytes) throws IllegalArgumentException {
		return ByteArray2BigInteger(bytes, ByteOrder.LITTLE_ENDIAN );
	}
	
	/**
	 * The result always lies in the signed long range because it goes through getLong, so eight
	 * 0xFF bytes give -1, not 2^64-1.
	 */
	public static final BigInteger ByteArray2BigInteger(byte[] bytes, ByteOrder byteOrder) throws IllegalArgumentException {
		if( bytes != null && bytes.length == 8 ) {
			ByteBuffer b = ByteBuffer.wrap(bytes);
			b.order(byteOrder);
			return BigInteger.valueOf(b.getLong());
		} else {
			throw new IllegalArgumentException(bytes != null ? "bytes.length="+bytes.length : "bytes=null");
		}
	}

	public static final long ByteArray2Long(byte[] bytes) throws IllegalArgumentException {
		return ByteArray2Long(bytes, ByteOrder.LITTLE_ENDIAN);
	}
	
	public static final long ByteArray2Long(byte[] bytes, ByteOrder byteOrder) throws IllegalArgumentException {
		if( bytes != null && bytes.length == 8 ) {
			ByteBuffer b = ByteBuffer.wrap(bytes);
			b.order(byteOrder);
			return b.getLong();
		} else {
			throw new IllegalArgumentException(bytes != null ? "bytes.length="+bytes.length : "bytes=null");
		}
	}

	public static final int ByteArray2Int(byte[] bytes) throws IllegalArgumentException {
		return ByteArray2Int(bytes, ByteOrder.LITTLE_ENDIAN);
	}
	
	public static final int ByteArray2Int(byte[] bytes, ByteOrder byteOrder) throws IllegalArgumentException {
		if( bytes != null && bytes.length == 4 ) {
			ByteBuffer b = ByteBuffer.wrap(bytes);
			b.order(byteOrder);
			return b.getInt();
		} else {
			throw new IllegalArgumentException(bytes != null ? "bytes.length="+bytes.length : "bytes=null" );
		}
	}

	public static final short ByteArray2Short(byte[] bytes) throws IllegalArgumentException {
		return ByteArray2Short(bytes, ByteOrder.LITTLE_ENDIAN);
	}
	
	public static final short ByteArray2Short(byte[] bytes, ByteOrder byteOrder) throws IllegalArgumentException {
		if( bytes != null && bytes.length == 2 ) {
			ByteBuffer b = ByteBuffer.wrap(bytes);
			b.order(byteOrder);
			return b.getShort();
		} else {
			throw new IllegalArgumentException(bytes != null ? "bytes.length="+bytes.length : "bytes=null" );
		}
	}
	
	/**
	 * Builds the value from byte 0 upward, shifting byte i left by i*8 bits, with each byte masked
	 * to 0..255 so it is not sign-extended. For example {0x01, 0x02} gives 513, an empty array
	 * gives 0, and a fourth byte of 0x80 or more makes the result negative.
	 */
	public static final int Bytes2Int(byte[] bytes) throws IllegalArgumentException {
		if( bytes.length <= 4 ) {
			int val = 0;
			for( int i=0; i<bytes.length; i++ ) {
				val += (bytes[i]&0xFF) << (i*8);
			}
			return val;
		} else {
			throw new IllegalArgumentException(bytes != null ? "bytes.length="+bytes.length : "bytes=null" );
		}
	}
	
	/**
	 * Same little-endian sum as Bytes2Int, but the compound += narrows each step to short, so
	 * {0xFF, 0xFF} yields -1.
	 */
	public static final short Bytes2Short(byte[] bytes) throws IllegalArgumentException {
		if( bytes.length <= 2 ) {
			short val = 0;
			for( int i=0; i<bytes.length; i++ ) {
				val += (bytes[i]&0xFF) << (i*8);
			}
			return val;
		} else {
			throw new IllegalArgumentException(bytes != null ? "bytes.length="+bytes.length : "bytes=null" );
		}
	}
	
	public static final long Bytes2Long(byte[] bytes) throws IllegalArgumentException {
		if( bytes.length <= 8 ) {
			long val = 0;
			for( int i=0; i<bytes.length; i++ ) {
				// The (long) cast before the shift is needed because an int shift uses its
				// distance modulo 32, which would put bytes 4 to 7 back over bytes 0 to 3.
				val += ((long)(bytes[i]&0xFF)) << (i*8);
			}
			return val;
		} else {
			throw new IllegalArgumentException(bytes != null ? "bytes.length="+bytes.length : "bytes=null" );
		}
	}
}
