/* Stand-in of the vendor SDK's scan callback, not the vendor's code: the app implements it. */
package com.cosw.sdkShanghaiCA;

public interface BleScanCallback {
	void onDeviceFound(String name);
}
