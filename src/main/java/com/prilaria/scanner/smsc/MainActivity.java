/*
 * Starts the app: loads OpenCV and sets up ImageStore, the billing state, the image loader cache
 * and a rate prompt counted by launches, then shows the document list. Tablets get a landscape
 * layout with DocInboxFragment2 and phones a portrait layout with DocInboxFragment. Only one of
 * the two fields is set, and onResume and migrateOldFiles tell them apart by testing listFragment.
 * Each resume reloads that fragment when the static refreshPending flag is set and asks for
 * storage, then camera permission. Once both are granted, it moves files from the old external
 * folder into internal storage.
 */
package com.prilaria.scanner.smsc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.LoaderCallbackInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import vendor.billing.play.store.client.PurchaseDetails;
import vendor.billing.play.store.client.PurchaseManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity {

    public static DoneCallback doneCallback;
    /**
     * The "Remove Ad" menu of the tablet list calls this; it opens UpgradePage.
     */
    public static RemoveAdHandler removeAdHandler;

    public interface RemoveAdHandler {
        void onRemoveAd();
    }

    DocInboxFragment listFragment = null;
    DocInboxFragment2 gridFragment = null;
    /**
     * Set once a permission request is refused; from then on this activity instance stops asking.
     */
    boolean permissionDenied = false;
    /**
     * Cached in preferences under "issubscriped" so it has a value before billing has initialized;
     * static so other classes can read it.
     */
    public static boolean isSubscribed = false;
    PurchaseManager billingProcessor=null;
    /**
     * Static; when true, the next onResume reloads the fragment and clears the flag.
     */
    public static boolean refreshPending=false;

    private BaseLoaderCallback openCvLoader = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // SUCCESS only logs; any other status goes to the base class's handling.
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                {
                    Log.i("", "OpenCV loaded successfully");
                } break;
                default:
                {
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initDebug loads the bundled native libraries; only if that fails is the async manager
        // path tried, and if even that can't start, the callback is given INIT_FAILED directly.
        if (!OpenCVLoader.initDebug()) {
            Log.e("", "after init debug fails");
            if (!OpenCVLoader.initAsync("2.4.2", this, openCvLoader)) {
                openCvLoader.onManagerConnected(LoaderCallbackInterface.INIT_FAILED);
                Log.e("", "Cannot connect to OpenCV Manager");
            }
        } else {
            Log.e("", "OPENCV:after init debug success");
        }
        // Set up before super.onCreate, which can restore fragments that use ImageStore.
        ImageStore.getInstance(getApplicationContext());

        super.onCreate(savedInstanceState);
        // Assigned on each create, so the handler starts UpgradePage from the current instance.
        removeAdHandler = new RemoveAdHandler() {
            @Override
            public void onRemoveAd() {
                startActivity(new Intent(MainActivity.this, UpgradePage.class));
            }
        };


        if(getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_main_tab);

        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_main);

        }

        final SharedPreferences mysettings = PreferenceManager.getDefaultSharedPreferences(this);
        isSubscribed = mysettings.getBoolean("issubscriped", false);
        // The cached flag read above holds until billing initializes; then owned purchases are
        // reloaded, the monthly subscription is checked and the answer is written back to the
        // cache.
        billingProcessor = new PurchaseManager(this, "YOUR_PLAY_LICENSE_KEY", new PurchaseManager.BillingHandler() {
            @Override
            public void onPurchaseHistoryRestored() {

            }

            @Override
            public void onBillingInitialized() {

                billingProcessor.loadOwnPurchases();
                isSubscribed = billingProcessor.isSubscribed("com.prilaria.scanner.smsc.unlimited.scans.monthly");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putBoolean("issubscriped", isSubscribed);
                editor.commit();
            }

            @Override
            public void onProductPurchased(String productId, PurchaseDetails details) {

            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {

            }
        });
        billingProcessor.initialize();


        initImageLoader(getApplicationContext());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        RateUsHelper.shouldShowRateDialog(this);

        SharedPreferences rateSettings = getSharedPreferences("rateus", MODE_PRIVATE);
        // The check runs before the increment, so launches with counts 0 to 4 pass and the sixth
        // launch, at count 5, shows the dialog; dontshowagainn then stops both the dialog and the
        // counting.
        if (!rateSettings.getBoolean("dontshowagainn", false)) {
            SharedPreferences.Editor editor = rateSettings.edit();
            int launchCount = rateSettings.getInt("launchcountt", 0);
            if (launchCount > 4) {
                new RateDialog.Builder(this).build().show();
                editor.putBoolean("dontshowagainn", true);
            }
            launchCount++;
            editor.putInt("launchcountt", launchCount);
            editor.commit();

        }
        Log.e("", "after set content view");
        SharedPreferences installSettings = getSharedPreferences("Settings", MODE_PRIVATE);
        // True only on the first launch: the flag is stored so later launches take the else
        // branch, and either way it is only logged.
        if (!installSettings.getBoolean("isinstallfromadded", false)) {
            SharedPreferences.Editor editor = installSettings.edit();
            editor.putBoolean("isinstallfromadded", true);
            editor.commit();
            Log.e("", "INSTALL:added whre");
        } else {
            Log.e("", "INSTALL:else block");
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        ImageStore.getInstance(getApplicationContext());

        // Only the fragment for this layout is created and stored, leaving the other field null.
        if(getResources().getBoolean(R.bool.isTablet)) {
            gridFragment = new DocInboxFragment2();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame1, gridFragment);
            fragmentTransaction.commit();
        } else {
            listFragment = new DocInboxFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, listFragment);
            fragmentTransaction.commit();
        }

    }

    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        // Thread priority 3, one cached size per image in memory, MD5-hashed disk file names and a
        // 50 MB disk cache; LIFO loads the most recently requested images first.
        builder.threadPriority(3);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        builder.diskCacheSize(50 * 1024 * 1024); // 50 Mb
        builder.tasksProcessingOrder(QueueProcessingType.LIFO);
        builder.writeDebugLogs();
        ImageLoader.getInstance().init(builder.build());
    }

    @Override
    protected void onResume() {
        Log.e("", "onresume of fragment called");
        // The null field shows the layout: a null listFragment means the tablet grid is in use.
        if(refreshPending) {
            // On tablets only gridFragment exists.
            if(listFragment == null) {
                gridFragment.refresh(false);
            } else {
                listFragment.loadDocuments();
                listFragment.adapter.notifyDataSetChanged();
            }
            refreshPending=false;
        }
        // Storage is requested first, with code 0; camera, code 1, is requested only after storage
        // is granted, and files are migrated only when both are. A permission dialog pauses the
        // activity, so its answer is followed by another onResume that takes the next step.
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                migrateOldFiles();
            } else if (!permissionDenied) {
                ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.CAMERA},1);
            }
        } else if (!permissionDenied) {
            // After a denial the request pauses and resumes this activity no more.
            String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE,0);
        }
        super.onResume();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a reply whose first result is a refusal sets permissionDenied; an empty result, as
        // from a cancelled request, leaves it unset, so the next resume asks again.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0]
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                    Toast.makeText(this,"Doc Scanner app cannot do anything without this permission.",Toast.LENGTH_SHORT).show();

                }

                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0]
                        != PackageManager.PERMISSION_GRANTED) {
                    permissionDenied = true;
                    Toast.makeText(this,"Doc Scanner app cannot do anything without this permission.",Toast.LENGTH_SHORT).show();

                }
                break;
            }
        }
    }

    /**
     * Children are removed first because a directory has to be empty before it can be deleted.
     */
    void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Copies a file or a whole tree and keeps modification times: each copied entry gets its
     * source's time, and the destination's parent gets back its own time, which creating an entry
     * inside it would change.
     */
    public void copyRecursively(File source,File destination) throws IOException{
        // check if folder
        if(source.isDirectory()) {

            // if folder not exists, create it
            if(!destination.exists()) {
                long parentdatemodified = destination.getParentFile().lastModified();
                destination.mkdirs();
                destination.setLastModified(source.lastModified());
                destination.getParentFile().setLastModified(parentdatemodified);
            }

            // list all the directory contents
            String files[] = source.list();

            // Each name from source.list() is joined to both roots, so the tree's shape is
            // repeated under destination.
            for (String file : files) {
                // construct the src and dest file structure
                File srcFile = new File(source, file);
                File destFile = new File(destination,file);
                // recursive copy
                copyRecursively(srcFile,destFile);
            }

        } else {
            // make sure directory exists
            File destParent = destination.getParentFile();
            if(destParent != null && !destParent.exists()) {
                // A parent that can't be created stops the copy with an IOException, which
                // migrateOldFiles catches before it deletes anything.
                if(!destParent.mkdirs())
                    throw new IOException("Cannot create dir "+destParent.getAbsolutePath());
            }
            long parentdatemodified = destination.getParentFile().lastModified();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[1024];
                int length;

                // copy the file content in bytes
                while ((length = in.read(buffer)) > 0){
                    out.write(buffer, 0, length);
                }
            }
            destination.setLastModified(source.lastModified());
            destination.getParentFile().setLastModified(parentdatemodified);
        }
    }

    public void migrateOldFiles() {
        // Moves the app's old folder under external storage into SmartScan inside internal
        // storage.
        String deshistorydirpath = getFilesDir().getAbsolutePath();

        File sourcedir = new File( Environment.getExternalStorageDirectory().toString()+"/Android/data/com.prilaria.scanner.smsc/files/");
        File destdir = new File( deshistorydirpath+"/SmartScan/");

        if(sourcedir.exists())
            Log.e("","source dir exists");
        if(destdir.exists())
            Log.e("","deshistorydir  exists");
        // Runs on every resume while both permissions are granted, but only works while the old
        // folder exists; that folder is deleted after a full copy, so later calls skip. An
        // exception skips the delete and the refresh, which leaves the source in place for the
        // next try.
        if(sourcedir.exists())
            try {
                copyRecursively(sourcedir, destdir);
                deleteRecursively(sourcedir);
                // On tablets only gridFragment exists; it opens the first document as at start.
                if(listFragment == null) {
                    gridFragment.refreshAndSelectFirst();
                } else {
                    listFragment.loadDocuments();
                    listFragment.adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    @Override
    public void onBackPressed() {
        // Fragment commits still pending are run first, so the back stack is up to date before the
        // back press is handled.
        getSupportFragmentManager().executePendingTransactions();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    }
