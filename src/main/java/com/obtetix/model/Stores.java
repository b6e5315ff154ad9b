/*
 * Container that holds a list of stores in one public field.
 */
package com.obtetix.model;

import java.util.List;

public class Stores {
    public List<Store> stores;
}
