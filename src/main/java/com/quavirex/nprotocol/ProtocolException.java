/*
 * Checked exception that carries an Events value and prefixes its message with that event's name.
 */
package com.quavirex.nprotocol;

import android.util.Log;

public class ProtocolException extends Exception {
    private String message;
    private Events event;
    public ProtocolException(String message,Events event) {
        super(message);
        this.message = message;
        this.event = event;
    }
    
    @Override
    public void printStackTrace() {
        Log.e("ProtocolException","ProtocolException : "+this.getMessage());
        
        super.printStackTrace();
        
    }
    
    @Override
    public String getMessage() {
        String messageString = "";
        
        // With no event, the stored message text is not returned at all; getMessage gives only No
        // Event.
        if (this.event == null) {
            messageString = "No Event";
        } else {
            messageString = "Event : " + event.name() +"->"+ this.message;
        }
        
        return messageString;
    }
}
