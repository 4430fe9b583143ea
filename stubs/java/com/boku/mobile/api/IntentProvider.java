/* Stand-in for the Boku mobile payment SDK: not the vendor's code. newIntent opens the stand-in
   payment screen PaymentActivity. */
package com.boku.mobile.api;

import android.content.Context;
import android.content.Intent;

public class IntentProvider
{
	public static Intent newIntent(Context context)
	{
		return new Intent(context, PaymentActivity.class);
	}
}
