/*
 * Callback that performs an action on one value of type T.
 */
package com.elnovik.utilities;

public interface Action<T> {
    void act(T t);
}
