/*
 * Holds a user's email address as its only public field.
 */
package com.obtetix.model;

public class User {
    public String email;
}
