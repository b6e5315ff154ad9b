/*
 * Carries a call's outcome as a type and message, both fixed in the constructor; status is a
 * separate public flag that the constructor leaves false.
 */
package com.obtetix.model;

public class TomoResponse {
    public static enum TomoResponseType {
        SUCCESS,
        FAILURE,
        UNAUTHORIZED
    }

    private final TomoResponseType type;
    private final String message;
    public boolean status;

    public TomoResponse(TomoResponseType type, String message) {
        this.type = type;
        this.message = message;
    }

    public TomoResponseType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
