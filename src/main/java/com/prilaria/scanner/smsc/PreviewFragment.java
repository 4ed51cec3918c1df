package com.prilaria.scanner.smsc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialCommunityIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.mobeta.android.dslv.DragSortListView;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnItemClickListener;

import androidx.viewpager.widget.ViewPager;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two modes share this fragment: the list mode shows the thumbnail list or the HTML preview, and
 * the detail mode shows the pager. Whether detailsLayout is VISIBLE selects the branch taken by
 * the options menu, the action bar setup, the home button and the back key.
 */
public class PreviewFragment  extends Fragment {
    ViewGroup rootView = null;
    Context context = null;

    /**
     * Pages read from the Thumbnail folder, in ascending order of file-name number. Menu actions
     * map currentPage to a file through this list, and the row list and the pager count come from
     * its size.
     */
    ArrayList<PageFile> thumbnails = null;
    /**
     * Pages read from the Edited folder in the same order as thumbnails. The pager images, the
     * HTML preview, the image-sharing paths and the action-bar page count use this list, so
     * position i here must belong to the same page as position i in thumbnails.
     */
    ArrayList<PageFile> editedPages = null;
    DragSortListView pageList = null;
    ThumbnailAdapter thumbAdapter = null;
    PreviewPagerAdapter pagerAdapter = null;
    MyWebView webView = null;
    /**
     * Index of the page shown in detail mode. It stays -1 until a row is tapped or the pager
     * settles on a page, and the ReEdit, DeletePage, OCR and per-page edit actions read it as an
     * index into thumbnails.
     */
    int currentPage = -1;
    View detailsLayout = null;
    ViewPager viewPager = null;
    /**
     * Keeps the first refreshPages call, made from the first onResume, from refreshing the inbox
     * fragment. Every later call refreshes it.
     */
    boolean isFirstLoad = true; //for handling onresume
    /**
     * Gates all of onCreateOptionsMenu. When false, the fragment adds no items of its own.
     */
    boolean showMenu = true;
    InterstitialAdTask interstitialAdTask=null;
    /**
     * Chooses how the share dialog handles a tap. When true it exports a PDF, and when false it
     * sends the page images. Only the JPG radio button clears it, and handling one image action
     * sets it back to true.
     */
    boolean pdfSelected = true;
    /**
     * Absolute path of the last PDF written by PdfExportTask. The email, Drive and Dropbox helpers
     * read it after the export has finished.
     */
    String pdfPath = null;

    public boolean isValidEmail(String target) {
        Pattern emailPattern = Pattern
                .compile("^[a-zA-Z0-9_\\+-]+(\\.[a-zA-Z0-9_\\+-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.([a-zA-Z]{2,4})$");
        Matcher emailMatcher = emailPattern.matcher(target);
        if (emailMatcher.matches()) {
            return true;
        }
        return false;
    }

    /**
     * Inserts a MediaStore row named after the file and copies the file into it;
     * DATE_TAKEN is the insert time in milliseconds.
     */
    public void addImageToGallery(Context context, File file) {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());

        // The returned row URI is where the page bytes are written.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Since Android 10 the provider owns the path column: the page's bytes are copied into the new entry.
        try (InputStream in = new FileInputStream(file); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // The try-with-resources block closes both streams whether or not the copy succeeds.
            ImageStore.copy(in, out);
        } catch (Exception e) {
            // Failures are only printed. The caller cannot tell whether the gallery entry received
            // any data.
            e.printStackTrace();
        }
    }

    public void initViews() {
        // Each view field must be assigned before the methods that use it. showPageList needs
        // pageList at once, while its row click handler reaches viewPager only later, by which
        // time viewPager has been set below.
        webView = (MyWebView) rootView.findViewById(R.id.WebView);
        pageList = (DragSortListView) rootView.findViewById(R.id.page_list_edit);
        // Loads both page lists and attaches the thumbnail adapter, so thumbnails is filled before
        // the pager adapter asks for its count.
        showPageList();

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The pager adapter calls ImageLoader.getInstance().displayImage, so the loader is
        // configured before the adapter is created.
        initImageLoader(getActivity());
        pagerAdapter = new PreviewPagerAdapter(getActivity());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll frame, so this logs many lines per swipe.
                Log.e("", "onscrolled" + position);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int position) {
                // The new position is stored so menu actions act on the visible page. The title is
                // 1-based: position 2 of 5 pages shows "3/5".
                currentPage = position;
                //get current page .. and set
                (((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle((position + 1) + "/" + (editedPages.size()));
            }
        });

        pageList.setDropListener(new DragSortListView.DropListener() {

            @Override
            public void drop(final int from, final int to) {
                // Dropping a row back where it started changes nothing, so no renaming or
                // reloading runs.
                if (from != to) {
                    // The renames run in onPreExecute on the UI thread, and doInBackground does
                    // nothing. onPostExecute therefore runs after every rename has finished and
                    // reloads the lists from disk before the adapter is told to redraw.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            refreshPages();
                            thumbAdapter.notifyDataSetChanged();
                            super.onPostExecute(result);
                        }

                        @Override
                        protected void onPreExecute() {
                            // move the page by swapping names with each neighbour in turn
                            if (from < to) {

                                // Moving from 1 to 3 calls renameDocPages on the names at 1 and 2,
                                // then at 2 and 3. thumbnails is not reloaded until onPostExecute,
                                // so every call uses the names in the order they had before the
                                // drop.
                                for (int i = from; i < to; i++) {
                                    ImageStore.instance.renameDocPages(thumbnails.get(i).file.getName(), thumbnails.get(i + 1).file.getName());
                                }

                            } else if (from > to) {
                                for (int i = from; i > to; i--) {
                                    ImageStore.instance.renameDocPages(thumbnails.get(i).file.getName(), thumbnails.get(i - 1).file.getName());
                                }
                            }
                            super.onPreExecute();
                        }

                    }.execute();
                }
            }
        });

        rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing keepPageNo before starting the camera makes the capture a new page
                // instead of a replacement. The result arrives with request code 1, which reloads
                // the pages and scrolls to the bottom.
                ImageStore.instance.keepPageNo = false;
                Intent intent = new Intent(getActivity(), CameraNewLib.class);
                startActivityForResult(intent, 1);

            }
        });

        detailsLayout = rootView.findViewById(R.id.details_layout);
    }

    /**
     * Deletes children depth first, because a directory can be deleted only once it is empty. A
     * missing f skips the walk, and a null listing (not a directory, or unreadable) skips only the
     * children.
     */
    public boolean deleteRecursively(File f) {
        if (f.exists()) {
            File[] files = f.listFiles();
            if (files != null) {
                int cnt = files.length;
                for (int i = 0; i < cnt; i++) {
                    File file = files[i];
                    if (file.isDirectory()) {
                        deleteRecursively(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        // The result reflects only the deletion of f itself. A child that failed to delete leaves
        // f non-empty and makes this false.
        return f.delete();
    }

    /**
     * Feeds the DragSortListView with one row per entry in thumbnails. Reordering goes through the
     * drop listener's positions, so getItem and getItemId carry no data.
     */
    class ThumbnailAdapter extends BaseAdapter {
        LayoutInflater inflater = null;

        ThumbnailAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
        }

        public int getCount() {
            // The count is read from the live field, so after loadThumbnails swaps in a new list,
            // notifyDataSetChanged is enough to show it.
            return thumbnails.size();
        }

        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ThumbnailRowHolder rowHolder = null;
            // A recycled row already holds its widgets in the tag, so findViewById runs only for
            // newly inflated rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pagerow, null);
                rowHolder = new ThumbnailRowHolder();
                rowHolder.pageNumber = (TextView) convertView.findViewById(R.id.pageno);
                rowHolder.thumbnail = (ImageView) convertView.findViewById(R.id.docimg);
                ImageView dragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);
                convertView.setTag(rowHolder);
            } else {
                rowHolder = (ThumbnailRowHolder) convertView.getTag();
            }
            // Page numbers are 1-based: the row at position 0 shows "1".
            rowHolder.pageNumber.setText("" + (position + 1));

            // The thumbnail is decoded on the UI thread each time a row is bound, including
            // recycled rows that scroll back into view.
            rowHolder.thumbnail.setImageBitmap(ImageStore.instance.loadScaledBitmap(thumbnails.get(position).file.getAbsolutePath()));

            return convertView;
        }
    }

    class ThumbnailRowHolder {
        TextView pageNumber = null;
        ImageView thumbnail = null;
    }

    /**
     * Converts using the horizontal physical dpi, not the density bucket. DENSITY_DEFAULT is 160,
     * so on a screen with xdpi 320, dpToPx(10) = round(10 × 2) = 20.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Rebuilds thumbnails from the Thumbnail folder of the current document. A missing folder
     * makes this screen close.
     */
    public void loadThumbnails() {
        ImageStore store = ImageStore.getInstance(context);
        File docfile = new File(ImageStore.rootDir + "/" + store.docName + "/" + "Thumbnail" + "/");
        Log.e("", "docfile docfile.getAbsolutePath()" + docfile.getAbsolutePath());
        // listFiles returns an empty array for an empty folder and null only when the path is not
        // a readable directory, so only the second case reaches the else branch.
        File files[] = docfile.listFiles();

        thumbnails = new ArrayList<PageFile>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                PageFile pf = new PageFile(files[i]);
                thumbnails.add(pf);
            }
            // Sorting uses PageFile.compareTo, giving ascending order by the number in each file
            // name, not the listing order of the file system.
            Collections.sort(thumbnails);
        } else {
            // no pages left: drop the document folder and leave this screen
            File folder = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/");
            // The whole document folder, with its other subfolders, is removed before leaving.
            deleteRecursively(folder);

            // Pops this fragment off the back stack. Callers such as refreshPages keep running
            // after this returns.
            getParentFragmentManager().popBackStack();

        }
    }

    /**
     * Configures the shared ImageLoader that the pager uses to show full pages.
     */
    public void initImageLoader(Context context) {
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder configBuilder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
        configBuilder.threadPriority(3);
        configBuilder.denyCacheImageMultipleSizesInMemory();
        configBuilder.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        // 52428800 bytes is 50 × 1024 × 1024, a 50 MiB disk cache. Md5FileNameGenerator names the
        // cached files by the hash of their URI.
        configBuilder.diskCacheSize(52428800);
        // LIFO serves the most recent request first, so the page just swiped to loads before pages
        // requested earlier.
        configBuilder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
        configBuilder.writeDebugLogs();
        // Initialize ImageLoader with configuration.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(configBuilder.build());
    }

    /**
     * Builds one full-page view per position for the ViewPager. Each view is inflated fresh and
     * removed in destroyItem.
     */
    private class PreviewPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        private LayoutInflater inflater;
        private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

        PreviewPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder cfgbuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            // Pages are not kept in the memory cache and are shown unscaled, in RGB_565, which
            // uses 2 bytes per pixel instead of 4. EXIF orientation is applied, and each image
            // fades in over 300 ms.
            cfgbuilder.resetViewBeforeLoading(true);
            cfgbuilder.cacheInMemory(false);
            cfgbuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE);
            cfgbuilder.bitmapConfig(Bitmap.Config.RGB_565);
            cfgbuilder.considerExifParams(true);
            cfgbuilder.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300));
            displayOptions = cfgbuilder.build();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // The count comes from thumbnails while instantiateItem reads editedPages, so both
            // lists have to hold the same pages in the same order.
            return thumbnails.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.docimg);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.spin);

            // The file URI is decoded so that characters escaped by Uri.fromFile, such as a space
            // becoming %20, reach the loader as a plain path.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(editedPages.get(position).file).toString()), imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    // When the loader fails, the page is decoded directly through
                    // ImageStore.loadScaledBitmap instead of leaving the view blank.
                    imageView.setImageBitmap(ImageStore.instance.loadScaledBitmap(editedPages.get(position).file.getAbsolutePath()));
                    // the failure type is read but not reported
                    failReason.getType().ordinal();

                    spinner.setVisibility(View.GONE);
                }
            });
            // The view is added to the container and returned as the key object, which
            // isViewFromObject compares by equality.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Nothing is restored and saveState returns null, so pager pages are rebuilt from disk
         * rather than from saved state.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Shows every edited page, one under another, in the WebView, and switches the visible widget
     * from the list to the WebView.
     */
    public void loadPreviewHtml() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        // The cache is disabled, and the image URLs below also get a random query string, so an
        // image edited on disk is reloaded instead of shown stale.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // load edited pages for composing this view
        ImageStore store = ImageStore.getInstance(context);
        File docfile = new File(ImageStore.rootDir + "/" + store.docName + "/" + "Edited" + "/");
        File files[] = docfile.listFiles();

        editedPages = new ArrayList<PageFile>();
        // listFiles returns null when the Edited folder is missing, so this loop relies on the
        // folder existing.
        for (int i = 0; i < files.length; i++) {
            PageFile pf = new PageFile(files[i]);
            editedPages.add(pf);
        }

        // Same ordering as thumbnails, so header "01" is the first page in the list.
        Collections.sort(editedPages);

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

        // The display width in pixels sets the width of each image (width - 4 px).
        int width = wm.getDefaultDisplay().getWidth();
        // Every CSS size comes from dpToPx, so borders, padding and font sizes follow the screen's
        // physical dpi.
        String html = "<html><head><style type='text/css'><style>table,th,td{border:" + (dpToPx(1)) + "px solid black;border-collapse:collapse;}th,td{hspace=\"2\"}th{text-align:left;padding-top:" + (dpToPx(10)) + "px;padding-right:" + (dpToPx(10)) + "px;padding-left:" + (dpToPx(10)) + "px;padding-bottom:" + (dpToPx(9)) + "px;Margin-left:" + (dpToPx(2)) + "px;Margin-right:" + (dpToPx(2)) + "px;Margin-top:" + (dpToPx(2)) + "px;font-family:verdana;color:black;font-size:" + (dpToPx(20)) + "px;}thh{text-align:left;font-family:verdana;color:black;font-size:" + (dpToPx(8)) + "px;margin:\"" + (dpToPx(10)) + "px\";}p{background-color:gray;}p.padding{padding-top:" + (dpToPx(10)) + "px;padding-right:" + (dpToPx(4)) + "px;padding-left:" + (dpToPx(4)) + "px;padding-bottom:" + (dpToPx(10)) + "px;color:black;font-size:" + (dpToPx(16)) + "px;font-style:italic;Margin-left:" + (dpToPx(2)) + "px;Margin-right:" + (dpToPx(2)) + "px;Margin-top:" + (dpToPx(2)) + "px;}</style></head><body style=\"margin: 0; padding: 0  width:100%; height: 100%; \"><table>";

        Random random = new Random();
        // nextInt(7000000) gives 0 to 6999999, so the key falls between 1000000 and 7999999 and
        // always has seven digits.
        int randomNo = random.nextInt(7000000) + 1000000;

        String cacheKey = "?cachekey=" + randomNo;

        int i = 0;
        for (i = 0; i < editedPages.size(); i++) {
            // Each page adds a header row numbered with "%02d" (page 1 → "01", page 12 → "12") and
            // an image row. Spaces in the path become %20 so the unquoted src attribute is not cut
            // at a space.
            html += "<tr><th bgcolor=lightgray>" + String.format("%02d", i + 1) + "</th></tr>" + "<tr><td><img  border=\"0\" margin:\"0\" padding:\"0\" src=file://" + editedPages.get(i).file.getPath().replaceAll(" ", "%20") + cacheKey + " alt=\"File not available\" width=\"" + (width - 4) + "px\" ></td></tr>";

        }
        html += "</table></body></html>";

        webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
        webView.setVisibility(View.VISIBLE);
        pageList.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the list to its last row, where a newly captured page appears in the sorted order.
     */
    public void scrollListToBottom() {
        pageList.clearFocus();
        pageList.post(new Runnable() {

            @Override
            public void run() {
                // Posting defers the selection until the list has processed the adapter change, so
                // the last index counts the new row.
                pageList.setSelection(thumbAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Rereads both folders, rebinds the thumbnail adapter, and replaces the pager adapter. It is
     * called on resume and after edits, drops, renames and page deletions.
     */
    public void refreshPages() {
        loadThumbnails();
        ImageStore store = ImageStore.instance;
        File docfile = new File(ImageStore.rootDir + "/" + store.docName + "/" + "Edited" + "/");
        File files[] = docfile.listFiles();
        editedPages = new ArrayList<PageFile>();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                PageFile pf = new PageFile(files[i]);
                editedPages.add(pf);
            }

            Collections.sort(editedPages);

            thumbAdapter.notifyDataSetChanged();
            // A fresh adapter is set because a PagerAdapter with the default getItemPosition does
            // not rebuild pages that already exist, so changed images on disk would otherwise stay
            // on screen.
            pagerAdapter = new PreviewPagerAdapter(getActivity());
            viewPager.setAdapter(pagerAdapter);
            // currentPage can still be -1 here. ViewPager clamps an index below zero to the first
            // page.
            viewPager.setCurrentItem(currentPage);

            webView.setVisibility(View.INVISIBLE);
            pageList.setVisibility(View.VISIBLE);
        }
        // DocInboxFragment2 is looked up in content_frame1 and refreshed without the flag that
        // refresh(true) passes after a deletion.
        if (!isFirstLoad) {
            DocInboxFragment2 dif = (DocInboxFragment2) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1);
            dif.refresh(false);
        }
        isFirstLoad = false;
    }

    /**
     * In list mode the action bar carries a custom view with the document title and a view/edit
     * toggle. In detail mode it shows an up arrow and a page counter.
     */
    public void setupActionBar() {
        ActionBar aBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (detailsLayout.getVisibility() == View.INVISIBLE) {
            aBar.setDisplayShowHomeEnabled(true);
            aBar.setDisplayShowTitleEnabled(false);
            aBar.setDisplayShowCustomEnabled(true);
            aBar.setDisplayHomeAsUpEnabled(false);
            LayoutInflater mInflater = getActivity().getLayoutInflater();

            View cview = mInflater.inflate(R.layout.custom_action_bar, null);
            // Tapping the title renames the document folder. This dialog, like the menu's Rename
            // item, changes docName only after the folder rename has succeeded.
            cview.findViewById(R.id.title_str).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final EditText input = new EditText(context);

                    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    input.setGravity(Gravity.TOP);
                    input.setLines(1);

                    LinearLayout ll = new LinearLayout(context);
                    ll.addView(input);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    lp.setMargins(20, 0, 20, 0);
                    input.setLayoutParams(lp);

                    new AlertDialog.Builder(context).setTitle("Rename").setView(ll).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString().trim();
                            if (value.equals("")) {
                                Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
                            } else {
                                String prevName = ImageStore.instance.docName;
                                // renameTo moves the whole document folder in one step, so all
                                // three page folders move together.
                                boolean renamed = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/").renameTo(new File(ImageStore.rootDir + "/" + value + "/"));

                                Log.e("", "rename" + renamed);
                                // A failed rename, as to the name of another document, keeps this document.
                                if (!renamed) {
                                    Toast.makeText(context, "rename failed", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                // docName must change before reloading, because every folder path
                                // is built from it.
                                ImageStore.instance.docName = value;
                                loadThumbnails();
                                loadPreviewHtml();
                                ((TextView) view).setText(value);
                                ((DocInboxFragment2) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).refresh(false);
                                getActivity().invalidateOptionsMenu();

                            }
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Canceled.
                        }
                    }).show();

                }
            });

            ImageView imageView = (ImageView) cview.findViewById(R.id.show_option);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_view));
            cview.findViewById(R.id.show_option).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The tag starts with the value set in the custom_action_bar layout. "read"
                    // switches to the HTML preview and sets "edit", and any other value switches
                    // back to the list and sets "read".
                    Object showing = view.getTag();

                    if (showing.equals("read")) {
                        view.setTag("edit");
                        loadPreviewHtml();
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_edit));
                    } else {
                        view.setTag("read");
                        showPageList();
                        ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_action_view));
                    }
                }
            });

            TextView widgetTextView = (TextView) cview.findViewById(R.id.title_str);
            // The title is shown in upper case, padded with one space on each side.
            widgetTextView.setText(" " + ImageStore.instance.docName.toUpperCase() + " ");

            aBar.setCustomView(cview);
            aBar.setTitle("Documents");
        } else {
            aBar.setDisplayShowHomeEnabled(true);
            aBar.setDisplayShowTitleEnabled(false);
            aBar.setDisplayShowCustomEnabled(true);
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setCustomView(null);
            // The counter is 1-based: pager item 0 of 4 pages shows "1/4".
            int curr = viewPager.getCurrentItem() + 1;
            aBar.setTitle(curr + "/" + (editedPages.size()));
        }
    }

    /**
     * Loads both page lists, attaches a new thumbnail adapter with its row click handler, and
     * shows the list. When the Edited folder cannot be listed, only loadThumbnails runs.
     */
    public void showPageList() {
        loadThumbnails();
        ImageStore store = ImageStore.instance;
        File docfile = new File(ImageStore.rootDir + "/" + store.docName + "/" + "Edited" + "/");
        File files[] = docfile.listFiles();
        editedPages = new ArrayList<PageFile>();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                PageFile pf = new PageFile(files[i]);
                editedPages.add(pf);
            }
            Collections.sort(editedPages);

            // A new adapter is created on each call, and the click listener is set again with it.
            thumbAdapter = new ThumbnailAdapter(context);
            pageList.setAdapter(thumbAdapter);
            // Tapping a row enters detail mode. The pager jumps to that page, the add button
            // hides, detailsLayout becomes visible, and the menu and action bar are rebuilt for
            // it.
            pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    currentPage = position;
                    // false skips the scroll animation, so the pager opens directly on the tapped
                    // page.
                    viewPager.setCurrentItem(position, false);
                    rootView.findViewById(R.id.fabBtn).setVisibility(View.INVISIBLE);
                    detailsLayout.setVisibility(View.VISIBLE);

                    // rebuild the option menu
                    getActivity().invalidateOptionsMenu();
                    //disabling option menu in docinbox fragment too
                    DocInboxFragment2 dif2 = (DocInboxFragment2) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1);
                    // The inbox fragment's menu is turned off while a single page is shown. The
                    // home and back handlers turn it on again.
                    dif2.disableOptionsMenu();
                    setupActionBar();
                }
            });
            webView.setVisibility(View.INVISIBLE);
            pageList.setVisibility(View.VISIBLE);

        }

    }

    class ShareRowHolder {
        ImageView icon = null;
        TextView label = null;
    }

    /**
     * Rows for the share dialog. labels and icons are parallel lists, and a row's position is the
     * index the dialog's click handler branches on: 0 email, 1 save, 2 Drive, 3 Dropbox, 4 share.
     */
    class ShareOptionsAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        ArrayList<String> labels = null;
        ArrayList<Drawable> icons = null;

        ShareOptionsAdapter(Context ctx) {
            inflater = LayoutInflater.from(ctx);
            labels = new ArrayList<String>();
            labels.add("Email myself");
            labels.add("Save");
            labels.add("Google Drive");
            labels.add("Dropbox");
            labels.add("Share");
            icons = new ArrayList<Drawable>();
            icons.add(new IconDrawable(ctx, MaterialIcons.md_mail).actionBarSize());
            icons.add(new IconDrawable(ctx, MaterialIcons.md_save).actionBarSize());
            icons.add(new IconDrawable(ctx, MaterialCommunityIcons.mdi_google_drive).colorRes(R.color.drive_cl).actionBarSize());
            icons.add(new IconDrawable(ctx, MaterialCommunityIcons.mdi_dropbox).colorRes(R.color.drop_box_cl).actionBarSize());
            icons.add(new IconDrawable(ctx, MaterialIcons.md_share).actionBarSize());

        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ShareRowHolder rowHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_plus_row, null);
                rowHolder = new ShareRowHolder();
                rowHolder.label = (TextView) convertView.findViewById(R.id.row_text);
                rowHolder.icon = (ImageView) convertView.findViewById(R.id.row_img);
                convertView.setTag(rowHolder);
            } else {
                rowHolder = (ShareRowHolder) convertView.getTag();
            }
            rowHolder.label.setText(labels.get(position));
            rowHolder.icon.setImageDrawable(icons.get(position));
            return convertView;
        }
    }

    /**
     * Wraps a page file with the number parsed from its name, which is the sort key for every page
     * list.
     */
    class PageFile implements Comparable {
        public File file;
        public long timestamp;

        public PageFile(File file) {
            this.file = file;
            String fileName = file.getName();
            int dotPos = fileName.lastIndexOf('.');
            int underscorePos = fileName.lastIndexOf('_');
            // Takes the text between the last underscore and the last dot: "Page_42.jpg" gives 42.
            // A name whose text there is not a number makes parseLong throw NumberFormatException.
            String fileNameId = fileName.substring(underscorePos + 1, dotPos);
            timestamp = Long.parseLong(fileNameId);
        }

        /**
         * Ascending by parsed number. Equal numbers compare as 0, so their relative order after
         * sorting is not set by this method.
         */
        public int compareTo(Object other) {
            long thatTimestamp = ((PageFile) other).timestamp;
            return timestamp < thatTimestamp ? -1 : timestamp == thatTimestamp ? 0 : 1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("", "on activity result of fragment preview called");
        if (requestCode == 3) {

            // Result code 9 or a cancel from the crop screen ends the chain without reloading.
            if (resultCode == 9) {
                return;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            // A finished crop moves on to the rotate screen.
            Intent intent = new Intent(context, Rotate.class);
            startActivityForResult(intent, 4);

        } else if (requestCode == 4) {
            // Only a result that is neither 9 nor a cancel moves forward to the effects screen.
            if (resultCode != 9) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    Intent intent = new Intent(context, EffectOnImage.class);
                    startActivityForResult(intent, 5);
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            }
            // back to cropping the original of the current page
            String fileName = thumbnails.get(currentPage).file.getName();
            // A step back from rotate reopens the crop on the current page. The page number is
            // parsed from the thumbnail name, as PageFile does, and keepPageNo is set so the
            // result replaces that page.
            int dotPos = fileName.lastIndexOf('.');
            int underscorePos = fileName.lastIndexOf('_');
            ImageStore.instance.pageNo = Long.parseLong(fileName.substring(underscorePos + 1, dotPos));
            ImageStore.instance.keepPageNo = true;
            // The crop starts from the Original copy, found by replacing "Thumbnail" in the
            // thumbnail's path.
            Bitmap _bitmap = BitmapFactory.decodeFile(thumbnails.get(currentPage).file.getAbsolutePath().replace("Thumbnail", "Original"));
            ImageStore.getInstance(context).setBitmap(_bitmap);
            Intent intent = new Intent(context, PerspectiveCrop.class);
            startActivityForResult(intent, 3);

        } else if (requestCode == 5) {
            // A finished effects step reloads the pages. Result code 9 or a cancel goes back to
            // the rotate screen instead.
            if (resultCode != 9) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    refreshPages();
                    if (interstitialAdTask != null) {
                        // The ad task is armed only after a completed edit chain, and only if a
                        // task is already held.
                        interstitialAdTask.armed = true;
                        interstitialAdTask.showAdIfReady();
                    }
                    // super is called before this early return, so each path through the method
                    // calls it once.
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
            }
            Intent intent = new Intent(context, Rotate.class);
            startActivityForResult(intent, 4);
        } else if (requestCode == 1 || requestCode == 5 || requestCode == 6) {
            // With the "dopersist" extra, the camera is started again with "persist" set, and the
            // pages are not reloaded in between.
            if ((requestCode == 1) && (data != null) && (data.hasExtra("dopersist"))) {
                Intent intent = new Intent(getActivity(), CameraNewLib.class);
                intent.putExtra("persist", true);
                startActivityForResult(intent, 1);

            } else {
                refreshPages();
                if (requestCode == 1) {
                    // A new page from the camera sorts last, so the list is scrolled to show it.
                    scrollListToBottom();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the current document's edited pages into a PDF in a background thread, then performs
     * the chosen action on the UI thread. The action string must match one of the names tested in
     * onPostExecute, and any other value does nothing after saving.
     */
    public class PdfExportTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog = null;
        File pdfFile = null;
        String action = null;
        // The task's own page list: the fragment's editedPages stay with the UI thread.
        ArrayList<PageFile> editedPages = null;
        boolean failed = false;

        PdfExportTask(String action) {
            this.action = action;
        }

        /**
         * Sends the PDF at pdfPath to one address through a mail app, starting the intent directly
         * rather than through a chooser.
         */
        public void sendEmailWithPdf(String email) {
            // launch the email activity with the generated PDF attached
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            intent.putExtra(Intent.EXTRA_SUBJECT, ImageStore.instance.docName);
            intent.putExtra(Intent.EXTRA_TEXT, "");

            // Among all handlers of the intent, the last one whose package ends in ".gm" or whose
            // class name contains "gmail" is chosen. With no match the intent stays implicit.
            List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
            ResolveInfo best = null;

            for (final ResolveInfo info : matches)
                if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                    best = info;
            if (best != null)
                intent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

            File pdfFile = new File(pdfPath);
            // Nothing is started when the PDF is missing or unreadable.
            if (pdfFile.exists() && pdfFile.canRead()) {
                Uri pdfUri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", pdfFile);
                intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                startActivity(intent);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            FileOutputStream pdfOut = null;
            try {
                // The page list is reread inside the background thread, into the task's own field.
                reloadPages();
                String docName = ImageStore.instance.docName;
                String path = context.getFilesDir().getAbsolutePath();
                // The PDF goes to a SmartScan folder in the app's private files directory. mkdir
                // returning false for an existing folder does not matter.
                File dir = new File(path + "/SmartScan");
                dir.mkdir();
                // The file is named after the document and overwritten on each export: document
                // "Bills" gives SmartScan/Bills.pdf.
                pdfFile = new File(dir, docName + ".pdf");
                String pdfName = pdfFile.getAbsolutePath();
                // The fragment field is set here so the share helpers called from onPostExecute
                // can find the file.
                pdfPath = pdfName;
                // A4 with zero margins, so a page image can fill the page edge to edge.
                com.lowagie.text.Document document = new com.lowagie.text.Document(PageSize.A4, 0, 0, 0, 0);
                pdfOut = new FileOutputStream(pdfName);
                PdfWriter.getInstance(document, pdfOut);
                document.open();
                for (int i = 0; i < editedPages.size(); i++) {
                    com.lowagie.text.Image image = com.lowagie.text.Image.getInstance(editedPages.get(i).file.getAbsolutePath());
                    Rectangle pageSize = PageSize.A4;
                    float scaler1;
                    scaler1 = pageSize.getWidth();
                    // scaler1 starts as the page width, and scaleableHeight keeps the image's
                    // ratio. With pageSize 600x800 and image 1200x2000: 600/1200*2000 =
                    // 1000, which exceeds 800, so the branch below clamps it to 800 and scaler1
                    // becomes 800/2000*1200 = 480, still a 1200:2000 ratio.
                    float scaleableHeight = pageSize.getWidth() / image.getWidth() * image.getHeight();
                    if (scaleableHeight > pageSize.getHeight()) {
                        // Special case for long images.
                        // In order for the whole image to fit on the page, the longer side has to be the decisive factor.
                        scaleableHeight = (pageSize.getHeight());
                        scaler1 = (pageSize.getHeight() / image.getHeight()) * image.getWidth();
                    }
                    image.scaleAbsoluteWidth(scaler1);
                    image.scaleAbsoluteHeight(scaleableHeight);
                    // Each image is centred and preceded by 8 points of spacing.
                    image.setAlignment(com.lowagie.text.Image.MIDDLE);
                    image.setSpacingBefore(8);
                    document.add(image);
                }
                document.close();
            } catch (Exception e) {
                e.printStackTrace();
                // onPostExecute reports the failure instead of acting on the file.
                failed = true;
                try {
                    // On failure the output stream is closed here so the partly written file is
                    // not left open.
                    if (pdfOut != null) pdfOut.close();
                } catch (java.io.IOException e1) {
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (failed) {
                Toast.makeText(context, "PDF not saved", Toast.LENGTH_LONG).show();
                return;
            }

            // Shares the PDF through a chooser with the stream exposed by FileProvider.
            if (action.equals("Share PDF")) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("application/pdf");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                Uri pdfUri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", new File(pdfPath));
                shareIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                startActivity(Intent.createChooser(shareIntent, "Share via"));
            } else if (action.equals("Open PDF")) {
                // From Android N on, ACTION_VIEW gets the content URI with read permission
                // granted. Earlier versions add the PDF MIME type and open through a chooser in a
                // new task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File pdfFile = new File(pdfPath);
                    Uri pdfUri = FileProvider.getUriForFile(context, "com.prilaria.scanner.smsc.fileprovider", pdfFile);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(pdfUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(FileProvider.getUriForFile(context, "com.prilaria.scanner.smsc.fileprovider", new File(pdfPath)), "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent intent2 = Intent.createChooser(intent, "Open File");
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);
                }
            } else if (action.equals("Save as PDF")) {
                Toast.makeText(context, "saved as " + pdfPath, Toast.LENGTH_LONG).show();
            } else if (action.equals("Drive")) {
                // false makes the helper send the single PDF instead of the page images.
                shareToDrive(false);
            } else if (action.equals("Dropbox")) {
                shareToDropbox(false);
            } else if (action.equals("Email to Myself")) {
                // The stored address falls back to the prompt text when none is saved, and the
                // startsWith test below treats that text as no address.
                SharedPreferences sharedPref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                String savedEmail = sharedPref.getString("shareemail", "Enter or change your default delivery mailid here");

                if (savedEmail.startsWith("Enter or change")) {

                    final EditText input = new EditText(context);

                    input.setGravity(Gravity.TOP);
                    input.setLines(1);

                    LinearLayout ll = new LinearLayout(context);
                    ll.addView(input);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    lp.setMargins(20, 0, 20, 0);
                    input.setLayoutParams(lp);

                    new AlertDialog.Builder(context).setTitle("Enter default delivery mailid").setView(ll).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = input.getText().toString().trim();
                            if (value.equals("")) {
                                Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
                            } else {
                                // An address that fails isValidEmail closes the dialog with
                                // nothing saved and nothing sent.
                                if (isValidEmail(value)) {
                                    SharedPreferences sharedPref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putString("shareemail", value);
                                    // commit writes synchronously, so the address is stored before
                                    // the email is sent.
                                    editor.commit();
                                    Toast.makeText(context, "you can change this emailid in your settings", Toast.LENGTH_LONG).show();

                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        try {
                                            // getCurrentFocus can return null, and the exception
                                            // that follows is caught so the email is still sent.
                                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    sendEmailWithPdf(value);
                                }
                            }
                        }
                    }).setNegativeButton("Cancel", null).show();
                } else {
                    sendEmailWithPdf(savedEmail);
                }
            }

            super.onPostExecute(result);

        }

        /**
         * Fills the task's own editedPages, in the same way and order as the fragment's lists. The
         * Edited folder has to exist, because a null listing is not checked.
         */
        public void reloadPages() {
            ImageStore store = ImageStore.getInstance(context);
            File docfile = new File(ImageStore.rootDir + "/" + store.docName + "/" + "Edited" + "/");
            File files[] = docfile.listFiles();
            editedPages = new ArrayList<PageFile>();

            for (int i = 0; i < files.length; i++) {
                PageFile pf = new PageFile(files[i]);
                editedPages.add(pf);
            }
            Collections.sort(editedPages);

        }

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate, non-cancelable progress dialog on the UI thread before the
            // background work starts. onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "", "Loading...", true);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and its context is kept for dialogs and toasts.
        // initViews runs before the ad task is created.
        rootView = (ViewGroup) inflater.inflate(R.layout.preview, null);
        context = rootView.getContext();
        initViews();
        interstitialAdTask = new InterstitialAdTask(context);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showMenu) {
            if (detailsLayout.getVisibility() == View.INVISIBLE) {
                // The first list-mode item is the upper-cased document name. Selecting it opens
                // the rename dialog.
                menu.add(ImageStore.instance.docName.toUpperCase()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add("Share").setIcon(new IconDrawable(context, MaterialIcons.md_share).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.add("Delete").setIcon(new IconDrawable(context, MaterialIcons.md_delete).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                SubMenu sub = menu.addSubMenu("more");
                sub.add("Rename");
                sub.add("Open PDF");
                sub.add("Save as PDF");
                sub.add("Rate us");
                sub.add("Settings");
                MenuItem mi = sub.getItem();
                mi.setIcon(new IconDrawable(context, MaterialIcons.md_more_vert).colorRes(R.color.white).actionBarSize());
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // In list mode the inbox frame is shown. Detail mode hides it below.
                getActivity().findViewById(R.id.content_frame1).setVisibility(View.VISIBLE);

            } else {
                menu.add("ReEdit").setIcon(new IconDrawable(context, MaterialIcons.md_edit).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // OCR is offered only when the text recognizer is operational
                com.google.android.gms.vision.text.TextRecognizer.Builder recognizerBuilder = new com.google.android.gms.vision.text.TextRecognizer.Builder(context);
                // A recognizer is built on every menu rebuild only to check whether it is
                // operational, and it is released right after the check.
                com.google.android.gms.vision.text.TextRecognizer recognizer = recognizerBuilder.build();

                if (recognizer.isOperational())
                    menu.add("OCR").setIcon(R.drawable.ic_action_ocr_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                recognizer.release();

                menu.add("SharePage").setIcon(new IconDrawable(context, MaterialIcons.md_share).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                SubMenu sub = menu.addSubMenu("more");
                sub.add("Replace");
                sub.add("Revert");
                sub.add("Add Caption");
                sub.add("DeletePage");
                MenuItem mi = sub.getItem();
                mi.setIcon(new IconDrawable(context, MaterialIcons.md_more_vert).colorRes(R.color.white).actionBarSize());
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // GONE hides the inbox frame and removes it from the layout while a single page is
                // shown.
                getActivity().findViewById(R.id.content_frame1).setVisibility(View.GONE);

            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home leaves detail mode when a page is shown, restoring the add button, the menu, the
        // inbox fragment's menu and the list action bar. In list mode it acts as the back key.
        if (id == android.R.id.home) {
            if (detailsLayout.getVisibility() == View.VISIBLE) {
                detailsLayout.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                getActivity().invalidateOptionsMenu();
                DocInboxFragment2 dif = (DocInboxFragment2) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1);
                dif.enableOptionsMenu();
                setupActionBar();
                return true;
            } else {
                getActivity().onBackPressed();
                return true;
            }
        }
        // Every title check below is a separate if, not an else-if, so a title matching more than
        // one check runs each matching block.
        String title = item.getTitle().toString();
        if (title.equals("Open PDF") || title.equals("Save as PDF")) {
            // Both titles are passed unchanged as the task's action string.
            new PdfExportTask(title).execute();
        }
        if (title.equals("Share")) {
            DialogPlusBuilder builder = DialogPlus.newDialog(getActivity());
            builder.setAdapter(new ShareOptionsAdapter(getActivity()));
            builder.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                    dialog.dismiss();
                    // In PDF mode each row becomes an export action, and the chosen action runs
                    // after the PDF is written.
                    if (pdfSelected) {
                        // Indexes line up with the share rows: 0 email, 1 save, 2 Drive, 3
                        // Dropbox, 4 share. A fifth index also maps to sharing.
                        String[] actions = {"Email to Myself", "Save as PDF", "Drive", "Dropbox", "Share PDF", "Share PDF"};
                        new PdfExportTask(actions[position]).execute();
                    } else {
                        // Image mode applies to one tap only, and the next dialog starts in PDF
                        // mode unless JPG is checked again.
                        pdfSelected = true;
                        // Sends every edited page as a separate JPEG stream through a chooser.
                        if (position == 4 || position == 5) {
                            Intent mIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            mIntent.setType("image/jpeg");
                            ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
                            for (PageFile pf : editedPages) {
                                Uri mUri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", pf.file);
                                mArrayUri.add(mUri);
                            }
                            mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mArrayUri);

                            startActivity(Intent.createChooser(mIntent, "Share via"));
                        } else if (position == 2) {
                            shareToDrive(true);
                        } else if (position == 3) {
                            shareToDropbox(true);
                        } else if (position == 1) {
                            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                            // counter numbers the saved images from 1: document "Bills" with three
                            // pages gives Bills_1.png, Bills_2.png and Bills_3.png.
                            int counter = 0;
                            for (PageFile pf : editedPages) {
                                counter++;
                                Bitmap b = BitmapFactory.decodeFile(pf.file.getAbsolutePath());
                                String imageName = ImageStore.instance.docName + "_" + counter + ".png";
                                File image = ImageStore.instance.saveBitmap(b, imageName);
                                addImageToGallery(context, image);
                            }
                            Toast.makeText(context, "images saved in gallery", Toast.LENGTH_LONG).show();
                        } else if (position == 0) {
                            // The same saved-address logic as the PDF email path, but the page
                            // images are attached instead of the PDF.
                            SharedPreferences sharedPref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                            String savedEmail = sharedPref.getString("shareemail", "Enter or change your default delivery mailid here");

                            if (savedEmail.startsWith("Enter or change")) {

                                final EditText input = new EditText(context);

                                input.setGravity(Gravity.TOP);
                                input.setLines(1);

                                LinearLayout ll = new LinearLayout(context);
                                ll.addView(input);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                                lp.setMargins(20, 0, 20, 0);
                                input.setLayoutParams(lp);

                                new AlertDialog.Builder(context).setTitle("Enter default delivery mailid").setView(ll).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String value = input.getText().toString().trim();
                                        if (value.equals("")) {
                                            Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
                                        } else {
                                            // An address that fails isValidEmail closes the dialog
                                            // without saving or sending.
                                            if (isValidEmail(value)) {
                                                SharedPreferences sharedPref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString("shareemail", value);
                                                editor.commit();
                                                Toast.makeText(context, "you can change this emailid in your settings", Toast.LENGTH_LONG).show();

                                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                if (imm != null) {
                                                    try {
                                                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                shareByEmail(value);
                                            }
                                        }
                                    }
                                }).setNegativeButton("Cancel", null).show();
                            } else {
                                shareByEmail(savedEmail);
                            }
                        }
                    }
                }

            });
            // The footer layout holds the PDF and JPG radio buttons read below, so the header and
            // footer must be set before create().
            builder.setHeader(R.layout.dialog_plus_headerv);
            builder.setFooter(R.layout.dialog_plus_footerv);
            builder.setGravity(Gravity.BOTTOM);
            DialogPlus shareDialog = builder.create();
            shareDialog.show();

            // The footer view exists only after show(), so the radio buttons are found here.
            View content = shareDialog.getFooterView();
            RadioButton pdfRb, jpgRb;
            pdfRb = (RadioButton) content.findViewById(R.id.pdf_rbutton);
            jpgRb = (RadioButton) content.findViewById(R.id.jpg_rbutton);
            final RadioButton pdfButton = pdfRb;
            final RadioButton jpgButton = jpgRb;
            // The two listeners keep the buttons exclusive. Checking PDF unchecks JPG, whose
            // listener then sets pdfSelected back to true.
            pdfRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    jpgButton.setChecked(!isChecked);
                }
            });
            jpgRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    pdfButton.setChecked(!isChecked);
                    // Only this listener writes pdfSelected, and every PDF/JPG switch goes through
                    // it, since each button change also toggles the other.
                    pdfSelected = !isChecked;
                }
            });

        }
        // Both the title item (the upper-cased document name) and Rename in the overflow open the
        // same rename dialog.
        if (title.equals(ImageStore.instance.docName.toUpperCase()) || title.equals("Rename")) {
            final EditText input = new EditText(context);

            input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setGravity(Gravity.TOP);
            input.setLines(1);

            LinearLayout ll = new LinearLayout(context);
            ll.addView(input);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.setMargins(20, 0, 20, 0);
            input.setLayoutParams(lp);

            new AlertDialog.Builder(context).setTitle("Rename").setView(ll).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString().trim();
                    if (value.equals("")) {
                        Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
                    } else {
                        String prevName = ImageStore.instance.docName;
                        // renameTo returns false when the target cannot be created, for instance
                        // when a folder of that name already exists.
                        boolean renamed = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/").renameTo(new File(ImageStore.rootDir + "/" + value + "/"));
                        Log.e("", "rename" + renamed);
                        // A failed rename, as to the name of another document, keeps this document.
                        if (!renamed) {
                            Toast.makeText(context, "rename failed", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The new name must be set before refreshPages, which builds the folder
                        // paths from docName. The menu is rebuilt so its title item shows the new
                        // name.
                        ImageStore.instance.docName = value;
                        refreshPages();
                        getActivity().invalidateOptionsMenu();
                    }
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                }
            }).show();

        }
        if (title.equals("Delete")) {
            // Only "Yes" deletes. The negative button does nothing beyond closing the dialog.
            new AlertDialog.Builder(context).setMessage("Are you sure, want to delete this document?").setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }

            }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The whole document folder, with all pages, is deleted, and the inbox is
                    // refreshed with true.
                    File folder = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/");
                    deleteRecursively(folder);

                    ((DocInboxFragment2) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).refresh(true);

                    getActivity().invalidateOptionsMenu();

                }

            }).create().show();

        }

        // ReEdit loads the current page's Edited image into ImageStore and opens the effects
        // screen. keepPageNo makes the result overwrite that page, and request code 6 reloads the
        // pages when it returns.
        if (item.getTitle().toString().equals("ReEdit")) {
            int pos = currentPage;

            String fileName = thumbnails.get(pos).file.getName();
            int dotPos = fileName.lastIndexOf('.');
            int underscorePos = fileName.lastIndexOf('_');
            String fileNameId = fileName.substring(underscorePos + 1, dotPos);

            ImageStore.instance.pageNo = Long.parseLong(fileNameId);
            ImageStore.instance.keepPageNo = true;
            // The Edited copy sits beside the thumbnail, so its path is built by replacing
            // "Thumbnail" with "Edited".
            String path = thumbnails.get(pos).file.getAbsolutePath().replace("Thumbnail", "Edited");
            Bitmap _bitmap = BitmapFactory.decodeFile(path);
            ImageStore.getInstance(context).setBitmap(_bitmap);
            Intent intent = new Intent(context, EffectOnImage.class);
            startActivityForResult(intent, 6);
        }

        // Deletes the current page's Edited, Original and Thumbnail files. Each is named Page_
        // plus the number parsed from the thumbnail name, plus .jpg.
        if (item.getTitle().toString().equals("DeletePage")) {
            int pos = currentPage;

            String fileName = thumbnails.get(pos).file.getName();
            int dotPos = fileName.lastIndexOf('.');
            int underscorePos = fileName.lastIndexOf('_');
            String fileNameId = fileName.substring(underscorePos + 1, dotPos);

            ImageStore.instance.pageNo = Long.parseLong(fileNameId);
            ImageStore.instance.keepPageNo = true;
            String path = thumbnails.get(pos).file.getAbsolutePath().replace("Thumbnail", "Edited");
            Bitmap _bitmap = BitmapFactory.decodeFile(path);
            ImageStore.getInstance(context).setBitmap(_bitmap);

            File folder = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/");

            String CompleteEditedFilePath = "Edited" + "/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
            File fileInsside = new File(folder, CompleteEditedFilePath);

            if (fileInsside.exists()) {
                boolean deleted = fileInsside.delete();
                Log.e("", "DSC:Editedfiledelete" + deleted);
            }

            String CompleteOriginalFilePath = "Original" + "/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
            fileInsside = new File(folder, CompleteOriginalFilePath);
            if (fileInsside.exists()) {
                boolean deleted = fileInsside.delete();
                Log.e("", "DSC:Originalfiledelete" + deleted);
            }

            String CompleteThumbnailFilePath = "Thumbnail" + "/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
            fileInsside = new File(folder, CompleteThumbnailFilePath);
            if (fileInsside.exists()) {
                boolean deleted = fileInsside.delete();
                Log.e("", "DSC:Thumbnailfiledelete" + deleted);
            }

            // The shared bitmap is cleared so no editor picks up the deleted page's image.
            ImageStore.instance.setBitmap(null);

            boolean lastPage = false;
            // Whether any edited page remains decides between reloading and deleting the whole
            // document.
            File listFile[] = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/" + "Edited" + "/").listFiles();
            if ((listFile != null) && (listFile.length > 0)) {
                //refresh pages has a issue if currentpage is not correct
                if ((currentPage - 1) >= 0) {
                    // The index moves back one unless it is already 0. Deleting the third of three
                    // pages leaves currentPage 1 and the title "2/2", while deleting page 1 keeps
                    // currentPage at 0.
                    currentPage = currentPage - 1;
                }
                refreshPages();
                (((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle((currentPage + 1) + "/" + (editedPages.size()));
            } else {
                // With no pages left, the document folder is removed, the fragment leaves the back
                // stack, and the inbox is refreshed with true.
                lastPage = true;
                deleteRecursively(folder);

                getParentFragmentManager().popBackStack();
            }
            ((DocInboxFragment2) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1)).refresh(lastPage);
            // The menu is rebuilt in both cases, since the page count or the document itself has
            // changed.
            getActivity().invalidateOptionsMenu();

        }

        // Loads the current page's Edited image into ImageStore and also passes its path to
        // ExtractResult. startActivity is used, so no result returns here.
        if (item.getTitle().toString().equals("OCR")) {
            int pos = currentPage;

            String fileName = thumbnails.get(pos).file.getName();
            int dotPos = fileName.lastIndexOf('.');
            int underscorePos = fileName.lastIndexOf('_');
            String fileNameId = fileName.substring(underscorePos + 1, dotPos);

            ImageStore.instance.pageNo = Long.parseLong(fileNameId);
            ImageStore.instance.keepPageNo = true;
            String path = thumbnails.get(pos).file.getAbsolutePath();
            Bitmap _bitmap = BitmapFactory.decodeFile(path.replace("Thumbnail", "Edited"));
            ImageStore.getInstance(context).setBitmap(_bitmap);

            // The path handed over is the Edited copy, the same file that was decoded into
            // ImageStore just above.
            Intent intent = new Intent(getActivity(), ExtractResult.class);
            intent.putExtra("image-path", path.replace("Thumbnail", "Edited"));
            startActivity(intent);
        }

        // Every per-page editing title first sets pageNo, keepPageNo and the shared bitmap for the
        // current page, then launches its own screen below.
        if (title.equals("Replace") || title.equals("Crop") || title.equals("Rotate") || title.equals("Revert") || title.equals("Enhance") || title.equals("Draw") || title.equals("Text Highlight") || title.equals("Add Caption") || title.equals("SharePage")) {
            int pos = currentPage;

            String fileName = thumbnails.get(pos).file.getName();
            int dotPos = fileName.lastIndexOf('.');
            int underscorePos = fileName.lastIndexOf('_');
            String fileNameId = fileName.substring(underscorePos + 1, dotPos);

            ImageStore.instance.pageNo = Long.parseLong(fileNameId);
            ImageStore.instance.keepPageNo = true;
            String path = thumbnails.get(pos).file.getAbsolutePath();
            Bitmap _bitmap = null;

            // Revert starts from the Original copy, and every other action starts from the Edited
            // copy.
            if (title.equals("Revert")) {
                _bitmap = BitmapFactory.decodeFile(path.replace("Thumbnail", "Original"));
            } else {
                _bitmap = BitmapFactory.decodeFile(path.replace("Thumbnail", "Edited"));
            }
            ImageStore.getInstance(context).setBitmap(_bitmap);

            if (title.equals("Revert")) {
                Intent intent = new Intent(getActivity(), Revert.class);
                startActivityForResult(intent, 6);
            }
            // Replace keeps the page number, so the photo taken returns on request code 1 and
            // takes the place of this page.
            if (item.getTitle().toString().equals("Replace")) {
                ImageStore.instance.keepPageNo = true;
                Intent intent = new Intent(getActivity(), CameraNewLib.class);
                startActivityForResult(intent, 1);
            }

            if (item.getTitle().toString().equals("Crop")) {
                // savesEditedPage is set for Crop and Rotate before they open.
                ImageStore.instance.savesEditedPage = true;
                Intent intent = new Intent(getActivity(), PerspectiveCrop.class);
                startActivityForResult(intent, 6);
            }
            if (item.getTitle().toString().equals("Rotate")) {
                ImageStore.instance.savesEditedPage = true;
                Intent intent = new Intent(getActivity(), Rotate.class);
                startActivityForResult(intent, 6);
            }
            if (item.getTitle().toString().equals("Enhance")) {
                Intent intent = new Intent(getActivity(), EffectOnImage.class);
                startActivityForResult(intent, 6);
            }
            if (item.getTitle().toString().equals("Draw")) {
                // Draw and Text Highlight open the same painting screen with the Edited file path,
                // and only the "option" extra differs.
                Intent intent = new Intent(getActivity(), FingerPaint.class);
                File folder = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/");
                String CompleteEditedFilePath = "Edited" + "/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
                File fileInsside = new File(folder, CompleteEditedFilePath);
                intent.putExtra("image-path", fileInsside.getAbsolutePath());
                intent.putExtra("option", "draw");
                startActivityForResult(intent, 6);
            }
            if (item.getTitle().toString().equals("Text Highlight")) {
                Intent intent = new Intent(getActivity(), FingerPaint.class);
                File folder = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/");
                String CompleteEditedFilePath = "Edited" + "/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
                File fileInsside = new File(folder, CompleteEditedFilePath);
                intent.putExtra("image-path", fileInsside.getAbsolutePath());
                intent.putExtra("option", "highlight");
                startActivityForResult(intent, 6);
            }
            if (item.getTitle().toString().equals("Add Caption")) {
                Intent intent = new Intent(getActivity(), AddCaption.class);
                File folder = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/");
                String CompleteEditedFilePath = "Edited" + "/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
                File fileInsside = new File(folder, CompleteEditedFilePath);
                intent.putExtra("image-path", fileInsside.getAbsolutePath());

                // This is started from the activity, not the fragment, so its result goes to the
                // activity's onActivityResult rather than this fragment's.
                getActivity().startActivityForResult(intent, 6);
            }

            if (item.getTitle().toString().equals("SharePage")) {
                // Shares only the current page's Edited file through a chooser, labelled with a
                // PNG type.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("image/png");
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                File folder = new File(ImageStore.rootDir + "/" + ImageStore.instance.docName + "/");
                String CompleteEditedFilePath = "Edited" + "/" + "Page_" + ImageStore.instance.pageNo + ".jpg";
                File fileInsside = new File(folder, CompleteEditedFilePath);

                Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", fileInsside);

                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));

            }
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Sends every edited page to one address as multiple attachments, starting the intent directly
     * rather than through a chooser.
     */
    public void shareByEmail(String emailId) {

        Intent mIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mIntent.setType("text/plain");
        mIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
        mIntent.putExtra(Intent.EXTRA_SUBJECT, ImageStore.instance.docName);
        mIntent.putExtra(Intent.EXTRA_TEXT, "");
        List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(mIntent, 0);
        ResolveInfo best = null;
        // When several apps match, the last matching one in the query results is used.
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                best = info;
            }
        }
        if (best != null)
            mIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);

        ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
        // Each page goes through FileProvider, so the receiving app gets content URIs instead of
        // raw file paths.
        for (PageFile pf : editedPages) {
            Uri mUri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", pf.file);
            mArrayUri.add(mUri);
        }
        mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mArrayUri);
        startActivity(mIntent);
    }

    /**
     * With all set, every edited page is sent. Otherwise only the PDF at pdfPath is sent, and
     * nothing starts if that file is missing or unreadable.
     */
    public void shareToDrive(boolean all) {
        Intent driveIntent = new Intent(Intent.ACTION_SEND);
        if (all) {
            driveIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        }
        driveIntent.setType("image/*");

        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(driveIntent, 0);
        ResolveInfo best = null;
        // The last handler whose package or class name matches the Drive app becomes the explicit
        // target, and with no match the intent stays implicit.
        for (final ResolveInfo info : resInfos) {
            if (info.activityInfo.packageName.endsWith("google.android.apps.docs") || info.activityInfo.name.toLowerCase().contains("com.google.android.apps.docs")) {
                best = info;
            }
        }
        if (best != null) {
            driveIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }
        if (all) {
            ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
            for (PageFile pf : editedPages) {
                Uri mUri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", pf.file);
                mArrayUri.add(mUri);
            }
            driveIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mArrayUri);
        } else {

            File fl = new File(pdfPath);
            // pdfPath is set by PdfExportTask, so this branch expects an export to have finished
            // first.
            if (!fl.exists() || !fl.canRead()) {
                return;
            }
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", fl);
            driveIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        startActivity(driveIntent);

    }

    /**
     * Works like shareToDrive, but targets the last handler whose package or class name matches
     * the Dropbox app.
     */
    public void shareToDropbox(boolean all) {
        Intent dropboxIntent = new Intent(Intent.ACTION_SEND);
        if (all) {
            dropboxIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        }
        dropboxIntent.setType("image/*");
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(dropboxIntent, 0);
        ResolveInfo best = null;
        for (final ResolveInfo info : resInfos) {
            if (info.activityInfo.packageName.endsWith("com.dropbox.android") || info.activityInfo.name.toLowerCase().contains("com.dropbox.android")) {
                best = info;
            }
        }
        if (best != null) {
            dropboxIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }
        if (all) {
            ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
            for (PageFile pf : editedPages) {
                Uri mUri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", pf.file);
                mArrayUri.add(mUri);
            }
            dropboxIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mArrayUri);
        } else {

            File fl = new File(pdfPath);
            // Sending stops silently here when the PDF from the last export is missing or
            // unreadable.
            if (!fl.exists() || !fl.canRead()) {
                return;
            }
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", fl);
            dropboxIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        startActivity(dropboxIntent);
    }

    @Override
    public void onResume() {
        Log.e("", "onresume of fragment called");
        // Reloading on every resume picks up pages changed by the activities started from this
        // fragment.
        refreshPages();
        setupActionBar();
        ActionBar aBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (!aBar.isShowing()) {
            aBar.show();
        }
        // The root view must be focusable and focused to receive key events, including the back
        // key handled below.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key release is handled. The press passes through and is not consumed.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (detailsLayout.getVisibility() == View.VISIBLE) {
                        detailsLayout.setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
                        getActivity().invalidateOptionsMenu();
                        DocInboxFragment2 dif = (DocInboxFragment2) getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame1);
                        dif.enableOptionsMenu();
                        setupActionBar();

                        // Returning true consumes the back key, so leaving detail mode does not
                        // also leave the fragment.
                        return true;
                    } else {
                        // In list mode the key is not consumed, so the normal back handling
                        // applies.
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        super.onResume();
    }

}
