package com.bumptech.glide.load.p.h;

import com.bumptech.glide.load.i_2;
import com.bumptech.glide.load.n.v;
import com.bumptech.glide.load.p.g.c_2;

import java.nio.ByteBuffer;

/** An {@code e_2} that converts {@link c_2} to {@code byte[]} from its underlying buffer. */
public class d_2 implements e_2<c_2, byte[]> {
  @Override
  public v<byte[]> a(v<c_2> toTranscode, i_2 options) {
    // Bytes come from the c() buffer of the value and pass through a_2.c; options are not used.
    ByteBuffer data = toTranscode.get().c();
    return new com.bumptech.glide.load.p.d.b_2(e.d.a.s.a_2.c(data));
  }
}
