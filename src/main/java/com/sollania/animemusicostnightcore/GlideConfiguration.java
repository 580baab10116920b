package com.sollania.animemusicostnightcore;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decodes images as ARGB_8888 instead of the library's default format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
