// Stand-in for the Facebook Android SDK 3.x TokenCachingStrategy; the stand-in Session always caches
// its token in its own preferences, so this type only names the parameter.
package com.facebook;

public abstract class TokenCachingStrategy {
}
