/*
 * Lists cellular network types, each declared with an integer code, where UNKNOWN takes -1.
 */
package de.evnelia;

public enum CellNetworkType
    {
    LTE_ADVANCED_PRO( 2 ),
    LTE_CA( 1 ),
    NONE( 0 ),
    NR_ADVANCED( 5 ),
    NR_NSA( 3 ),
    NR_NSA_MMWAVE( 4 ),
    UNKNOWN( -1 ),
    ;

    static
        { NullableArray.of( values() ); }

    CellNetworkType( int code ) {}
    }
