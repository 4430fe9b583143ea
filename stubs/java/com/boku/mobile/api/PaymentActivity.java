/* Stand-in for the Boku mobile payment screen: not the vendor's code. It finishes at once with
   result code "1" (cancelled) unless a test has called setPaid(true), then with "0" and a new
   transaction id; the answer is in the result Intent's com.boku.mobile.android.* extras. */
package com.boku.mobile.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.UUID;

public class PaymentActivity extends Activity
{
	private static final String EXTRA = "com.boku.mobile.android.";

	private static boolean sPaid = false;

	/** Only tests call this: the user pays (true) or cancels (false, the default). */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Log.i("BokuPayment", "merchant=" + in.getStringExtra(EXTRA + "merchant-id") + " service=" + in.getStringExtra(EXTRA + "service-id")
				+ " price=" + in.getStringExtra(EXTRA + "price-inc-salestax") + " paid=" + sPaid);
		Intent out = new Intent();
		if (sPaid)
		{
			out.putExtra(EXTRA + "result-code", "0");
			out.putExtra(EXTRA + "result-message", "Payment successful");
			out.putExtra(EXTRA + "transaction-id", UUID.randomUUID().toString());
			setResult(RESULT_OK, out);
		}
		else
		{
			out.putExtra(EXTRA + "result-code", "1");
			out.putExtra(EXTRA + "result-message", "Payment cancelled");
			setResult(RESULT_CANCELED, out);
		}
		finish();
	}
}
