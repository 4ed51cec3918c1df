/*
 * Opens the image named by the "image-path" extra for editing. It shows the image in an ImageView
 * next to highlight, draw and add-text tool buttons, a font-size list and a color picker.
 * loadBitmap reads the file into editBitmap before the view is filled. The three tool buttons
 * share one selection state kept in their view tags: "clk" marks the selected tool and "noclk" the
 * others, so at most one is shown in blue. The chosen color is stored in the default
 * SharedPreferences under "color_3" and painted on the draw_color view.
 */
package com.prilaria.scanner.smsc;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import widgets.color.picker.dialog.ColorPickerDialog;

public class DrawEditImg extends BaseActivity implements ColorPickerDialog.ColorPickerListener {

    /**
     * Tool buttons whose tags hold the selection state; fontSizeButton opens the size list.
     */
    ImageButton highlightButton = null, drawButton = null, addTextButton = null, fontSizeButton = null;
    /**
     * Decoded in onCreate; null when there are no extras or the file could not be read.
     */
    Bitmap editBitmap;
    ImageView editImageView;

    /**
     * Decodes the file at filePath through the ContentResolver using a file Uri. Returns the full
     * bitmap, or null when the file cannot be opened or read.
     */
    private Bitmap loadBitmap(String filePath) {

        File file = new File(filePath);

        Uri fileUri = Uri.fromFile(file);
        Bitmap bitmapImage = null;
        ContentResolver contentResolver = getContentResolver();
        InputStream inputStream = null;

        try {

            inputStream = contentResolver.openInputStream(fileUri);
            // The bounds-only pass consumes the stream, so the file is opened a second time for
            // the real decode.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            inputStream = contentResolver.openInputStream(fileUri);
            // decodeStream also returns null for data it cannot decode, and the caller receives
            // that null unchanged.
            bitmapImage = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmapImage;

        } catch (FileNotFoundException e) {
            // Both failures log the same message and fall through to return null.
            Log.e("", "file " + filePath + " not found");
        } catch (IOException e) {
            Log.e("", "file " + filePath + " not found");
        }


        return null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.draweditimg);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String imagePath = extras.getString("image-path");
            editBitmap = loadBitmap(imagePath);


        }

        highlightButton = (ImageButton) findViewById(R.id.highlight);
        drawButton = (ImageButton) findViewById(R.id.draw);
        addTextButton = (ImageButton) findViewById(R.id.add_text);
        editImageView = (ImageView) findViewById(R.id.edit_img);

        // Every tool starts unselected; the click handlers compare the tags against these exact
        // strings.
        highlightButton.setTag("noclk");
        drawButton.setTag("noclk");
        addTextButton.setTag("noclk");


        editImageView.setVisibility(View.VISIBLE);
        // A null editBitmap leaves the ImageView empty.
        editImageView.setImageBitmap(editBitmap);

        fontSizeButton = (ImageButton) findViewById(R.id.fsize_pck);

        fontSizeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Ten sizes, 12 to 30 in steps of 2; the dialog's which is an index into this
                // array, so 3 picks "18".
                final String[] fontSizeItems = new String[]{"12", "14", "16", "18", "20", "22", "24", "26", "28", "30"};

                final AlertDialog.Builder adb = new AlertDialog.Builder(DrawEditImg.this);

                adb.setAdapter(new ArrayAdapter<String>(
                                DrawEditImg.this, android.R.layout.simple_list_item_1,
                                fontSizeItems),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int which) {
                                // Picking a size closes the list first.
                                dialog.dismiss();

                                float scale = getResources().getDisplayMetrics().density;

                            }
                        });

                final AlertDialog ad = adb.create();
                ad.show();


            }
        });


        // Tapping an unselected tool selects it, turns it blue and resets the other two. Tapping
        // the selected tool resets all three. With draw selected, a tap here moves the selection
        // to highlight.
        highlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is highlightButton itself, so its own tag is the state being toggled.
                if (v.getTag().equals("noclk")) {
                    highlightButton.setBackgroundColor(getResources().getColor(R.color.blue));
                    drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    highlightButton.setTag("clk");
                    drawButton.setTag("noclk");
                    addTextButton.setTag("noclk");

                } else {
                    highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    highlightButton.setTag("noclk");
                    drawButton.setTag("noclk");
                    addTextButton.setTag("noclk");
                }

            }
        });


        // Same toggle as highlight, with draw as the tool being switched.
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag().equals("noclk")) {
                    highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    drawButton.setBackgroundColor(getResources().getColor(R.color.blue));
                    addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    highlightButton.setTag("noclk");
                    drawButton.setTag("clk");
                    addTextButton.setTag("noclk");

                } else {
                    highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    highlightButton.setTag("noclk");
                    drawButton.setTag("noclk");
                    addTextButton.setTag("noclk");
                }

            }
        });

        // Same toggle again, with add-text as the tool being switched.
        addTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag().equals("noclk")) {
                    highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    addTextButton.setBackgroundColor(getResources().getColor(R.color.blue));
                    highlightButton.setTag("noclk");
                    drawButton.setTag("noclk");
                    addTextButton.setTag("clk");

                } else {
                    highlightButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    drawButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    addTextButton.setBackgroundColor(getResources().getColor(R.color.abclr));
                    highlightButton.setTag("noclk");
                    drawButton.setTag("noclk");
                    addTextButton.setTag("noclk");
                }

            }
        });

        findViewById(R.id.color_pk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog id 6; the starting color is the last saved "color_3" value, or the
                // literal default when none has been saved.
                ColorPickerDialog dlg = ColorPickerDialog.newInstance(6, null, null, PreferenceManager.getDefaultSharedPreferences(DrawEditImg.this).getInt("color_3", -12280337), true);
                dlg.show(getSupportFragmentManager(), "Select Color");

                dlg.setListener(new ColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        // Choosing a color stores it and paints the draw_color swatch, so the next
                        // time the picker opens it starts from this color.
                        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(DrawEditImg.this).edit();
                        prefs.putInt("color_3", color);
                        // commit writes synchronously, so the value is stored before the swatch is
                        // updated.
                        prefs.commit();
                        findViewById(R.id.draw_color).setBackgroundColor(color);


                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {

                    }
                });

            }
        });

    }

    /**
     * The activity-level callbacks do nothing; color choices from the picker are handled by the
     * listener set on the dialog above.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {

    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }
}
