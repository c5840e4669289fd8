/*
 * Bundles the chosen server API with its JSON body and the related KeyModel.
 */
package com.alneza.blen.utils.server;

import com.alneza.blen.database.KeyModel;

import org.json.JSONObject;

public class HuraRequestObject {

    public HuraServerAPI api;

    public JSONObject jsonObject;
    public KeyModel keyModel;
}
