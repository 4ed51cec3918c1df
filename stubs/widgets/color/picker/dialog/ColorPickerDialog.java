// Stand-in for a colour picker dialog library (not served): a DialogFragment offering a handful of
// colour swatches (plain coloured views); a tap reports the colour to the listener.
package widgets.color.picker.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

/**
 * Shows a titled dialog with one row of six fixed colour swatches. Tapping a swatch reports its
 * colour and the dialog id to the listener given to setListener, then dismisses the dialog. Any
 * dismissal, including one after a tap, then reports onDialogDismissed with that id. Both calls
 * happen only when a listener is set.
 */
public class ColorPickerDialog extends DialogFragment {

    public interface ColorPickerListener {
        void onColorSelected(int dialogId, int color);

        void onDialogDismissed(int dialogId);
    }

    private static final int[] SWATCHES = {
            0xff449def, 0xff000000, 0xffff0000, 0xff00a000, 0xff0000ff, 0xffffd000
    };

    private ColorPickerListener listener;

    public static ColorPickerDialog newInstance(int dialogId, String title, String button, int color, boolean showAlpha) {
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putString("title", title);
        args.putInt("color", color);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(ColorPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int dialogId = getArguments().getInt("id");
        float density = getResources().getDisplayMetrics().density;
        int side = (int) (40 * density);
        int margin = (int) (6 * density);
        LinearLayout row = new LinearLayout(getActivity());
        row.setPadding(margin, margin, margin, margin);
        for (final int color : SWATCHES) {
            View swatch = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorSelected(dialogId, color);
                    }
                    dismiss();
                }
            });
            row.addView(swatch);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(row)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed(getArguments().getInt("id"));
        }
    }
}
