/*
 * Holds one trace record, an integer id and its text, with a toString for logging.
 */
package com.alneza.blen.database;

public class TraceDBModel {
    public int id;
    public String traceData;

    @Override
    public String toString() {
        return "TraceDBModel{" +
                "id=" + id +
                ", traceData='" + traceData + '\'' +
                '}';
    }
}
