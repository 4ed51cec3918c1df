/*
 * Keeps the Resources passed to the constructor after running them through j_2.d, and each call to
 * a hands them with the incoming resource to q.b; the options argument is never read.
 */
package com.bumptech.glide.load.p.h;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.i_2;
import com.bumptech.glide.load.n.v;
import com.bumptech.glide.load.p.c.q;

import e.d.a.s.j_2;

/**
 * Converts {@link android.graphics.Bitmap}s into {@link android.graphics.drawable.BitmapDrawable}s.
 */
public class b_2 implements e_2<Bitmap, BitmapDrawable> {
  private final Resources a;

  public b_2(Resources resources) {
    this.a = j_2.d(resources);
  }

  @Override
  public v<BitmapDrawable> a(v<Bitmap> toTranscode, i_2 options) {
    return q.b(a, toTranscode);
  }
}
