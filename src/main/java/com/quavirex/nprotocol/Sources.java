/*
 * Lists one-byte message source codes and resolves a code string back to its constant. The lookup
 * goes through a map filled once in a static block and keyed by each constant's toString, which is
 * its HexString text.
 */
package com.quavirex.nprotocol;

import java.util.HashMap;
import java.util.Map;

public  enum Sources {
    _A0_SOURCE_SMARTPHONE_EVENT(new HexString("A0")),
    _A1_SOURCE_SMARTPHONE_ACK(new HexString("A1")),
    _A2_SOURCE_SMARTPHONE_NACK(new HexString("A2")),
    _A3_SOURCE_SMARTPHONE_ND_RESPONSE(new HexString("A3")),
    _B0_SOURCE_MODULE_EVENT(new HexString("B0")),
    _B1_SOURCE_MODULE_ACK(new HexString("B1")),
    _B2_SOURCE_MODULE_NACK(new HexString("B2")),
    _B3_SOURCE_MODULE_ND_RESPONSE(new HexString("B3")),
    _1E_SOURCE_RESERVED(new HexString("1E")),
    _FF_SOURCE_UNDEFINE(new HexString("FF"));
    public HexString value;
    
    private static final Map<String, Sources> lookup = new HashMap<String, Sources>();
    
    /**
     * The block runs after all constants exist, so values() is complete; nothing in this class
     * changes the map afterward.
     */
    static
    {
        for( Sources s : Sources.values() )
        {
            lookup.put(s.toString(), s);
        }
    }
    
    private Sources( HexString value ) {
        this.value = value;
    }
    
    @Override
    public String toString()
    {
        return value.stringVal;
    }
    
    public static Sources getSourceType( HexString source)
    {
        if( Sources.lookup.containsKey( source.stringVal ))
        {
            return Sources.lookup.get( source.stringVal );
        }
        
        return _FF_SOURCE_UNDEFINE;
    }
    
    /**
     * Matching is by exact string equality with the stored text. An unknown string gives
     * _FF_SOURCE_UNDEFINE, and so does null, since HashMap.containsKey accepts a null key.
     */
    public static Sources getSourceType( String source)
    {
        if( Sources.lookup.containsKey( source ))
        {
            return Sources.lookup.get( source );
        }
        
        return _FF_SOURCE_UNDEFINE;
    }
}
