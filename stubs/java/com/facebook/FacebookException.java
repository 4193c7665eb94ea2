// Plain stand-in for the Facebook SDK's FacebookException, written for this project (not the real SDK).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
