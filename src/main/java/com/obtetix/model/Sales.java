/*
 * Groups banners, new, ending and underperforming sale lists with a holiday menu.
 */
package com.obtetix.model;

import java.util.List;

public class Sales {
    public List<Banner> banners;
    public List<Sale> new_sales;
    public List<Sale> ending_sales;
    public List<Sale> underperforming_sales;
    public HolidayMenu menu;
}
