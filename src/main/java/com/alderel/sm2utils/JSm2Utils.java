/*
 * Converts SM2 signatures and ciphers between raw byte layouts at fixed offsets and DER SEQUENCEs
 * of INTEGERs and OCTET STRINGs; the offsets assume 32-byte coordinates and a 32-byte C3.
 */
package com.alderel.sm2utils;

import java.math.BigInteger;

import org.spongycastle.asn1.*;
import org.spongycastle.util.*;

public class JSm2Utils {

	/** 64-byte r||s to DER. */
	public static byte[] toAsn1EncodeWithSM2Sign(byte[] rs) {
		return der(integer(rs, 0, 32), integer(rs, 32, 64));
	}

	/** Raw SM2 cipher 0x04||X||Y||C2||C3 to GM/T 0009 DER: SEQUENCE { x, y, C3, C2 }. */
	public static byte[] toAsn1EncodeWithSM2Cipher(byte[] raw) {
		// C3 is the last 32 bytes and C2 lies between offset 65 and c3: a 104-byte input with a
		// 7-byte C2 gives c3 = 72, so C2 is bytes 65 to 71.
		int c3 = raw.length - 32;
		return der(integer(raw, 1, 33), integer(raw, 33, 65), new DEROctetString(Arrays.copyOfRange(raw, c3, raw.length)),
				new DEROctetString(Arrays.copyOfRange(raw, 65, c3)));
	}

	/** GM/T 0009 DER back to the raw form. */
	public static byte[] toAsn1DecodeWithSM2Cipher(byte[] der) {
		ASN1Sequence s = ASN1Sequence.getInstance(der);
		// Padding to 32 bytes restores the leading zero bytes that the DER INTEGER dropped.
		byte[] x = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(0)).getValue());
		byte[] y = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(s.getObjectAt(1)).getValue());
		byte[] c2 = ASN1OctetString.getInstance(s.getObjectAt(3)).getOctets();
		return Arrays.prepend(Arrays.concatenate(x, y, c2, ASN1OctetString.getInstance(s.getObjectAt(2)).getOctets()), (byte) 4);
	}

	private static ASN1Integer integer(byte[] b, int from, int to) {
		return new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(b, from, to)));
	}

	private static byte[] der(ASN1Encodable... items) {
		try {
			return new DERSequence(items).getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
