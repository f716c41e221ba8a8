// Stand-in for image display options under the obfuscated name com.c.a.a.b_2 (built by its builder
// b_2.a_2 and never read by the app): holds the values the builder was given.
package com.c.a.a;

import android.graphics.Bitmap;

public class b_2 {

    public final int imageForEmptyUri;
    public final int imageOnFail;
    public final boolean cacheInMemory;
    public final boolean cacheOnDisk;
    public final boolean considerExifParams;
    public final Bitmap.Config bitmapConfig;

    private b_2(a_2 builder) {
        this.imageForEmptyUri = builder.imageForEmptyUri;
        this.imageOnFail = builder.imageOnFail;
        this.cacheInMemory = builder.cacheInMemory;
        this.cacheOnDisk = builder.cacheOnDisk;
        this.considerExifParams = builder.considerExifParams;
        this.bitmapConfig = builder.bitmapConfig;
    }

    public static class a_2 {

        private int imageForEmptyUri;
        private int imageOnFail;
        private boolean cacheInMemory;
        private boolean cacheOnDisk;
        private boolean considerExifParams;
        private Bitmap.Config bitmapConfig;

        public a_2 a(int imageRes) {
            this.imageForEmptyUri = imageRes;
            return this;
        }

        public a_2 b(int imageRes) {
            this.imageOnFail = imageRes;
            return this;
        }

        public a_2 a(boolean value) {
            this.cacheInMemory = value;
            return this;
        }

        public a_2 b(boolean value) {
            this.cacheOnDisk = value;
            return this;
        }

        public a_2 c(boolean value) {
            this.considerExifParams = value;
            return this;
        }

        public a_2 a(Bitmap.Config config) {
            this.bitmapConfig = config;
            return this;
        }

        public b_2 a() {
            return new b_2(this);
        }
    }
}
