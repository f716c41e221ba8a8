// Stand-in for the image loader under its obfuscated name com.d.b.t: hands on to
// com.squareup.picasso.Picasso (t.a(Context) = Picasso.with, a(String) = load).
package com.d.b;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class t {

    private final Picasso picasso;

    private t(Picasso picasso) {
        this.picasso = picasso;
    }

    public static t a(Context context) {
        return new t(Picasso.with(context));
    }

    public x a(String path) {
        return new x(picasso.load(path));
    }
}
