package com.lannoren.appmakerstorenative.utils.svg;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Glide decoder that parses an SVG document from its stream with AndroidSVG.
 */
public class SvgDecoder implements ResourceDecoder<InputStream, SVG> {

    @Override
    public Resource<SVG> decode(InputStream source, int width, int height) throws IOException {
        try {
            // Width and height are ignored. The whole document is parsed at its own size.
            return new SimpleResource<>(SVG.getFromInputStream(source));
        } catch (SVGParseException e) {
            // decode may only throw IOException, so a parse error is rewrapped. Glide then treats
            // it as a failed load.
            throw new IOException("Cannot parse the SVG image", e);
        }
    }

    /**
     * Part of Glide's cache key; it only has to differ from other decoders.
     */
    @Override
    public String getId() {
        return "SvgDecoder.com.lannoren.appmakerstorenative.utils.svg";
    }
}
