/*
 * Maps Flickr's public photo feed onto plain objects with Simple XML. The rss root holds one
 * channel, the channel holds the item elements, and each item exposes its title texts, its credit
 * text and the url attribute of its content element. Every root is non-strict, so the feed's other
 * elements and attributes are passed over unread.
 */
package com.lannoren.appmakerstorenative.gadgets.flickr;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * Flickr's public photo feed (photos_public.gne, RSS 2.0 with Media RSS), read with Simple XML.
 */
@Root(name = "rss", strict = false)
public class FlickrResponseRss {
    /**
     * Required: a feed without a channel element fails to parse.
     */
    @Element(name = "channel")
    private Channel channel;

    public Channel getChannel() {
        return channel;
    }

    @Root(strict = false)
    public static class Channel {
        /**
         * Inline, so the item elements are read straight from under channel with no wrapping list
         * element; with required=false a channel without items can leave itemList null rather than
         * empty.
         */
        @ElementList(entry = "item", inline = true, required = false)
        private List<Item> itemList;

        public List<Item> getItemList() {
            return itemList;
        }
    }

    /**
     * An item has two titles (title and media:title), both in getList().
     */
    @Root(strict = false)
    public static class Item {
        @ElementList(entry = "title", inline = true, required = false)
        private List<String> list;
        @Element(name = "credit", required = false)
        private String nickname;
        /**
         * Required, so an item lacking a content element fails the whole parse.
         */
        @Element(name = "content")
        private Content content;

        public List<String> getList() {
            return list;
        }

        public String getNickname() {
            return nickname;
        }

        public Content getContent() {
            return content;
        }
    }

    @Root(strict = false)
    public static class Content {
        /**
         * A content element without a url attribute also fails the parse.
         */
        @Attribute(name = "url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
