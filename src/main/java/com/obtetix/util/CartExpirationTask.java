/*
 * Timer task that, whenever it fires, resets the cart count kept by NetworkTask.
 */
package com.obtetix.util;

import com.obtetix.util.network.NetworkTask;

import java.util.TimerTask;

public class CartExpirationTask extends TimerTask {
    @Override
    public void run() {
        NetworkTask.resetCartCount();
    }
}
