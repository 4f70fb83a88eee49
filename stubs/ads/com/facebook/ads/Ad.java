// Stand-in for the Facebook Audience Network SDK interface, written for this app's build.
package com.facebook.ads;

public interface Ad {
}
