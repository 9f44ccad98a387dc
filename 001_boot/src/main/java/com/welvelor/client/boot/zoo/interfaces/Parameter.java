/*
 * Generic accessor pair for reading and writing a single value of type T.
 */
package com.welvelor.client.boot.zoo.interfaces;

public interface Parameter<T> {
    public T get();
    public void set(T value);
}
