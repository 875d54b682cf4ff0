/*
 * Works out the radio technology of the current internet connection from the system connectivity
 * and telephony services, which the constructor fetches once from the given context.
 * detectNetworkType scans every network. If any internet-capable network runs over Wi-Fi it
 * reports unknown; otherwise it asks ActivityMapper about a cellular one.
 */
package de.evnelia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

@Deprecated
public class CellNetworkInfo extends TrafficRateSampler {

    public final TelephonyManager telephony;

    public final ConnectivityManager connectivity;

    public CellNetworkInfo(Context ctx) {
        super();

        this.telephony = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null; detectNetworkType checks telephony for null before
        // using it.
        this.connectivity = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public NetworkType detectNetworkType() {
        NetworkCapabilities caps;
        NetworkType ntp = NetworkType.unknown;
        // The order of networks matters. A Wi-Fi network anywhere in the list returns unknown even
        // after a cellular result was set, and with several cellular networks the last one's
        // result is kept.
        for (final Network network : connectivity.getAllNetworks()) {
            if (((caps = connectivity.getNetworkCapabilities( network )) != null)
                && caps.hasCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET )) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return NetworkType.unknown;
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // Without a telephony service the cellular case leaves the result unknown.
                    if (this.telephony != null) {
                        ntp = ActivityMapper.nwTechnology(this.telephony, 0);
                    }
                }
            }
        }
        return ntp;
    }
}
