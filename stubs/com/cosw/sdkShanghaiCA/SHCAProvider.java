/* Stand-in of the vendor SDK and of its Bluetooth key, not the vendor's code: one simulated key,
 * its containers in memory, its cryptography real. A failed call gives null, -1 or false. */
package com.cosw.sdkShanghaiCA;

import android.app.Application;

import java.math.BigInteger;
import java.security.*;
import java.util.HashMap;
import java.util.concurrent.Callable;
import javax.crypto.Cipher;

import org.spongycastle.asn1.*;
import org.spongycastle.asn1.gm.GMNamedCurves;
import org.spongycastle.asn1.pkcs.*;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.*;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.crypto.*;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.generators.ECKeyPairGenerator;
import org.spongycastle.crypto.params.*;
import org.spongycastle.crypto.signers.SM2Signer;
import org.spongycastle.util.*;
import org.spongycastle.util.encoders.Base64;

public class SHCAProvider {

	public static final String KEY_NAME = "SHCA-KEY-STANDIN";
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN());
	private static SHCAProvider instance;

	private final HashMap<String, Container> containers = new HashMap<>();
	private BleStateListener listener;
	private boolean connected;

	/** Key pairs and certificates by usage: 0 sign, 1 encryption. */
	private static class Container {
		String pin;
		KeyPair[] rsa = new KeyPair[2];
		AsymmetricCipherKeyPair[] sm2 = new AsymmetricCipherKeyPair[2];
		byte[][] certs = {{}, {}};
	}

	public static SHCAProvider getInstance(Application app) {
		if (instance == null) {
			instance = new SHCAProvider();
		}
		return instance;
	}

	public void setListener(BleStateListener listener) {
		this.listener = listener;
	}

	public void scanDevice(int timeout, BleScanCallback callback) {
		callback.onDeviceFound(KEY_NAME);
	}

	public void stopLeScan() {
		// the scan reports at once
	}

	public void connectDevice(String name, String pin, int timeOut, BleStateListener listener) {
		connected = KEY_NAME.equals(name);
		listener.onStateChanged(connected);
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		connected = false;
		listener.onStateChanged(false);
	}

	public String generateSignKeyPair(String container, int algoid, String pin, String dn) {
		return attempt(() -> {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair kp = create(container, pin).rsa[0] = g.generateKeyPair();
			CertificationRequestInfo info = new CertificationRequestInfo(new X500Name(dn),
					SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()), new DERSet());
			AlgorithmIdentifier algo = new AlgorithmIdentifier(algoid == 1 ? PKCSObjectIdentifiers.sha256WithRSAEncryption
					: PKCSObjectIdentifiers.sha1WithRSAEncryption, DERNull.INSTANCE);
			byte[] signature = rsaSign(kp.getPrivate(), algoid, info.getEncoded());
			return Base64.toBase64String(new CertificationRequest(info, algo, new DERBitString(signature)).getEncoded());
		}, null);
	}

	public byte[] generateSM2SignKeyPair(String container, String pin) {
		return attempt(() -> {
			ECKeyPairGenerator g = new ECKeyPairGenerator();
			g.init(new ECKeyGenerationParameters(DOMAIN, new SecureRandom()));
			AsymmetricCipherKeyPair kp = create(container, pin).sm2[0] = g.generateKeyPair();
			return Arrays.copyOfRange(((ECPublicKeyParameters) kp.getPublic()).getQ().getEncoded(false), 1, 65);
		}, null);
	}

	public byte[] signData(String container, int algoid, byte[] data, String pin) {
		return attempt(() -> {
			Container c = open(container, pin);
			if (c.rsa[0] != null) {
				return rsaSign(c.rsa[0].getPrivate(), algoid, data);
			}
			SM2Signer s = new SM2Signer();
			s.init(true, c.sm2[0].getPrivate());
			BigInteger[] rs = s.generateSignature(data);
			return Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
		}, null);
	}

	public boolean verifySignedData(String container, byte[] data, byte[] signature, int algoid) {
		return attempt(() -> {
			Signature s = rsa(algoid);
			s.initVerify(find(container).rsa[0].getPublic());
			s.update(data);
			return s.verify(signature);
		}, false);
	}

	public int verifyPin(String container, String pin) {
		return code(() -> open(container, pin));
	}

	public int modifyPin(String container, String oldPin, String newPin) {
		return code(() -> open(container, oldPin).pin = newPin);
	}

	public int deleteContainer(String container, String pin) {
		return code(() -> {
			open(container, pin);
			return containers.remove(container);
		});
	}

	public int importCertificate(String container, int usage, byte[] cert, String pin) {
		return code(() -> open(container, pin).certs[usage] = cert);
	}

	public byte[] exportCertificate(String container, int usage) {
		return attempt(() -> find(container).certs[usage], null);
	}

	public int importEncryptionKeyPair(String container, String pin, byte[] cipher) {
		return code(() -> {
			Container c = open(container, pin);
			BigInteger d = new BigInteger(1, sm2(c.sm2[0].getPrivate(), cipher));
			return c.sm2[1] = new AsymmetricCipherKeyPair(new ECPublicKeyParameters(DOMAIN.getG().multiply(d).normalize(), DOMAIN),
					new ECPrivateKeyParameters(d, DOMAIN));
		});
	}

	/** An SM2 cipher comes without its leading 0x04. */
	public byte[] priKeyDecryption(String container, byte usage, byte[] cipher, String pin) {
		return attempt(() -> {
			Container c = open(container, pin);
			if (c.rsa[0] == null) {
				return sm2(c.sm2[usage].getPrivate(), Arrays.prepend(cipher, (byte) 4));
			}
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, c.rsa[usage].getPrivate());
			return rsa.doFinal(cipher);
		}, null);
	}

	public String getCAService() {
		return connected ? KEY_NAME + " holds " + containers.keySet() : null;
	}

	private Container create(String name, String pin) throws GeneralSecurityException {
		if (!connected) {
			throw new GeneralSecurityException("no key connected");
		}
		Container c = new Container();
		c.pin = pin;
		containers.put(name, c);
		return c;
	}

	private Container find(String name) throws GeneralSecurityException {
		Container c = connected ? containers.get(name) : null;
		if (c == null) {
			throw new GeneralSecurityException("no key or no container");
		}
		return c;
	}

	private Container open(String name, String pin) throws GeneralSecurityException {
		Container c = find(name);
		if (!c.pin.equals(pin)) {
			throw new GeneralSecurityException("wrong PIN");
		}
		return c;
	}

	private static byte[] rsaSign(PrivateKey key, int algoid, byte[] data) throws GeneralSecurityException {
		Signature s = rsa(algoid);
		s.initSign(key);
		s.update(data);
		return s.sign();
	}

	private static Signature rsa(int algoid) throws GeneralSecurityException {
		return Signature.getInstance(algoid == 1 ? "SHA256withRSA" : "SHA1withRSA");
	}

	private static byte[] sm2(CipherParameters key, byte[] in) throws InvalidCipherTextException {
		SM2Engine e = new SM2Engine();
		e.init(false, key);
		return e.processBlock(in, 0, in.length);
	}

	private static int code(Callable<?> call) {
		return attempt(() -> {
			call.call();
			return 0;
		}, -1);
	}

	private static <T> T attempt(Callable<T> call, T failure) {
		try {
			return call.call();
		} catch (Exception e) {
			return failure;
		}
	}
}
