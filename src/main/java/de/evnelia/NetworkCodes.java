package de.evnelia;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class NetworkCodes
{
    /**
     * Country codes, or combined country and network codes, whose network codes get an extra leading zero
     */
    public final static Set<String> KNOWN_CODES = new HashSet<>(Arrays.asList(
        "365",	// Anguilla
        "722",	// Argentinien
        "342",	// Barbados
        "35000",	// Bermuda
        "346",	// Cayman-Inseln
        "732",	// Kolumbien
        "366",	// Dominica
        "750",	// Falkland-Inseln
        "352",	// Grenada
        "310",	// US
        "708",	// Honduras
        "40445",
        "40534",
        "338",	// Jamaica
        "33450",
        "33410",
        "33420",
        "33430",
        "33440",
        "71420",
        "376",	// Turks- und Caicosinseln
        "310",	// Vereinigte Staaten
        "311",	// Vereinigte Staaten
        "312",	// Vereinigte Staaten
        "316"	// Vereinigte Staaten von Amerika
    ));

    /**
     * Accepts 5 or 6 digits. The first three are the country code, for example "12345" gives
     * "123".
     */
    public static String getMcc(String globalCode)
    {
        if (globalCode == null || globalCode.length() < 5 || globalCode.length() > 6)
        {
            return null;
        }
        return globalCode.substring(0, 3);
    }

    /**
     * The rest is the network code, 2 or 3 digits: "12345" gives "45".
     */
    public static String getMnc(String globalCode)
    {
        if (globalCode == null || globalCode.length() < 5 || globalCode.length() > 6)
        {
            return null;
        }
        return globalCode.substring(3);
    }

    public static String formatCode(String mcc, int mnc)
    {
        // Integer.MAX_VALUE marks an unknown network code.
        if (mcc == null || mnc == Integer.MAX_VALUE)
        {
            return null;
        }
        // Three-digit codes are returned unchanged and never checked against the list.
        if (mnc >= 100)
        {
            return Integer.toString(mnc);
        }
        String code;
        if (mnc < 10)
        {
            code = "0" + mnc;
        }
        else
        {
            code = Integer.toString(mnc);
        }

        /*
         * If the country code or the combined code is contained in the list
         * then add additional leading zero
         */
        if (KNOWN_CODES.contains(mcc) || KNOWN_CODES.contains(mcc + mnc))
        {
            // Integer plus String concatenates, giving "0" followed by the code.
            code = 0 + code;
        }
        return code;
    }

    public static String formatCode(int mnc)
    {
        // Both 0 and Integer.MAX_VALUE give null.
        if (mnc == Integer.MAX_VALUE || mnc == 0)
        {
            return null;
        }
        return Integer.toString(mnc);
    }

    public static String formatCode(short mnc)
    {
        if (mnc == Short.MIN_VALUE || mnc == 0)
        {
            return null;
        }
        return Short.toString(mnc);
    }

    public static String formatCode(String mcc, short mnc)
    {
        // Short.MIN_VALUE marks an unknown network code here.
        if (mcc == null || mnc == Short.MIN_VALUE)
        {
            return null;
        }
        if (mnc >= 100)
        {
            return Short.toString(mnc);
        }
        String code;
        if (mnc < 10)
        {
            code = "0" + mnc;
        }
        else
        {
            code = Short.toString(mnc);
        }

        /*
         * If the country code or the combined code is contained in the list
         * then add additional leading zero
         */
        if (KNOWN_CODES.contains(mcc) || KNOWN_CODES.contains(mcc + mnc))
        {
            code = 0 + code;
        }
        return code;
    }
}
