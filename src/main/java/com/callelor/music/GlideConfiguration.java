package com.callelor.music;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Prefer 32-bit ARGB_8888 decoding, trading extra memory for colour quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
