/*
 * Extracts supplemental radio details for one SIM slot from the text form of its ServiceState. The
 * constructor fetches the ServiceState only when READ_PHONE_STATE is granted and the device runs
 * API 26 or later; otherwise it fills every field with a not-available marker. When it has a
 * state, it runs one regex per field over ss.toString(), and each regex names the capture group
 * that the helper reads. Carrier aggregation and NR mode also call the ServiceState object through
 * reflection: carrier aggregation when its regex finds nothing, NR mode before it tries its regex.
 * The match helpers return fallback values (TriState.UNKNOWN, -1, null) instead of throwing when
 * text is missing or malformed.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supplemental Cell Information, parsed from the ServiceState.
 *
 */
public final class CellSignalInfo implements Common {

    public final TriState endcAvailable;
    public final TriState nrAvailable;
    public final TriState dcNrRestricted;
    public final TriState carrierAggregation;
    public final DataRestriction nrMode;
    /**
     * Long.MIN_VALUE when no service state could be read, and -1 when the text has no mCi or mNci
     * entry or its digits overflow a long; this field and bands are not final, so callers can
     * overwrite them after construction.
     */
    public       long cellId;
    /**
     * Null when no service state was read, when mCellBandwidths is missing, or when it reads "[]";
     * parseIntArray turns the captured entries into ints.
     */
    public       int[] bands;
    /**
     * Integer.MIN_VALUE without a service state, and -1 when mChannelNumber is missing or too
     * large for an int.
     */
    public final int xarfcn;

    /**
     * constructor, reads the service state of the SIM in the given slot.
     */
    @SuppressLint("MissingPermission")
    public CellSignalInfo( int slot )
    {
        TelephonyManager telephonyManager = null;
        ServiceState ss = null;

        // Without the permission ss stays null, and the constructor takes the all-unknown branch
        // below.
        if (AppContext.hasPermission(AppContext.Permission.READ_PHONE_STATE))
        {
            // getServiceState is called only on API 26 (O) and later; older devices also end in
            // the all-unknown branch.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                telephonyManager = AppContext.getTelephonyManager(slot);
                ss = telephonyManager.getServiceState();
            }
        }

        String serviceState = null;
        if (ss != null)
        {
            // All parsing below works on this single string dump, so the key names in the regexes
            // must match the text that ServiceState.toString produces.
            serviceState = ss.toString();
        }

        // Each field gets its not-available marker here: UNKNOWN for the states and NR mode,
        // MIN_VALUE for the numbers, and null for bands.
        if ((serviceState == null) || (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O))
        {
            this.endcAvailable      = TriState.UNKNOWN;
            this.nrAvailable        = TriState.UNKNOWN;
            this.dcNrRestricted     = TriState.UNKNOWN;
            this.carrierAggregation = TriState.UNKNOWN;
            this.cellId             = Long.MIN_VALUE;
            this.xarfcn             = Integer.MIN_VALUE;
            this.bands              = null;
            this.nrMode             = DataRestriction.UNKNOWN;
            return;
        }

        // Each call compiles its pattern anew and reads the named group given as the last
        // argument; for example, "isEnDcAvailable = true" yields TriState.TRUE, and a missing key
        // yields UNKNOWN.
        this.endcAvailable  = matchBoolean       (serviceState, "(isEnDcAvailable\\s*?\\=\\s*?(?<EnDc>true|false))", "EnDc");
        this.nrAvailable    = matchBoolean       (serviceState, "(isNrAvailable\\s*?\\=\\s*?(?<NrAvail>true|false))", "NrAvail");
        this.dcNrRestricted = matchBoolean       (serviceState, "(isDcNrRestricted\\s*?\\=\\s*?(?<DcNrRes>true|false))","DcNrRes");
        // The carrier-aggregation regex accepts either key spelling; ss is passed too, so the
        // reflection fallback can query the object directly.
        this.carrierAggregation = matchCarrierAggregation(ss, serviceState, "((isUsingCarrierAggregation|mIsUsingCarrierAggregation)\\s*?\\=\\s*?(?<CA>true|false))", "CA");
        this.cellId         = matchLong          (serviceState, "((mCi|mNci)\\s*?\\=\\s*?(?<CellID>\\d+))"                , "CellID");
        // NR mode prefers the object's own getter and uses the text only as a fallback.
        this.nrMode         = parseNrMode        (ss, serviceState);
        this.xarfcn         = matchInt           (serviceState, "((mChannelNumber)\\s*?\\=\\s*?(?<Xarfcn>\\d+))"      , "Xarfcn");
        // The group includes the brackets: "mCellBandwidths=[20000, 10000]" captures "[20000,
        // 10000]", which becomes {20000, 10000}.
        this.bands          = matchIntArray      (serviceState, "(mCellBandwidths\\s*?\\=\\s*?(?<bands>\\[(.*?)\\]))"   , "bands");

    } // constructor

    /**
     * Returns state of the Endc bit
     */
    public TriState getEndcAvailable()
    {
        return this.endcAvailable;
    }

    /**
     * Returns state of the NrAvailable bit
     */
    public TriState getNrAvailable()
    {
        return this.nrAvailable;
    }

    /**
     * Returns state of the DcNrRestricted bit
     */
    public TriState getDcNrRestricted()
    {
        return this.dcNrRestricted;
    }

    /**
     * Returns state of the CarrierAggregation bit
     */
    public TriState getCarrierAggregation()
    {
        return this.carrierAggregation;
    }

    /**
     * Returns current value of the NR-mode
     */
    public DataRestriction getNrMode()
    {
        return this.nrMode;
    }

    /**
     * Returns cell-id
     */
    public long getCellId()
    {
        return this.cellId;
    }

    /**
     * Returns array of bands
     */
    public int[] getBands()
    {
        return this.bands;
    }

    /**
     * Returns Channel number
     */
    public int getXarfcn()
    {
        return this.xarfcn;
    }

    /**
     * Returns a printable string with the parsed data
     */
    @Override
    @NonNull
    public String toString()
    {
        return "{"
             + "endcAvail=" + this.endcAvailable + " "
             + "nrAvail=" + this.nrAvailable + " "
             + "dcnrRestr=" + this.dcNrRestricted + " "
             + "carrierAggr=" + this.carrierAggregation + " "
             + "nr_mode=" + this.nrMode + " "
             + "cellID=" + this.cellId + " "
             + "bands=" + java.util.Arrays.toString(this.bands)
             + "}";
    } // toString

    @SuppressLint("NewApi")
    public final TriState matchBoolean( @NonNull final String input, @NonNull final String pattern, @NonNull final String group )
    {
        // Stays UNKNOWN unless the key is found; only the first occurrence in the text counts.
        TriState valBool = TriState.UNKNOWN;

        // Search for a pattern
        final Pattern      regex = Pattern.compile(pattern);
        final Matcher      matcher = regex.matcher(input);

        if (matcher.find())
        {
            // Take information from the 'matches' if there is one
            //
            final String s = matcher.group(group);
            // The group can only hold "true" or "false", so parseBoolean maps it exactly to TRUE
            // or FALSE.
            valBool = (Boolean.parseBoolean(s) ? TriState.TRUE : TriState.FALSE);
        }

        return (valBool);
    } // matchBoolean

    public final TriState matchCarrierAggregation( final Object serviceState, final String input, final String pattern, final String group )
    {
        // The text is tried first; only an UNKNOWN result leads to the reflective call.
        final TriState carrierAggregation = matchBoolean(input, pattern, group);
        if ( carrierAggregation != TriState.UNKNOWN )
        {
            return carrierAggregation;
        }

        try
        {
            // getDeclaredMethod looks only at methods declared by the runtime class itself, so a
            // method inherited from a superclass is not found and ends in the catch.
            final Method methodCarrierAggregation = serviceState.getClass().getDeclaredMethod("isUsingCarrierAggregation");
            methodCarrierAggregation.setAccessible(true);
            // String.valueOf turns a Boolean result into "true" or "false" (or "null" for a null
            // return) before TriState.parse reads it.
            final String methodResult = String.valueOf(methodCarrierAggregation.invoke(serviceState));
            return TriState.parse(methodResult);
        }
        catch (Exception e)
        {
            // Any failure yields UNKNOWN, whether the method is missing, access is refused or the
            // call itself throws.
            return TriState.UNKNOWN;
        }
    }

    @SuppressLint("NewApi")
    public final DataRestriction parseNrMode( final Object serviceState, final String input )
    {
        Method getNrState = null;

        // A null state yields NONE, not UNKNOWN; the constructor never calls this with null,
        // because it returns earlier.
        if( serviceState == null )
            return DataRestriction.NONE;

        try
        {
            // Two getter names are tried in order, getNrStatus and then getNrState; the Method
            // stays null when neither is declared on the runtime class.
            getNrState = serviceState.getClass().getDeclaredMethod("getNrStatus");
        }
        catch (Exception ex)
        {
            try
            {
                getNrState = serviceState.getClass().getDeclaredMethod("getNrState");
            }
            catch (Exception exc)
            {
                getNrState = null;
            }
        }

        if (getNrState != null)
        {
            try
            {
                getNrState.setAccessible(true);
                // The cast unboxes the returned Integer; a non-Integer or null result throws and
                // drops through to text parsing.
                final int value = (int) getNrState.invoke(serviceState);
                return DataRestriction.fromCode(value);
            }
            catch (Exception ex)
            {
                // fall back to parsing the string
            }
        }

        // Only try parsing serviceState when on >= O
        //
        if ((input == null) || (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O))
            return DataRestriction.NONE;

        // Unlike the other patterns, this one allows at most one whitespace character on each side
        // of '=', and it accepts only the four listed state names.
        final Pattern nrSt = Pattern.compile("((nrState|nrStatus)\\s?\\=\\s?(?<nrState>RESTRICTED|NOT_RESTRICTED|CONNECTED|NONE))");

        final Matcher matcherNrSt = nrSt.matcher( input );
        // fromName receives the matched name; for example, "nrState=CONNECTED" passes "CONNECTED".
        if (matcherNrSt.find())
            return DataRestriction.fromName(matcherNrSt.group("nrState"));

        // UNKNOWN here means the text was read but carried no NR state, as opposed to the NONE
        // returned above.
        return DataRestriction.UNKNOWN;
    } // parseNrMode

    @SuppressLint("NewApi")
    public final long matchLong( @NonNull final String input, @NonNull final String pattern, @NonNull final String group )
    {
        /*
         * Search for a pattern
         */
        final Pattern      regex = Pattern.compile(pattern);
        final Matcher      matcher = regex.matcher( input );

        if ( matcher.find() )
        {
            final String text = matcher.group(group);

            // The group cannot be empty for the \d+ pattern used by the constructor; the check
            // covers other patterns passed in.
            if (text.isEmpty())
            {
                return -1L;
            }

            try
            {
                // Digits beyond Long.MAX_VALUE, such as 9223372036854775808, throw and give -1.
                return Long.parseLong(text);
            }
            catch (java.lang.NumberFormatException ex)
            {
                return -1L;
            }
        }

        return -1L;
    } // matchLong

    @SuppressLint("NewApi")
    public final int matchInt( @NonNull final String input, @NonNull final String pattern, @NonNull final String group )
    {
        /*
         * Search for a pattern
         */
        final Pattern      regex = Pattern.compile(pattern);
        final Matcher      matcher = regex.matcher( input );

        if ( matcher.find() )
        {
            final String text = matcher.group(group);

            if (text.isEmpty())
            {
                return -1;
            }

            try
            {
                // For example, "mChannelNumber=2147483648" overflows an int and returns -1.
                return Integer.parseInt(text);
            }
            catch (java.lang.NumberFormatException ex)
            {
                return -1;
            }
        }

        return -1;
    } // matchInt

    @RequiresApi(api = Build.VERSION_CODES.O)
    public final int[] matchIntArray( @NonNull final String input, @NonNull final String pattern, @NonNull final String group )
    {
        final Pattern regex   = Pattern.compile(pattern);
        final Matcher matcher = regex.matcher(input);

        if ( matcher.find() )
        {
            final String text = matcher.group(group);
            // The captured text keeps its brackets; parseIntArray removes them.
            return( parseIntArray(text) );
        }

        return(null);
    } // matchIntArray

    public final int[] parseIntArray(final String name)
    {
        int[] erg;

        // Null input or the empty list "[]" gives null rather than a zero-length array.
        if ((name == null) || name.equals("[]"))
        {
            return(null);
        }

        // After the brackets and all whitespace are removed, "[20000, 10000]" becomes
        // "20000,10000" and splits into two entries.
        String fixedName =name.replaceAll("\\[","");
        fixedName =fixedName.replaceAll("\\]","");
        fixedName =fixedName.replaceAll("\\s","");

        final String list[] = fixedName.split(",");

        erg = new int[list.length];

        // An entry that does not parse, such as the empty string left by "[ ]", leaves its slot at
        // 0 instead of failing the whole array.
        for (int i = 0; i < list.length; ++i)
        {
            try
            {
                erg[i] = Integer.parseInt(list[i]);
            }
            catch (java.lang.NumberFormatException ex)
            {
            }
        }

        return(erg);
    } // parseIntArray

} // CellSignalInfo
