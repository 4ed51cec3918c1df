package com.prilaria.scanner.smsc.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilaria.scanner.smsc.R;

/**
 * Dialog for entering text and choosing its color. The result goes to the listener only when done
 * is tapped with non-empty text.
 */
public class AddTextDialog extends androidx.fragment.app.c_2 {

    public final static String TAG = AddTextDialog.class.getSimpleName();

    private EditText editText;
    private TextView doneView;
    private int colorCode;
    private InputMethodManager inputMethodManager;
    private OnTextDoneListener listener;

    /**
     * Starts with empty text and the white color.
     */
    public static AddTextDialog showDialog(androidx.appcompat.app.c_2 activity) {
        return showDialogWithTextAndColor(activity, "", androidx.core.content.a_2.d(activity, R.color.white));
    }

    /**
     * Text and color travel in a Bundle under keys that B0 reads back, so the keys in both places
     * must match.
     */
    public static AddTextDialog showDialogWithTextAndColor(androidx.appcompat.app.c_2 activity, String inputText, int colorCode) {
        Bundle args = new Bundle();
        args.putString("extra_input_text", inputText);
        args.putInt("extra_color_code", colorCode);

        AddTextDialog dialog = new AddTextDialog();
        dialog.i1(args);
        dialog.E1(activity.t(), TAG);

        return dialog;
    }

    @Override
    public void B0(View view, Bundle bundle) {
        super.B0(view, bundle);
        editText = (EditText) view.findViewById(R.id.add_text_edit_text);
        inputMethodManager = (InputMethodManager) h().getSystemService(Context.INPUT_METHOD_SERVICE);
        doneView = (TextView) view.findViewById(R.id.add_text_done_tv);
        RecyclerView colorRecyclerView = (RecyclerView) view.findViewById(R.id.add_text_color_picker_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(h(), LinearLayoutManager.HORIZONTAL, false);
        colorRecyclerView.setLayoutManager(layoutManager);
        colorRecyclerView.setHasFixedSize(true);

        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(h());
        colorPickerAdapter.setListener(new ColorPickerAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int colorCode) {
                // Stored in the field so that done reports the last picked color, not the initial
                // one.
                AddTextDialog.this.colorCode = colorCode;
                editText.setTextColor(colorCode);
            }
        });
        colorRecyclerView.setAdapter(colorPickerAdapter);

        // An initial color from the arguments is applied here; any swatch tapped later replaces
        // it.
        editText.setText(n().getString("extra_input_text"));
        colorCode = n().getInt("extra_color_code");
        editText.setTextColor(colorCode);
        // The keyboard is forced open when the view is created and hidden again in the done
        // handler.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                x1();

                String inputText = AddTextDialog.this.editText.getText().toString();
                // Empty text, or no listener, means nothing is reported.
                if (!TextUtils.isEmpty(inputText) && listener != null) {
                    listener.onTextDone(inputText, colorCode);
                }
            }
        });
    }

    public void setListener(OnTextDoneListener addTextDoneListener) {
        listener = addTextDoneListener;
    }

    @Override
    public View g0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_text_dialog, container, false);
    }

    @Override
    public void z0() {
        super.z0();
        Dialog dialog = z1();

        // Guarded because there may be no dialog, and the window settings below need one.
        if (dialog != null) {
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the window fills the screen. The
            // transparent background leaves the layout's own background visible.
            int width = -1;
            int height = -1;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public interface OnTextDoneListener {
        void onTextDone(String text, int colorCode);
    }
}
