/*
 * Lazily created singleton whose public salesList field, null until a caller assigns it, is shared
 * by every caller of getInstance.
 */
package com.obtetix.util;

import com.obtetix.model.Sale;

import java.util.List;

/**
 * Singleton holding the list of sales.
 */
public class SalesListManager {
    private static SalesListManager instance;
    public List<Sale> salesList;

    private SalesListManager() {
    }

    public static SalesListManager getInstance() {
        // The instance is created on the first call, and later calls return that same object.
        if (instance == null) {
            instance = new SalesListManager();
        }
        return instance;
    }
}
