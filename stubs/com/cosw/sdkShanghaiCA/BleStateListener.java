/* Stand-in of the vendor SDK's connection listener, not the vendor's code: the app implements it. */
package com.cosw.sdkShanghaiCA;

public interface BleStateListener {
	void onStateChanged(boolean connected);
}
