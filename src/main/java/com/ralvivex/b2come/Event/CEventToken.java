package com.ralvivex.b2come.Event;

/**
 * The device's push token, as the messaging service hands it on.
 */
public class CEventToken {
    public String mToken;

    public CEventToken(String token) {
        mToken = token;
    }
}
