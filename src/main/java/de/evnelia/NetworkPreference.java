/*
 * Maps the integer code of a phone's preferred network type to a constant. Each constant's only
 * data is its code. Codes 0 to 33 are each used once, in declaration order, and the unknown
 * constant carries -1 and comes last. fromCode scans ALL, an array built from values() when the
 * enum is initialised, so a newly declared constant is found without further changes once its code
 * lies within the range fromCode accepts.
 */
package de.evnelia;

/** Preferred network types of a phone. */
public enum NetworkPreference {

    // ---- RADIO ACCESS ----

    /** GSM and WCDMA. */
    PREF_NET_TYPE_GSM_WCDMA(0),
    /** GSM only. */
    PREF_NET_TYPE_GSM_ONLY(1),
    /** WCDMA only. */
    PREF_NET_TYPE_WCDMA(2),
    /** GSM and WCDMA auto. */
    PREF_NET_TYPE_GSM_WCDMA_AUTO(3),
    /** CDMA and EvDo auto. */
    PREF_NET_TYPE_CDMA_EVDO_AUTO(4),
    /** CDMA only. */
    PREF_NET_TYPE_CDMA_ONLY(5),
    /** EvDo only. */
    PREF_NET_TYPE_EVDO_ONLY(6),

    /** GSM/WCDMA, CDMA/EvDO. */
    PREF_NET_TYPE_GSM_WCDMA_CDMA_EVDO_AUTO(7),
    /** LTE, CDMA and EvDo. */
    PREF_NET_TYPE_LTE_CDMA_EVDO(8),
    /** LTE, GSM and WCDMA. */
    PREF_NET_TYPE_LTE_GSM_WCDMA(9),
    /** LTE, CDMA/EvDo, GSM and WCDMA. */
    PREF_NET_TYPE_LTE_CMDA_EVDO_GSM_WCDMA(10),
    /** LTE only. */
    PREF_NET_TYPE_LTE_ONLY(11),
    /** LTE and WCDMA. */
    PREF_NET_TYPE_LTE_WCDMA(12),

    /** TD-SCDMA only. */
    PREF_NET_TYPE_TD_SCDMA_ONLY(13),
    /** TD-SCDMA and WCDMA. */
    PREF_NET_TYPE_TD_SCDMA_WCDMA(14),
    /** TD-SCDMA and LTE. */
    PREF_NET_TYPE_TD_SCDMA_LTE(15),
    /** TD-SCDMA and GSM. */
    PREF_NET_TYPE_TD_SCDMA_GSM(16),
    /** TD-SCDMA,GSM and LTE. */
    PREF_NET_TYPE_TD_SCDMA_GSM_LTE(17),
    /** TD-SCDMA, GSM and WCDMA. */
    PREF_NET_TYPE_TD_SCDMA_GSM_WCDMA(18),
    /** TD-SCDMA, WCDMA and LTE. */
    PREF_NET_TYPE_TD_SCDMA_WCDMA_LTE(19),
    /** TD-SCDMA, GSM, WCDMA and LTE. */
    PREF_NET_TYPE_TD_SCDMA_GSM_WCDMA_LTE(20),
    /**  TD-SCDMA, GSM, WCDMA, CDMA and EvDo. */
    PREF_NET_TYPE_TD_SCDMA_GSM_WCDMA_CDMA_EVDO_AUTO(21),

    /** TD-SCDMA,LTE,CDMA,EvDo,GSM and WCDMA. */
    PREF_NET_TYPE_TD_SCDMA_LTE_CDMA_EVDO_GSM_WCDMA(22),

    /** NR only. */
    PREF_NET_TYPE_NR_ONLY(23),
    /** NR and LTE. */
    PREF_NET_TYPE_NR_LTE(24),
    /** NR, LTE, CDMA and EvDo. */
    PREF_NET_TYPE_NR_LTE_CDMA_EvDo(25),
    /** NR, LTE, GSM and WCDMA. */
    PREF_NET_TYPE_NR_LTE_GSM_WCDMA(26),
    /** NR, LTE, CDMA, EvDo, GSM and WCDMA. */
    PREF_NET_TYPE_NR_LTE_CDMA_EvDo_GSM_WCDMA(27),
    /** NR, LTE and WCDMA. */
    PREF_NET_TYPE_NR_LTE_WCDMA(28),
    /** TD-SCDMA, NR and LTE. */
    PREF_NET_TYPE_TD_SCDMA_NR_LTE(29),
    /** TD-SCDMA, NR, LTE and GSM. */
    PREF_NET_TYPE_TD_SCDMA_NR_LTE_GSM(30),
    /** TD-SCDMA, NR, LTE and WCDMA. */
    PREF_NET_TYPE_TD_SCDMA_NR_LTE_WCDMA(31),
    /** TD-SCDMA, NR, LTE, GSM and WCDMA. */
    PREF_NET_TYPE_TD_SCDMA_NR_LTE_GSM_WCDMA(32),
    /** TD-SCDMA, NR, LTE, CDMA, EvDo, GSM and WCDMA. */
    PREF_NET_TYPE_TD_SCDMA_NR_LTE_CDMA_EvDO_GSM_WCDMA(33),

    /** unknown.     */
    PREF_NET_TYPE_TD_UNKNOWN(-1);

    /** Constant array of all fields. */
    public static final NullableArray<NetworkPreference> ALL = NullableArray.of(NetworkPreference.values());

    /** Code for this field. */
    public final int code;

    /**
     * Create field.
     * @param code  code to use
     */
    NetworkPreference(int code) {
        // Codes must stay unique, because fromCode returns the first match.
        this.code = code;
    }

    /**
     * Map code to network type.
     * @param code          code to map
     * @return network type
     */
    public static NetworkPreference fromCode(int code) {
        // Only 0..33 are looked up; -1 and anything else give UNKNOWN. Adding a code 34 or above
        // needs this bound raised. Example: 9 gives PREF_NET_TYPE_LTE_GSM_WCDMA.
        if (code < 34 && code >= 0) {
            // Linear scan over all constants; no table indexed by code is kept.
            for (NetworkPreference t : ALL)
                if (t.code == code)
                    return t;
        }
        // Reached for -1 and any other negative code, for 34 and above, and for a code in 0..33
        // that no constant carries, which cannot happen with the constants declared now. Example:
        // fromCode(-1) skips the scan and returns this constant, and fromCode(40) does the same.
        // Unknown input never throws.
        return PREF_NET_TYPE_TD_UNKNOWN;
    }
}
