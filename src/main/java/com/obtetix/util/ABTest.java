package com.obtetix.util;

/**
 * Keys of the a/b tests
 */
public class ABTest {

    /**
     * Changing a value makes the flag read a different test key.
     */
    public static final String SKIP_SIGNUP_WALL = "android_signup_wall";
    public static final String HIDE_FACEBOOK_LOGIN = "android_hide_fb_login";
}
