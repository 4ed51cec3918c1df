/*
 * Shows one scanned document as pages kept as image files in its Edited folder under
 * ImageStore.rootDir, in a drag-sortable thumbnail list and a swipeable pager, both ordered by the
 * number after the last underscore in each file name. Menu actions, the capture button and gallery
 * import launch editing activities for results, and onActivityResult chains crop, rotate and
 * effect steps and reloads the pages when a step completes. Before a page is edited, its page
 * number and bitmap are written into the ImageStore singleton, which the launched activities share
 * with this fragment. A search box filters the list by saved OCR text in the background, and
 * PdfExportTask builds an A4 PDF of the pages and then opens, saves, emails or shares it.
 */
package com.prilaria.scanner.smsc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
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
import android.text.InputType;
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
import android.view.inputmethod.InputMethodManager;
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
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.EntypoIcons;
import com.joanzapata.iconify.fonts.MaterialCommunityIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.mobeta.android.dslv.DragSortListView;

import androidx.viewpager.widget.ViewPager;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageEditorFragment extends Fragment{
	ViewGroup rootView = null;
	Context context = null;
	/**
	 * Full sorted page list that feeds the pager, the toolbar count and image sharing;
	 * setupPageList and reloadPages rebuild it from disk, and it ignores the search filter.
	 */
	ArrayList<PageFile> pages = null;
	DragSortListView pageList = null;
	PageListAdapter pageAdapter = null;
	PageImageAdapter pagerAdapter = null;
	MyWebView webView = null;
	/**
	 * Index of the selected page in pageAdapter.allPages, or -1 before any page is chosen; page
	 * actions read the file at this index, so it must be set before they run.
	 */
	int currentPosition = -1;
	View detailsLayout = null;
	ViewPager viewPager = null;
	InterstitialAdTask interstitialAdTask = null;
	/**
	 * Chooses PDF or JPEG sharing in the share dialog; the footer radio buttons set it, and an
	 * image share sets it back to true.
	 */
	boolean shareAsPdf = true;
	/**
	 * Path of the most recent PDF export, set by PdfExportTask and read when a PDF is sent to
	 * Drive, Dropbox or email.
	 */
	String pdfPath = null;
	/**
	 * Current search text; null means no filter, and filterPages then keeps every page.
	 */
	String searchQuery = null;
	/**
	 * Sets the shorter side to 1920 pixels and scales the other side by the same factor, so small
	 * images are enlarged as well as large ones reduced. A portrait 1000 by 2000 image becomes
	 * 1920 by 3840, and a landscape 3000 by 2000 image becomes 2880 by 1920. A square image takes
	 * the landscape branch. Casting to int truncates the computed side.
	 */
	private Bitmap scaleToMaxDimension(Bitmap srcBmp){
		Bitmap scaledBitmap = null;
		int maxPixels = 1920;
		if (srcBmp.getWidth() < srcBmp.getHeight()) {
			// portrait
			scaledBitmap = Bitmap.createScaledBitmap(srcBmp,
					maxPixels,
					(int) ((double) maxPixels / (double) srcBmp.getWidth() * (double) srcBmp.getHeight()),
					true);
		} else {
			// landscape
			scaledBitmap = Bitmap.createScaledBitmap(srcBmp,
					(int) ((double) maxPixels / (double) srcBmp.getHeight() * (double) srcBmp.getWidth()),
					maxPixels,
					true);
		}
		return scaledBitmap;
	}

	/**
	 * Checks the whole string against the pattern, since matches() needs a full match. The pattern
	 * is a local part of letters, digits, underscore, plus or hyphen in dot-separated runs, then
	 * an at sign, dot-separated domain labels and a final label of 2 to 4 letters. A domain ending
	 * in .org passes, while one ending in a six-letter label fails. The pattern is compiled again
	 * on every call.
	 */
	public boolean isValidEmail(String sequence) {
        String emailPattern = "^[a-zA-Z0-9_\\+-]+(\\.[a-zA-Z0-9_\\+-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.([a-zA-Z]{2,4})$";
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(emailPattern);
        matcher = pattern.matcher(sequence);
        return matcher.matches();
    }
	
	/**
	 * Builds the screen in a fixed order. The web view and list must be found before
	 * setupPageList, which loads the page files and sets their visibility. The image loader must
	 * be configured before the pager adapter displays any image. The pager listener keeps
	 * currentPosition and the toolbar count in step with swiping, the drop listener reorders pages
	 * on disk, and the floating button starts a new capture.
	 */
	public void setupViews(){
		webView = (MyWebView) rootView.findViewById(R.id.WebView);
		pageList = (DragSortListView)rootView.findViewById(R.id.page_list_edit);
		pageAdapter = new PageListAdapter(context);
		setupPageList();
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		initImageLoader(getActivity());
		pagerAdapter = new PageImageAdapter(getActivity());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float v, int i2) {
				Log.e("","onscrolled"+position);
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}

			@Override
			public void onPageSelected(int position) {
				// Both pages and pageAdapter.allPages are sorted listings of the same folder, so
				// the pager index serves as currentPosition; the title then reads 3/7 for the
				// third of seven pages.
				currentPosition = position;
				TextView toolbarTitle = (TextView)getActivity().findViewById(R.id.toolbarTitle);
				toolbarTitle.setText((position+1)+"/"+pages.size());
			}
		});
		pageList.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(final int from, final int to) {
				// Moving a row from index from to index to walks through the rows between them and
				// calls renameDocPages with each adjacent pair of file names. Dragging row 1 down
				// to row 3 makes two calls, first for rows 1 and 2 and then for rows 2 and 3;
				// dragging up walks the other way. The indices are those of visiblePages, so under
				// a search filter the neighbours are the filtered rows.
				if(from != to){
					AsyncTask<Void,Void,Void> renameTask = new AsyncTask<Void,Void,Void>(){

						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							reloadPages();
							pageAdapter.notifyDataSetChanged();
							super.onPostExecute(result);
						}
						@Override
						protected void onPreExecute() {
							// The renames run in onPreExecute, on the UI thread, before the empty
							// background step; onPostExecute then reads the new file order back
							// from disk.
							if(from < to){
								for(int i = from;i<to;){
									ImageStore.instance.renameDocPages(pageAdapter.visiblePages.get(i).file.getName(), 
																				pageAdapter.visiblePages.get(i+1).file.getName());
									i++;
								}
							}else if(from > to){
								for(int i = from;i>to;){
									ImageStore.instance.renameDocPages(pageAdapter.visiblePages.get(i).file.getName(), 
											pageAdapter.visiblePages.get(i-1).file.getName());
									i--;
								}
							}
							super.onPreExecute();
						}
					};
					renameTask.execute();
				}
			}
		});
		View fabBtn = rootView.findViewById(R.id.fabBtn);
		fabBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// canScan(false) decides whether another scan is allowed. When it is, keepPageNo
				// is cleared before the camera opens, and the capture returns as request 1, which
				// reloads the pages and scrolls to the last one.
				if(ImageStore.instance.canScan(false)){
					ImageStore.instance.keepPageNo = false;
					Intent i = new Intent(getActivity(),CameraNewLib.class);
					startActivityForResult(i, 1);
				}else{
					ImageStore.getInstance(context).showScanLimitDialog(context);
				}
			}
		});
		detailsLayout = rootView.findViewById(R.id.details_layout);
		interstitialAdTask = new InterstitialAdTask(context);
	}
	/**
	 * Deletes children depth-first and then the given file or folder. The returned value is only
	 * the outcome of that last delete, and the results for children are ignored. A path that does
	 * not exist skips the listing, and delete() returns false for it.
	 */
	public boolean deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.exists()){
	    	File[] files = fileOrDirectory.listFiles();
	    	if(files != null){
		        for ( int i = 0; i<files.length; i++)
		        {
		            if ( files[i].isDirectory() )
		            {
		            	deleteRecursive(files[i]);
		            }
		            else
		            {
		                files[i].delete();
		            }
		        }
	        }
	    }
	    return fileOrDirectory.delete();
	}
	/**
	 * Fills the list adapter from the document's Edited folder with one PageFile per file, sorted
	 * by page number, and hands the list to setPages. setPages makes this sorted list allPages and
	 * starts visiblePages empty until a filter run fills it. Every file in that folder must have a
	 * number between the last underscore and the last dot, or the PageFile constructor throws.
	 */
	public void loadPageFiles(){
		ImageStore is = ImageStore.getInstance(context);
		File docfile = new File(ImageStore.rootDir+"/"+is.docName+"/Edited/");
		Log.e("", "docfile docfile.getAbsolutePath()" + docfile.getAbsolutePath());
		File[] files = docfile.listFiles();
		pageAdapter.visiblePages = new ArrayList<PageFile>();
		if(files != null){
			for(int i = 0;i<files.length;i++){
				PageFile p = new PageFile(files[i]);
				pageAdapter.visiblePages.add(p);
			}
			Collections.sort(pageAdapter.visiblePages);
			pageAdapter.setPages(pageAdapter.visiblePages);
		}else{
			// With no readable Edited folder, the whole document folder is removed before the screen
			// is popped.
			File dir = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/");
			deleteRecursive(dir);
			getParentFragmentManager().popBackStack();
		}
	}

	/**
	 * Sets up the shared image loader used by the list and the pager. Images load at thread
	 * priority 3, and only one cached size per image is kept in memory. Disk cache files are named
	 * by MD5 hash and capped at 50 * 1024 * 1024 = 52,428,800 bytes. The newest request is served
	 * first (LIFO), so rows that came into view most recently load before older requests.
	 */
	public void initImageLoader(Context context) {
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
		config.threadPriority(3);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024);
		config.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO);
		config.writeDebugLogs();

		// Initialize ImageLoader with configuration.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.build());
	}
	/**
	 * Focus is cleared, and the selection is posted to the list's queue so that it runs after
	 * pending layout. The target is the last row of visiblePages, so under a filter it is the last
	 * matching page.
	 */
	public void scrollToLastPage(){
		pageList.clearFocus();
		pageList.post(new Runnable() {

		    @Override
		    public void run() {
		    	pageList.setSelection(pageAdapter.getCount()-1);
		    }
		});

	}
	/**
	 * Rebuilds both page lists from disk after a change. loadPageFiles refreshes the adapter and
	 * pops the screen if the folder cannot be listed; this method then lists the folder again to
	 * build pages. filterPages(true) applies searchQuery and publishes the result. A fresh pager
	 * adapter is set because the page count may have changed, and the pager then returns to
	 * currentPosition.
	 */
	public void reloadPages(){
		loadPageFiles();
		File[] files = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/Edited/").listFiles();
		pages = new ArrayList<PageFile>();
		if(files != null){
			for(int i = 0;i<files.length;i++){
				PageFile p = new PageFile(files[i]);
				pages.add(p);
			}
			Collections.sort(pages);
			pageAdapter.filterPages(true);
			pagerAdapter = new PageImageAdapter(getActivity());
			viewPager.setAdapter(pagerAdapter);
			viewPager.setCurrentItem(currentPosition);
			webView.setVisibility(View.INVISIBLE);
			pageList.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Renames the whole document folder from the current docName to the trimmed text typed in the
	 * dialog. On success, docName is updated before reloadPages, since every page path is built
	 * from it. An empty name is refused with a toast and nothing changes. The keyboard is hidden
	 * whichever button is pressed, and it is forced open once the dialog is up so the preselected
	 * name can be typed over.
	 */
	public void showRenameDialog(){
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		input.setGravity(Gravity.TOP);
		input.setLines(1);
		input.setText(ImageStore.instance.docName);
		input.setSelectAllOnFocus(true);
		final LinearLayout container = new LinearLayout(context);
		container.addView(input);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int spacings = 20;
		lp.setMargins(spacings, 0, spacings, 0);
		input.setLayoutParams(lp);
		new AlertDialog.Builder(context)
	    .setTitle("Rename")
	    .setView(container)
	    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	final String name = input.getText().toString().trim();
	        	if(!name.equals("")){
		        	File docfile = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/");
		        	File renamed = new File(ImageStore.rootDir+"/"+name+"/");
		        	boolean r = docfile.renameTo(renamed);
		        	Log.e("", "rename"+r);
		        	// A failed rename, as to the name of another document, keeps this document.
		        	if(!r){
		        		Toast.makeText(context, "rename failed", Toast.LENGTH_LONG).show();
		        	}else{
		        		ImageStore.instance.docName = name;
		        		reloadPages();
		        		pageAdapter.notifyDataSetChanged();
		        		TextView toolbarTitle = (TextView)getActivity().findViewById(R.id.toolbarTitle);
		        		toolbarTitle.setText(name);
		        	}
	        	}else{
	        		Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
	        	}
	        	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	        }
	    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
	        	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        	imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        })
	    .show();
		input.requestFocus();
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
	/**
	 * Sets the toolbar for the current mode. While detailsLayout is invisible, it shows the
	 * document name, and a tap opens the rename dialog. Otherwise it shows the pager's 1-based
	 * position over the page count, such as 2/5, and the tap action is removed. pages must be
	 * loaded before the details branch runs.
	 */
	public void updateToolbar(){
		ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		
		TextView toolbarTitle  = (TextView)getActivity().findViewById(R.id.toolbarTitle);
		if(detailsLayout.getVisibility() == View.INVISIBLE){
			toolbarTitle.setText(ImageStore.instance.docName);
			toolbarTitle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showRenameDialog();
				}
			});
		}else{
			toolbarTitle.setText((viewPager.getCurrentItem()+1)+"/"+pages.size());
			toolbarTitle.setOnClickListener(null);
		}
	}
	/**
	 * First-time setup of the list: loads the files, builds pages, attaches the adapter and sets
	 * the row click, which opens ViewPagerActivity at the tapped page. PageFile objects are shared
	 * by both lists and compared by identity, so indexOf finds the tapped row's place in allPages.
	 * If a search shows two rows that are pages 3 and 6 of the document, tapping the second row
	 * sends position 5.
	 */
	public void setupPageList(){
		loadPageFiles();
		File[] files = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/Edited/").listFiles();
		pages = new ArrayList<PageFile>();
		if(files != null){
			for(int i = 0;i<files.length;i++){
				PageFile p = new PageFile(files[i]);
				pages.add(p);
			}
			Collections.sort(pages);
			pageAdapter.setPages(pageAdapter.visiblePages);
			pageList.setAdapter(pageAdapter);
			pageList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int pos, long arg3) {
					Intent i = new Intent(getActivity(),ViewPagerActivity.class);
					// position in the full page list, not in the filtered one
					currentPosition = pageAdapter.allPages.indexOf(pageAdapter.visiblePages.get(pos));
					i.putExtra("position", currentPosition);
					startActivity(i);
					if(searchQuery != null){
						getActivity().invalidateOptionsMenu();
					}
				}
				
			});
			webView.setVisibility(View.INVISIBLE);
			pageList.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Chains the edit steps by request code: crop (3) leads to rotate (4), rotate leads to effects
	 * (5), and effects reloads the pages, sets the interstitial ad task's armed flag and asks it
	 * to show. Result code 9 or a cancel steps back instead: from rotate back to crop with the
	 * page's Original image, and from effects back to rotate. At crop, either of them ends the
	 * chain. Camera (1) and single edits (6) reload the pages, and gallery import (2000) is
	 * handled by its own test after the chain.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("","on activity result of fragment preview called");
		if(requestCode == 3){
			if(resultCode == 9){
				return;
			}else if(resultCode == getActivity().RESULT_CANCELED){
				return;
			}
			Intent i = new Intent(context,Rotate.class);
			startActivityForResult(i, 4);
		}else if(requestCode == 4){
			if(resultCode != 9 && resultCode != getActivity().RESULT_CANCELED){
				Intent i = new Intent(context,EffectOnImage.class);
				startActivityForResult(i, 5);
			}else{
				// Page numbers come from file names: for Page_12.jpg the last underscore is at 4
				// and the dot at 7, so the substring from 5 to 7 gives 12. The Original path is
				// made by replace, which changes every occurrence of Edited in the path, including
				// one inside the document name.
				String filename = pageAdapter.allPages.get(currentPosition).file.getName();
				int dot = filename.lastIndexOf('.');
				int scoreIndex = filename.lastIndexOf('_');
				// page no for original file
				ImageStore.instance.pageNo = Long.parseLong(filename.substring(scoreIndex+1,dot));
				ImageStore.instance.keepPageNo = true;
				String fullpath = pageAdapter.allPages.get(currentPosition).file.getAbsolutePath();
				fullpath = fullpath.replace("Edited", "Original");
				Bitmap cropped = BitmapFactory.decodeFile(fullpath);
				ImageStore.getInstance(context).setBitmap(cropped);
				Intent intent = new Intent(context,PerspectiveCrop.class);
				startActivityForResult(intent, 3);
			}
		}else if(requestCode == 5){
			if(resultCode != 9 && resultCode != getActivity().RESULT_CANCELED){
				reloadPages();
				if(interstitialAdTask != null){
					interstitialAdTask.armed = true;
					interstitialAdTask.showAdIfReady();
				}
			}else{
				Intent i = new Intent(context,Rotate.class);
				startActivityForResult(i, 4);
			}
		}else if(requestCode == 1 || requestCode == 5 || requestCode == 6){
			// The camera asks to continue by returning the dopersist extra. The camera is then
			// reopened with persist set instead of reloading, so the pages are reloaded only when
			// that loop ends.
			if(requestCode == 1 && data != null && data.hasExtra("dopersist")){
				Intent i = new Intent(getActivity(),CameraNewLib.class);
				i.putExtra("persist", true);
				startActivityForResult(i, 1);
			}else{
				reloadPages();
				if(requestCode == 1){
					scrollToLastPage();
				}
			}
		}
		if(requestCode == 2000){
			// Imports the picked gallery images in the background. Each image is decoded, scaled
			// by scaleToMaxDimension, set as the shared ImageStore bitmap and then saved twice, as
			// Original and as Edited. The progress dialog shows a 1-based count, such as 2/5 while
			// the second of five images is processed, and the pages are reloaded once all are
			// done.
			if(resultCode == getActivity().RESULT_OK && data!=null){
				final ArrayList<com.darsh.multipleimageselect.models.Image> images = data.getParcelableArrayListExtra("images");
				AsyncTask<Void,Void,Void> importTask = new AsyncTask<Void,Void,Void>() {
					ProgressDialog pd = null;
					int progress = 0;
					@Override
					protected Void doInBackground(Void... params) {
						for(int i = 0; i < images.size(); i++) {
							// progress is written here and read by onProgressUpdate on the UI
							// thread. It is raised before decoding, so the count names the image
							// being worked on.
							progress = i+1;
							publishProgress();
							Bitmap bmp = BitmapFactory.decodeFile(images.get(i).path);
							// An image the decoder cannot read is skipped.
							if(bmp == null) continue;
							bmp = scaleToMaxDimension(bmp);
							ImageStore.getInstance(getActivity()).setBitmap(bmp);
							ImageStore.instance.savePage("Original");
							ImageStore.instance.savePage("Edited");
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						reloadPages();
						try{
							if(pd != null){
								pd.dismiss();
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						
						super.onPostExecute(result);
					}
					@Override
					protected void onProgressUpdate(Void... values) {
						pd.setMessage("Please Wait....("+progress+"/"+images.size()+")");
						super.onProgressUpdate(values);
					}
					@Override
					protected void onPreExecute() {
						// The dialog is created here, on the UI thread, before doInBackground
						// starts, so onProgressUpdate always finds it. Back and outside taps do
						// not close it, so it stays until onPostExecute dismisses it.
						pd = new ProgressDialog(context);
						pd.setTitle("Saving");
						pd.setMessage("Please Wait....");
						pd.setCanceledOnTouchOutside(false);
						pd.setCancelable(false);
						pd.show();
						super.onPreExecute();
					}
					
				};
				importTask.execute();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Builds one of two menus. The list-mode menu is used when details are hidden, and the
		// page menu when they are shown. onOptionsItemSelected dispatches on these exact titles, so a renamed title
		// must be renamed there too.
		if(detailsLayout.getVisibility() == View.INVISIBLE){
			// menu_main supplies the search item; Share and the more submenu are added in code.
			MenuInflater mi = getActivity().getMenuInflater();
			mi.inflate(R.menu.menu_main, menu);
			MenuItem shareItem = menu.add("Share");
			shareItem.setIcon(new IconDrawable(context, MaterialIcons.md_share).colorRes(R.color.white).actionBarSize());
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			SubMenu sm = menu.addSubMenu("more");
			sm.add("Delete");
			sm.add("Rename");
			sm.add("Open PDF");
			sm.add("Save as PDF");
			sm.add("Import from Gallery");
			MenuItem smu = sm.getItem();
			smu.setIcon(new IconDrawable(context, MaterialIcons.md_more_vert).colorRes(R.color.white).actionBarSize());
			smu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			 // Associate searchable configuration with the SearchView
	        SearchManager searchManager =
	               (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	        // The search view comes from the action_search_sub item of menu_main and is tied to
	        // the activity's searchable configuration.
	        MenuItem item = menu.findItem(R.id.action_search_sub);
	        SearchView searchView =
	                (SearchView) item.getActionView();
	        searchView.setQueryHint("Search on Document text..");
	        if (null!=searchView) {
	            searchView.setMaxWidth(Integer.MAX_VALUE);
	            searchView.setSearchableInfo(
	                   searchManager.getSearchableInfo(getActivity().getComponentName()));
	            searchView.setIconifiedByDefault(true);
	        }
	        // Each keystroke and each submit stores the query and reruns the filter with
	        // publishing, and the capture button is hidden while a query is active. Closing the
	        // view clears the query, shows every page again and brings the button back. onClose
	        // returns false, so the search view still collapses as usual.
	        SearchView.OnQueryTextListener qtl = new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextChange(String s) {
					Log.e("","SEARCH:"+s);
					searchQuery = s;
					pageAdapter.filterPages(true);
					rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String s) {
					Log.e("","SEARCH:"+s);
					searchQuery = s;
					pageAdapter.filterPages(true);
					rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);
					return true;
				}};
	        SearchView.OnCloseListener scl = new SearchView.OnCloseListener() {
				
				@Override
				public boolean onClose() {
					searchQuery = null;
					pageAdapter.filterPages(true);
					rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
					return false;
				}
			};
	        searchView.setOnQueryTextListener(qtl);
	        searchView.setOnCloseListener(scl);
		}else{
			MenuItem reEdit = menu.add("ReEdit");
			reEdit.setIcon(new IconDrawable(context, MaterialIcons.md_edit).colorRes(R.color.white).sizeDp(8).actionBarSize());
			reEdit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// A recognizer is built only to ask whether text recognition is ready on this device,
			// and it is released at once; the OCR item is added only when recognition is ready.
			com.google.android.gms.vision.text.TextRecognizer recognizer = new com.google.android.gms.vision.text.TextRecognizer.Builder(context).build();
			boolean ocrAvailable = recognizer.isOperational();
			recognizer.release();
			if(ocrAvailable){
				MenuItem ocr = menu.add("OCR");
				ocr.setIcon(new IconDrawable(getActivity(),EntypoIcons.entypo_text_document).colorRes(R.color.white).actionBarSize());
				ocr.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			SubMenu sm = menu.addSubMenu("more");
			sm.add("SharePage");
			sm.add("Retake");
			sm.add("Add Caption");
			sm.add("DeletePage");
			MenuItem smu = sm.getItem();
			smu.setIcon(new IconDrawable(context, MaterialIcons.md_more_vert).colorRes(R.color.white).actionBarSize());
			smu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	/**
	 * Inflates the preview layout without a parent, takes the context from the inflated view and
	 * then builds the views, so context and rootView are set before setupViews reads them. The
	 * static drawerToggle is then replaced with one that hides the action bar when it shows and
	 * shows it when hidden.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.preview, null);
		context = rootView.getContext();
		setupViews();
		drawerToggle = new DrawerToggle(){
			@Override
			public void toggleDrawer() {
				ActionBar b = ((AppCompatActivity)getActivity()).getSupportActionBar();
				if(b.isShowing()){
					b.hide();
				}else{
					b.show();
				}
				
			}
			
		};
		return rootView;
	}
	interface DrawerToggle{
		public void toggleDrawer();
	}
	
	public static DrawerToggle drawerToggle = null;
	
	/**
	 * Supplies the four rows of the share dialog, and their order is the contract with the click
	 * handler: 0 is email, 1 Drive, 2 Dropbox and 3 Share. Rows reuse their view through a
	 * DialogRowHolder tag. getItem returns null because the handler works from the position alone.
	 */
	class ShareOptionsAdapter extends BaseAdapter{
		LayoutInflater inflater = null;
		ArrayList<String> labels = null;
		ArrayList<Drawable> icons = null;
		ShareOptionsAdapter(Context context){
			inflater = LayoutInflater.from(context);
			labels = new ArrayList<String>();
			labels.add("Email myself");
			labels.add("Google Drive");
			labels.add("Dropbox");
			labels.add("Share");
			icons = new ArrayList<Drawable>();
			icons.add(new IconDrawable(context, MaterialIcons.md_mail).actionBarSize());
			icons.add(new IconDrawable(context, MaterialCommunityIcons.mdi_google_drive).colorRes(R.color.drive_cl).actionBarSize());
			icons.add(new IconDrawable(context, MaterialCommunityIcons.mdi_dropbox).colorRes(R.color.drop_box_cl).actionBarSize());
			icons.add(new IconDrawable(context, MaterialIcons.md_share).actionBarSize());
		}
		@Override
		public int getCount() {
			return labels.size();
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			DialogRowHolder d = null;
			if(v==null){
				v = inflater.inflate(R.layout.dialog_plus_row,null);
				d = new DialogRowHolder();
				d.text = (TextView)v.findViewById(R.id.row_text);
				d.icon = (ImageView)v.findViewById(R.id.row_img);
				v.setTag(d);
			}else{
				d = (DialogRowHolder)v.getTag();
			}
			d.text.setText(labels.get(pos));
			d.icon.setImageDrawable(icons.get(pos));
			return v;
		}
	}
	class DialogRowHolder{
		TextView text;
		ImageView icon;
	}
	/**
	 * Dispatches on the item's title, with one independent test per title, and ends in the
	 * superclass call. Home in page mode returns to the list: details are hidden, the capture
	 * button is shown, the menu is rebuilt, any search is dropped with a reload, and the toolbar
	 * is reset. In list mode, Home acts as Back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home){
			if(detailsLayout.getVisibility() == View.VISIBLE){
				detailsLayout.setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
				getActivity().invalidateOptionsMenu();
				if(searchQuery != null){
					searchQuery = null;
					reloadPages();
				}
				updateToolbar();
			}else{
				getActivity().onBackPressed();
			}
			return true;
		}
		final String option = item.getTitle().toString();
		if(option.equals("Rename")){
			showRenameDialog();
		}
		// Gallery import is held to the same scan limit as the camera; it passes a limit of 1000
		// to the picker, and the selection arrives as request 2000.
		if(option.equals("Import from Gallery")){
			if(ImageStore.getInstance(context).canScan(false)){
				ImageStore.instance.keepPageNo = false;
				Intent i = new Intent(getActivity(),AlbumSelectActivity.class);
				i.putExtra("limit", 1000);
				startActivityForResult(i, 2000);
			}else{
				ImageStore.getInstance(context).showScanLimitDialog(context);
			}
		}
		// Both titles go to PdfExportTask, which uses the title as its action after writing the
		// PDF.
		if(option.equals("Open PDF") || option.equals("Save as PDF")){
			PdfExportTask task = new PdfExportTask(option);
			task.execute();
		}
		// Share opens a bottom dialog of share targets whose footer radio buttons choose PDF or
		// JPEG; shareAsPdf is read when a row is tapped.
		if(option.equals("Share")){
			DialogPlusBuilder shareDialogBuilder = DialogPlus.newDialog(getActivity());
			shareDialogBuilder.setAdapter(new ShareOptionsAdapter(getActivity()));
			shareDialogBuilder.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(DialogPlus d, Object item, View view, int position) {
					d.dismiss();
					if(shareAsPdf){
						// In PDF mode, the row position picks the export action. Row 1 gives
						// Drive, so the PDF is written and then sent with shareToDrive(false).
						String[] choices = {"Email to Myself","Drive","Dropbox","Share PDF","Share PDF"};
						String selection = choices[position];
						PdfExportTask task = new PdfExportTask(selection);
						task.execute();
					}else{
						// Image mode lasts for one share, since the flag goes back to PDF here.
						// Rows 3 and above send every page image through a chooser, while rows 0
						// to 2 go to email, Drive or Dropbox with all pages attached.
						shareAsPdf = true;
						if(position == 3 || position == 4){
							Intent share = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
							share.setType("image/jpeg");
							ArrayList<Uri> imageUris = new ArrayList<Uri>();
							for (PageFile p:pages)
							{
							    imageUris.add( FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider",p.file));
							}
							share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
							Intent chooser = Intent.createChooser(share, "Share via");
							startActivity(chooser);
						}else if(position == 1){
							shareToDrive(true);
						}else if(position == 2){
							shareToDropbox(true);
						}else if(position == 0){
								final String prompt = "Enter or change your default delivery mailid here";
								// The stored address is read from the Settings preferences under
								// shareemail. The prompt text is the default, so a value starting
								// with Enter or change means none has been saved, and the user is
								// asked for one. A valid address is saved and used at once, and an
								// empty one gives a toast. A non-empty one failing isValidEmail
								// closes the dialog with nothing saved or sent.
								SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
								String mailId = sp.getString("shareemail", prompt);
								if(mailId.startsWith("Enter or change")){
									final EditText input = new EditText(context);
									input.setGravity(Gravity.TOP);
									input.setLines(1);
									final LinearLayout container = new LinearLayout(context);
									container.addView(input);
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
									int spacings = 20;
									lp.setMargins(spacings, 0, spacings, 0);
									input.setLayoutParams(lp);
									new AlertDialog.Builder(context)
								    .setTitle("Enter default delivery mailid")
								    .setView(container)
								    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int whichButton) {
								        	final String name = input.getText().toString().trim();
								        	if(!name.equals("")){
								        		if(isValidEmail(name)){
								        			SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
								        			SharedPreferences.Editor e = sp.edit();
								        			e.putString("shareemail", name);
								        			e.commit();
								        			Toast.makeText(context, "you can change this emailid in your settings",Toast.LENGTH_LONG).show();
								        			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
													if(imm != null){
														try{
															imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
														}catch(Exception e1){
															e1.printStackTrace();
														}
													}
								        			shareByEmail(name);
								        		}
								        	}else{
								        		Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
								        	}
								        }
								    }).setNegativeButton("Cancel", null).show();
								}else{
									shareByEmail(mailId);
								}
						}
					}
				}
			});
			shareDialogBuilder.setHeader(R.layout.dialog_plus_headerv);
			shareDialogBuilder.setFooter(R.layout.dialog_plus_footerv);
			shareDialogBuilder.setGravity(Gravity.BOTTOM);
			DialogPlus s = shareDialogBuilder.create();
			s.show();
			View footer = s.getFooterView();
			final RadioButton pdfButton = (RadioButton)footer.findViewById(R.id.pdf_rbutton);
			final RadioButton jpgButton = (RadioButton)footer.findViewById(R.id.jpg_rbutton);
			// The two buttons are kept exclusive by each unchecking the other, and only the JPEG
			// button writes shareAsPdf. Checking PDF unchecks JPEG, whose listener then runs with
			// false and sets shareAsPdf back to true.
			pdfButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					if(isChecked){
						jpgButton.setChecked(false);
					}else{
						jpgButton.setChecked(true);
					}
				}
			});
			jpgButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
					if(isChecked){
						pdfButton.setChecked(false);
						shareAsPdf = false;
					}else{
						pdfButton.setChecked(true);
						shareAsPdf = true;
					}
				}
			});
		}
		// Deletes the whole document folder after confirmation and leaves the screen; No does
		// nothing.
		if(item.getTitle().toString().equals("Delete")){
			AlertDialog.Builder alert = new AlertDialog.Builder(context)
	        .setMessage("Are you sure, want to delete this document?")
	        .setNegativeButton("No", new DialogInterface.OnClickListener() {                           
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                // Do nothing
	            }
	        })
	        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	File docfile = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/");
	            	deleteRecursive(docfile);
	    			getParentFragmentManager().popBackStack();
	            }
	        });
	        alert.create().show();
		}
		if(item.getTitle().toString().equals("ReEdit")){
			// ReEdit starts again from the page's Original image. Its page number is stored with
			// keepPageNo set, its bitmap is placed in ImageStore, and EffectOnImage runs as
			// request 6, whose result reloads the pages.
			String filename = pageAdapter.allPages.get(currentPosition).file.getName();
			int dot = filename.lastIndexOf('.');
			int scoreIndex = filename.lastIndexOf('_');
			// page no for original file
			ImageStore.instance.pageNo = Long.parseLong(filename.substring(scoreIndex+1,dot));
			ImageStore.instance.keepPageNo = true;
			
			Bitmap cropped = null;
			String fullpath = pageAdapter.allPages.get(currentPosition).file.getAbsolutePath();

			fullpath = fullpath.replace("Edited", "Original");
			cropped = BitmapFactory.decodeFile(fullpath);
			ImageStore.getInstance(context).setBitmap(cropped);
			startActivityForResult(new Intent(context,EffectOnImage.class), 6);
		}
		if(item.getTitle().toString().equals("DeletePage")){
			AlertDialog.Builder alert = new AlertDialog.Builder(context)
	        .setMessage("Are you sure, want to delete this page?")
	        .setNegativeButton("No", new DialogInterface.OnClickListener() {                           
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	                // Do nothing
	            }
	        })
	        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {	            	
					// Removes the page's files from Edited, Original and Thumbnail, each named
					// Page_ plus the page number and .jpg, then clears the shared bitmap. If pages
					// remain, the selection moves back one unless it is already first: deleting
					// the third of five pages leaves currentPosition at 1 and a title of 2/4. With
					// no pages left, the folder is deleted and the screen closed.
					String filename = pageAdapter.allPages.get(currentPosition).file.getName();
					int dot = filename.lastIndexOf('.');
					int scoreIndex = filename.lastIndexOf('_');
					// page no for original file
					ImageStore.instance.pageNo = Long.parseLong(filename.substring(scoreIndex+1,dot));
					ImageStore.instance.keepPageNo = true;
					
					Bitmap cropped = null;
					String fullpath = pageAdapter.allPages.get(currentPosition).file.getAbsolutePath();
					cropped = BitmapFactory.decodeFile(fullpath);
					ImageStore.getInstance(context).setBitmap(cropped);
					
					File docfile = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/");
					String path = "Edited/Page_"+ImageStore.instance.pageNo+".jpg";
					File deleteFile = new File(docfile,path);
					if(deleteFile.exists()){
						Log.e("", "DSC:Editedfiledelete"+deleteFile.delete());
					}
					path = "Original/Page_"+ImageStore.instance.pageNo+".jpg";
					deleteFile = new File(docfile,path);
					if(deleteFile.exists()){
						Log.e("", "DSC:Originalfiledelete"+deleteFile.delete());
					}
					path = "Thumbnail/Page_"+ImageStore.instance.pageNo+".jpg";
					deleteFile = new File(docfile,path);
					if(deleteFile.exists()){
						Log.e("", "DSC:Thumbnailfiledelete"+deleteFile.delete());
					}
					ImageStore.instance.setBitmap(null);
					File[] files = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/Edited/").listFiles();
					if(files != null && files.length > 0){
						if(currentPosition-1 >= 0){
							currentPosition = currentPosition -1;
						}
						reloadPages();
						TextView toolbarTitle = (TextView)getActivity().findViewById(R.id.toolbarTitle);
			        	toolbarTitle.setText((currentPosition+1)+"/"+pages.size());
					}else{
						File dir = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/");
						deleteRecursive(dir);
						getParentFragmentManager().popBackStack();
					}
	            }
	        });
	        alert.create().show();
		}
		if(item.getTitle().toString().equals("OCR")){
			// OCR opens ExtractResult on the Edited image, passing its path, and also places its
			// bitmap and page number in ImageStore.
			String filename = pageAdapter.allPages.get(currentPosition).file.getName();
			int dot = filename.lastIndexOf('.');
			int scoreIndex = filename.lastIndexOf('_');
			// page no for original file
			ImageStore.instance.pageNo = Long.parseLong(filename.substring(scoreIndex+1,dot));
			ImageStore.instance.keepPageNo = true;
			
			Bitmap cropped = null;
			String fullpath = pageAdapter.allPages.get(currentPosition).file.getAbsolutePath();
			cropped = BitmapFactory.decodeFile(fullpath);
			ImageStore.getInstance(context).setBitmap(cropped);
			Intent i = new Intent(getActivity(),ExtractResult.class);
			i.putExtra("image-path", fullpath);
			startActivity(i);
		}
		if(option.equals("Retake") || option.equals("Crop") || option.equals("Rotate")||option.equals("Revert")||option.equals("Enhance")||option.equals("Draw")||option.equals("Text Highlight")||option.equals("Add Caption")||option.equals("SharePage")){
			// Every title in this group first stores the current page's number with keepPageNo set
			// and places its Edited bitmap in ImageStore, so the activity it opens works on that
			// page. Revert, Crop, Rotate, Enhance, Draw and Text Highlight return as request 6.
			// Retake reopens the camera as request 1 with keepPageNo still set.
			String filename = pageAdapter.allPages.get(currentPosition).file.getName();
			int dot = filename.lastIndexOf('.');
			int scoreIndex = filename.lastIndexOf('_');
			// page no for original file
			ImageStore.instance.pageNo = Long.parseLong(filename.substring(scoreIndex+1,dot));
			ImageStore.instance.keepPageNo = true;
			
			Bitmap cropped = null;
			String fullpath = pageAdapter.allPages.get(currentPosition).file.getAbsolutePath();
			cropped = BitmapFactory.decodeFile(fullpath);
			ImageStore.getInstance(context).setBitmap(cropped);
			if(option.equals("Revert")){
				startActivityForResult(new Intent(getActivity(),Revert.class), 6);
			}
			if(item.getTitle().toString().equals("Retake")){
				ImageStore.instance.keepPageNo = true;
				startActivityForResult(new Intent(getActivity(),CameraNewLib.class), 1);
			}
			if(item.getTitle().toString().equals("Crop")){
				// savesEditedPage is set only for Crop and Rotate, before they open.
				ImageStore.instance.savesEditedPage = true;
				startActivityForResult(new Intent(getActivity(),PerspectiveCrop.class), 6);
			}
			if(item.getTitle().toString().equals("Rotate")){
				ImageStore.instance.savesEditedPage = true;
				startActivityForResult(new Intent(getActivity(),Rotate.class), 6);
			}
			if(item.getTitle().toString().equals("Enhance")){
				startActivityForResult(new Intent(getActivity(),EffectOnImage.class), 6);
			}
			if(item.getTitle().toString().equals("Draw")){
				// Draw and Text Highlight open the same paint screen on the page's Edited file and
				// are told apart by the option extra.
				Intent caption =new Intent(getActivity(),FingerPaint.class);
				File docfile = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/");
				String path = "Edited/Page_"+ImageStore.instance.pageNo+".jpg";
				File file = new File(docfile,path);
				caption.putExtra("image-path", file.getAbsolutePath());
				caption.putExtra("option", "draw");
				startActivityForResult(caption, 6);
			}
			if(item.getTitle().toString().equals("Text Highlight")){
				Intent caption =new Intent(getActivity(),FingerPaint.class);
				File docfile = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/");
				String path = "Edited/Page_"+ImageStore.instance.pageNo+".jpg";
				File file = new File(docfile,path);
				caption.putExtra("image-path", file.getAbsolutePath());
				caption.putExtra("option", "highlight");
				startActivityForResult(caption, 6);
			}
			if(item.getTitle().toString().equals("Add Caption")){
				Intent caption =new Intent(getActivity(),AddCaption.class);
				File docfile = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/");
				String path = "Edited/Page_"+ImageStore.instance.pageNo+".jpg";
				File file = new File(docfile,path);
				caption.putExtra("image-path", file.getAbsolutePath());
				// Add Caption is started through the activity, so its request 6 result reaches the
				// activity's onActivityResult rather than this fragment's.
				getActivity().startActivityForResult(caption, 6);
			}
			if(item.getTitle().toString().equals("SharePage")){
				// SharePage sends just the current Edited image through a chooser, using a
				// FileProvider content URI for the file.
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("image/png");
				share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				File docfile = new File(ImageStore.rootDir+"/"+ImageStore.instance.docName+"/");
				String path = "Edited/Page_"+ImageStore.instance.pageNo+".jpg";
				File file = new File(docfile,path);
				share.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", file));
				Intent chooser = Intent.createChooser(share, "Share via");
				startActivity(chooser);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each return to the screen clears the search, reloads from disk, refreshes the toolbar and
	 * shows the action bar in case the drawer toggle hid it. The root view takes focus so that its
	 * key listener receives Back. In page mode, Back returns to the list in the same steps as Home
	 * and is consumed. Otherwise the listener returns false and the activity handles it.
	 */
	@Override
	public void onResume() {
		Log.e("","onresume of fragment called");
		searchQuery = null;
		reloadPages();
		updateToolbar();
		ActionBar b = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if(!b.isShowing()){
			b.show();
		}
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
	            @Override
	            public boolean onKey(View v, int keyCode, KeyEvent event) {

	                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
	                		if(detailsLayout.getVisibility() == View.VISIBLE){
							detailsLayout.setVisibility(View.INVISIBLE);
							rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
							getActivity().invalidateOptionsMenu();
							if(searchQuery != null){
								searchQuery = null;
								reloadPages();
							}
							updateToolbar();
							return true;
						}
	                }
	                return false;
	            }
	    });
		
		super.onResume();
	}
	/**
	 * A page file with its sort key, the number between the last underscore and the last dot of
	 * its name. Ordering is numeric, so Page_2.jpg sorts before Page_10.jpg, unlike a plain name
	 * sort. A name without that number makes the constructor throw. equals is not overridden, so
	 * list lookups match only the same object.
	 */
	class PageFile implements Comparable{
		public File file = null;
		public long timestamp = 0;
		public PageFile(File f){
			file = f;
			String filename = f.getName();
			int dot = filename.lastIndexOf('.');
			int scoreIndex = filename.lastIndexOf('_');
			timestamp = Long.parseLong(filename.substring(scoreIndex+1,dot));
		}
		@Override
		public int compareTo(Object other) {
			long t = ((PageFile)other).timestamp;
			return this.timestamp<t?-1:(t==this.timestamp?0:1);
		}
	}
	/**
	 * Holds the sorted page list in allPages and the rows on screen in visiblePages, which a
	 * search narrows. Row numbers, positions and row clicks all refer to visiblePages, and both
	 * lists hold the same PageFile objects.
	 */
	class PageListAdapter extends BaseAdapter{
		LayoutInflater inflater = null;
		com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions = null;
		ArrayList<PageFile> allPages = null;
		ArrayList<PageFile> visiblePages = null;
		PageListAdapter(Context context){
			inflater = LayoutInflater.from(context);
			com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
			builder.resetViewBeforeLoading(true);
			builder.cacheInMemory(false);
			builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE);
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			builder.considerExifParams(true);
			builder.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300));
			displayOptions = builder.build();
		}
		/**
		 * Computes the pages matching searchQuery on a background thread. When refresh is true, it
		 * replaces the contents of visiblePages with them on the UI thread and redraws the list;
		 * with refresh false, the result is dropped. The query is read once at the start, so a
		 * later change takes effect only in the next run.
		 */
		public void filterPages(final boolean refresh){
			AsyncTask<Void,Void,Void> filterTask = new AsyncTask<Void,Void,Void>(){
				ArrayList<PageFile> matches = null;
				boolean notifyAfter = false;
				// A page matches when its OCR text or, failing that, its MNLOCR text contains the
				// trimmed query, ignoring case. The text file path swaps the folder and extension:
				// .../Edited/Page_3.jpg is looked up as .../OCR/Page_3.txt. A page with neither
				// file never matches, even for an empty query. A page with a text file matches an
				// empty query, since every string contains the empty one.
				private boolean matchesQuery(PageFile p,String query){					
					boolean matched = false;
					String fullpath = p.file.getAbsolutePath();
					String ocrPath = fullpath.replace("/Edited/", "/OCR/").replace(".jpg", ".txt");
					File ocr = new File(ocrPath);
					if(ocr.exists()){
						String text = ImageStore.instance.readFile(ocr);
						if(text.toLowerCase().contains(query.trim().toLowerCase())){
							matched  = true;
						}
					}
					// otherwise look in the MNLOCR text
					if(!matched){
						ocrPath = fullpath.replace("/Edited/", "/MNLOCR/").replace(".jpg", ".txt");
						ocr = new File(ocrPath);
						if(ocr.exists()){
							String text = ImageStore.instance.readFile(ocr);
							if(text.toLowerCase().contains(query.trim().toLowerCase())){
								matched  = true;
							}
						}
					}
					
					return matched;
				}
				@Override
				protected Void doInBackground(Void... params) {
					notifyAfter = refresh;
					String query = searchQuery;
					matches = new ArrayList<PageFile>();
					for(PageFile p:allPages){
						if(query == null || matchesQuery(p,query)){
							matches.add(p);
						}
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					// Contents are replaced in place, so the adapter keeps reading the same list
					// object.
					if(notifyAfter){
						visiblePages.clear();
						visiblePages.addAll(matches);
						pageAdapter.notifyDataSetChanged();
					}
					super.onPostExecute(result);
				}				
			};
			filterTask.execute();
		}
		/**
		 * Makes the given list allPages and starts a non-publishing filter run. visiblePages is a
		 * new empty list until a publishing run fills it, such as the one reloadPages starts.
		 */
		public void setPages(ArrayList<PageFile> pages){
			allPages = pages;
			visiblePages = new ArrayList<PageFile>();
			filterPages(false);
		}
		@Override
		public int getCount() {
			return visiblePages.size();
		}
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		/**
		 * Binds a row to the visible page at position. The number shown is position+1 in the
		 * visible list, not the page number from the file name. The thumbnail is the Edited image
		 * itself, loaded without memory caching and decoded as RGB_565. A failed load leaves the
		 * image view as it was reset before loading.
		 */
		@Override
		public View getView(final int position, View v, ViewGroup p) {
			PageRowHolder pageHolder = null;
			if(v==null){
				v = inflater.inflate(R.layout.pagerow,null);
				pageHolder = new PageRowHolder();
				pageHolder.pageNumber = (TextView)v.findViewById(R.id.pageno);
				pageHolder.thumbnail = (ImageView)v.findViewById(R.id.docimg);
				ImageView drag = (ImageView)v.findViewById(R.id.drag_handle);
				pageHolder.ocrIcon = (ImageView)v.findViewById(R.id.ocr_page);
				v.setTag(pageHolder);
			}else{
				pageHolder = (PageRowHolder)v.getTag();
			}
			pageHolder.pageNumber.setText((position+1)+"");
			final ImageView thumbnail = pageHolder.thumbnail;			
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(visiblePages.get(position).file).toString()), thumbnail, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
				@Override public void onLoadingStarted(String imageUri, View view) {}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
					switch (failReason.getType()) {
						case IO_ERROR:
							break;
						case DECODING_ERROR:
							break;
						case NETWORK_DENIED:
							break;
						case OUT_OF_MEMORY:
							break;
						case UNKNOWN:
							break;
					}
				}
			});
			// The OCR icon opens ExtractResult for this row's file. The listener is set on every
			// bind, so a reused row points at its current page.
			pageHolder.ocrIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(getActivity(),ExtractResult.class);
					i.putExtra("image-path",visiblePages.get(position).file.getAbsolutePath());
					startActivity(i);
					
				}
			});
			return v;
		}
		
	}
	class PageRowHolder{
		TextView pageNumber;
		ImageView thumbnail;
		ImageView ocrIcon;
	}

	/**
	 * Pager adapter over the fragment's pages list; reloadPages builds a new one after each
	 * change. Each page view shows a spinner until the image loader finishes or fails. saveState
	 * returns null, so nothing is saved for the pager to restore.
	 */
	private class PageImageAdapter extends androidx.viewpager.widget.PagerAdapter{
		private LayoutInflater inflater;
		private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
		PageImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
			builder.resetViewBeforeLoading(true);
			builder.cacheInMemory(false);
			builder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.NONE);
			builder.bitmapConfig(Bitmap.Config.RGB_565);
			builder.considerExifParams(true);
			builder.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(300));
			displayOptions = builder.build();
        }

		@Override
		public int getCount() {
			return pages.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);			
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = inflater.inflate(R.layout.item_pager_image, container, false);
            final ImageView imageView =(ImageView)view.findViewById(R.id.docimg); // initialize ImageView
            final ProgressBar spinner = (ProgressBar)view.findViewById(R.id.spin); // initialize ProgressBar
            
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(pages.get(position).file).toString()), imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {       	
                    spinner.setVisibility(View.VISIBLE); // make ProgressBar visible
                }

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
					// fall back to decoding the file directly
					imageView.setImageBitmap(BitmapFactory.decodeFile(pages.get(position).file.getAbsolutePath()));
					switch (failReason.getType()) {
                    case IO_ERROR:
                        break;
                    case DECODING_ERROR:
                        break;
                    case NETWORK_DENIED:
                        break;
                    case OUT_OF_MEMORY:
                        break;
                    case UNKNOWN:
                        break;
					}
                    spinner.setVisibility(View.GONE);
					
				}
            });
            // The returned view is the key object, and isViewFromObject compares it with the page
            // view.
            container.addView(view, 0);
            return view;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
	}
    /**
     * Targets the activity whose package ends in google.android.apps.docs or whose name contains
     * com.google.android.apps.docs. When several match, the last one in the resolved list wins,
     * and with none the intent stays implicit. With share true, every page image is attached. With
     * share false, the single PDF at pdfPath is sent, and a missing or unreadable file returns
     * without starting anything.
     */
    public void shareToDrive(boolean share){
    	Intent shareDirect = null;
	    if(share){
	    	shareDirect = new Intent(Intent.ACTION_SEND_MULTIPLE);
	    }else{
	    	shareDirect = new Intent(Intent.ACTION_SEND);
	    }
	    shareDirect.setType("image/*");
	    List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareDirect, 0);
	    if (!resInfo.isEmpty()) {
	        for (ResolveInfo info : resInfo) {
	        	if (info.activityInfo.packageName.endsWith("google.android.apps.docs") ||
	                    info.activityInfo.name.toLowerCase().contains("com.google.android.apps.docs")) {
	        		shareDirect.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	        	}
	        }
	    }
	    if(share){
	    	ArrayList<Uri> imageUris = new ArrayList<Uri>();
			for (PageFile p:pages)
			{
			    imageUris.add( FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider",p.file));
			}
			shareDirect.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
	    }else{
	    	File f = new File(pdfPath);
	    	if(f.exists() && f.canRead()){
	    		Uri u = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", f);
	    		shareDirect.putExtra(Intent.EXTRA_STREAM, u);
	    	}else{
	    		return;
	    	}
	    }
	    startActivity(shareDirect);
    	
    }
    /**
     * Works like shareToDrive, with the target activity chosen by com.dropbox.android in its
     * package or name.
     */
    public void shareToDropbox(boolean share){
    	Intent shareDirect = null;
	    if(share){
	    	shareDirect = new Intent(Intent.ACTION_SEND_MULTIPLE);
	    }else{
	    	shareDirect = new Intent(Intent.ACTION_SEND);
	    }
	    shareDirect.setType("image/*");
	    List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareDirect, 0);
	    if (!resInfo.isEmpty()) {
	        for (ResolveInfo info : resInfo) {
	        	if (info.activityInfo.packageName.endsWith("com.dropbox.android") ||
	                    info.activityInfo.name.toLowerCase().contains("com.dropbox.android")) {
	        		shareDirect.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	        	}
	        }
	    }
	    if(share){
	    	ArrayList<Uri> imageUris = new ArrayList<Uri>();
			for (PageFile p:pages)
			{
			    imageUris.add( FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider",p.file));
			}
			shareDirect.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
	    }else{
	    	File f = new File(pdfPath);
	    	if(f.exists() && f.canRead()){
	    		Uri u = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", f);
	    		shareDirect.putExtra(Intent.EXTRA_STREAM, u);
	    	}else{
	    		return;
	    	}
	    }
	    startActivity(shareDirect);
    	
    }
    /**
     * Sends every page image to mailId with the document name as subject and an empty body. It
     * prefers an activity whose package ends in .gm or whose name contains gmail, and the last
     * such match wins.
     */
    public void shareByEmail(String mailId){
			Intent share = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_EMAIL, new String[] {mailId});
			share.putExtra(Intent.EXTRA_SUBJECT, ImageStore.instance.docName);
			share.putExtra(Intent.EXTRA_TEXT,"");
			List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
			    for (ResolveInfo info : resInfo) {
			        if (info.activityInfo.packageName.endsWith(".gm") ||
			                    info.activityInfo.name.toLowerCase().contains("gmail")) {
			        		share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			        }
			    }
			}
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			for (PageFile p:pages)
			{
			    imageUris.add( FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider",p.file));
			}
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			startActivity(share);
    }
	/**
	 * Writes all pages into one PDF in the background behind a progress dialog. It then carries
	 * out the action on the UI thread: share, open, a saved notice, Drive, Dropbox or email.
	 */
	public class PdfExportTask extends AsyncTask<Void, Void, Void>{
		ProgressDialog progressDialog = null;
		File pdfFile = null;
		String action = null;
		// The task's own page list: the fragment's pages stay with the UI thread.
		ArrayList<PageFile> pages = null;
		boolean failed = false;
		PdfExportTask(String action){
			this.action = action;
		}
		@Override
		protected Void doInBackground(Void... params) {
			FileOutputStream pdfOut = null;
			try{
				// Reloads pages from disk, so the PDF follows the current file order and ignores
				// any search filter. If the Edited folder cannot be listed this throws, the catch
				// logs it, no pages are written and onPostExecute reports the failure.
				loadPages();
				String docName = ImageStore.instance.docName;
				String homeDir = context.getFilesDir().getAbsolutePath();
				// The PDF lives in the SmartScan folder of the app's files directory and is named
				// after the document, so a second export of the same document overwrites the
				// first. mkdir creates only this one level, which is enough because getFilesDir
				// returns an existing directory.
				File pdfDir = new File(homeDir+"/SmartScan");
				pdfDir.mkdir();
				pdfFile = new File(pdfDir,docName+".pdf");
				String path = pdfFile.getAbsolutePath();
				// pdfPath is set before writing; when writing fails, onPostExecute acts on no file.
				pdfPath = path;
				// A4 with zero margins, so each image may span the full page width.
				com.lowagie.text.Document document = new com.lowagie.text.Document(PageSize.A4, 0, 0, 0, 0);
	            pdfOut = new FileOutputStream(path);
	            PdfWriter.getInstance(document, pdfOut);
	            document.open();
	            final float heightMargin = 8f;
	            for (int i = 0; i < pages.size(); i++) {
	                Image img = Image.getInstance(pages.get(i).file.getAbsolutePath());
	                Rectangle pagesize = PageSize.A4;
	                float width = pagesize.getWidth();
	                // Each image is first fitted to the page width and, when too tall, shrunk to
	                // the page height, keeping its aspect ratio. On A4, 595 by 842 points, a 1000
	                // by 2000 image gives a height of 1190, over 842, so it becomes 421 by 842. A
	                // 2000 by 1000 image becomes 595 by 297.5.
	                float height = pagesize.getWidth() / img.getWidth() * img.getHeight();
	                // shrink to the page height when the scaled image is too tall
	                if (height > pagesize.getHeight()) {
	                    height = pagesize.getHeight();
	                    float ratio = pagesize.getHeight() / img.getHeight();
	                    width = img.getWidth() * ratio;
	                }
	                img.scaleAbsoluteWidth(width);
	                img.scaleAbsoluteHeight(height);
	                // Images are centred, with 8 points of space before each.
	                img.setAlignment(Image.MIDDLE);
	                img.setSpacingBefore(heightMargin);
	                document.add(img);
	            }
	            document.close();
			}catch(Exception ex){
				ex.printStackTrace();
				// onPostExecute reports the failure instead of acting on the file.
				failed = true;
				try{
					if(pdfOut != null) pdfOut.close();
				}catch(java.io.IOException e){
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			if(failed){
				Toast.makeText(context, "PDF not saved", Toast.LENGTH_LONG).show();
				return;
			}
			// Every target gets a content URI from the app's FileProvider, since from Android N a
			// file URI passed to another app is rejected.
			if(action.equals("Share PDF")){
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("application/pdf");
				share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				share.putExtra(Intent.EXTRA_STREAM,FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", new File(pdfPath)));
				Intent chooser = Intent.createChooser(share, "Share via");
				startActivity(chooser);
			}else if(action.equals("Open PDF")){
				// From Android N, the PDF is opened with a plain view intent carrying only the
				// content URI and a read grant. Earlier releases get the URI with the PDF type
				// through an Open File chooser in a new task.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		            File pdfFile = new File(pdfPath);
		            Uri pdfUri = FileProvider.getUriForFile(context, "com.prilaria.scanner.smsc.fileprovider", pdfFile);

		            Intent intentView = new Intent(Intent.ACTION_VIEW);
		            intentView.setData(pdfUri);
		            intentView.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            startActivity(intentView);

		        } else {
					Intent target = new Intent(Intent.ACTION_VIEW);
					target.setDataAndType(FileProvider.getUriForFile(context, "com.prilaria.scanner.smsc.fileprovider", new File(pdfPath)), "application/pdf");
					target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					Intent intent = Intent.createChooser(target, "Open File");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
		          
		        }
				
			}else if(action.equals("Save as PDF")){
				Toast.makeText(context, "saved as "+pdfPath, Toast.LENGTH_LONG).show();
			}else if(action.equals("Drive")){
				shareToDrive(false);
			}else if(action.equals("Dropbox")){
				shareToDropbox(false);
			}else if(action.equals("Email to Myself")){
				final String prompt = "Enter or change your default delivery mailid here";
				SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
				String mailId = sp.getString("shareemail", prompt);
				// Uses the same address lookup as the image email path, ending in emailPdf instead
				// of shareByEmail.
				if(mailId.startsWith("Enter or change")){
					final EditText input = new EditText(context);
					input.setGravity(Gravity.TOP);
					input.setLines(1);
					final LinearLayout container = new LinearLayout(context);
					container.addView(input);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					int spacings = 20;
					lp.setMargins(spacings, 0, spacings, 0);
					input.setLayoutParams(lp);
					new AlertDialog.Builder(context)
				    .setTitle("Enter default delivery mailid")
				    .setView(container)
				    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	final String name = input.getText().toString().trim();
				        	if(!name.equals("")){
				        		if(isValidEmail(name)){
				        			SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
				        			SharedPreferences.Editor e = sp.edit();
				        			e.putString("shareemail", name);
				        			e.commit();
				        			Toast.makeText(context, "you can change this emailid in your settings",Toast.LENGTH_LONG).show();
				        			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									if(imm != null){
										try{
											imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
										}catch(Exception e1){
											e1.printStackTrace();
										}
									}
				        			emailPdf(name);
				        		}
				        	}else{
				        		Toast.makeText(context, "empty string not allowed", Toast.LENGTH_LONG).show();
				        	}
				        }
				    }).setNegativeButton("Cancel", null).show();
				}else{
					emailPdf(mailId);
				}
				
			}
			super.onPostExecute(result);
		}
		/**
		 * Sends only the PDF at pdfPath as one attachment, to mailId with the document name as
		 * subject; nothing starts when the file is missing or unreadable. The mail app is chosen
		 * as in shareByEmail.
		 */
		public void emailPdf(String mailId){
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_EMAIL, new String[] {mailId});
			share.putExtra(Intent.EXTRA_SUBJECT, ImageStore.instance.docName);
			share.putExtra(Intent.EXTRA_TEXT,"");
			List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty()) {
			    for (ResolveInfo info : resInfo) {
			        if (info.activityInfo.packageName.endsWith(".gm") ||
			                    info.activityInfo.name.toLowerCase().contains("gmail")) {
			        		share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			        }
			    }
			}
			File f = new File(pdfPath);
			if(f.exists() && f.canRead()){
				Uri u = FileProvider.getUriForFile(getActivity(), "com.prilaria.scanner.smsc.fileprovider", f);
				share.putExtra(Intent.EXTRA_STREAM, u);
				startActivity(share);
			}
		}
		/**
		 * Lists the Edited folder afresh and sorts it by page number into the task's own list.
		 */
		public void loadPages(){
			ImageStore is = ImageStore.getInstance(context);
			File[] files = new File(ImageStore.rootDir+"/"+is.docName+"/Edited/").listFiles();
			pages = new ArrayList<PageFile>();
			for(int i = 0;i<files.length;i++){
				PageFile p = new PageFile(files[i]);
				pages.add(p);
			}
			Collections.sort(pages);
		}
		@Override
		protected void onPreExecute() {
			// The dialog is shown before doInBackground runs and is dismissed in onPostExecute,
			// whether the export succeeded or not.
			progressDialog = ProgressDialog.show(context, "", "Loading...", true);
			progressDialog.show();
			super.onPreExecute();
		}
		
	}
}
