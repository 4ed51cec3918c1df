/*
 * Shows a picked, captured or passed-in image so the user can mark rectangular text columns on it,
 * rotate it and choose a text language, then saves the image and a text file listing the language
 * and column rectangles. onCreate starts the camera or the content picker, or takes a path
 * directly. onActivityResult and the path branch both end in openImageToProcess, which scales the
 * image, starts language detection and builds originalBitmap and workingBitmap for drawing.
 * Touches on drawImageView add columns or open one in cropView for editing until the Done menu
 * item. The done button runs startOcr, which may show a warning first, then SaveScanTask writes
 * the files off the UI thread and returns the image path as the activity result.
 */
package com.prilaria.scanner.smsc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * All language choices are kept in the "settings" shared preferences: "langname" holds the current
 * language name and "recentlang" the recent-language set shown at the top of the language sheet.
 */
public class SelectTextOCR extends BaseActivity {

    /**
     * Camera output and gallery copies both land in this file under the app's files directory;
     * onCreate deletes any old copy before a new pick.
     */
    public static String tempImagePath = "";
    /**
     * Clean copy of the current display image with no outlines; redrawColumns rebuilds the screen
     * image from it.
     */
    Bitmap originalBitmap;
    /**
     * Display image with column outlines drawn on it; its pixel size (longer side 1024) defines
     * the coordinate space of every column rectangle until the save task scales them.
     */
    Bitmap workingBitmap=null;
    /**
     * Canvas over workingBitmap; it is replaced whenever workingBitmap is recreated, so drawing
     * always lands on the bitmap shown.
     */
    Canvas drawCanvas;
    Paint paint;
    Matrix drawMatrix;

    ProgressBar saveProgress;
    String []isoCodes=null;
    String []languageNames=null;
    HashMap<String,String>isoToLanguage=null;
    HashMap<String,String>languageToIso=null;
    Button langButton=null;
    TextView actionTitle=null;

    IconTextView columnButton=null;
    IconTextView undoColumnButton=null;
    /**
     * Index in columnRects of the column being edited in cropView, or -1 when a column was
     * rejected.
     */
    int selectedColumnIndex=-1;
    ImageView drawImageView=null;
    /**
     * Column rectangles in workingBitmap pixels, in the order drawn; the undo button removes the
     * last one, and no two of them may intersect when added or edited.
     */
    ArrayList<Rect> columnRects=new ArrayList<>();
    /**
     * Stroke width in dp units relative to a 480 pixel wide image, converted by dpToStrokeWidth.
     */
    int strokeWidthDp =2;
    /**
     * Raw view coordinates where the current drag began; 0 marks "no drag in progress", which
     * ACTION_MOVE checks before drawing a preview.
     */
    float startX,startY;
    /**
     * True while a column is open in cropView; it switches the menu between Rotate and Done and
     * makes back leave edit mode instead of the screen.
     */
    boolean editingColumn=false;
    public FloatingActionButton doneFab = null;
    private String imagePath=null;
    /**
     * Drag start and end mapped into workingBitmap pixels by mapTouchToImage.
     */
    float startPoint[],endPoint[];
    /**
     * Set asynchronously by detectLanguage to a non-Latin language code, or left null; startOcr
     * only checks it for null.
     */
    String ocrLanguage=null;
    /**
     * Total rotation applied on screen, kept as 0, 90, 180 or 270, so the file on disk can be
     * rotated to match before saving.
     */
    int rotationDegrees=0;
    private CropImageView cropView;
    /**
     * Moves lang to the front of the recent list, removes any earlier copy, trims to four entries
     * and stores it both as the recent set and as the current language. It reads "recentlang"
     * without a fallback; the set exists by then because the language sheet calls
     * loadRecentLanguages before any item can be clicked.
     */
    private void saveRecentLanguage(String lang)
    {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        java.util.Set<String> stringSet = prefs.getStringSet("recentlang", null);
        ArrayList<String> inputStringAL = new ArrayList<String>(stringSet);
        if(inputStringAL.contains(lang))
            inputStringAL.remove(lang);
        inputStringAL.add(0,lang);
        // Trimming happens after the stored set is turned into a list, so which older entry is
        // dropped depends on the set's iteration order; the stored HashSet keeps no order and the
        // sheet sorts alphabetically anyway.
        while(inputStringAL.size()>4)
        {
            inputStringAL.remove(inputStringAL.size()-1);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("recentlang", new HashSet<String>(inputStringAL));
        editor.putString("langname", lang);
        editor.commit();
    }
    /**
     * Undoes the view changes made on ACTION_DOWN when a column is opened for editing;
     * invalidateOptionsMenu makes onCreateOptionsMenu swap Done back to Rotate.
     */
    private void exitColumnEdit()
    {
        editingColumn=false;
        getSupportActionBar().setTitle("");
        invalidateOptionsMenu();
        cropView.setVisibility(View.INVISIBLE);
        drawImageView.setVisibility(View.VISIBLE);
        langButton.setVisibility(View.VISIBLE);
        doneFab.show();
        columnButton.setVisibility(View.VISIBLE);
        undoColumnButton.setVisibility(View.VISIBLE);
        actionTitle.setVisibility(View.GONE);
        actionTitle.setText("");
    }
    private void showLanguageWarning()
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Warning");
        builder.setMessage("Make sure you selected correct language to detect text on image.");
        builder.setPositiveButton("ok", new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();

    }
    /**
     * Throws away the current preview by rebuilding workingBitmap from originalBitmap and drawing
     * every stored column with the blue stroke paint. Each drag move calls it before drawing the
     * new preview rectangle, so only one preview is ever visible.
     */
    private void redrawColumns()//used to reset drawing
    {
        // originalBitmap can be gone after SaveScanTask recycles it; reloading from disk with the
        // current rotation gives the same size and orientation as the scaled display image.
        if(originalBitmap==null)
        {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("unAlteredBitmap null while clearpredrawn:"+imagePath);
            originalBitmap=loadRotatedImage();
        }
            try {
                // Any failure here, such as originalBitmap still being null, is logged and closes
                // the screen rather than leaving a half-drawn image.
                workingBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
                drawCanvas = new Canvas(workingBitmap);
                drawMatrix = new Matrix();
                drawCanvas.drawBitmap(originalBitmap, drawMatrix, paint);
                if (columnRects.size() > 0) {
                    for (Rect r : columnRects)
                        drawCanvas.drawRect(r, paint);
                }
                drawImageView.setImageBitmap(workingBitmap);
            }
            catch (Exception e) {
                e.printStackTrace();
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("clear pre drawn exception");
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                this.finish();
            }
    }
    /**
     * Runs on-device text recognition on the bitmap, then language identification on the
     * recognized text, both as asynchronous tasks; ocrLanguage is reset first so a stale value
     * from an earlier image cannot survive.
     */
    private void detectLanguage(Bitmap bitmap)
    {
        ocrLanguage=null;
        com.google.firebase.ml.vision.common.FirebaseVisionImage input = com.google.firebase.ml.vision.common.FirebaseVisionImage.fromBitmap(bitmap);
        final com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer detector = com.google.firebase.ml.vision.FirebaseVision.getInstance().getOnDeviceTextRecognizer();
        detector.processImage(input).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.ml.vision.text.FirebaseVisionText> () {
            @Override
            public void onSuccess(com.google.firebase.ml.vision.text.FirebaseVisionText visionText) {

                String input_string=visionText.getText();
                // Blank recognized text skips language identification and leaves ocrLanguage null.
                if(input_string.trim().equals(""))
                {
                	
                }
                else {
                    final com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage languageIdentifier = com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage.getInstance();
                    com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentificationOptions.Builder options = new com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentificationOptions.Builder();
                    // Minimum confidence for language identification.
                    options.setConfidenceThreshold( (float) 0.4);
                    final com.google.firebase.ml.naturallanguage.languageid.FirebaseLanguageIdentification identification = languageIdentifier.getLanguageIdentification(options.build());
                    identification.identifyLanguage(input_string).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<String>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                            identification.close();
                        }
                    }).addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<String>(){
                        @Override
                        public void onSuccess (String s){
                        	// "und" (undetermined) and any code containing "Latn" leave
                        	// ocrLanguage null; only a confident non-Latin result is stored.
                        	if(s.equals("und") || s.contains("Latn")){
                                    
                                }
                                else
                                    // Language was detected.
                                    ocrLanguage = s;
                        }
                    }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure( Exception s){

                        }
                    });
                }
                // The recognizer is closed on both the success and the failure path, after the
                // identification task has been started.
                try {
                    detector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }).addOnFailureListener (new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure( Exception e){
                try {
                    detector.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });



    }
    /**
     * Multiplies each edge by its scale and truncates to int; for example Rect(10,20,100,200)
     * scaled by 2.5 becomes Rect(25,50,250,500).
     */
    private Rect scaleRect(Rect src,double scaleX,double scaleY)
    {
        Rect res=new Rect();
        res.top = (int) (src.top*scaleY);
        res.left = (int) (src.left*scaleX);
        res.right = (int) (src.right*scaleX);
        res.bottom = (int) (src.bottom*scaleY);
        return res;
    }
    /**
     * Returns src itself for 0 degrees; otherwise returns a filtered rotated copy and recycles
     * src, so callers must only use the returned bitmap. Rotating a 1024x768 bitmap by 90 gives
     * 768x1024.
     */
    private Bitmap rotateBitmap(Bitmap src,int degrees)
    {
        Bitmap rotated=src;
        if(degrees!=0){
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            src.recycle();
        }
        return rotated;
    }
    /**
     * Decodes the file at full resolution, unlike loadRotatedImage, so the save task can write a
     * rotated image with no loss of size.
     */
    private Bitmap decodeRotatedFile(String filePath,int degrees)
    {
        Bitmap src= BitmapFactory.decodeFile(filePath);
        return rotateBitmap(src,degrees);
    }
    /**
     * Same path as openImageToProcess (decode, then scale to 1024) plus the current rotation, so
     * the result matches what the user sees.
     */
    private Bitmap loadRotatedImage()//reloads the image from disk, scaled and rotated to the current orientation
    {
        Bitmap toLoad = BitmapFactory.decodeFile(imagePath);
        toLoad=scaleToMaxSize(toLoad);
        return rotateBitmap(toLoad,rotationDegrees);
    }
    /**
     * Entry point for every image source. A file that cannot be decoded closes the screen. The
     * order matters: scaleToMaxSize recycles the decoded bitmap, cropView gets the scaled one, and
     * setWorkingImage needs drawImageView and the column buttons that onCreate has already found.
     */
    private void openImageToProcess()
    {
        workingBitmap =BitmapFactory.decodeFile(imagePath);
        if (workingBitmap != null)
        {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("imagetoprocess not null");
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("imagetoprocess width:"+workingBitmap.getWidth());
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("imagetoprocess height:"+workingBitmap.getHeight());
            workingBitmap=scaleToMaxSize(workingBitmap);
            cropView.setImageBitmap(workingBitmap);
            // Detection runs in the background; until it finishes ocrLanguage stays null, which
            // startOcr reads as "nothing non-Latin detected".
            detectLanguage(workingBitmap);
            // A full-image crop rect lets cropView later return the whole image when no column is
            // being edited.
            cropView.setCropRect(new Rect(0,0,workingBitmap.getWidth(),workingBitmap.getHeight()));
            setWorkingImage(workingBitmap);
            com.github.amlcurran.showcaseview.ShowcaseView.Builder sequence = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(this);

            sequence.setTarget(new com.github.amlcurran.showcaseview.targets.ViewTarget(langButton));

            sequence.setContentTitle("Select language of text on image before start extracting..");
            sequence.hideOnTouchOutside();
            sequence.setStyle(R.style.CustomShowcaseTheme);
            // The single-shot id lets the showcase library show this language hint only once
            // rather than on every image.
            sequence.singleShot(234L);
            sequence.build();

        }
        else
            this.finish();
    }
    /**
     * Scales so the longer side is exactly 1024 pixels, keeping the aspect ratio and also
     * enlarging smaller images. A 4000x3000 image becomes 1024x768, a 3000x4000 one 768x1024, and
     * a square one takes the else branch and becomes 1024x1024. Null input returns null.
     */
    private Bitmap scaleToMaxSize(Bitmap bitmap)
    {
        Bitmap newBitmap=null;
        if(bitmap!=null){
            int maxSize=1024;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                newBitmap = Bitmap.createScaledBitmap(bitmap, maxSize, (int) (maxSize / (double) bitmap.getWidth() * bitmap.getHeight()), true);
            } else {
                newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (maxSize / (double) bitmap.getHeight() * bitmap.getWidth()), maxSize, true);
            }
            // createScaledBitmap can hand back the same bitmap when no resize is needed; recycling
            // it then would destroy the result.
            if(bitmap!=newBitmap)
                bitmap.recycle();
        }
        return newBitmap;
    }
    /**
     * Decides between a one-time warning and saving. With a Latin-script language chosen and no
     * non-Latin language detected, the first press only shows the warning and sets ocrLanguage, so
     * the next press goes straight to the save task.
     */
    private void startOcr()
    {
        SharedPreferences sp=getSharedPreferences("settings",MODE_PRIVATE);
        String langname=sp.getString("langname","English");
        String []langNames=getResources().getStringArray(R.array.latinlangnames);
        final ArrayList<String> latinLangNames = new ArrayList<String>(Arrays.asList(langNames));
        if(latinLangNames.contains(langname) && ocrLanguage==null)
        {
            ocrLanguage="en";
            showLanguageWarning();
        }
        else
        {
            // A new task instance is needed each time because an AsyncTask can only be executed
            // once.
            new SelectTextOCR.SaveScanTask().execute();
        }
    }
    /**
     * Makes bitmap the base of all drawing: keeps it as originalBitmap, draws it onto a fresh
     * workingBitmap and shows that. Columns are cleared, so a new image or a rotation always
     * starts with no columns.
     */
    private void setWorkingImage(Bitmap bitmap)
    {
        originalBitmap = Bitmap.createBitmap(bitmap);
        // workingBitmap must be replaced before the stroke width is set below, because
        // dpToStrokeWidth reads its width.
        workingBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        drawCanvas = new Canvas(workingBitmap);
        paint=new Paint();
        paint.setColor(Color.BLUE);
        paint.setAntiAlias(true);
        paint.setDither(true);
        // For a 1024 wide image with 2 dp this is 1024*2/480 = 4 pixels; a 768 wide image gives 3.
        paint.setStrokeWidth(
                dpToStrokeWidth(strokeWidthDp)
        );
        paint.setStyle(Paint.Style.STROKE);
        drawMatrix = new Matrix();
        drawCanvas.drawBitmap(bitmap, drawMatrix, paint);
        drawImageView.setImageBitmap(workingBitmap);
        columnRects.clear();
        columnButton.setText("{entypo-crop}  Multi Column");
        undoColumnButton.setVisibility(View.GONE);
    }
    /**
     * Shows the stored language name if there is one. Otherwise it maps the older ISO 639-3 "lang"
     * setting (default "eng") to a name through isoToLanguage, keeps it only if it appears in the
     * cloud-vision language list, falls back to "English", and stores the result as "langname" so
     * later calls take the first branch.
     */
    private void updateLangButton()
    {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if(prefs.contains("langname")){
            String langText=prefs.getString("langname","English");
            langButton.setText(langText);
        }
        else {
            String defaultValue = "eng";
            String iso3CodeSelected = prefs.getString("lang", defaultValue);
            String[] languageAttributesArray = getResources().getStringArray(R.array.cloudvisionlangs);
            java.util.ArrayList<String> languageList = new ArrayList<String>(Arrays.asList(languageAttributesArray));
            String languageSelected = null;
            // A code missing from the map leaves languageSelected null, which the list check below
            // turns into "English".
            if (isoToLanguage.containsKey(iso3CodeSelected))
                languageSelected = isoToLanguage.get(iso3CodeSelected);
            String textToSetOnButton = "English";
            if (languageList.contains(languageSelected))
                textToSetOnButton = languageSelected;
            else
                textToSetOnButton = "English";
            langButton.setText(textToSetOnButton);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("langname", textToSetOnButton);
            editor.commit();
        }
    }

    /**
     * Converts a touch point in view coordinates to pixel coordinates of the bitmap in the
     * ImageView by inverting the view's image matrix and adding the view's scroll offset. If the
     * image is drawn at half size with no offset, a touch at (100,200) maps to (200,400).
     */
    final float[] mapTouchToImage(ImageView imageView, int touchX, int touchY) {
        final float[] point = new float[] { touchX, touchY };

        //get the current state of the View's matrix transformation...
        final Matrix viewMatrix = new Matrix();
        imageView.getImageMatrix().invert(viewMatrix);

        //with the inverse of that matrix, map the touch-point to drawable-space:
        viewMatrix.postTranslate(imageView.getScrollX(), imageView.getScrollY());
        viewMatrix.mapPoints(point);

        return point;
    }

    /**
     * Returns the stored recent set, or on first use seeds it with the current language plus
     * "English" (added once if they are the same) and saves it, which guarantees the set exists
     * for saveRecentLanguage.
     */
    public java.util.Set<String> loadRecentLanguages()
    {
        SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
        if(prefs.contains("recentlang")) {
            return prefs.getStringSet("recentlang", null);
        }
        else
        {
            String langname=prefs.getString("langname","English");
            java.util.Set<String> tempStringSet = new HashSet<String>();
            tempStringSet.add(langname);
            if(!langname.equals("English"))
                tempStringSet.add("English");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("recentlang",tempStringSet);
            editor.commit();
            return tempStringSet;
        }
    }
    /**
     * Integer arithmetic: the width times dp is divided by 480 before conversion to float, so
     * fractions are dropped.
     */
    float dpToStrokeWidth(int dp)//stroke width scaled relative to a 480 pixel wide image
    {
        return (workingBitmap.getWidth()*dp)/480;
    }
    /**
     * Builds the language bottom sheet each time the language button is pressed, so it reflects
     * the latest recent list and current choice.
     */
    public void setupLanguageMenu()
    {
        final java.util.ArrayList<String>languageNamesList=new ArrayList<String>();
        langButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder menu=new com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder(SelectTextOCR.this);
                menu.setMode(com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder.MODE_LIST);
                java.util.Set<String>recentLanguages=  loadRecentLanguages();
                ArrayList<String>recentList = new ArrayList<String>(recentLanguages);
                // Recent entries come from an unordered set, so they are sorted alphabetically for
                // a stable display.
                Collections.sort(recentList);
                SharedPreferences prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
                String currentLangName=prefs.getString("langname","English");
                for(int i=0;i<recentList.size();i++)
                {
                    // The current language is marked with a check icon; all other recent entries
                    // get no icon.
                    if(recentList.get(i).equals(currentLangName))
                        menu.addItem(0,recentList.get(i), new IconDrawable(SelectTextOCR.this, MaterialIcons.md_done).colorRes(R.color.grey_dark).actionBarSize());
                    else
                        menu.addItem(0,recentList.get(i),null);
                }
                menu.addDividerItem();
                // The full list follows the divider, so recent languages appear twice: once in the
                // recent block and once in the full list.
                String []languageAttributesArray=getResources().getStringArray(R.array.cloudvisionlangs);
                ArrayList<String>languageList=new ArrayList<>(Arrays.asList(languageAttributesArray));
                Collections.sort(languageList);
                for(int i=0;i<languageList.size();i++)
                    menu.addItem(0,languageList.get(i),null);
                
                menu.setMode(com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder.MODE_LIST);
                menu.setItemClickListener(new com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener() {
                    @Override
                    public void onBottomSheetItemClick(MenuItem item) {
                        Log.d("Item click",item.getTitle()+"");
                        String selectedLang=item.getTitle().toString();
                        // The item title is the language name; saving it updates both "langname"
                        // and the recent set before the button label is refreshed from
                        // preferences.
                        saveRecentLanguage(selectedLang);
                        updateLangButton();
                    }
                });
                menu.createDialog().show();
            }
        });

    }
    /**
     * During column editing, back leaves edit mode without applying the crop rect, keeping the
     * column as it was.
     */
    @Override
    public void onBackPressed()
    {
        if(editingColumn)
            exitColumnEdit();
        else
            super.onBackPressed();
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle saved)
    {
        super.onCreate(saved);
        setContentView(R.layout.select_text_ocr);

        drawImageView=findViewById(R.id.drawimg);
        saveProgress=findViewById(R.id.saveprogress);
        columnButton=findViewById(R.id.mcolumn);
        undoColumnButton=findViewById(R.id.mcolumn2);
        columnButton.setText("{entypo-crop}  Multi Column");
        undoColumnButton.setVisibility(View.GONE);
        // Acts as Undo while columns exist, removing the last one drawn and redrawing; with no
        // columns it only shows drawing instructions.
        columnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (columnRects.size() > 0) {
                    columnRects.remove(columnRects.size() - 1);
                    redrawColumns();
                    // Once the last column is removed the button returns to its "Multi Column"
                    // role and the second button hides.
                    if (columnRects.size() == 0) {
                        columnButton.setText("{entypo-crop}  Multi Column");
                        undoColumnButton.setVisibility(View.GONE);
                    }
            }
                else
                {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(SelectTextOCR.this);
                    builder.setMessage("Touch and drag using finger on image to select column of text. Default is single column.\nNote:Words inside/intersecting drawn Rectangle are included.");
                    builder.setNegativeButton("Ok", null);
                    builder.show();
                }
            }
        });
        // Only shows a hint about editing columns; with no columns it hides itself.
        undoColumnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (columnRects.size() > 0) {
            android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(SelectTextOCR.this);
            builder.setMessage("Touch centre of drawn column rectangle to adjust corner of column.");
            builder.setNegativeButton("Ok",null);
            builder.show();
        }
                else
                    undoColumnButton.setVisibility(View.GONE);
            }
        });
        // Handles column drawing: a press inside an existing column opens it for editing, any
        // other press starts a drag whose rectangle becomes a new column on release. Returning
        // true keeps the rest of the gesture coming to this listener.
        drawImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, android.view.MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        editingColumn=false;
                        int editIndex=0;
                        // Touch points are mapped into bitmap pixels because columnRects are
                        // stored in that space; the first column containing the point wins.
                        if (columnRects.size() > 0) {
                            float realPoint[] = mapTouchToImage(drawImageView, (int) event.getX(), (int) event.getY());
                            for (int i = 0; i < columnRects.size(); i++) {
                                Rect rr = columnRects.get(i);
                                if (rr.contains((int) realPoint[0], (int) realPoint[1])) {
                                    selectedColumnIndex=i;
                                    editIndex=i;
                                    editingColumn=true;
                                    cropView.setCropRect(rr);
                                    // Zeroing startX stops ACTION_MOVE from drawing a preview
                                    // while the column is being edited.
                                    startX = 0;
                                    startY = 0;
                                    break;
                                }
                            }
                        }
                        // Swaps the drawing view for cropView showing the selected column as its
                        // crop rect; exitColumnEdit reverses each of these changes.
                        if(editingColumn)
                        {
                            invalidateOptionsMenu();
                            cropView.setVisibility(View.VISIBLE);
                            drawImageView.setVisibility(View.INVISIBLE);
                            doneFab.hide();
                            columnButton.setVisibility(View.INVISIBLE);
                            undoColumnButton.setVisibility(View.INVISIBLE);
                            actionTitle.setVisibility(View.VISIBLE);
                            actionTitle.setText("Edit Column "+(editIndex+1));
                        }
                        else {
                            startX = event.getX();
                            startY = event.getY();
                            startPoint = mapTouchToImage(drawImageView, (int) startX, (int) startY);
                            // A tap without a drag has no end point of its own.
                            endPoint = null;
                            drawImageView.invalidate();
                            doneFab.hide();
                        }
                        break;

                    // On release a drag becomes a column only if both points exist, the rectangle
                    // covers at least 1 percent of the image and it meets no existing column.
                    case MotionEvent.ACTION_UP:
                        if(editingColumn==false) {
                            if (startPoint != null && endPoint != null) {
                                Rect newColumnRect = new Rect();
                                // Normalizes the rectangle so left is less than right and top less
                                // than bottom whatever the drag direction.
                                if (startPoint[0] < endPoint[0]) {
                                    newColumnRect.left = (int) startPoint[0];
                                    newColumnRect.right = (int) endPoint[0];
                                } else {
                                    newColumnRect.left = (int) endPoint[0];
                                    newColumnRect.right = (int) startPoint[0];
                                }
                                if (startPoint[1] < endPoint[1]) {
                                    newColumnRect.top = (int) startPoint[1];
                                    newColumnRect.bottom = (int) endPoint[1];
                                } else {
                                    newColumnRect.top = (int) endPoint[1];
                                    newColumnRect.bottom = (int) startPoint[1];
                                }
                                // Area as a percentage of the bitmap: on a 1024x768 image (786432
                                // pixels) an 80x90 rectangle is about 0.92 percent and is
                                // rejected, while 100x100 is about 1.27 percent and is kept.
                                float sizePercentage = newColumnRect.width() * newColumnRect.height() * 100.0F / (workingBitmap.getWidth() * workingBitmap.getHeight());
                                boolean addColumn = true;
                                for (int columnCheckInd = 0; columnCheckInd < columnRects.size(); columnCheckInd++) {
                                    Rect r = columnRects.get(columnCheckInd);
                                    if (r.intersects(newColumnRect.left, newColumnRect.top, newColumnRect.right, newColumnRect.bottom))
                                        addColumn = false;
                                }
                                String statusMessage="Column should not intersect each other.";
                                // The size check runs after the overlap check, so a rectangle that
                                // is both too small and overlapping reports "too small".
                                if (sizePercentage < 1) {
                                    addColumn = false;
                                    statusMessage="too small";
                                }
                                startX = 0;
                                startY = 0;
                                // An accepted column needs no redraw: the preview drawn by the
                                // last ACTION_MOVE is already on workingBitmap and becomes its
                                // outline.
                                if (addColumn) {
                                    columnRects.add(newColumnRect);
                                    columnButton.setText("{entypo-ccw}  Undo");
                                    undoColumnButton.setVisibility(View.VISIBLE);
                                    drawImageView.invalidate();
                                } else {
                                    selectedColumnIndex=-1;
                                    Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_LONG).show();
                                    redrawColumns();

                                }
                            }
                            // The done button, hidden on press, comes back after every release,
                            // including a plain tap.
                            doneFab.show();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only runs after a non-edit press has set startX; each move redraws the
                        // stored columns and then the current drag rectangle.
                        if(startX!=0 && editingColumn==false) {
                            redrawColumns();
                            endPoint = mapTouchToImage(drawImageView, (int) event.getX(), (int) event.getY());
                            drawCanvas.drawRect(startPoint[0], startPoint[1], endPoint[0], endPoint[1], paint);
                        }
                        drawImageView.invalidate();

                        break;
                }
                return true;
            }

        });
        doneFab = findViewById(R.id.fabBtn);
        doneFab.setImageDrawable(new IconDrawable(this, MaterialIcons.md_done).colorRes(R.color.white).actionBarSize());
        doneFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startOcr();
            }
        });
        langButton=findViewById(R.id.lang_opt);

        final TextView nameTextView=findViewById(R.id.namecc);
        actionTitle=findViewById(R.id.actitle);
        // The two arrays are paired by index to build maps both ways, so they must stay the same
        // length and order.
        isoCodes=getResources().getStringArray(R.array.iso6393);
        languageNames=getResources().getStringArray(R.array.languagenames);
        isoToLanguage= new HashMap<String, String>();
        languageToIso= new HashMap<String, String>();
        for(int i=0;i<isoCodes.length;i++)
        {
            isoToLanguage.put(isoCodes[i],languageNames[i]);
            languageToIso.put(languageNames[i],isoCodes[i]);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);
        setupLanguageMenu();
        // Output folder for the temp image, created if missing.
        String path = this.getFilesDir().getAbsolutePath() + "/" + "OCRApp" + "/";
        File folder = new File(path +"/"); //folder name
        folder.mkdirs();
        tempImagePath =folder+ "/" + "temp" +
                ".jpg";


        // A leftover temp file from an earlier run is removed so a camera or gallery result always
        // starts from an empty file.
        File tempFile =  new File(tempImagePath);
        if(tempFile.exists())
            tempFile.delete();
        cropView=findViewById(R.id.zoomableImageView);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            String pickBy=extras.getString("pickby");
            // "camera" and "galary" launch an external activity whose result arrives in
            // onActivityResult as request 1 or 2; any other value is used directly as the image
            // file path. Without extras no image is loaded.
            if (pickBy.equals("camera")) {
                Uri tempFileUri = FileProvider.getUriForFile(this, "com.prilaria.scanner.smsc.fileprovider", new File(tempImagePath));
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
                startActivityForResult(intent, 1);
            }
            else if (pickBy.equals("galary")) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                photoPickerIntent
                        .addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(
                        photoPickerIntent,
                        2);
            }
            else
            {
                imagePath=pickBy;
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("action_send picked:"+imagePath);
                openImageToProcess();
            }

        }
    }
    /**
     * Rebuilt whenever invalidateOptionsMenu is called: edit mode shows Done and hides the
     * language button, otherwise Rotate is offered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(editingColumn) {
            menu.add("Done").setIcon(new IconDrawable(this, MaterialIcons.md_done).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            langButton.setVisibility(View.GONE);
        }
        else
            menu.add("Rotate").setIcon(new IconDrawable(this, MaterialIcons.md_rotate_right).colorRes(R.color.white).actionBarSize()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home)
            onBackPressed();
        else
        {
            // Items are recognized by title because they are added without ids.
            if(item.getTitle().equals("Rotate")) {

                cropView.setCropRect(new Rect(0,0,workingBitmap.getWidth(),workingBitmap.getHeight()));
                // cropView rotates the full image by 90 degrees, and the full-image crop taken
                // next is that rotated image, which then replaces the working image and clears all
                // columns.
                cropView.rotateImage(90);

                // Setting ocrLanguage means startOcr will not show the language warning after a
                // rotation.
                ocrLanguage="en";
                workingBitmap =cropView.getCroppedImage();
                setWorkingImage(workingBitmap);
                cropView.setImageBitmap(workingBitmap);
                // Resetting cropView's rotation stops the next crop from being rotated again.
                cropView.setRotatedDegrees(0);
                // Tracks rotation for the save task; four presses give 90, 180, 270 and back to 0.
                rotationDegrees+=90;
                if(rotationDegrees==360)
                    rotationDegrees=0;
            }

            // Applies the edited crop rect to the selected column unless it meets any other
            // column; the selected column itself is skipped so it cannot block its own new
            // position.
            if(item.getTitle().equals("Done")) {
                exitColumnEdit();
                boolean invalid=false;
                for(int i=0;i<columnRects.size();i++)
                {
                    if(i!=selectedColumnIndex)
                    {
                        Rect r=columnRects.get(i);
                        Rect r2=cropView.getCropRect();
                        if(r.intersects(r2.left,r2.top,r2.right,r2.bottom))
                            invalid=true;
                    }
                }
                if(invalid==false)
                {
                    // The crop rect is in cropView's image pixels, which match workingBitmap, so
                    // it can replace the column directly.
                    columnRects.set(selectedColumnIndex,cropView.getCropRect());
                    redrawColumns();
                }
                else {
                    selectedColumnIndex=-1;
                    Toast.makeText(getApplicationContext(), "Column should not intersect each other.", Toast.LENGTH_LONG).show();

                }
            }
        }
        return true;
    }

    /**
     * Refreshes the language label on every return to the screen, including the first start, after
     * onCreate has built isoToLanguage.
     */
    @Override
    protected void onResume() {
        updateLangButton();
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any cancelled or failed pick closes the screen, as does a gallery result without data.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == 1)
            {
                imagePath=tempImagePath;
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("camera picked:"+imagePath);
                openImageToProcess();
            }
            else if (requestCode ==2) {
                if (data == null) {
                    this.finish();
                } else {
                    if (data.getData() == null) {
                        this.finish();
                    }
                    else {
                        // The picked image is copied into the temp file and opened like a photo.
                        try (java.io.InputStream in = getContentResolver().openInputStream(data.getData());
                             OutputStream out = new FileOutputStream(tempImagePath)) {
                            ImageStore.copy(in, out);
                        } catch (IOException e) {
                            // With the temp file gone, openImageToProcess finds no image and closes the screen.
                            Log.e("Exception", "Picked image copy failed: " + e.toString());
                            new File(tempImagePath).delete();
                        }
                        imagePath=tempImagePath;
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("gallery picked:"+imagePath);
                        openImageToProcess();
                    }
                }
            }
        }
        else
            this.finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used by the save task to overwrite the source image with its full-size rotated version; the
     * stream is closed by the try-with-resources block.
     */
    public boolean saveJpeg(String bmpPath,Bitmap bmp)
    {
        File file = new File(bmpPath);
        try (OutputStream fOut = new FileOutputStream(file)) {
            // Quality 100. Write errors are logged and reported as false.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            return true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ERROR: ioexception while save image and tet file");
            return false;
        }
    }
    /**
     * Writes the text next to the image path with the default charset and returns false on any
     * write error.
     */
    public boolean saveTextFile(String textToSave) {

        // Every ".jpg" becomes ".txt" and every "Edited" becomes "MNLOCR"; for example
        // ".../Edited/page1.jpg" becomes ".../MNLOCR/page1.txt".
        final String textPath = imagePath.replace(".jpg", ".txt").replace("Edited", "MNLOCR");
        File myFile = new File(textPath);
        if(myFile.getParentFile().exists()==false)
        {
            // Creating the missing folder would change its parent's modified time, so that time is
            // read first and restored on the parent, and also set on the new folder.
            File prtFolder=myFile.getParentFile().getParentFile();
            long lastModifiedTime=prtFolder.lastModified();
            myFile.getParentFile().mkdir();
            myFile.getParentFile().setLastModified(lastModifiedTime);
            prtFolder.setLastModified(lastModifiedTime);
        }
        try {
            myFile.createNewFile();
            try (FileOutputStream fOut = new FileOutputStream(myFile)) {
                OutputStreamWriter myOutWriter =
                        new OutputStreamWriter(fOut);
                myOutWriter.append(textToSave);
                myOutWriter.close();
                fOut.flush();
            }
            return true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("ERROR: ioexception while save image and tet file");
            return false;
        }
    }
   
   /**
    * Saves the scan: onPreExecute captures sizes and frees the bitmaps on the UI thread,
    * doInBackground writes the image and text file, and onPostExecute returns the result and
    * closes the screen.
    */
   private class SaveScanTask extends AsyncTask<Void, Void, Void> {

        /**
         * Taken from cropView in onPreExecute; doInBackground does its work only when it is
         * non-null.
         */
        Bitmap croppedBitmap=null;
        /**
         * Size of the display image, used as the single column when none were drawn.
         */
        int cropWidth=0,cropHeight=0;
        /**
         * Combined result of both writes; starts true so an unrotated image counts as saved when
         * only the text file is written.
         */
        boolean saved=true;
        @Override
        protected Void doInBackground(Void... voids) {
            if(croppedBitmap!=null) {
                SharedPreferences sp=getSharedPreferences("settings",MODE_PRIVATE);
                String language=sp.getString("langname","English");
                String []langNames=getResources().getStringArray(R.array.latinlangnames);
                final ArrayList<String> latinLangNames = new ArrayList<String>(Arrays.asList(langNames));
                // With rotation, the full-resolution file is decoded, rotated and written back
                // over imagePath, so the saved image matches the screen.
                if(rotationDegrees!=0)
                {
                    saved = saveJpeg(imagePath,SelectTextOCR.this.decodeRotatedFile(SelectTextOCR.this.imagePath,rotationDegrees));

                }
                StringBuilder dataToSave = new StringBuilder();
                // First line holds a status marker and the chosen language name in brackets; each
                // following line is one column as left,top,right,bottom.
                dataToSave.append("inprogress["+language+"]");
                dataToSave.append("\n");
                // No drawn columns means one column covering the whole display image.
                if(columnRects.size()==0)
                {
                    Rect rect=new Rect();
                    rect.left=0;
                    rect.top=0;
                    rect.right=cropWidth;
                    rect.bottom=cropHeight;
                    columnRects.add(rect);
                }

                // For Latin-script languages every rectangle is scaled by 2.5; a 1024x768
                // full-image column becomes 0,0,2560,1920, otherwise it stays 0,0,1024,768.
                if(latinLangNames.contains(language))
                {

                    ArrayList<Rect>scaledColumns=new ArrayList<>();
                    for(int i=0;i<columnRects.size();i++)
                    {
                        scaledColumns.add(scaleRect(columnRects.get(i),2.5,2.5));
                    }
                    columnRects.clear();
                    columnRects.addAll(scaledColumns);
                }
                for(int index=0;index<columnRects.size();index++)
                {
                    Rect columnRect=columnRects.get(index);
                    dataToSave.append(columnRect.left);
                    dataToSave.append(",");
                    dataToSave.append(columnRect.top);
                    dataToSave.append(",");
                    dataToSave.append(columnRect.right);
                    dataToSave.append(",");
                    dataToSave.append(columnRect.bottom);
                    dataToSave.append("\n");
                }
                // trim drops the newline after the last rectangle.
                String textToSave = dataToSave.toString().trim();
                // The text file is written even if the image write failed, and either failure
                // makes saved false.
                saved = saveTextFile(textToSave) && saved;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Window touches are blocked for the length of the task so the user cannot draw or
            // press buttons while files are written; onPostExecute clears the flag.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            saveProgress.setVisibility(View.VISIBLE);
            // workingBitmap can be null here if an earlier save recycled it, so it is reloaded to
            // read the image size.
            if(workingBitmap==null)
            {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("imagetoprocess null while save scan:"+imagePath);
                workingBitmap=loadRotatedImage();

            }
            cropWidth = workingBitmap.getWidth();
            cropHeight = workingBitmap.getHeight();
            cropView.setCropRect(new Rect(0,0,cropWidth,cropHeight));
            // The full-image crop must be taken before cropView's image is cleared below.
            croppedBitmap=cropView.getCroppedImage();
            cropView.setImageBitmap(null);
            // The touch listener is removed so no drawing can touch the bitmaps that are recycled
            // next.
            drawImageView.setOnTouchListener(null);
            if(workingBitmap!=null) {
                workingBitmap.recycle();
                workingBitmap=null;
            }
            if(originalBitmap!=null) {
                originalBitmap.recycle();
                originalBitmap=null;
            }


            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            saveProgress.setVisibility(View.GONE);
            Intent data = new Intent();
            // Hands the image path back to the caller as "filepath". A failed write hands back
            // nothing and the result stays RESULT_CANCELED.
            data.putExtra("filepath",imagePath);
            // Without a successful save only a toast is shown and no result is set.
            if(saved)
                setResult(Activity.RESULT_OK, data);
            else
                Toast.makeText(getApplicationContext(), "scan not saved", Toast.LENGTH_LONG).show();
            // The screen closes whether or not the save worked.
            finish();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            super.onPostExecute(aVoid);
        }
    }

}
