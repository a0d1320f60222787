/*
 * Checks the SDK against independent spongycastle and JCA code: requests are parsed and their
 * signatures verified with their own public keys, a throwaway CA issues certificates, and
 * envelopes are built on one side and opened on the other. The @Before method scans and then
 * connects with PIN, while the two callbacks record the connection state in state and the device
 * name in found. Failures are expected to show as null, -1, false or an empty string.
 */
package com.alderel.jshcaksstd;

import static org.junit.Assert.*;

import java.io.*;
import java.math.BigInteger;
import java.security.*;
import java.util.Date;
import javax.crypto.Cipher;

import com.alderel.sm2utils.shcaP7structure;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.spongycastle.asn1.*;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.params.*;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.operator.jcajce.*;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.spongycastle.util.encoders.Base64;

/** Each test connects and makes its containers: their order does not matter. */
@RunWith(RobolectricTestRunner.class)
public class JShcaKsStdTest {
	static final String DN = "CN=Alice,C=CN", PIN = "1234", BAD = "0000";
	static final byte[] DATA = "message".getBytes();
	/**
	 * getIntence is expected to give one shared instance, as scanConnectDisconnect checks by
	 * calling it with null arguments.
	 */
	JShcaKsStd sdk = JShcaKsStd.getIntence(RuntimeEnvironment.getApplication(), null);
	String found;
	boolean state;

	@Before
	public void connect() {
		sdk.setBleEnv(connected -> state = connected, name -> found = name);
		sdk.startScanDevice(1000);
		// found must already be set here, so the scan callback has to fire before startScanDevice
		// returns.
		sdk.connect(found, PIN, 1000);
	}

	JcaPKCS10CertificationRequest request(String p10) throws Exception {
		var req = new JcaPKCS10CertificationRequest(Base64.decode(p10));
		assertEquals(new X500Name(DN), req.getSubject());
		return req;
	}

	SubjectPublicKeyInfo sm2Request() throws Exception {
		var req = request(sdk.genSM2PKCS10(DN, PIN));
		assertEquals("1.2.156.10197.1.501", req.getSignatureAlgorithm().getAlgorithm().getId());
		// The DER of the info is verified against the request's own public key, which shows that
		// the device holds the matching private key.
		assertTrue(sm2Verify(req.getSubjectPublicKeyInfo(), req.toASN1Structure().getCertificationRequestInfo().getEncoded(), req.getSignature()));
		return req.getSubjectPublicKeyInfo();
	}

	static boolean sm2Verify(SubjectPublicKeyInfo key, byte[] data, byte[] der) throws Exception {
		var v = new SM2Signer();
		v.init(false, PublicKeyFactory.createKey(key));
		// The SDK's SM2 signatures are expected as DER SEQUENCE { r, s }, the form
		// JSm2Utils.toAsn1EncodeWithSM2Sign builds.
		var rs = ASN1Sequence.getInstance(der);
		return v.verifySignature(data, ASN1Integer.getInstance(rs.getObjectAt(0)).getValue(), ASN1Integer.getInstance(rs.getObjectAt(1)).getValue());
	}

	/** Acts as a CA. */
	static String cert(SubjectPublicKeyInfo key) throws Exception {
		var g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		// Each call makes a new 1024-bit RSA CA key and issues serial 10, with notBefore and
		// notAfter both set to now.
		return Base64.toBase64String(new X509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.TEN, new Date(), new Date(), new X500Name(DN), key)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(g.generateKeyPair().getPrivate())).getEncoded());
	}

	@Test
	public void scanConnectDisconnect() {
		assertSame(sdk, JShcaKsStd.getIntence(null, null));
		assertTrue(found != null && sdk.isScaningDevice() && sdk.isConnected() && state);
		sdk.stopScanDevice();
		sdk.disconnect();
		assertFalse(sdk.isScaningDevice() || sdk.isConnected() || state);
		assertNull(sdk.genSM2PKCS10(DN, PIN));
	}

	@Test
	public void rsaRequestSignaturePins() throws Exception {
		var req = request(sdk.genRSAPKCS10(DN, PIN));
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(req.getSubjectPublicKeyInfo())));
		// Algorithm id 4 must mean SHA256withRSA, since the JCA check below verifies with that
		// algorithm.
		byte[] sig = sdk.doRSASignature(DATA, 4, PIN);
		var s = Signature.getInstance("SHA256withRSA");
		s.initVerify(req.getPublicKey());
		s.update(DATA);
		assertTrue(s.verify(sig) && sdk.doVerifyRSASignature(DATA, sig, 4));
		assertFalse(sdk.doVerifyRSASignature(DATA, sig, 3));
		// A wrong old PIN leaves the PIN unchanged; after a change the old PIN fails, and once
		// destroyed the container no longer signs.
		assertEquals(-1, sdk.changeUserPinInRSA(BAD, "5678"));
		assertEquals(0, sdk.changeUserPinInRSA(PIN, "5678"));
		assertEquals(-1, sdk.verifyUserPinInRSA(PIN));
		assertEquals(0, sdk.detroyRSAKeyPairAndCert("5678"));
		assertNull(sdk.doRSASignature(DATA, 4, "5678"));
	}

	@Test
	public void sm2RequestSignaturePins() throws Exception {
		// sm2Request must run first, because it creates the key pair that doSM2Signature uses.
		assertTrue(sm2Verify(sm2Request(), DATA, sdk.doSM2Signature(DATA, PIN)));
		assertNull(sdk.doSM2Signature(DATA, BAD));
		assertEquals(0, sdk.changeUserPinInSM2(PIN, "5678"));
		assertEquals(0, sdk.verifyUserPinInSM2("5678"));
		assertEquals(0, sdk.detroySM2KeyPairAndCert("5678"));
		assertNull(sdk.doSM2Signature(DATA, "5678"));
	}

	@Test
	public void rsaCertificateEnvelope() throws Exception {
		var req = request(sdk.genRSAPKCS10(DN, PIN));
		String cert = cert(req.getSubjectPublicKeyInfo());
		assertEquals(0, sdk.saveRSASignatureCert(PIN, cert));
		assertEquals(cert, sdk.readRSASignatureCert());
		// An encryption certificate that was never saved reads back as an empty string.
		assertEquals("", sdk.readRSAEncryptCert());
		var p7 = new shcaP7structure();
		byte[] key = sdk.random(16, "SHA1PRNG", "SUN");
		var rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, req.getPublicKey());
		p7.cert = Base64.decode(cert);
		// aymAlgoID stays 0, so the envelope names rsaEncryption; the content key is the 16 random
		// bytes, used with SM4 through AlderelJCE.
		p7.symkeyCipher = rsa.doFinal(key);
		p7.cipherText = sdk.encrypt(DATA, key, "SM4", "AlderelJCE");
		byte[] envelope = sdk.encodeEnveloper(p7);
		assertArrayEquals(DATA, sdk.doDecRSAEnveloperEx(PIN, envelope));
		// The same envelope is expected to open only through the Ex variant.
		assertNull(sdk.doDecRSAEnveloper(PIN, envelope));
	}

	@Test
	public void sm2DoubleCertificateEnvelope() throws Exception {
		var key = sm2Request();
		var pub = (ECPublicKeyParameters) PublicKeyFactory.createKey(key);
		var e = new SM2Engine();
		e.init(true, new ParametersWithRandom(pub, new SecureRandom()));
		// The encryption key's private value travels encrypted to the signing public key, so the
		// key can recover it with its signing private key.
		byte[] prikey = e.processBlock(DATA, 0, DATA.length);
		String cert = cert(key), cipher = Base64.toBase64String(prikey);
		// the certificate of the encryption key that cipher carries, whose private value is DATA
		String enc = cert(new SubjectPublicKeyInfo(key.getAlgorithm(), pub.getParameters().getG().multiply(new BigInteger(1, DATA)).getEncoded(false)));
		assertEquals(-1, sdk.saveSM2DoubleCert(BAD, cert, cert, cipher));
		assertEquals(0, sdk.saveSM2DoubleCert(PIN, cert, null, cipher));
		assertEquals("", sdk.readSM2EncryptCert());
		// DATA is 7 bytes, so the cipher is 1 + 64 + 7 + 32 = 104 bytes with C3 starting at 72;
		// byte 99 lies in C3, so the hash check fails.
		prikey[99] ^= 1;
		assertEquals(-1, sdk.saveSM2DoubleCert(PIN, cert, cert, Base64.toBase64String(prikey)));
		assertEquals(-1, sdk.getLastErrorCode());
		assertEquals(0, sdk.saveSM2DoubleCert(PIN, cert, enc, cipher));
		assertEquals(0, sdk.getLastErrorCode());
		assertEquals(cert, sdk.readSM2SignatureCert());
		assertEquals(enc, sdk.readSM2EncryptCert());
		assertArrayEquals(DATA, sdk.doDecSM2Enveloper(PIN, sdk.doEncSM2Enveloper(DATA, enc)));
		// for another recipient
		assertNull(sdk.doDecSM2Enveloper(PIN, sdk.doEncSM2Enveloper(DATA, cert)));
	}

	@Test
	public void caService() {
		sdk.genSM2PKCS10(DN, PIN);
		var out = System.out;
		var printed = new ByteArrayOutputStream();
		// System.out is restored before the assertion, so a failing test still leaves the stream
		// in place for later tests.
		System.setOut(new PrintStream(printed));
		sdk.getShcaService();
		System.setOut(out);
		assertTrue(printed.toString().contains("shcaSM2"));
	}
}
