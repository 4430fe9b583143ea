/* Stand-in for the KT olleh in-app billing library's API answer: not the vendor's code. */
package com.kt.olleh.inapp.net;

public class Response
{
}
