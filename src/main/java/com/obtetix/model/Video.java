/*
 * Serializable, so a video can be put into an Intent or Bundle as is.
 */
package com.obtetix.model;

import java.io.Serializable;

/**
 * A product video: its thumbnail for the photo pager and the URL that plays it.
 */
public class Video implements Serializable {
    public String url;
    public String thumbnail_large;
}
