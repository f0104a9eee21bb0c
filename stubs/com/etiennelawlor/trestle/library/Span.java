/*
 * Stand-in for Trestle 0.0.3 (com.github.lawloretienne:trestle; 0.0.3 is not served and later
 * versions changed this API): a piece of text with its relative size and colour resource, as
 * PoiDetailFragment builds it. Trestle turns a list of them into styled text.
 */
package com.etiennelawlor.trestle.library;

public class Span {
    final String text;
    final float relativeSize;
    final int foregroundColor;

    private Span(Builder builder) {
        text = builder.text;
        relativeSize = builder.relativeSize;
        foregroundColor = builder.foregroundColor;
    }

    public static class Builder {
        private final String text;
        private float relativeSize;
        private int foregroundColor;

        public Builder(String text) {
            this.text = text;
        }

        public Builder relativeSize(float relativeSize) {
            this.relativeSize = relativeSize;
            return this;
        }

        /**
         * A colour resource id.
         */
        public Builder foregroundColor(int colorResId) {
            this.foregroundColor = colorResId;
            return this;
        }

        public Span build() {
            return new Span(this);
        }
    }
}
