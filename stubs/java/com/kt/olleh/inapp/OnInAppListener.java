/* Stand-in for the KT olleh in-app billing library's listener: not the vendor's code. */
package com.kt.olleh.inapp;

import com.kt.olleh.inapp.net.Response;

public interface OnInAppListener
{
	void OnError(String code, String message);
	void OnResultPurchase(String transactionId, String payCode, String item);
	void OnResultAPI(String apiId, Response response);
	void OnResultOLDAPI(String apiId, String result);
}
