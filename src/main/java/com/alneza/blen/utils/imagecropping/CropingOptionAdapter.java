/*
 * Binds CropingOption items to rows of R.layout.croping_selector, showing each item's icon and
 * title so the user can pick a crop app.
 */
package com.alneza.blen.utils.imagecropping;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alneza.blen.R;

import java.util.ArrayList;

/**
 * List rows for choosing a crop app: the app's icon and label.
 */
public class CropingOptionAdapter extends ArrayAdapter<CropingOption> {
    private LayoutInflater inflater;

    public CropingOptionAdapter(Context context, ArrayList<CropingOption> options) {
        super(context, R.layout.croping_selector, options);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, and a view is inflated only when the list passes none; parent supplies
        // layout params without attaching the row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.croping_selector, parent, false);
        }
        CropingOption item = getItem(position);
        // A null item leaves the row's icon and title as they were.
        if (item != null) {
            ((ImageView) convertView.findViewById(R.id.cropingIcon)).setImageDrawable(item.icon);
            ((TextView) convertView.findViewById(R.id.cropingTitle)).setText(item.title);
        }
        return convertView;
    }
}
