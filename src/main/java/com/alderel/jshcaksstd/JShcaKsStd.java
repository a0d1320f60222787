/*
 * Wraps one Bluetooth security-device provider behind a process-wide singleton and exposes device
 * scanning and connection, key generation with PKCS#10 requests, PIN handling, signing,
 * certificate import and export, and digital envelopes for two fixed containers, one RSA and one
 * SM2. Most methods forward to SHCAProvider with a container name and small algorithm or usage
 * constants. SM2 certificate requests and SM2 envelopes are assembled here with the sm2utils
 * helpers and SpongyCastle. All state is static: the provider, the listener and scan callback, a
 * scan flag and a last error code. getIntence must run first because it creates the provider, and
 * setBleEnv should run before scanning or connecting because those calls pass the stored callback
 * and listener.
 */
package com.alderel.jshcaksstd;

import java.security.SecureRandom;

import android.app.Application;
import android.content.Context;

import com.cosw.sdkShanghaiCA.BleScanCallback;
import com.cosw.sdkShanghaiCA.BleStateListener;
import com.cosw.sdkShanghaiCA.SHCAProvider;
import com.alderel.javasafeengine;
import com.alderel.sm2utils.JPkcs10CertReq;
import com.alderel.sm2utils.JSm2Utils;
import com.alderel.sm2utils.shcaP7structure;

import org.spongycastle.asn1.pkcs.CertificationRequestInfo;
import org.spongycastle.asn1.x509.Certificate;
import org.spongycastle.crypto.engines.SM2Engine;
import org.spongycastle.crypto.params.ParametersWithRandom;
import org.spongycastle.crypto.util.PublicKeyFactory;
import org.spongycastle.util.encoders.Base64;

public class JShcaKsStd  extends javasafeengine {	
	
	/**
	 * Created on the first getIntence call. Later calls return it and ignore their arguments.
	 */
	private static JShcaKsStd sdk = null;
	/**
	 * Assigned by the private constructor. Every operation below calls through it.
	 */
	private static SHCAProvider myProvider = null;
	/**
	 * Only saveSM2DoubleCert writes this. Other methods return their codes without recording them,
	 * and it starts at 0.
	 */
	private static int gLastErrorCode = 0;

	/////////////////////////////////////////////////////////////////
	//	related with Scan and Connect and disConnect by Bluetooth
	////////////////////////////////////////////////////////////////
	private static BleStateListener gBleStateListener = null;
	private static BleScanCallback gBleScanCallback = null;
	/**
	 * Tracks only the calls made through this class. It is set by startScanDevice and cleared by
	 * stopScanDevice, and nothing here resets it when a scan ends on its own timeout.
	 */
	private static boolean isScaningDevice =false;
	/////////////////////////////////////////////////////////////////
	//	common private variants
	////////////////////////////////////////////////////////////////
	//	constants for shcaRSA container
	private static final	String	K_RSA_CONTAINER_NAME		 ="shcaRSA";
	
	//constants for shcaSM2 container
	private static final	String	K_SM2_CONTAINER_NAME		 ="shcaSM2";
	
	
	//constant for hashing algorithm
	private static final	int	K_ALGOID_SHA1 			=0x0;
	/**
	 * Hash IDs are passed to the provider as its algorithm type: SHA1 is 0, SHA256 is 1 and SM3 is
	 * 2.
	 */
	private static final	int	K_ALGOID_SHA256 		=0x1;
	private static final	int	K_ALGOID_SM3 			=0x2;
	
	//constant for keypair useage type
	private static final	int	K_USAGE_TYPE_SIGN		=0;
	/**
	 * Usage type selects which key and certificate inside a container are meant: 0 is signing, 1
	 * is encryption.
	 */
	private static final	int	K_USAGE_TYPE_ENC 		=1;
	
	/**
	 * The Application goes to SHCAProvider.getInstance only on the first call.
	 */
	public static JShcaKsStd getIntence(Application app,Context context) {
		if (sdk == null) {
			
			sdk = new JShcaKsStd(app,context);		
		}
		return sdk;
	}
    
    private JShcaKsStd(Application app,Context context) {
    		myProvider  = SHCAProvider.getInstance(app);
	}
    
    /////////////////////////////////////////////////////////////////
	//	related with Scan and Connect and disConnect by Bluetooth
	////////////////////////////////////////////////////////////////
    public void setBleEnv(BleStateListener aBleStateListener,BleScanCallback aBleScanCallback) {
    	gBleStateListener = aBleStateListener;
    	gBleScanCallback  = aBleScanCallback;
    	// The listener is registered with the provider here and is also kept for connect, which
    	// passes it again.
    	myProvider.setListener(gBleStateListener);
    }
    
    public void startScanDevice(int timeout) {
    	// Passes whatever callback setBleEnv stored. The flag is set only after scanDevice
    	// returns.
    	myProvider.scanDevice(timeout, gBleScanCallback);
    	isScaningDevice = true;
    }
    
    public void stopScanDevice() {
    	myProvider.stopLeScan();
    	isScaningDevice = false;
    }
    
    public boolean isScaningDevice() {
    	return isScaningDevice;
    }
    
    public void connect(String name,String pin,int timeOut) {
    	// The PIN is handed to the provider together with the device name at connect time.
    	myProvider.connectDevice(name, pin, timeOut,gBleStateListener);
    }
    
    public void connect() {
    	;
    }
    
    public boolean isConnected() {
    	return myProvider.isConnected();
    }
    
    public void disconnect() {
    	myProvider.disconnect();
    }
    
    public String genRSAPKCS10(String dn,String pin) {
    	String s = null;
    	// For RSA the device itself builds the request, so the provider returns the request string
    	// directly and no assembly is needed here.
    	int algoid = K_ALGOID_SHA256;			//这里为SHA256
    	s = myProvider.generateSignKeyPair( K_RSA_CONTAINER_NAME,algoid, pin, dn);
    	return s;
    }
    
    public String genSM2PKCS10(String dn,String pin) {
    	String s = null;
    	// For SM2 the device returns only the new public key bytes, so the request is built below.
    	// A null result leaves the method returning null.
    	byte[] bPubkey = myProvider.generateSM2SignKeyPair(K_SM2_CONTAINER_NAME,pin);
    	if (bPubkey != null) {
			JPkcs10CertReq p10req = new JPkcs10CertReq();
			CertificationRequestInfo reqInfo = null;
			// The request info is DER-encoded and signed on the device with the new key under SM3,
			// and the signature is then joined to it as a PKCS#10 string. Any exception is printed
			// and yields null.
			reqInfo = p10req.makeSM2CertReqInfo(dn, bPubkey);
			byte[] o = null;
			try {
				o = myProvider.signData(K_SM2_CONTAINER_NAME,K_ALGOID_SM3, reqInfo.getEncoded(), pin);
				if (o != null) {
					s = p10req.makeSM2Pkcs10String(reqInfo,o);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return s;
    }
    
    public int verifyUserPinInRSA(String pin) {
    	return myProvider.verifyPin(K_RSA_CONTAINER_NAME, pin);
    }
    
    public int verifyUserPinInSM2(String pin) {
    	return myProvider.verifyPin(K_SM2_CONTAINER_NAME, pin);
    }
    
    private int verifyUserPin(String pin) {
    	// Checks the PIN against the RSA container only.
    	return verifyUserPinInRSA(pin);
    }
    
    public byte[] doRSASignature(byte[] oridata,int algoid,String pin) {
    	// Only caller ID 4 selects SHA256 (1). Any other value, for example 0 or 5, falls back to
    	// SHA1 (0).
    	int algoType = (algoid==4)?K_ALGOID_SHA256:K_ALGOID_SHA1;
    	byte[] o = myProvider.signData(K_RSA_CONTAINER_NAME, algoType, oridata, pin);
    	return o;
    }
    
    public boolean doVerifyRSASignature(byte[] oridata,byte[] signData,int algoid) {
    	boolean isOK = false;
    	int algoType = (algoid==4)?K_ALGOID_SHA256:K_ALGOID_SHA1;
    	// Verifies with the container's key. No PIN is needed for this step.
    	isOK = myProvider.verifySignedData(K_RSA_CONTAINER_NAME, oridata, signData, algoType);
    	return isOK;
    }
    
    
    public byte[] doSM2Signature(byte[] oridata,String pin) {
    	byte[] bRet = null;
    	byte[] o = myProvider.signData(K_SM2_CONTAINER_NAME, K_ALGOID_SM3, oridata, pin);
    	if (o != null) {
			// The device returns a raw signature, which is converted to its ASN.1 encoding. A null
			// from the device gives null.
			bRet = JSm2Utils.toAsn1EncodeWithSM2Sign(o);
		}
    	return bRet;
    }
    
    
    
    public int saveRSASignatureCert(String pin,String rsaCert) {
    	// The certificate arrives as Base64 text and is decoded to bytes before it is imported as
    	// the signing certificate.
    	byte[] bCert =Base64.decode(rsaCert);
    	int r = myProvider.importCertificate(K_RSA_CONTAINER_NAME, K_USAGE_TYPE_SIGN, bCert, pin);
    	return r;
    }
    
    private int saveSM2SignatureCert(String pin,String signatureCert) {
    	byte[] bCert =Base64.decode(signatureCert);
    	int r = myProvider.importCertificate(K_SM2_CONTAINER_NAME, K_USAGE_TYPE_SIGN, bCert, pin);
    	return r;
    }
    
    private int importSM2EncryptPrikeyAndCert(String pin,String encryptCert,String encryptPrikeyCipher) {
    	byte[] bEncryptPrikeyCipher =Base64.decode(encryptPrikeyCipher);
    	// Stays -1 if decoding the key cipher gives null. Otherwise it holds the provider's code
    	// from the key import or, after a 0, from the certificate import.
    	int r = -1;
    	if (bEncryptPrikeyCipher != null) {
    		r = myProvider.importEncryptionKeyPair(K_SM2_CONTAINER_NAME, pin, bEncryptPrikeyCipher);
    		if (r == 0) {				//密钥对导入成功则导入加密证书
    			byte[] bCert =Base64.decode(encryptCert);
    			r = myProvider.importCertificate(K_SM2_CONTAINER_NAME, K_USAGE_TYPE_ENC, bCert, pin);
			}
		}
    	return r;
    }
    
    public int saveSM2DoubleCert(String pin,String signatureCert,String encryptCert,String encryptPrikeyCipher) {
    	int nRet = -1;
    	nRet = saveSM2SignatureCert(pin, signatureCert);
    	if (nRet == 0) {
			// If either encryption string is null, only the signing certificate is imported, and
			// its code (possibly 0) is returned.
			if (encryptCert != null && encryptPrikeyCipher != null) {
				nRet = importSM2EncryptPrikeyAndCert(pin, encryptCert, encryptPrikeyCipher);
			}
		}
    	gLastErrorCode = nRet;
    	return nRet;
    }
    
    
    
    public String readRSASignatureCert() {
    	byte[] o =myProvider.exportCertificate(K_RSA_CONTAINER_NAME, K_USAGE_TYPE_SIGN);
    	// The exported certificate bytes are returned as Base64 text, the same form the save
    	// methods accept.
    	String s = new String(Base64.encode(o));
    	return s;
    }
    
    public String readRSAEncryptCert() {
    	byte[] o =myProvider.exportCertificate(K_RSA_CONTAINER_NAME, K_USAGE_TYPE_ENC);
    	String s = new String(Base64.encode(o));
    	return s;
    }
    
    public String readSM2SignatureCert() {
    	byte[] o =myProvider.exportCertificate(K_SM2_CONTAINER_NAME, K_USAGE_TYPE_SIGN);
    	String s = new String(Base64.encode(o));
    	return s;
    }
    
    public String readSM2EncryptCert() {
    	byte[] o =myProvider.exportCertificate(K_SM2_CONTAINER_NAME, K_USAGE_TYPE_ENC);
    	String s = new String(Base64.encode(o));
    	return s;
    } 
    
    public int changeUserPinInSM2(String oldPin,String newPin) {
    	int r = myProvider.modifyPin(K_SM2_CONTAINER_NAME, oldPin, newPin);
    	return r;
    }
    
    public int changeUserPinInRSA(String oldPin,String newPin) {
    	int r = myProvider.modifyPin(K_RSA_CONTAINER_NAME, oldPin, newPin);
    	return r;
    }
    
    private int changeUserPin(String oldPin,String newPin) {
    	int r = -1;
    	// Both changes always run. The RSA result is overwritten, so the caller sees only the SM2
    	// code.
    	r = changeUserPinInRSA(oldPin, newPin);
    	r = changeUserPinInSM2(oldPin, newPin);
    	return r;
    }
    
	////国密相关接口
	private byte[]	 doSM2AsyEncrypt(byte[] cert,byte[] oridata) {
		System.out.println("SM2 encryption start....");
		byte[] o = null;
		try {
			SM2Engine e = new SM2Engine();
			// The SM2 public key is taken from the certificate's SubjectPublicKeyInfo, and
			// SecureRandom feeds the encryption's randomness. A parse or encryption failure is
			// printed and returns null.
			e.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(Certificate.getInstance(cert).getSubjectPublicKeyInfo()), new SecureRandom()));
			o = e.processBlock(oridata, 0, oridata.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return o;
	}
	
	
	private shcaP7structure generateKeyWithEPK_SM2(byte[] oridata,int symAlgId,String certB64) {
		shcaP7structure p7 = new shcaP7structure();
		// These 16 random bytes from the inherited helper become the SM4 session key for both the
		// key wrap and the payload.
		byte[] bRan = random(16, "SHA1PRNG", "SUN");
		p7.cert = Base64.decode(certB64);		
		// Records asymmetric algorithm ID 1. The symmetric ID comes from the caller.
		p7.aymAlgoID = 1;
		byte[] tmp_symkeyCipher = doSM2AsyEncrypt(p7.cert,bRan);
		if (tmp_symkeyCipher == null) {
			return null;
		}
		// The raw SM2 ciphertext is re-encoded as ASN.1 before it is stored in the structure.
		p7.symkeyCipher = JSm2Utils.toAsn1EncodeWithSM2Cipher(tmp_symkeyCipher);		
		p7.symAlgoID = symAlgId;
		// The payload is encrypted with the same 16-byte key by the inherited encrypt, using SM4
		// and the named provider.
		p7.cipherText = encrypt(oridata, bRan, "SM4", "AlderelJCE");
		p7.retcode = 0;
		return p7;
	}
	
	public byte[] doEncSM2Enveloper(byte[] inputData,String certB64) {
		byte[] bRet = null;
		// Passes 11 as the symmetric algorithm ID stored in the envelope. The result is null when
		// the session key could not be encrypted.
		shcaP7structure p7 = generateKeyWithEPK_SM2(inputData, 11, certB64);
		if (p7 != null) {
			bRet = encodeEnveloper(p7);
		}
		return bRet;
	}
	
	public byte[] doDecSM2Enveloper(String pin,byte[] p7data) {
		byte[] bRet = null;
		shcaP7structure p7 = decodeEnveloper(p7data);
		// Reverses toAsn1EncodeWithSM2Cipher to get the raw SM2 ciphertext back.
		byte[] tmp_symkeyCipher = JSm2Utils.toAsn1DecodeWithSM2Cipher(p7.symkeyCipher);
		// drop the first byte of the decoded cipher before decryption
		byte[] except_symkeyCipher = null;
		// For example, a 97-byte decoding yields 96 bytes copied from index 1 onward. With a
		// length of 1 or less the array stays null and is passed on as-is.
		if (tmp_symkeyCipher.length>1) {
			except_symkeyCipher = new byte[tmp_symkeyCipher.length-1];
			for (int i=1;i<tmp_symkeyCipher.length;i++) {
				except_symkeyCipher[i-1] = tmp_symkeyCipher[i];
			}
		}
		// The device decrypts with the SM2 encryption key (usage 1), and the recovered key then
		// opens the SM4 payload.
		byte[] bSymKey = myProvider.priKeyDecryption(K_SM2_CONTAINER_NAME, (byte) K_USAGE_TYPE_ENC, except_symkeyCipher, pin);
		bRet = decrypt(p7.cipherText, bSymKey, "SM4", "AlderelJCE");
		return bRet;
	}
	
	public byte[] doDecRSAEnveloper(String pin,byte[] p7data) {
		byte[] bRet = null;
		shcaP7structure p7 = decodeEnveloper(p7data);
		// For RSA the wrapped key is passed through unchanged to the encryption key. The payload
		// is still SM4, and a null key gives a null result.
		byte[] bSymKey = myProvider.priKeyDecryption(K_RSA_CONTAINER_NAME, (byte) K_USAGE_TYPE_ENC, p7.symkeyCipher, pin);
		if (bSymKey != null) {
			bRet = decrypt(p7.cipherText, bSymKey, "SM4", "AlderelJCE");
		}
		return bRet;
	}
	
	public byte[] doDecRSAEnveloperEx(String pin,byte[] p7data) {
		byte[] bRet = null;
		shcaP7structure p7 = decodeEnveloper(p7data);
		// Differs from doDecRSAEnveloper only in unwrapping with the signing key pair (usage 0).
		byte[] bSymKey = myProvider.priKeyDecryption(K_RSA_CONTAINER_NAME, (byte) K_USAGE_TYPE_SIGN, p7.symkeyCipher, pin);
		if (bSymKey != null) {
			bRet = decrypt(p7.cipherText, bSymKey, "SM4", "AlderelJCE");
		}
		return bRet;
	}
	
	////销毁RSA密钥和证书
	public int detroyRSAKeyPairAndCert(String pin) {
		int nRet = -1;
		// Deletes the whole container, keys and certificates together, and returns the provider's
		// code.
		nRet = myProvider.deleteContainer(K_RSA_CONTAINER_NAME, pin);
		return nRet;
	}
	
	////销毁SM2双密钥和双证书
	public int detroySM2KeyPairAndCert(String pin) {
		int nRet = -1;
		// Deletes the SM2 container, which holds both key pairs and both certificates.
		nRet = myProvider.deleteContainer(K_SM2_CONTAINER_NAME, pin);
		return nRet;
	}
	
	public void getShcaService() {
		// The service string is only printed to standard output and is not returned.
		String o = myProvider.getCAService();
		System.out.println("getCAService="+o);
	}
	
	public int getLastErrorCode() {
		// Reflects only the most recent saveSM2DoubleCert result.
		return gLastErrorCode;
	}

}
