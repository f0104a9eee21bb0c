package com.lannoren.appmakerstorenative.gadgets.twitter.realm;

import java.util.ArrayList;

/**
 * A tweet as the server's twitter proxy answers it.
 */
public class TwitterResponse {

    /**
     * The named subclass keeps its element type at run time, so a JSON parser can build the list
     * from it.
     */
    public static class TwitterResponseList extends ArrayList<TwitterResponse> {
    }
}
