/*
 * A single-method test on a value of type T, returning true when it matches.
 */
package com.elnovik.utilities;

public interface Predicate<T> {
    boolean apply(T t);
}
