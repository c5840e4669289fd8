package com.alneza.blen.utils.imagecropping;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One crop app offered to the user: its label, its icon and the crop intent aimed at it.
 */
public class CropingOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
