/* Stand-in for the Tapjoy SDK (com.tapjoy): the featured-app answer; the project reads no member of it. Not the vendor's code. */
package com.tapjoy;

public class TapjoyFeaturedAppObject
{
}
