/*
 * Lets the user correct the text stored in the file named by the "txt-path" extra. onCreate reads
 * that file through ImageStore into an EditText. The Apply action writes the edited text back over
 * the same file with writeText. A successful write finishes the activity with RESULT_OK, and Up
 * finishes it without setting a result.
 */
package com.prilaria.scanner.smsc;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class EditOCRText extends androidx.appcompat.app.AppCompatActivity {

    EditText textEditor = null;
    /**
     * Shown as is when no extras arrive.
     */
    String text = "";
    String textPath = null;


    /**
     * Replaces the file's whole content using the platform default charset. Returns false when
     * the write failed.
     */
    public boolean writeText(String content, File file) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            outputStreamWriter.append(content);
            // Closing the writer flushes its buffered characters into the file stream, and
            // try-with-resources then closes that stream as well.
            outputStreamWriter.close();
            fileOutputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            return false;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_o_c_r_text);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);

        setTitle("Edit Text");

        textEditor = (EditText) findViewById(R.id.extracted_texts);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // Kept so that Apply writes back to the same file that was read.
            textPath = extras.getString("txt-path");

            text = ImageStore.instance.readFile(new File(textPath));
        }

        textEditor.setText(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added by title only, so the handler below matches it by its title.
        menu.add("Apply").setIcon(R.drawable.action_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up leaves without setting a result, so the caller receives RESULT_CANCELED.
                finish();
                return true;
        }

        if (item.getTitle().toString().equals("Apply")) {

            // A failed write keeps the screen open with the edited text.
            if (!writeText(textEditor.getText().toString(), new File(textPath))) {
                Toast.makeText(this, "text not saved", Toast.LENGTH_LONG).show();
                return true;
            }
            EditOCRText.this.setResult(RESULT_OK);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
