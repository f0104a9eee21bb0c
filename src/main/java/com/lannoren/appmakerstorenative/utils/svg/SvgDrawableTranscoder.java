/*
 * The last step of an SVG load in Glide: it takes an SVG resource already parsed, as SvgDecoder
 * produces, and gives back a drawable an ImageView can show.
 */
package com.lannoren.appmakerstorenative.utils.svg;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

/**
 * Glide transcoder that renders a parsed SVG into a PictureDrawable at the document's own size.
 */
public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

    @Override
    public Resource<PictureDrawable> transcode(Resource<SVG> toTranscode) {
        // renderToPicture records the drawing commands once, and the PictureDrawable replays them
        // on each draw.
        Picture picture = toTranscode.get().renderToPicture();
        return new SimpleResource<>(new PictureDrawable(picture));
    }

    @Override
    public String getId() {
        // Only has to differ from the ids of other transcoders, since Glide puts it in its cache
        // key.
        return "SvgDrawableTranscoder.com.lannoren.appmakerstorenative.utils.svg";
    }
}
