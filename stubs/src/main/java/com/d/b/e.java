// Stand-in for the image loader's callback under its obfuscated name com.d.b.e: com.d.b.x hands it on to
// Picasso as a com.squareup.picasso.Callback (a() = onSuccess, b() = onError).
package com.d.b;

public interface e {

    void a();

    void b();
}
