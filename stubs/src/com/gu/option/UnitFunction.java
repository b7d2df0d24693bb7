// A stand-in for com.gu:option (not served): the callback Option.foreach runs.
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T value);
}
