/*
 * Supplies the symmetric and packaging half of a digital envelope: random key bytes, JCE cipher
 * calls, and DER PKCS#7 EnvelopedData that is built from, or parsed into, a shcaP7structure. The
 * static block registers AlderelJCE when the class is initialized, so SM4 under that provider name
 * works only once this class has been loaded. encodeEnveloper does no cryptography itself: the
 * caller supplies the recipient certificate, the encrypted symmetric key and the encrypted
 * content. Public methods print any caught exception and report failure as null, or as retcode -1
 * in decodeEnveloper.
 */
package com.alderel;

import java.security.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alderel.sm2utils.shcaP7structure;

import org.spongycastle.asn1.*;
import org.spongycastle.asn1.cms.*;
import org.spongycastle.asn1.gm.GMObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.Certificate;

public class javasafeengine {

	/**
	 * encodeEnveloper writes this as the content cipher and decodeEnveloper matches it, so a round
	 * trip gives symAlgoID 11.
	 */
	private static final ASN1ObjectIdentifier K_OID_SM4 = new ASN1ObjectIdentifier("1.2.156.10197.1.104");

	static {
		// AlderelJCE hands SM4 (ECB, PKCS#7 padding) on to spongycastle.
		Security.addProvider(new Provider("AlderelJCE", 1.0, "SM4 of spongycastle") {
			{
				put("Cipher.SM4", "org.spongycastle.jcajce.provider.symmetric.SM4$ECB");
			}
		});
	}

	/**
	 * A negative len throws here, outside the try, instead of giving null.
	 */
	public byte[] random(int len, String algorithm, String provider) {
		byte[] b = new byte[len];
		try {
			SecureRandom.getInstance(algorithm, provider).nextBytes(b);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return b;
	}

	public byte[] encrypt(byte[] data, byte[] key, String algorithm, String provider) {
		return crypt(Cipher.ENCRYPT_MODE, data, key, algorithm, provider);
	}

	public byte[] decrypt(byte[] data, byte[] key, String algorithm, String provider) {
		return crypt(Cipher.DECRYPT_MODE, data, key, algorithm, provider);
	}

	/**
	 * The key is labelled with the whole algorithm string and no IV is given, so the
	 * transformation must need none, as the ECB mapped above does; a wrong key length or bad
	 * padding gives null.
	 */
	private byte[] crypt(int mode, byte[] data, byte[] key, String algorithm, String provider) {
		try {
			Cipher c = Cipher.getInstance(algorithm, provider);
			c.init(mode, new SecretKeySpec(key, algorithm));
			return c.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The DER PKCS#7 EnvelopedData of p7, for the one recipient of p7.cert.
	 */
	public byte[] encodeEnveloper(shcaP7structure p7) {
		try {
			Certificate cert = Certificate.getInstance(p7.cert);
			// Only 1 selects the SM2 encryption OID; every other value is written as
			// rsaEncryption.
			AlgorithmIdentifier keyAlgo = new AlgorithmIdentifier(p7.aymAlgoID == 1 ? GMObjectIdentifiers.sm2encrypt : PKCSObjectIdentifiers.rsaEncryption);
			RecipientInfo ri = new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(new IssuerAndSerialNumber(cert.getIssuer(),
					cert.getSerialNumber().getValue())), keyAlgo, new DEROctetString(p7.symkeyCipher)));
			// The content algorithm is always K_OID_SM4 with no parameters, whatever symAlgoID
			// holds.
			EncryptedContentInfo eci = new EncryptedContentInfo(CMSObjectIdentifiers.data, new AlgorithmIdentifier(K_OID_SM4), new DEROctetString(p7.cipherText));
			EnvelopedData ed = new EnvelopedData(null, new DERSet(ri), eci, (ASN1Set) null);
			return new ContentInfo(CMSObjectIdentifiers.envelopedData, ed).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * retcode stays -1 when p7data does not decode.
	 */
	public shcaP7structure decodeEnveloper(byte[] p7data) {
		// If a later step fails, the fields set before it keep their values, so check retcode
		// before reading any of them; cert is never filled.
		shcaP7structure p7 = new shcaP7structure();
		try {
			EnvelopedData ed = EnvelopedData.getInstance(ContentInfo.getInstance(p7data).getContent());
			KeyTransRecipientInfo ri = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(0)).getInfo());
			p7.aymAlgoID = GMObjectIdentifiers.sm2encrypt.equals(ri.getKeyEncryptionAlgorithm().getAlgorithm()) ? 1 : 0;
			p7.symkeyCipher = ri.getEncryptedKey().getOctets();
			EncryptedContentInfo eci = ed.getEncryptedContentInfo();
			p7.symAlgoID = K_OID_SM4.equals(eci.getContentEncryptionAlgorithm().getAlgorithm()) ? 11 : 0;
			p7.cipherText = eci.getEncryptedContent().getOctets();
			p7.retcode = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p7;
	}
}
