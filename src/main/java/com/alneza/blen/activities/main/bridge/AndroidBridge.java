/*
 * Object handed to a WebView's JavaScript, whose postMessage calls are logged and then passed to
 * the current MessageListener, if one is set.
 */
package com.alneza.blen.activities.main.bridge;

import android.webkit.JavascriptInterface;

import com.alneza.blen.utils.ILog;

public class AndroidBridge {

    private MessageListener listner;

    public AndroidBridge(){

    }

    public AndroidBridge(MessageListener listener){
        this.listner = listener;
    }

    public void setListener(MessageListener listener){
        this.listner = listener;
    }

    /**
     * Page scripts can call this. With no listener set, the message is only logged.
     */
    @JavascriptInterface
    public void postMessage(String message){
        ILog.d("PostMessage : " + message);
        if(listner != null){
            listner.onMessage(message);
        }
    }
}
