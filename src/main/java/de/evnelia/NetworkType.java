/*
 * Lists mobile network kinds, with unknown first as ordinal 0, and exposes all constants as one
 * shared NullableArray through ALL and getAll.
 */
package de.evnelia;

/**
 * Mobile network types.
 */
public enum NetworkType
{
    unknown,
    GPRS, EDGE, UMTS, CDMA, EVDO_0, EVDO_A, RTTx1, HSDPA, HSUPA, HSPA, IDEN, EVDO_B, LTE, EHRPD, HSPAP,
    GSM, TD_SCDMA, IWLAN, LTE_CA, NR;

    public static final NullableArray<NetworkType> ALL = NullableArray.of(NetworkType.values());

    public static NullableArray<NetworkType> getAll()
    {
        return ALL;
    }
}
