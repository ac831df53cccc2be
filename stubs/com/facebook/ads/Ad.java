// Stand-in for the Audience Network SDK's Ad: the type listeners receive for the ad they report on.
package com.facebook.ads;

public interface Ad {
}
