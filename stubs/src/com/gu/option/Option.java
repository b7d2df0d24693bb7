// A stand-in for com.gu:option (not served): the members the directory chooser calls at run time.
package com.gu.option;

import java.util.NoSuchElementException;

public abstract class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<T>(null) {};
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<T>(value) {};
    }

    public static <T> Option<T> option(T value) {
        return new Option<T>(value) {};
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public void foreach(UnitFunction<T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
