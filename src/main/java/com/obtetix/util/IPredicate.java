package com.obtetix.util;

/**
 * Interface used to perform functional style "filter" operations on lists/maps.
 */
public interface IPredicate<T> {
    /**
     * Return true to keep the element, false to drop it.
     */
    public boolean apply(T type);
}
