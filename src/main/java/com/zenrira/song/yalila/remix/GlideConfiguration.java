package com.zenrira.song.yalila.remix;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module read when Glide initialises.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // Full 32-bit colour instead of a smaller bitmap format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
