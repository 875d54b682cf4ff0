package de.evnelia;

/**
 * Mobile network types.
 */
public enum NetworkType
{
    unknown,
    GPRS, EDGE, UMTS, CDMA, EVDO_0, EVDO_A, RTTx1, HSDPA, HSUPA, HSPA, IDEN, EVDO_B, LTE, EHRPD, HSPAP,
    GSM, TD_SCDMA, IWLAN, LTE_CA, NR;

    /**
     * Built once at class load from values(), so it follows declaration order and includes every
     * constant added here.
     */
    public static final SampleQueue<NetworkType> ALL = SampleQueue.of(NetworkType.values());

    public static SampleQueue<NetworkType> getAll()
    {
        return ALL;
    }
}
