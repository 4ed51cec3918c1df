/*
 * Lists the current document's Edited folder once in onCreate, sorts the files by page number and
 * feeds them to a ViewPager whose adapter builds one ImageView per page on demand. The title shows
 * the 1-based page and the page count. It is set once after the pager opens at the "position"
 * extra, and again on every page change.
 */
package com.prilaria.scanner.smsc;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the current document's Edited pages, in page-number order, in a pager opened at
 * "position".
 */
public class ViewPagerActivity extends BaseActivity {

    List<File> pages = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // listFiles answers null when the folder is absent; the list then stays empty and the
        // pager shows no pages.
        File[] files = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/Edited/").listFiles();
        if (files != null) {
            pages.addAll(Arrays.asList(files));
        }
        // Ordered by the number between the last '_' and the last '.', as the page list is.
        Collections.sort(pages, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Pages are compared by number, not by name: Page_200 sorts before Page_1000,
                // which string order would reverse.
                return Long.compare(pageNumber(a), pageNumber(b));
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.page_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ViewPagerActivity.this);
                // Each page's bitmap is loaded only when the pager instantiates it, and is dropped
                // with its view in destroyItem.
                imageView.setImageBitmap(ImageStore.instance.loadScaledBitmap(pages.get(position).getAbsolutePath()));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTitle((position + 1) + "/" + pages.size());
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        pager.setCurrentItem(position, false);
        // onPageSelected fires only when the current item changes, and opening at position 0 does
        // not change it. Reading getCurrentItem also reflects the pager's clamping of an
        // out-of-range position: for example, 9 with three pages shows 3/3.
        setTitle((pager.getCurrentItem() + 1) + "/" + pages.size());
    }

    static long pageNumber(File f) {
        String name = f.getName();
        // For Page_3000.jpg the text between the last '_' and the last '.' is 3000. A name without
        // digits there makes parseLong throw, so every file in the folder must follow this
        // pattern.
        return Long.parseLong(name.substring(name.lastIndexOf('_') + 1, name.lastIndexOf('.')));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
