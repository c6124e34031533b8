// Stand-in for the framework's hidden com.android.internal.util.Predicate, which ACRA 4.9.2 uses and
// which newer Android versions (and the SDK 35 jar the tests run on) no longer hold.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
