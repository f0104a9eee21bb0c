/*
 * Empty check for collections that also accepts null, sparing callers a separate null check.
 */
package com.lannoren.appmakerstorenative.utils;

import java.util.Collection;

public class ListUtils {

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
