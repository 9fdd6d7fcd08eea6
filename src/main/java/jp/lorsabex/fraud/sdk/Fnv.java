package jp.lorsabex.fraud.sdk;

import java.math.BigInteger;

/**
 * FNV (Fowler-Noll-Vo) hash.
 */
public class Fnv {
	private static final BigInteger INIT32 = new BigInteger("811c9dc5", 16);
	private static final BigInteger PRIME32 = new BigInteger("01000193", 16);
	private static final BigInteger MOD32 = BigInteger.ONE.shiftLeft(32);

	/**
	 * 32-bit FNV-1a: xor each byte into the hash, then multiply by the FNV prime (mod 2^32).
	 */
	public BigInteger fnv1a_32(byte[] data) {
		BigInteger hash = INIT32;
		for (byte b : data) {
			hash = hash.xor(BigInteger.valueOf(b & 0xff));
			hash = hash.multiply(PRIME32).mod(MOD32);
		}
		return hash;
	}
}
