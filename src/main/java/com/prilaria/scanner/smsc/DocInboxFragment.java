/*
 * Lists scanned documents, each a folder under ImageStore.rootDir, and starts the flows that add
 * pages: camera capture, the gallery picker, returned image files and images shared into the app.
 * Each import runs a background task. The task picks a free "New Document NN" name, decodes each
 * image, scales it to 1920 pixels on the short side, applies EXIF orientation, and saves an
 * "Original" and an "Edited" page plus extracted text through the shared ImageStore. The saved
 * original paths queue in pendingImages, and onActivityResult pops them one at a time into
 * EffectOnImage with request code 88, reloading the list once the queue is empty. DocAdapter
 * filters the list by folder name or stored OCR text.
 */
package com.prilaria.scanner.smsc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.darsh.multipleimageselect.models.Image;

import java.io.File;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocInboxFragment extends Fragment
{
	public static int columnCount = 4;
	public static int batchLimit = 200;
	
	/**
	 * onCreateView and initViews set these. The tasks, listeners and adapter read context,
	 * rootView, adapter and listView, so they all need the view to have been created first.
	 */
	ViewGroup rootView = null; Context context = null; ArrayList<DocItem> docItems = null; DocAdapter adapter = null; ListView listView = null;
	
	String searchQuery = null;
	
	/**
	 * Formats each row's last-modified time with a 12-hour clock and an AM/PM marker.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a");
	/**
	 * Queue of saved "Original" page paths still waiting to be edited. It is null until an import
	 * starts, and each import replaces it with a new list before any request 88 is launched.
	 */
	ArrayList<String> pendingImages = null;
	/**
	 * totalPages is the queue size when an import finishes, and currentPage counts editor
	 * launches; together they form the "pagetitle" extra, such as "1/3".
	 */
	int totalPages = 1, currentPage = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Without this, onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
		
		Intent intent = getActivity().getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		// Only a send intent whose MIME type starts with "image/" starts an import; a normal
		// launch has no such action and skips the block.
		if (action!=null && (action.equals(Intent.ACTION_SEND_MULTIPLE) || action.equals(Intent.ACTION_SEND)) && type!=null && type.startsWith("image/"))
		{
			ArrayList<Uri> imageUris = null;
			
			if (action.equals(Intent.ACTION_SEND_MULTIPLE))
				imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			else if (action.equals(Intent.ACTION_SEND))
			{
				// A single-image share carries one Uri, which is wrapped in a one-element list so
				// both share actions use the same import path.
				Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				imageUris = new ArrayList<Uri>();
				imageUris.add(imageUri);
			}
			
			if (imageUris!=null)
			{
				pendingImages = new ArrayList<String>();
				// ImportImagesTask reads fragment.context, which onCreateView sets only after
				// onCreate returns, so the import is posted to the main looper instead of starting
				// here.
				new Handler().postDelayed(new ImportRunnable(this, imageUris), 2000);
			}
		}
	}
	
	/**
	 * Runs on the main thread, where AsyncTask.execute must be called. It holds a plain reference
	 * to the fragment until it runs.
	 */
	static class ImportRunnable implements Runnable
	{
		final DocInboxFragment fragment;
		final ArrayList<Uri> images;
		
		ImportRunnable(DocInboxFragment fragment, ArrayList<Uri> images)
		{
			this.fragment = fragment;
			this.images = images;
		}
		@Override
		public void run()
		{
			( new ImportImagesTask(fragment, images) ).execute();
		}
	}
	
	/**
	 * Imports images shared into the app. It follows the same steps as importImages, except that
	 * it does not call canScan before each page and never shows the scan-limit dialog.
	 */
	static class ImportImagesTask extends AsyncTask<Void, Void, Void>
	{
		final DocInboxFragment fragment;
		final ArrayList<Uri> images;
		ProgressDialog progressDialog = null; int progress = 0;
		ImportImagesTask(DocInboxFragment fragment, ArrayList<Uri> images)
		{
			this.fragment = fragment;
			this.images = images;
		}
		@Override
		protected void onPreExecute() 
		{
			progressDialog = new ProgressDialog(fragment.context);
	        progressDialog.setTitle("Saving");
	        progressDialog.setMessage("Please Wait....");
	        progressDialog.setCanceledOnTouchOutside(false);
	        progressDialog.setCancelable(false);
	        progressDialog.show();
	        
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) 
		{
			String defDoc = "New Document ";
			int docNo = 0;
			while(true)
			{
			  // Picks the first unused name: "New Document 00", then "01", and so on. %02d pads to
			  // two digits only, so 100 gives "New Document 100". The loop ends because
			  // docNames is finite and holds the folder names from the last loadDocuments.
			  defDoc = ("New Document "+String.format("%02d", docNo++));  
			  if (!ImageStore.instance.docNames.contains(defDoc)) break;
			}
			    
			// Every page of this import goes to the document named above. keepPageNo is cleared
			// here and set again in onPostExecute before each page is edited.
			ImageStore.instance.docName = defDoc;
			ImageStore.instance.keepPageNo = false;
			
			for (int x=0; x<images.size(); x++)
			{
				// progress is 1-based so the dialog reads "(1/n)" for the first image;
				// publishProgress makes onProgressUpdate run on the UI thread.
				progress = (x+1);
				publishProgress();
				
				Bitmap bitmap = null;
				try
				{
					InputStream is = fragment.getActivity().getContentResolver().openInputStream(images.get(x));
			        
					// If a full-size decode runs out of memory, the image is decoded again with
					// inSampleSize 2, which halves width and height: a 4000x3000 image becomes
					// 2000x1500.
					try { bitmap = BitmapFactory.decodeStream(is); }
					catch(OutOfMemoryError e)
					{
						try
						{
							// The first decode consumed the stream, so it is opened again.
							is.close();
							is = fragment.getActivity().getContentResolver().openInputStream(images.get(x));
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 2;
							bitmap = BitmapFactory.decodeStream(is, null, options);
						}
						catch(Exception e1)
						{e1.printStackTrace();}
					}
					   
					is.close();
	
				}
				catch (Exception e){e.printStackTrace();}
				
				// An image that fails to open or decode is skipped. pendingImages can then end up
				// shorter than images, while the progress count still covers every input.
				if (bitmap==null) continue;
				
				// Scaling comes before rotation, so the EXIF matrix is applied to the
				// already-resized bitmap.
				bitmap = fragment.scaleBitmap(bitmap);
				// getPathFromUri can return null for a Uri with no file path behind it; the page
				// is then saved without EXIF correction.
				String orientPath = ThumbnailHelper.getPathFromUri(fragment.getContext(), images.get(x));
				if (orientPath!=null)
				{
					bitmap = ImageStore.instance.rotateBitmap(bitmap, ImageStore.instance.getExifMatrix(orientPath));
				}
				
				// The same bitmap is saved twice. Only the "Original" path is queued for the
				// editor, and the "Edited" path is the one whose text is extracted.
				ImageStore.instance.setBitmap(bitmap);
				fragment.pendingImages.add ( ImageStore.instance.savePage("Original") );
				
				String savedPath = ImageStore.instance.savePage("Edited");
				ImageStore.instance.extractTextToFile(savedPath);
			}
	        	        
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... values) 
		{
			// Shows, for example, "Please Wait....(2/5)" while the second of five images is
			// processed.
			progressDialog.setMessage("Please Wait....("+progress+"/"+images.size()+")");
			super.onProgressUpdate(values); 
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Only the first queued page is opened here. The others wait until onActivityResult
			// receives request 88 with RESULT_OK.
			if (fragment.pendingImages.size()>0)
			{
				// totalPages is read before the first remove, so it counts every saved page.
				fragment.totalPages = fragment.pendingImages.size();
				String file = fragment.pendingImages.remove(0);
				// The page number sits between the last '_' and the extension
				int dotPos = file.lastIndexOf('.');
				int markerPos = file.lastIndexOf('_');
				// For a path ending in "p_42.jpg" the substring is "42" and pageNo is 42; a name
				// without a number there makes parseLong throw.
				long pageNo = Long.parseLong( file.substring( markerPos + 1, dotPos ) );
				ImageStore.instance.pageNo = pageNo;
				// The page number travels through the shared ImageStore; the intent carries only
				// the path and the title.
				ImageStore.instance.keepPageNo = true;
				Intent intent = new Intent(fragment.context, EffectOnImage.class);
				intent.putExtra("image-path", file);
				fragment.currentPage++;
				intent.putExtra("pagetitle", fragment.currentPage+"/"+fragment.totalPages);
				// Request code 88 is what onActivityResult matches to move to the next queued
				// page.
				fragment.startActivityForResult(intent, 88);
			}
			
			// Any exception while dismissing the dialog is only printed.
			try{if (progressDialog!=null) progressDialog.dismiss();}catch(Exception e){e.printStackTrace();}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Scales the short side to 1920 and keeps the aspect ratio, and small images are enlarged too.
	 * For example, 3000x4000 becomes 1920x2560, 4000x3000 becomes 2560x1920, and a square goes
	 * through the else branch to 1920x1920.
	 */
	final Bitmap scaleBitmap(Bitmap bitmap)
	{
		int RET_DIM = 1920;
		Bitmap retVal = null;
		if (bitmap.getWidth() < bitmap.getHeight())
			retVal = Bitmap.createScaledBitmap(bitmap, RET_DIM, (int)(((double)RET_DIM/(double)bitmap.getWidth())*(double)bitmap.getHeight()), true);
		else
			retVal = Bitmap.createScaledBitmap(bitmap, (int)(((double)RET_DIM/(double)bitmap.getHeight())*(double)bitmap.getWidth()), RET_DIM, true);
		return retVal;
	}
	
	/**
	 * Imports the Uris picked in the gallery picker. Before each page it calls canScan(true) and
	 * stops the loop once that returns false.
	 */
	private void importImages(final List<? extends Uri> images)
	{				
		pendingImages = new ArrayList<String>();
		(new AsyncTask<Void, Void, Void>()
		{
			ProgressDialog progressDialog = null; int progress = 0;
			boolean stop = false;
			@Override
			protected void onPreExecute() 
			{
				progressDialog = new ProgressDialog(context);
		        progressDialog.setTitle("Saving");
		        progressDialog.setMessage("Please Wait....");
		        progressDialog.setCanceledOnTouchOutside(false);
		        progressDialog.setCancelable(false);
		        progressDialog.show();
		        
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) 
			{
				String defDoc = "New Document ";
				int docNo = 0;
				while(true)
				{
				  defDoc = ("New Document "+String.format("%02d", docNo++));  
				  if (!ImageStore.instance.docNames.contains(defDoc)) break;
				}
				    
				ImageStore.instance.docName = defDoc;
				ImageStore.instance.keepPageNo = false;
				
				for (int x=0; x<images.size(); x++)
				{
					// Pages saved before the limit is hit stay queued and are still edited. The
					// stop flag only adds the limit dialog in onPostExecute.
					if ( !ImageStore.instance.canScan(true) ){ stop = true; break; }
					
					progress = (x+1);
					publishProgress();
					
					Bitmap bitmap = null;
					try
					{
						InputStream is = getActivity().getContentResolver().openInputStream(images.get(x));
				        
						try{bitmap = BitmapFactory.decodeStream(is);}
						catch(OutOfMemoryError e)
						{
							try
							{
								// The first decode consumed the stream, so it is opened again.
								is.close();
								is = getActivity().getContentResolver().openInputStream(images.get(x));
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 2;
								bitmap = BitmapFactory.decodeStream(is, null, options);
							}
							catch(Exception e1)
							{e1.printStackTrace();}
						}
						is.close();
					}
					catch (Exception e){e.printStackTrace();}
					
					if (bitmap==null) continue;
					
					bitmap = scaleBitmap(bitmap);
					
					String orientPath = ThumbnailHelper.getPathFromUri(getContext(), images.get(x));
					if (orientPath!=null)
					{
						bitmap = ImageStore.instance.rotateBitmap(bitmap, ImageStore.instance.getExifMatrix(orientPath));
					}
					
					ImageStore.instance.setBitmap(bitmap);
					pendingImages.add ( ImageStore.instance.savePage("Original") );
					
					String savedPath = ImageStore.instance.savePage("Edited");
					ImageStore.instance.extractTextToFile(savedPath);
				}
		        	        
				return null;
			}
			@Override
			protected void onProgressUpdate(Void... values) 
			{
				progressDialog.setMessage("Please Wait....("+progress+"/"+images.size()+")");
				super.onProgressUpdate(values); 
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				if (pendingImages.size()>0)
				{
					totalPages = pendingImages.size();
					String file = pendingImages.remove(0);
					int dotPos = file.lastIndexOf('.');
					int markerPos = file.lastIndexOf('_');
					long pageNo = Long.parseLong( file.substring( markerPos + 1, dotPos ) );
					ImageStore.instance.pageNo = pageNo;
					ImageStore.instance.keepPageNo = true;
					Intent intent = new Intent(context, EffectOnImage.class);
					intent.putExtra("image-path", file);
					currentPage++;
					intent.putExtra("pagetitle", currentPage+"/"+totalPages);
					startActivityForResult(intent, 88);
				}
				try{if (progressDialog!=null) progressDialog.dismiss();}catch(Exception e){e.printStackTrace();}
				
				// The limit dialog is shown after the first editor screen has been launched, if
				// any page was saved.
				if (stop) ImageStore.getInstance(context).showScanLimitDialog(context);
				
				super.onPostExecute(result);
			}
		}).execute();
	}
	
	/**
	 * Imports Image objects returned for request 2000. Each one is decoded straight from its file
	 * path, with no lower-resolution retry, and EXIF is always read from that same path.
	 */
	private void importBitmapFiles(final ArrayList<Image> images)
	{				
		pendingImages = new ArrayList<String>();
		(new AsyncTask<Void, Void, Void>()
		{
			ProgressDialog progressDialog = null; int progress = 0;
			boolean stop = false;
			@Override
			protected void onPreExecute() 
			{
				progressDialog = new ProgressDialog(context);
		        progressDialog.setTitle("Saving");
		        progressDialog.setMessage("Please Wait....");
		        progressDialog.setCanceledOnTouchOutside(false);
		        progressDialog.setCancelable(false);
		        progressDialog.show();
		        
				super.onPreExecute();
			}
			@Override
			protected Void doInBackground(Void... params) 
			{
				String defDoc = "New Document ";
				int docNo = 0;
				while(true)
				{
				  defDoc = ("New Document "+String.format("%02d", docNo++));  
				  if (!ImageStore.instance.docNames.contains(defDoc)) break;
				}
				    
				ImageStore.instance.docName = defDoc;
				ImageStore.instance.keepPageNo = false;
				
				for (int x=0; x<images.size(); x++)
				{
					if ( !ImageStore.instance.canScan(true) ){ stop = true; break; }
					
					progress = (x+1);
					publishProgress();
					   
					// decodeFile returns null for a missing or unreadable file, and that entry is
					// skipped.
					Bitmap bitmap = BitmapFactory.decodeFile(images.get(x).path);
					
					if (bitmap==null) continue;
					
					bitmap = scaleBitmap(bitmap);
					
					bitmap = ImageStore.instance.rotateBitmap(bitmap, ImageStore.instance.getExifMatrix(images.get(x).path));
					
					ImageStore.instance.setBitmap(bitmap);
					pendingImages.add ( ImageStore.instance.savePage("Original") );
					
					String savedPath = ImageStore.instance.savePage("Edited");
					ImageStore.instance.extractTextToFile(savedPath);
				}
		        	        
				return null;
			}
			@Override
			protected void onProgressUpdate(Void... values) 
			{
				progressDialog.setMessage("Please Wait....("+progress+"/"+images.size()+")");
				super.onProgressUpdate(values); 
			}
			
			@Override
			protected void onPostExecute(Void result)
			{
				if (pendingImages.size()>0)
				{
					totalPages = pendingImages.size();
					String file = pendingImages.remove(0);
					int dotPos = file.lastIndexOf('.');
					int markerPos = file.lastIndexOf('_');
					long pageNo = Long.parseLong( file.substring( markerPos + 1, dotPos ) );
					ImageStore.instance.pageNo = pageNo;
					ImageStore.instance.keepPageNo = true;
					Intent intent = new Intent(context, EffectOnImage.class);
					intent.putExtra("image-path", file);
					currentPage++;
					intent.putExtra("pagetitle", currentPage+"/"+totalPages);
					startActivityForResult(intent, 88);
				}
				try{if (progressDialog!=null) progressDialog.dismiss();}catch(Exception e){e.printStackTrace();}
				
				if (stop) ImageStore.getInstance(context).showScanLimitDialog(context);
				
				super.onPostExecute(result);
			}
		}).execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflated without a parent. context comes from the view, and initViews needs both.
		rootView = (ViewGroup)inflater.inflate(R.layout.doc_box, null);
		context = rootView.getContext();
		
		initViews();
		
		return rootView;
	}
	
	/**
	 * Hides the action bar's own title, shows "Documents" in the custom toolbar view, clears any
	 * click handler left on that view by another screen, and shows the bar again if it was hidden.
	 */
	@Override
	public void onResume()
	{
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		TextView toolbarTitle = (TextView) getActivity().findViewById(R.id.toolbarTitle);
		toolbarTitle.setText("Documents");
		toolbarTitle.setOnClickListener(null);
		ActionBar ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
		if (!ab.isShowing()) ab.show();
		
		super.onResume();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// menu_main must define action_search_sub with a SearchView action view, because
		// searchView is used below without a null check on the item.
		getActivity().getMenuInflater().inflate(R.menu.menu_main, menu);
		
		// onOptionsItemSelected finds this item by the substring "Premium" in its title.
		if (!MainActivity.isSubscribed)
			menu.add("Upgrade to Premium").setIcon(R.drawable.ic_action_upgrade_crown).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// onOptionsItemSelected matches these submenu items by their exact titles, so renaming one
		// here means changing it there too.
		SubMenu subMenu = menu.addSubMenu("actionmore");
		subMenu.add("Import from Gallery");
		subMenu.add("Rate us");
		subMenu.add("Settings");
		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem.setIcon(new IconDrawable(context, MaterialIcons.md_more_vert).colorRes(R.color.white).actionBarSize());
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		SearchManager searchManager = (SearchManager)getActivity().getSystemService
    		          (Context.SEARCH_SERVICE);
    		        
    		MenuItem searchItem = menu.findItem(R.id.action_search_sub);
    		final SearchView searchView = (SearchView)(searchItem.getActionView());
    		if (null != searchView){
    		    searchView.setMaxWidth(Integer.MAX_VALUE);
    		    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
    		    searchView.setIconifiedByDefault(true);
    		}

			// Every keystroke and every submit reruns the filter with the full query. The add
			// button is hidden while a query is active.
			SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener()
    		{
				@Override
				public boolean onQueryTextSubmit(String query)
				{
					Log.e("", "SEARCH:"+query);
					
					searchQuery = query;
					adapter.filter(true);
					
					rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);
					
					return true;
				}
				@Override
				public boolean onQueryTextChange(String query)
				{
					Log.e("", "SEARCH:"+query);
					
					searchQuery = query;
					adapter.filter(true);
					
					rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);
					
					return true;
				}
    		};
    		
    		// Clearing the query makes filter show every document again. Returning false lets
    		// SearchView carry out its default collapse.
    		SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener()
    		{
				@Override
				public boolean onClose()
				{
					searchQuery = null;
					adapter.filter(true);
					
					rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
					
					return false;
				}
    		};
    		
    		searchView.setOnQueryTextListener(listener);
    		searchView.setOnCloseListener(closeListener);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// The title checks are separate ifs, not else-ifs, and every path still reaches the
		// superclass call.
		if (item.getTitle().toString().equals("Remove Ad"))
		{
			Intent intent = new Intent(context, UpgradePage.class);
			getActivity().startActivity(intent);
		}
		
		if (item.getTitle().toString().equals("Import from Gallery"))
		{
			// canScan(false) checks the limit before the picker opens; importImages checks it
			// again per page with canScan(true).
			if (ImageStore.getInstance(context).canScan(false))
			{
				gun0912.tedimagepicker.builder.TedImagePickerBaseBuilder builder = gun0912.tedimagepicker.builder.TedImagePicker.with(context);
				// The picker allows at most 20 images and shows the given message when the user
				// tries to pick more.
				builder.max(20, "Batch scan maximum limit reached.");
				((gun0912.tedimagepicker.builder.TedImagePicker.Builder)builder).startMultiImage(new gun0912.tedimagepicker.builder.listener.OnMultiSelectedListener()
				{
					@Override
					public void onSelected(List<? extends Uri> uriList)
					{
						// An empty selection finishes the host activity instead of importing
						// nothing.
						if (uriList.size()>0)
						{
							importImages(uriList);
						}
						else getActivity().finish();
					}
				});
			}
			else ImageStore.getInstance(context).showScanLimitDialog(context);
		}
		if (item.getTitle().toString().contains("Premium"))
		{
			Intent intent = new Intent(context, UpgradePage.class);
			getActivity().startActivity(intent);
		}
		if (item.getTitle().toString().equals("Rate us"))
		{
			// Opens the store listing for this package through the market: scheme. NO_HISTORY
			// keeps that screen off the back stack.
			Intent intent = new Intent(Intent.ACTION_VIEW, 
	                 Uri.parse("market://details?id=" + "com.prilaria.scanner.smsc"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
	                 Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			startActivity(intent);
		}
		
		if (item.getTitle().toString().equals("Settings"))
		{
			Intent intent = new Intent(context, SettingsActivity.class);
			startActivity(intent);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int req, int res, Intent data)
	{
		Log.e("", "on activity result of fragment docinbox called");
		
		// Each successful editor return opens the next queued page. When the queue is empty, the
		// list is reloaded so the new document appears.
		if (req==88 && res==Activity.RESULT_OK)
		{
			if (pendingImages.size()>0)
			{
				String file = pendingImages.remove(0);
				int dotPos = file.lastIndexOf('.');
				int markerPos = file.lastIndexOf('_');
				long pageNo = Long.parseLong( file.substring( markerPos + 1, dotPos ) );
				ImageStore.instance.pageNo = pageNo;
				ImageStore.instance.keepPageNo = true;
				Intent intent = new Intent(context, EffectOnImage.class);
				intent.putExtra("image-path", file);
				currentPage++;
				intent.putExtra("pagetitle", currentPage+"/"+totalPages);
				startActivityForResult(intent, 88);
			}
			else
			{
				loadDocuments();
			}
		}
		
		// Request 1 is the camera. A result carrying "dopersist" relaunches the camera with
		// persist true, and this repeats until a result comes back without that extra.
		if (req==1)
		{
			if (data!=null && data.hasExtra("dopersist"))
			{
				Intent intent = new Intent(getActivity(), CameraNewLib.class);
				intent.putExtra("persist", true);
				startActivityForResult(intent, 1);
			}
			else
			{
				loadDocuments();
				ImageStore storage = ImageStore.getInstance(context);
				
				// loadDocuments sorts newest first, so after a successful capture index 0 is the
				// most recently modified folder, which is opened in the page editor.
				if (res==getActivity().RESULT_OK && docItems.size()>0)
				{
					storage.docName = docItems.get(0).name;
					FragmentTransaction transaction = getActivity().getSupportFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.content_frame, new PageEditorFragment());
					transaction.addToBackStack("pr");
					transaction.commitAllowingStateLoss();
				}
			}
		}
		
		// The result for request 2000 carries the chosen Image list under "images"; a null data
		// intent is ignored.
		if (req==2000)
			if (res==getActivity().RESULT_OK)
			{
				if (data!=null)
				{
					ArrayList<Image> images = data.getParcelableArrayListExtra("images");
					importBitmapFiles(images);
				}
			}
		
		super.onActivityResult(req, res, data);
	}
	
	/**
	 * Binds the adapter to docItems itself. loadDocuments clears and refills that same list
	 * object, so the adapter's allItems always sees the current documents.
	 */
	public void initViews()
	{
		searchQuery = null;
		
		listView = (ListView) rootView.findViewById(R.id.listView1);
		adapter = new DocAdapter(context);
		docItems = new ArrayList<DocItem>();
		adapter.setItems(docItems);
      	listView.setAdapter(adapter);
      	loadDocuments();
      	listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      	{
      		@Override
      		public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
      		{
      			// Uses visibleItems, so a tap maps to the right document while a search is
      			// narrowing the list.
      			ImageStore.getInstance(context).docName = adapter.visibleItems.get(position).name;
      			FragmentTransaction transaction = getActivity().getSupportFragmentManager()
		  				.beginTransaction();
		  		  		transaction.replace(R.id.content_frame, new PageEditorFragment());
		  		  		transaction.addToBackStack("pr");
		  		        transaction.commitAllowingStateLoss();
      		}
      	});
      	
      	rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checks the scan limit before the camera opens; the dialog replaces the launch.
				if ( !ImageStore.getInstance(context).canScan(false) )
				{ ImageStore.getInstance(context).showScanLimitDialog(context); return; }
				
				int docNo = 0;
				String defDoc = "New Document ";
			    while(true)
			    {
			      // Same free-name search as the import tasks; it needs docNames from the last
			      // loadDocuments.
			      defDoc = ("New Document "+String.format("%02d", docNo++));  
			      if (!ImageStore.instance.docNames.contains(defDoc)) break;
			    }
			    
			    ImageStore.instance.docName = defDoc;
				
				ImageStore.instance.keepPageNo = false;
				final Intent intent = new Intent(getActivity(), CameraNewLib.class);
				startActivityForResult(intent, 1);
			}
		});
	}
	
	public void loadDocuments() 
	{
		// docNames is rebuilt here from the folder names. Every default-name loop in this
		// class relies on it to avoid reusing an existing document folder.
		ImageStore.instance.docNames = new ArrayList<String>();
		
		docItems.clear();
		
		// listFiles returns null when the root folder is missing or unreadable, and the list is
		// then left empty.
		File[] files = new File(ImageStore.rootDir + "/").listFiles();
        
		ImageStore.getInstance(context);
		
		if (files != null)
		{
			for (int x=0; x<files.length; x++) 
	        {
	            // Only subfolders become documents; plain files in the root are ignored.
	            if (files[x].isDirectory())
	            {
	            	DocItem docItem = new DocItem(files[x]);
	            	
	            	String docName = files[x].getName();
	            	docItem.name = docName;
	            	
	            	ImageStore.instance.docNames.add(docName);
	            	
	            	docItems.add(docItem);
	            }
	        }
		
			// reverseOrder combined with DocItem.compareTo puts the largest lastModified first, so
			// the newest document is at the top.
			Collections.sort(docItems, Collections.reverseOrder());
		}
		
		// The empty-state view is toggled only when no search is active, so a search with no
		// matches leaves the list showing.
		if (searchQuery==null)
		{
			if (docItems.size()==0)
			{
				listView.setVisibility(View.GONE);
				((View)rootView.findViewById(R.id.no_items)).setVisibility(View.VISIBLE);
			}
			else
			{
				listView.setVisibility(View.VISIBLE);
				((View)rootView.findViewById(R.id.no_items)).setVisibility(View.GONE);
			}
		}
		
		// setItems resets visibleItems to an empty list, and filter(true) then refills it for the
		// current query and redraws.
		adapter.setItems(docItems);
		adapter.filter(true);
    }
	
	/**
	 * Holds two lists: allItems, the full set from loadDocuments, and visibleItems, the filtered
	 * subset that getCount and getView read.
	 */
	class DocAdapter extends BaseAdapter
	{
		private DisplayImageOptions imageOptions;
		
		LayoutInflater inflater=null;
		ArrayList<DocItem> visibleItems = null, allItems = null;
		
		DocAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
			
			// The thumbnails skip the memory cache and decode as RGB_565, which uses 2 bytes per
			// pixel instead of 4. They honour EXIF orientation and fade in over 300 ms.
			imageOptions = new DisplayImageOptions.Builder()
	    	      .resetViewBeforeLoading(true)
	    	      .cacheInMemory(false)
	    	      .imageScaleType(ImageScaleType.NONE)
	    	      .bitmapConfig(Bitmap.Config.RGB_565)
	    	      .considerExifParams(true)
	    	      .displayer(new FadeInBitmapDisplayer(300))
	    	      .build();
		}
		
		@Override
		public int getCount() 
		{
			return visibleItems.size();
		}
	
		@Override
		public Object getItem(int position) 
		{
			// getItem and getItemId are placeholders; the click handler reads visibleItems
			// directly.
			return null;
		}
	
		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
		
		/**
		 * filter(false) sets visibleItems only when searchQuery is null, because filter then
		 * forces addItemsAfterRun to true. With a query active, the new list stays empty until
		 * filter(true) runs.
		 */
		public void setItems(ArrayList<DocItem> allItems)
		{
			this.allItems = allItems;
			visibleItems = new ArrayList<DocItem>();
			filter(false);
		}
		
		class DocViewHolder
		{
			TextView titleView, dateView, pageCountView; ImageView thumbnailView;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rowView = convertView;
			
			// New rows get a holder with their child views, and recycled rows reuse it through the
			// tag.
			if (rowView==null)
			{
				rowView = inflater.inflate(R.layout.inboxrow, null);
				
				DocViewHolder holder = new DocViewHolder();
				
				holder.titleView = (TextView) rowView.findViewById(R.id.docname);
				holder.dateView = (TextView) rowView.findViewById(R.id.date);
				holder.pageCountView = (TextView) rowView.findViewById(R.id.no_of_pages);
				holder.thumbnailView = (ImageView) rowView.findViewById(R.id.docimg);
				
				rowView.setTag(holder);
			}
			
			DocViewHolder holder = (DocViewHolder) rowView.getTag();
			
			holder.titleView.setText ( visibleItems.get(position).name );
			holder.dateView.setText(dateFormat.format(new Date(visibleItems.get(position).lastModified)));
			
			// The page count is the number of files in the document's Thumbnail folder. If that
			// folder is missing, listFiles returns null and both try blocks below fall into their
			// catch.
			File[] fileList = new File(visibleItems.get(position).file.getAbsolutePath()+"/Thumbnail/").listFiles();
			
			try 
			{
				// Exactly one file gives "1 Page"; zero or several give "%d Pages".
				if (fileList.length==1) holder.pageCountView.setText(String.format("%d Page",  fileList.length) );
				else holder.pageCountView.setText(String.format("%d Pages",  fileList.length) );
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A recycled row must not keep the count of the document it showed before.
				holder.pageCountView.setText("0 Pages");
			}
			
			try 
			{
				File firstFile = fileList[0];
				String firstFileName = firstFile.getName();
				int dotIndex = firstFileName.lastIndexOf('.');
				// Thumbnail names keep a number between the last '_' and the extension; "t_7.png"
				// gives 7.
				Long firstFileTime = Long.parseLong(firstFileName.substring(firstFileName.lastIndexOf('_') + 1, dotIndex));
				
				File lastFile = fileList[fileList.length-1];
				String lastFileName = lastFile.getName();
				dotIndex = lastFileName.lastIndexOf('.');
				Long lastFileTime = Long.parseLong(lastFileName.substring(lastFileName.lastIndexOf('_') + 1, dotIndex));
				
				String selectedFile = null;
				
				// Show the thumbnail with the earlier page time
				if (firstFileTime>=lastFileTime)
				{
					selectedFile = Uri.fromFile(fileList[fileList.length-1]).toString();
				}
				else selectedFile = Uri.fromFile(fileList[0]).toString();
				
				// Uri.decode turns percent escapes from Uri.fromFile back into plain characters
				// before the path goes to the loader.
				ImageLoader.getInstance().displayImage(Uri.decode(selectedFile), holder.thumbnailView, imageOptions, new SimpleImageLoadingListener()
		        {
		        	@Override
		            public void onLoadingStarted(String imageUri, View view)
		            {
		            }
		        	@Override
		            public void onLoadingFailed(String imageUri, View view, FailReason failReason)
		            {
		        		// The failure type is looked up but not reported
		        		switch (failReason.getType())
		        		{
		        			case IO_ERROR:
		        			case DECODING_ERROR:
		        			case NETWORK_DENIED:
		        			case OUT_OF_MEMORY:
		        			case UNKNOWN:
		        				break;
		        		}
		            }
		        	@Override
		            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
		            {
		            }
		            
		        });
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// With no thumbnail, a recycled row shows none instead of the earlier document's.
				ImageLoader.getInstance().displayImage(null, holder.thumbnailView, imageOptions);
			}
			
			return rowView;
		}
		
		/**
		 * Checks, ignoring case, whether any file in the document's OCR folder and then its MNLOCR
		 * folder contains the trimmed query. The first hit ends the search. With the query "
		 * Invoice ", a file holding "invoice no" matches.
		 */
		private boolean matchesOcrText(DocItem docItem, String filterText) {
			File ocrDir = new File(docItem.file.getAbsolutePath() + "/OCR/");
			boolean matchesOcr = false;

			if (ocrDir.exists()) {
				File[] ocrFiles = ocrDir.listFiles();
				for (int i = 0; i < ocrFiles.length; i++) {
					String ocrText = ImageStore.instance.readFile(ocrFiles[i]);
					if (ocrText.toLowerCase().contains(filterText.trim().toLowerCase())) {
						matchesOcr = true;
						break;
					}
				}
			}

			if (!matchesOcr) {
				File mnlOcrDir = new File(docItem.file.getAbsolutePath() + "/MNLOCR/");
				if (mnlOcrDir.exists()) {
					File[] mnlFiles = mnlOcrDir.listFiles();
					for (int i = 0; i < mnlFiles.length; i++) {
						String mnlText = ImageStore.instance.readFile(mnlFiles[i]);
						if (mnlText.toLowerCase().contains(filterText.trim().toLowerCase())) {
							return true;
						}
					}
				}
			}

			return matchesOcr;
		}

		/**
		 * With a query, each document is kept if its folder name contains the query or
		 * matchesOcrText finds it, both ignoring case. With no query, every document is kept and
		 * the result is always applied. The result replaces visibleItems only when
		 * addItemsAfterRun is true and the list actually differs.
		 */
		public void filter(boolean addItemsAfterRun)
	    {
			ArrayList<DocItem> copyList = new ArrayList<DocItem>();
			
	        if (searchQuery != null)
	        {
	        	// Snapshot of the query, compared against the live field on each pass so a changed
	        	// query abandons this run.
	        	String searchText = new String(searchQuery);
	        	boolean doneWork = true;
	        	for (DocItem item : allItems)
	        	{
	        		// Stop if the query changed meanwhile
	        		if ( searchQuery==null ) { doneWork = false; break; }
	        		if ( !searchText.equals(searchQuery) ) { doneWork = false; break; }
	        		
	        		if ( item.file.getName().toLowerCase().contains(searchText.trim().toLowerCase()) )
	        		{
	        			copyList.add(item);
	        			continue;
	        		}
	        		
	        		if ( matchesOcrText(item, searchText) )
	        		{
	        			copyList.add(item);
	        			continue;
	        		}
	        		
	        	}
	        	
	        	// An abandoned run leaves visibleItems untouched, since a later call handles the
	        	// new query.
	        	if ( !doneWork ) return;
	        }
	        else
	        {
	        	copyList.addAll(allItems);
	        	addItemsAfterRun = true;
	        }
	        
	        if (addItemsAfterRun)
	        {
	        	// A different length always triggers a redraw. Same-length lists are compared
	        	// position by position below.
	        	if (visibleItems.size() != copyList.size())
	        	{
	        		visibleItems.clear();
	        		visibleItems.addAll(copyList);
	        		adapter.notifyDataSetChanged();
	        	}
	        	else
	        	{
	        		boolean update = false;
		            for (int x=0; x<copyList.size(); x++)
		            {
		            	// compareTo looks only at lastModified, so two documents with equal times
		            	// in the same position count as unchanged.
		            	if (visibleItems.get(x).compareTo(copyList.get(x))!=0)
		            	{
		            		update = true;
		            		break;
		            	}
		            }
		            if (update)
		            {
		            	visibleItems.clear();
		        		visibleItems.addAll(copyList);
		        		adapter.notifyDataSetChanged();
		            }
	        	}
	        }
	    }
	}
	
	/**
	 * Raw Comparable: compareTo casts its argument to DocItem, so comparing with any other type
	 * throws ClassCastException. name is set by loadDocuments, not by the constructor.
	 */
	class DocItem implements Comparable
	{
		String name;
		public File file;
		public long lastModified;
		
		public DocItem (File file)
		{
			this.file = file;
			// lastModified is read once here. The row date and the sort order both use this
			// snapshot until loadDocuments builds new items.
			lastModified = file.lastModified();
			
			java.util.Date date = new java.util.Date(file.lastModified());
			// the format of your date
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Log.e("DTCHK DBOX", "FILE DATE:"+sdf.format(date));
		}

		@Override
		public int compareTo(Object other) 
		{
			long compareDate = (( DocItem ) other).lastModified;
			
			// Compares instead of subtracting, because a long difference cast to int can overflow
			// and flip the sign. For example, 100 against 200 gives -1.
			return lastModified<compareDate?-1:lastModified==compareDate?0:1;
		}
		
	}
}
