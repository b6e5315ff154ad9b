/*
 * Holds two public strings for a test: its name and its bucket.
 */
package com.obtetix.model;

public class AbTest {

    public String bucket;
    public String name;
}
