// Stand-in for BottomSheetBuilder's item click callback (com.github.rubensousa:bottomsheetbuilder, not served).
package com.github.rubensousa.bottomsheetbuilder.adapter;

import android.view.MenuItem;

public interface BottomSheetItemClickListener {

    void onBottomSheetItemClick(MenuItem item);
}
