/*
 * Plain holder of connection test counters, whose toString puts every counter and the per-key
 * retry map on one line for logging.
 */
package com.alneza.blen.activities.main;

import java.util.HashMap;

public class TestModel {

    public int totalConnectionCount,gattErrorCount,retryCount,retryAgainAfterClosingCount;

    /**
     * Created empty by the constructor, so toString and callers find a map rather than null.
     */
    public HashMap<Integer,Integer> retryAgainCount;

    /**
     * Creates the map only if it is still null.
     */
    private void init(){
        if(retryAgainCount == null){
            retryAgainCount = new HashMap<>();
        }
    }

    public TestModel(){
        init();
    }

    public String toString(){

        String resultString = "Test Result : totalConnectionCount=" + totalConnectionCount +
                ",gattErrorCount=" + gattErrorCount +
                ",retryCount=" + retryCount +
                ",retryAgainAfterClosingCount=" + retryAgainAfterClosingCount +
                ",retryAgainCount=" + retryAgainCount;

        return resultString;
    }

}
