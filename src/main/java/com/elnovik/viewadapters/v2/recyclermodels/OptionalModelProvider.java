/*
 * Supplies a value of type T on demand through provide.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

public interface OptionalModelProvider<T> {
    T provide();
}
