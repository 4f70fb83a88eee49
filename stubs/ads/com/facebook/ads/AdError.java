// Stand-in for the Facebook Audience Network SDK class, written for this app's build.
package com.facebook.ads;

public class AdError {
}
