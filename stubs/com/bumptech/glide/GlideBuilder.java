// Stand-in for the image library's GlideBuilder: holds the decode format (obfuscated field g) that
// a module sets; the image library itself is not rebuilt.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {

    /** The preferred decode format, the library's default until a module changes it. */
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
