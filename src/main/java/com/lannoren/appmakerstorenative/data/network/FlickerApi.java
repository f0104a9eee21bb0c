package com.lannoren.appmakerstorenative.data.network;

import com.lannoren.appmakerstorenative.gadgets.flickr.FlickrResponsePhotoset;
import com.lannoren.appmakerstorenative.gadgets.flickr.FlickrResponseRss;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Flickr calls of the Flickr gadget, asynchronous (Retrofit 1 callbacks). The RSS feed is XML and
 * needs a SimpleXMLConverter; the photoset call returns plain JSON.
 */
public interface FlickerApi {

    /**
     * nojsoncallback=1 makes Flickr send bare JSON instead of a JSONP function wrapper, which Gson
     * cannot read.
     */
    @GET("/services/rest/?method=flickr.photosets.getPhotos&format=json&nojsoncallback=1")
    void getFlickerItemsByPhotoset(@Query("api_key") String apiKey,
                                   @Query("photoset_id") String photosetId,
                                   Callback<FlickrResponsePhotoset> callback);

    /**
     * The reply is parsed as XML, so format must ask for an XML feed.
     */
    @GET("/services/feeds/photos_public.gne")
    void getFlickerItemsByRSS(@Query("id") String id,
                              @Query("lang") String lang,
                              @Query("format") String format,
                              Callback<FlickrResponseRss> callback);
}
