/*
 * Shows a spinner whose rows and drop-down entries each pair an icon with a label, taken from two
 * parallel arrays by position. getCount follows the labels array, and getDropDownView reuses
 * getView, so the closed spinner and its open list draw the same row layout. A new row is inflated
 * once and its views are kept in a holder stored as the view tag, which later binds read back
 * instead of searching the layout again.
 */
package de.calvavio.norcamps.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.calvavio.norcamps.R;

/**
 * Provides a simple ArrayAdapter for Spinners where each row has
 * an icon and a label.
 */
public class IconSpinnerAdapter extends ArrayAdapter {

    private Context context;
    private String[] labels;
    private int[] iconResIds;

    /**
     * The base adapter gets no item list, so row content comes only from these arrays; iconResIds
     * needs at least as many entries as labels, since each label position also indexes it.
     */
    public IconSpinnerAdapter(Context context, String[] labels, int[] iconResIds) {
        super(context, R.layout.spinner_icon_text_row);
        this.labels = labels;
        this.iconResIds = iconResIds;
        this.context = context;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        IconViewHolder viewHolder = new IconViewHolder();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_icon_text_row, parent, false);
            viewHolder.icon = convertView.findViewById(R.id.iconImageView);
            viewHolder.text = convertView.findViewById(R.id.textView);

            // Use viewHolder as tag
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (IconViewHolder)convertView.getTag();
        }

        viewHolder.icon.setImageResource(iconResIds[position]);
        viewHolder.text.setText(labels[position]);

        return convertView;
    }

    private static class IconViewHolder {
        ImageView icon;
        TextView text;
    }
}
