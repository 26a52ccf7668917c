// Stand-in for the image library's module interface (obfuscated d.a): applies options to a builder.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    void a(GlideBuilder builder);
}
