/*
 * Holds a public list of sales, which a new instance starts as an empty list.
 */
package com.obtetix.algolia;

import com.obtetix.model.Sale;

import java.util.ArrayList;
import java.util.List;

public class SaleList
{
    public SaleList()
    {
        this.sales = new ArrayList<>();
    }

    public List<Sale> sales;
}
