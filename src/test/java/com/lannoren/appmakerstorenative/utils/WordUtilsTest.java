/*
 * Checks that capitalizeGadgetKey turns underscore-separated gadget keys into joined capitalized
 * words, with doubled underscores adding nothing.
 */
package com.lannoren.appmakerstorenative.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WordUtilsTest {

    @Test
    public void gadgetKeyBecomesClassNamePart() {
        assertEquals("TakeAway", WordUtils.INSTANCE.capitalizeGadgetKey("take_away"));
        assertEquals("YouTube", WordUtils.INSTANCE.capitalizeGadgetKey("you_tube"));
        assertEquals("NewsFeed", WordUtils.INSTANCE.capitalizeGadgetKey("news__feed"));
    }
}
