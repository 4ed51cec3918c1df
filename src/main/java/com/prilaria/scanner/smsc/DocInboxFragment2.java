/*
 * Lists each subdirectory of ImageStore.rootDir as a document, newest first by last-modified time,
 * and shows each one's name, date, page count and thumbnail in a list. setupViews, called from
 * onCreateView, gives the adapter the same ArrayList that loadDocuments refills.
 * refreshAndSelectFirst then clicks the first row, which stores that document's name in ImageStore
 * and puts a PreviewFragment in content_frame2. The options-menu SearchView sets or clears
 * searchQuery and reloads the list. The floating button picks an unused name and starts the camera
 * with request 1, and onActivityResult either restarts the camera or reloads.
 */
package com.prilaria.scanner.smsc;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class DocInboxFragment2 extends Fragment {
	
	ViewGroup rootView=null;
	Context context=null;
	/**
	 * Same list instance handed to the adapter in setupViews, so clearing and refilling it here
	 * changes what the adapter shows; null until setupViews runs.
	 */
	ArrayList <DocItem> documents=null;
	DocListAdapter adapter=null;
	ListView listView=null;
	/**
	 * Null means no filter; otherwise names are kept by case-insensitive substring match against
	 * the trimmed query.
	 */
	String searchQuery=null;
	/**
	 * Formats row dates as day, short month, year and 12-hour time with an AM/PM marker.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a");
	/**
	 * Gates inflating the menu in onCreateOptionsMenu; each toggle method invalidates the menu so
	 * the change takes effect.
	 */
	boolean optionsMenuEnabled=true;
	
	/**
	 * Rebuilds the list from the directories under rootDir, skipping plain files, then updates the
	 * visibility of the list, placeholder and preview frame.
	 */
	public boolean loadDocuments(){
		// Rebuilt from scratch on each load so names of removed folders drop out.
		ImageStore.instance.docNames=new ArrayList();
		documents.clear();
		File dir=new File(ImageStore.rootDir+"/");
		// listFiles returns null when the directory is missing or unreadable; the check below then
		// leaves the list empty.
		File [] files=dir.listFiles();
		
		ImageStore.getInstance(context);
		if(files!=null)
			for (int i=0;i<files.length;i++){
				if(files[i].isDirectory()){
					DocItem item=new DocItem(files[i]);
					String name=files[i].getName();
					item.name=name;
					// Every directory name is recorded, even ones the search filters out, so the
					// new-document button sees all taken names.
					ImageStore.instance.docNames.add(name);
					if(searchQuery==null)
						documents.add(item);
					else{
						// For example, a query of " rec " matches "Receipt 01", since both sides
						// are lower-cased and the query is trimmed.
						if(name.toLowerCase().contains(searchQuery.trim().toLowerCase()))
							documents.add(item);
					}
				}
			}
		
		// DocItem orders by lastModified ascending, so the reversed order puts the most recently
		// modified folder first.
		Collections.sort(documents, Collections.reverseOrder());
		// The refilled list is told to the adapter here, with or without a search.
		adapter.notifyDataSetChanged();
		// Returns true only when no search is active and at least one document exists; callers
		// select a row only then.
		if(searchQuery==null){
			// With no documents, hides the list and preview frame and shows the placeholder;
			// invalidating the menu lets onCreateOptionsMenu drop the search menu, since the list
			// is now empty.
			if(documents.size()==0){
				listView.setVisibility(View.GONE);
				rootView.findViewById(R.id.no_items).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.content_frame2).setVisibility(View.GONE);
				getActivity().invalidateOptionsMenu();
				return false;
			}
		
			else{
				listView.setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.no_items).setVisibility(View.GONE);
				getActivity().findViewById(R.id.content_frame2).setVisibility(View.VISIBLE);
				getActivity().invalidateOptionsMenu();
				return true;
			}
		}
		// During a search the views are left as they are, even with no matches, and nothing gets
		// auto-selected.
		return false;
	}
	
	
	/**
	 * Optional-selection form of refreshAndSelectFirst; the click goes to the listener set in
	 * setupViews for position 0.
	 */
	public void refresh(boolean selectFirst){
		
		if(loadDocuments()){
			if(selectFirst)
				listView.performItemClick(
						listView.getAdapter().getView(0, null, null),
						0, listView.getItemIdAtPosition(3));
		}
	}
	public void setupActionBar() {
	
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setCustomView(null);
		actionBar.setTitle("Documents");
	}
	
	public void enableOptionsMenu(){
		optionsMenuEnabled=true;
		getActivity().invalidateOptionsMenu();
	}

	
	/**
	 * Request 1 is the camera started by the floating button or by this method. While results
	 * carry the "dopersist" extra, the camera is relaunched with persist set; any other result
	 * reloads the list and opens the newest document.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("","on activity result of fragment docinbox called");
		if(requestCode==1){
			if(data!=null && data.hasExtra(("dopersist"))){
				Intent intent=new Intent(getActivity(),CameraNewLib.class);
				intent.putExtra("persist", true);
				startActivityForResult(intent, 1);
			}
			else
				refreshAndSelectFirst();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment's onCreateOptionsMenu is not invoked.
		setHasOptionsMenu(true);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater  inflater) {

		// The menu appears only when enabled and at least one document is loaded.
		if(optionsMenuEnabled && documents!=null && documents.size()>0){
			getActivity().getMenuInflater().inflate(R.menu.menu_main_tab, menu);
			
			SearchManager searchManager =(SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			 SearchView searchView =(SearchView)menu.findItem(R.id.action_search_sub).getActionView();
		        if (searchView != null) {
		            // Assumes current activity is the searchable activity
		            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		            searchView.setIconifiedByDefault(true);
		        }
		        
		        SearchView.OnQueryTextListener listener=new  SearchView.OnQueryTextListener() {
					
					public boolean onQueryTextSubmit(String query) {
						Log.e("","SEARCH:"+query);
						searchQuery=query;
						DocInboxFragment2.this.refreshAndSelectFirst();
						// The floating button stays hidden while a search result is shown and
						// returns in onClose.
						rootView.findViewById(R.id.fabBtn).setVisibility(View.GONE);
						return true;
					}
					
					public boolean onQueryTextChange(String newText) {
						
						// Returning false leaves typing to default handling; the list is filtered
						// only on submit.
						return false;
					}
				};
				
				SearchView.OnCloseListener closeListener=new   SearchView.OnCloseListener(){

					// Clears the filter, reloads the full list and opens its first row; returning
					// false keeps the SearchView's default close behaviour.
					public boolean onClose() {
						searchQuery=null;
						refreshAndSelectFirst();
						rootView.findViewById(R.id.fabBtn).setVisibility(View.VISIBLE);
						return false;
					}
				};
				
				searchView.setOnQueryTextListener(listener);
				searchView.setOnCloseListener(closeListener);
		}
			
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=(ViewGroup) inflater.inflate(R.layout.doc_box_tab, null);
		context=rootView.getContext();
		
		setupViews();
		
		return rootView;
		
	}
	
	/**
	 * Items are matched by their title text rather than by id, so each action depends on the
	 * menu's exact title strings.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return super.onOptionsItemSelected(item);
		}
		
		if(item.getTitle().toString().equals("Remove Ad"))
		MainActivity.removeAdHandler.onRemoveAd();
		
		if(item.getTitle().toString().equals("Buy pro"))
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id="
						+ "com.prilaria.cam.scanner.book.pdf.docscanner.pro"))
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
	
		if(item.getTitle().toString().equals("Rate us"))
		startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ "com.prilaria.cam.scanner.book.pdf.docscanner"))
						.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
								| Intent.FLAG_ACTIVITY_NEW_DOCUMENT));
	
		if(item.getTitle().toString().equals("Settings"))
			startActivity(new Intent(context,SettingsActivity.class));
		
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onResume() {
		
		// Reapplied on every resume, and the bar is shown again if something hid it.
		setupActionBar();
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (!actionBar.isShowing())
			actionBar.show();
		super.onResume();
	}
	
	/**
	 * One document folder; name is filled in by loadDocuments after construction.
	 */
	class DocItem implements Comparable{
		public File file;
		String name;
		public long lastModified;
		
		public DocItem(File file){
			this.file=file;
			lastModified=file.lastModified();
		}
		
		
		public int compareTo(Object another) {
			DocInboxFragment2.DocItem item = (DocInboxFragment2.DocItem)another;
			// Explicit comparisons avoid the overflow that subtracting two long times could cause;
			// for example, 1000 vs 2000 gives -1.
			return lastModified<item.lastModified?-1:lastModified==item.lastModified?0:1;
		}
		
	}
	
	/**
	 * Order matters: the adapter must hold the list before refreshAndSelectFirst, whose load
	 * notifies that adapter.
	 */
	public void setupViews(){
		searchQuery=null;
		listView = (ListView)rootView.findViewById(R.id.listView1);
		adapter = new DocListAdapter(context);
		documents = new ArrayList();
		adapter.setDocuments(documents);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Position indexes the same list the adapter draws from, so the clicked
						// row's name becomes ImageStore's current document before the preview
						// replaces content_frame2.
						ImageStore.getInstance(context).docName = adapter.documents.get(position).name;
						Fragment viewFragment = new PreviewFragment();
						FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
						t.replace(R.id.content_frame2, viewFragment);
						// Unlike commit, this does not throw if the activity's state was already
						// saved.
						t.commitAllowingStateLoss();
					}
				});
		refreshAndSelectFirst();
		
		rootView.findViewById(R.id.fabBtn).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// For example, with "New Document 00" and "01" taken, the loop tries 00 (count 0),
				// then 01, then stops at the free 02.
				String newDocName = "New Document 00";
				int count = 0;
				while (ImageStore.instance.docNames.contains(newDocName)) {
					newDocName = "New Document "+String.format("%02d", count);
					count++;
				}
				ImageStore.instance.docName = newDocName;
				ImageStore.instance.keepPageNo = false;
				Intent intent=new Intent(getActivity(),CameraNewLib.class);
				startActivityForResult(intent, 1);
			}
		});
	}
	public void disableOptionsMenu(){
		optionsMenuEnabled=false;
		getActivity().invalidateOptionsMenu();
	}
	public void refreshAndSelectFirst(){
		if(loadDocuments()){
			// getView builds a fresh row only so performItemClick has a view to pass; the listener
			// uses just the position.
			listView.performItemClick(
					listView.getAdapter().getView(0, null, null),
					0, listView.getItemIdAtPosition(0));
		    // Marks the auto-opened first row as the checked one.
		    listView.setItemChecked(0, true);
		}
	}
	
	/**
	 * Reads the list that setupViews shares with the fragment, so getCount follows its current
	 * size.
	 */
	class DocListAdapter extends BaseAdapter {
		LayoutInflater inflater= null;
		ArrayList <DocItem> documents=null;
		public void setDocuments(ArrayList<DocItem> documents){
			this.documents=documents;
		}
		
		DocListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		
		public int getCount() {
			return documents.size();
		}

		
		public Object getItem(int position) {
			return null;
		}

		
		public long getItemId(int position) {
			return 0;
		}

		
		/**
		 * Recycled rows reuse the DocViewHolder kept in the view tag, avoiding repeated
		 * findViewById lookups.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			DocViewHolder holder = null;
			if (null == view) {
				view = inflater.inflate(R.layout.inboxrow, null);
				holder = new DocViewHolder();
				holder.nameView = (TextView) view.findViewById(R.id.docname);
				holder.dateView = (TextView) view.findViewById(R.id.date);
				holder.pagesView = (TextView) view.findViewById(R.id.no_of_pages);
				holder.imageView = (ImageView) view.findViewById(R.id.docimg);
				view.setTag(holder);
			} else
				holder = (DocViewHolder) view.getTag();
			holder.nameView.setText(documents.get(position).name);
			holder.dateView.setText(dateFormat.format(new Date(documents.get(position).lastModified)));
			
			File thumbDir=new File(documents.get(position).file.getAbsolutePath()+"/Thumbnail/");
			// Page count is the number of entries in the Thumbnail subfolder: 1 gives "1 Page", 3
			// gives "3 Pages". A missing folder makes files null, and the resulting exception
			// leads to "0 Pages".
			File [] files=thumbDir.listFiles();
			 
			try{
				if(files.length==1)
					holder.pagesView.setText(String.format("%d Page",files.length));
				else
					holder.pagesView.setText(String.format("%d Pages",files.length));
			}
			catch(Exception e){
				e.printStackTrace();
				// A recycled row must not keep the count of the document it showed before.
				holder.pagesView.setText("0 Pages");
			}
			// Show the thumbnail with the lower number after the last '_' of the first and last file
			try {
				File file1 = files[0];
				File file2= files[files.length - 1];
				String name1 = file1.getName();
				int extPos1=name1.lastIndexOf('.');
				int index1=name1.lastIndexOf('_');
				// The number is the text between the last '_' and the last '.', so "page_12.jpg"
				// gives 12; a name without a number there throws, and the catch clears the image.
				Long no1=Long.parseLong(name1.substring(index1+1, extPos1));
				String name2 = file2.getName();
				int extPos2=name2.lastIndexOf('.');
				int index2=name2.lastIndexOf('_');
				Long no2=Long.parseLong(name2.substring(index2+1, extPos2));
				File file=no1<no2?file1:file2;
				holder.imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			} catch (Exception e) {
				e.printStackTrace();
				// With no thumbnail, a recycled row shows none instead of the earlier document's.
				holder.imageView.setImageBitmap(null);
			}
			
			return view;
		}
	}

	/**
	 * Cached child views of one inbox row, stored as that row's tag.
	 */
	class DocViewHolder {
		TextView nameView;
		TextView pagesView;
		TextView dateView;
		ImageView imageView;
	}
}
