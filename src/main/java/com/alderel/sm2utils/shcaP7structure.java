/*
 * Public, unchecked fields, read by encodeEnveloper and filled, all but cert, by decodeEnveloper.
 */
package com.alderel.sm2utils;

/**
 * A digital envelope: aymAlgoID 1 is SM2, else RSA; symAlgoID 11 is SM4; retcode 0 once built or decoded.
 */
public class shcaP7structure {
	public byte[] cert = null;
	public int aymAlgoID = 0;
	public byte[] symkeyCipher = null;
	public int symAlgoID = 0;
	public byte[] cipherText = null;
	public int retcode = -1;
}
