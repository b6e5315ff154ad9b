/*
 * Declares the text, image URL and page URL that a model supplies for sharing.
 */
package com.obtetix.model;

public interface Shareable {
    public String getShareText();
    public String getShareImageUrl();
    public String getShareUrl();
}
