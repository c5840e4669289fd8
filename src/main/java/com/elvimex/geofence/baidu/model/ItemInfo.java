/*
 * Plain value holder pairing the int ids titleIconId, titleId and descId with an AppCompatActivity
 * subclass; the constructor only copies its arguments into public fields.
 */
package com.elvimex.geofence.baidu.model;

import android.support.v7.app.AppCompatActivity;

public class ItemInfo {
    public int titleIconId;
    public int titleId;
    public int descId;
    public Class<? extends AppCompatActivity> clazz;
    public ItemInfo(int titleIconId, int titleId, int descId, Class<? extends AppCompatActivity> clazz) {
        this.titleIconId = titleIconId;
        this.titleId = titleId;
        this.descId = descId;
        this.clazz = clazz;
    }
}
