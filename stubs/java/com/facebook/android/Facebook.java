/* Stand-in for the Facebook Android SDK's Facebook class, not its code: CyvilorSystem only keeps
 * a field of this type. */
package com.facebook.android;

public class Facebook {
}
