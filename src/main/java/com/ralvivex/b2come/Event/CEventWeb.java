package com.ralvivex.b2come.Event;

/**
 * One call of the page through HybridApp.ExcuteAppData: the action type and its JSON data, which
 * may be null for a call without data.
 */
public class CEventWeb {
    public int mType;
    public String mData;

    public CEventWeb(int type, String data) {
        mType = type;
        mData = data;
    }
}
