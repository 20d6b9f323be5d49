package net.mivorio.dev413647.app938445;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 means 4 bytes per pixel: more memory, but full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
