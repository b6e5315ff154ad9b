/*
 * Container that holds a list of shipping addresses in one public field.
 */
package com.obtetix.model;

import java.util.List;

public class ShippingAddresses {
    public List<Address> shipping_addresses;
}
