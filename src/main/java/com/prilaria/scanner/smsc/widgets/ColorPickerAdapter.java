/*
 * Supplies a RecyclerView with solid color swatches and reports the chosen color. The color ints
 * come from the caller or from defaultColors. getItemCount and onBindViewHolder index that list by
 * position, and each holder's click looks up the color at its current position and hands it to the
 * listener from setListener.
 */
package com.prilaria.scanner.smsc.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaria.scanner.smsc.R;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {

    private LayoutInflater inflater;
    private ColorSelectListener listener;
    /**
     * Stored as given, not copied; list positions are adapter positions.
     */
    private List<Integer> colors;

    ColorPickerAdapter(Context context) {
        // Delegates with the default palette.
        this(context, ColorPickerAdapter.defaultColors(context));
        inflater = LayoutInflater.from(context);
    }

    ColorPickerAdapter(Context context, List<Integer> colors) {
        inflater = LayoutInflater.from(context);
        this.colors = colors;
    }

    /**
     * Resolves twelve colors from resources for the given context; their order here is the display
     * order.
     */
    public static List<Integer> defaultColors(Context context) {
        List<Integer> colorList = new ArrayList<>();
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.blue_color_picker));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.brown_color_picker));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.green_color_picker));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.orange_color_picker));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.red_color_picker));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.black));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.red_orange_color_picker));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.sky_blue_color_picker));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.violet_color_picker));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.white));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.yellow_color_picker));
        colorList.add(androidx.core.content.ContextCompat.getColor(context, R.color.yellow_green_color_picker));
        return colorList;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // Each swatch is a single view whose background is the color int, unboxed from the list.
        Integer color = colors.get(position);
        holder.colorView.setBackgroundColor(color);
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.color_picker_item_list, parent, false);
        return new ColorViewHolder(view);
    }

    /**
     * Can be called after the holders exist, because each click reads the field at that moment.
     */
    public void setListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public interface ColorSelectListener {

        void onColorSelected(int colorCode);
    }

    class ColorViewHolder extends RecyclerView.ViewHolder {

        View colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);

            colorView = itemView.findViewById(R.id.color_picker_view);
            // getAdapterPosition is read at click time, not at creation, so a recycled holder
            // reports the color it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks made before setListener is called are ignored.
                    if (listener != null) {
                        listener.onColorSelected(colors.get(getAdapterPosition()));
                    }
                }
            });
        }
    }
}
