package com.obtetix.model;

public class Banner {

    /**
     * Path to native image for non-ipad devices
     */
    public String path;

    /**
     * Path to native image for retina devices (ipad, iphone 4+)
     */
    public String path2x;
    
    public int width;
    public int height;

    /**
     * The phone layout this banner should appear on
     */
    public String layout;
    
    /**
     * URL to image for web
     */
    public BannerImage image;

    public String deeplink;

    /**
     * True only for the exact lowercase "samsung"; a null layout gives false.
     */
    public boolean isSamsung() {
        return "samsung".equals(layout);
    }
}
