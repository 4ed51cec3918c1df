// Stand-in for BottomSheetBuilder (com.github.rubensousa:bottomsheetbuilder, not served): collects
// menu items (title, icon) and dividers and builds a bottom sheet dialog listing them.
package com.github.rubensousa.bottomsheetbuilder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetBuilder {

    public static final int MODE_LIST = 0;

    private final Context context;
    private final MenuBuilder menu;
    // Items in order; null marks a divider.
    private final List<MenuItem> items = new ArrayList<>();
    private BottomSheetItemClickListener itemClickListener;

    public BottomSheetBuilder(Context context) {
        this.context = context;
        this.menu = new MenuBuilder(context);
    }

    /** The stand-in always lays the items out as a list (MODE_LIST). */
    public BottomSheetBuilder setMode(int mode) {
        return this;
    }

    public BottomSheetBuilder addItem(int id, String title, Drawable icon) {
        items.add(menu.add(Menu.NONE, id, Menu.NONE, title).setIcon(icon));
        return this;
    }

    public BottomSheetBuilder addDividerItem() {
        items.add(null);
        return this;
    }

    public BottomSheetBuilder setItemClickListener(BottomSheetItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    public BottomSheetMenuDialog createDialog() {
        return new BottomSheetMenuDialog(context, items, itemClickListener);
    }
}
