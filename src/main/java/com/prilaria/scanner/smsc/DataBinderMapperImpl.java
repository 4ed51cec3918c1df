/*
 * Supplies the app module's data-binding lookup and forwards to two library mappers returned by
 * a(). Its own tables are empty, so every layout or tag query on it answers null or 0.
 */
package com.prilaria.scanner.smsc;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends androidx.databinding.c_2 {
  /**
   * Empty, so get returns 0 for every layout id and the tag checks in b and c do not throw.
   */
  private static final SparseIntArray tagRequired = new SparseIntArray(0);

  @Override
  public List<androidx.databinding.c_2> a() {
    // Lists the mapper of the base adapters library and the mapper of the tedimagepicker library.
    ArrayList<androidx.databinding.c_2> result = new ArrayList<androidx.databinding.c_2>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new gun0912.tedimagepicker.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding b(androidx.databinding.d_2 bindingComponent, View view, int layoutId) {
    if(tagRequired.get(layoutId) > 0) {
      if(view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding c(androidx.databinding.d_2 bindingComponent, View[] views, int layoutId) {
    // A null or empty view array yields null before views[0] is read.
    if(views == null || views.length == 0) {
      return null;
    }
    if(tagRequired.get(layoutId) > 0) {
      if(views[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int d(String tag) {
    if (tag == null) {
      return 0;
    }
    // idsByName is empty, so any non-null tag also maps to 0.
    Integer tmpVal = LayoutIdLookup.idsByName.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  private static class LayoutIdLookup {
    static final HashMap<String, Integer> idsByName = new HashMap<String, Integer>(0);
  }
}
