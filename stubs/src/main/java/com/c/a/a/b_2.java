// Stand-in for image display options under the obfuscated name com.c.a.a.b_2, built by its builder
// b_2.a_2 and never read by the app: the builder's calls only return the builder.
package com.c.a.a;

import android.graphics.Bitmap;

public class b_2 {

    public static class a_2 {

        public a_2 a(int imageRes) {
            return this;
        }

        public a_2 b(int imageRes) {
            return this;
        }

        public a_2 a(boolean value) {
            return this;
        }

        public a_2 b(boolean value) {
            return this;
        }

        public a_2 c(boolean value) {
            return this;
        }

        public a_2 a(Bitmap.Config config) {
            return this;
        }

        public b_2 a() {
            return new b_2();
        }
    }
}
