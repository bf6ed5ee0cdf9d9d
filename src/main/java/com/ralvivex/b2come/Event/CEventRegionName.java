package com.ralvivex.b2come.Event;

import java.util.ArrayList;

/**
 * The places found near the current location, nearest first, each as "name(distance)".
 */
public class CEventRegionName {
    public ArrayList<String> mNames;

    public CEventRegionName(ArrayList<String> names) {
        mNames = names;
    }
}
