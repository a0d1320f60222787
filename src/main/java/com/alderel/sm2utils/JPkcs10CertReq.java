/*
 * Builds an SM2 PKCS#10 request in two steps: makeSM2CertReqInfo gives the info to be signed, and
 * makeSM2Pkcs10String adds the SM2-with-SM3 algorithm and the caller's raw r||s, converted to DER,
 * then returns the request as Base64.
 */
package com.alderel.sm2utils;

import org.spongycastle.asn1.*;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.pkcs.*;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.*;
import org.spongycastle.asn1.x9.X9ObjectIdentifiers;
import org.spongycastle.util.Arrays;
import org.spongycastle.util.encoders.Base64;

public class JPkcs10CertReq {

	/** publicKey: the 64-byte X||Y of a point on sm2p256v1. */
	public CertificationRequestInfo makeSM2CertReqInfo(String dn, byte[] publicKey) {
		AlgorithmIdentifier algo = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
		// The 0x04 prefix marks the 65-byte uncompressed point; the attribute set is empty.
		return new CertificationRequestInfo(new X500Name(dn), new SubjectPublicKeyInfo(algo, Arrays.prepend(publicKey, (byte) 4)), new DERSet());
	}

	/** rs: the 64-byte SM2 signature of the info. */
	public String makeSM2Pkcs10String(CertificationRequestInfo info, byte[] rs) throws Exception {
		AlgorithmIdentifier algo = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
		return Base64.toBase64String(new CertificationRequest(info, algo, new DERBitString(JSm2Utils.toAsn1EncodeWithSM2Sign(rs))).getEncoded());
	}
}
