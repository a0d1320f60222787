/*
 * Walks one session against the key under Robolectric and prints the results instead of asserting
 * them. connect relies on the scan callback having stored the device name in key before
 * startScanDevice returns.
 */
package com.alderel.jshcaksstd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.util.encoders.Base64;

/** An app's part: scan, connect to the key found, then requests and signatures. */
@RunWith(RobolectricTestRunner.class)
public class Example {
	String key;

	@Test
	public void run() {
		JShcaKsStd sdk = JShcaKsStd.getIntence(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication());
		sdk.setBleEnv(connected -> System.out.println("connected: " + connected), name -> key = name);
		sdk.startScanDevice(5000);
		sdk.connect(key, "0000", 5000);
		byte[] data = "pay Bob 100".getBytes();
		System.out.println("SM2 request: " + sdk.genSM2PKCS10("CN=Alice,C=CN", "1234"));
		System.out.println("SM2 signature: " + Base64.toBase64String(sdk.doSM2Signature(data, "1234")));
		System.out.println("RSA request: " + sdk.genRSAPKCS10("CN=Alice,C=CN", "1234"));
		// Verification must be given the same algorithm id, 4, as signing; with 3 the tests expect
		// verification to fail.
		byte[] sig = sdk.doRSASignature(data, 4, "1234");
		System.out.println("RSA signature verifies: " + sdk.doVerifyRSASignature(data, sig, 4));
	}
}
