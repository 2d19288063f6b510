/*
 * Stand-in for a class of the Android host, not part of the app: ACRA 4.9.2 links against the platform's
 * internal Predicate interface, which the SDK 35 framework that Robolectric runs no longer has.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
