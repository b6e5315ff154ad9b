package com.obtetix.model;

/**
 * Individual object for each device
 */
public class BannerImage {

    /**
     * One image URL per target device.
     */
    public String iphone;
    public String ipad;
    public String web;
}
