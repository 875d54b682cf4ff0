/*
 * Builds the icon from a drawable resource once, when the class is first loaded, so AppContext
 * must provide a context by then.
 */
package de.evnelia;

import android.graphics.drawable.Icon;

import de.garrotec.mc.R;

/**
 * The library's icons. ICN_NOTIFICATION is the small icon of NCmqSrvMgr's notification while the
 * host app has set none with NCmqHelper.setNotificationIcon.
 */
public final class NCmqIcon {

    public static final Icon ICN_NOTIFICATION = Icon.createWithResource(AppContext.getContext(), R.drawable.ncmq_notification);
}
