// A replacement for the platform's hidden Predicate, which ACRA 4.9.2 (IOUtils) uses and which newer
// Android versions no longer hold.
package com.android.internal.util;

public interface Predicate<T> {
	boolean apply(T t);
}
