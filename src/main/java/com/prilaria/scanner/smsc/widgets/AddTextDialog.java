/*
 * Shows a full-screen dialog where the user types text and picks its color, then passes both to a
 * listener. The static show method packs the starting text and color into the fragment's arguments
 * and shows the dialog. onViewCreated reads them back, fills the field, opens the keyboard and
 * wires a ColorPickerAdapter whose selection updates colorCode and the text color. The done button
 * hides the keyboard, dismisses the dialog and reports the text with the color held at that
 * moment.
 */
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

public class AddTextDialog extends androidx.fragment.app.DialogFragment {

    public final static String TAG = AddTextDialog.class.getSimpleName();

    private EditText editText;
    private TextView doneView;
    /**
     * Starts as the argument color and is overwritten by each picker selection; done reports
     * whatever it holds at the click.
     */
    private int colorCode;
    private InputMethodManager inputMethodManager;
    /**
     * A plain field rather than an argument, so it is not restored when the framework recreates
     * the fragment. With no listener set, done still dismisses but reports nothing.
     */
    private OnTextDoneListener listener;

    /**
     * Starts with empty text in the white color resource.
     */
    public static AddTextDialog showDialog(androidx.appcompat.app.AppCompatActivity activity) {
        return showDialogWithTextAndColor(activity, "", androidx.core.content.ContextCompat.getColor(activity, R.color.white));
    }

    /**
     * Text and color travel in a Bundle under keys that onViewCreated reads back, so the keys in both places
     * must match.
     */
    public static AddTextDialog showDialogWithTextAndColor(androidx.appcompat.app.AppCompatActivity activity, String inputText, int colorCode) {
        Bundle args = new Bundle();
        args.putString("extra_input_text", inputText);
        args.putInt("extra_color_code", colorCode);

        AddTextDialog dialog = new AddTextDialog();
        dialog.setArguments(args);
        // Shown through the activity's support fragment manager; setListener must be called on the
        // returned instance.
        dialog.show(activity.getSupportFragmentManager(), TAG);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        editText = (EditText) view.findViewById(R.id.add_text_edit_text);
        // Kept in a field so the done click can hide the keyboard again.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        doneView = (TextView) view.findViewById(R.id.add_text_done_tv);
        RecyclerView colorRecyclerView = (RecyclerView) view.findViewById(R.id.add_text_color_picker_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        colorRecyclerView.setLayoutManager(layoutManager);
        colorRecyclerView.setHasFixedSize(true);

        ColorPickerAdapter colorPickerAdapter = new ColorPickerAdapter(getActivity());
        colorPickerAdapter.setListener(new ColorPickerAdapter.ColorSelectListener() {
            @Override
            public void onColorSelected(int colorCode) {
                // Qualified so the dialog's field is assigned, not the parameter of the same name.
                AddTextDialog.this.colorCode = colorCode;
                editText.setTextColor(colorCode);
            }
        });
        colorRecyclerView.setAdapter(colorPickerAdapter);

        editText.setText(getArguments().getString("extra_input_text"));
        // getInt gives 0 if the key is absent.
        colorCode = getArguments().getInt("extra_color_code");
        editText.setTextColor(colorCode);
        // SHOW_FORCED opens the soft keyboard as soon as the dialog's view exists.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                dismiss();

                // The text is read after dismiss, through the EditText reference still held.
                // isEmpty only rejects null and zero length, so whitespace-only text is still
                // reported.
                String inputText = AddTextDialog.this.editText.getText().toString();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        return inflater.inflate(R.layout.add_text_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // MATCH_PARENT makes the window fill the screen. The transparent background leaves the
            // layout's own background visible.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Called only on the done click and only for non-empty text.
     */
    public interface OnTextDoneListener {
        void onTextDone(String text, int colorCode);
    }
}
