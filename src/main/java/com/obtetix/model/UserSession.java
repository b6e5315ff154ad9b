/*
 * Holds a session's url, persistence token and message as public strings.
 */
package com.obtetix.model;

public class UserSession {
    public String url;
    public String persistence_token;
    public String message;
}
