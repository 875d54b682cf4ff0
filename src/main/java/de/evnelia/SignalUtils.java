/*
 * Turns Android telephony readings into short, int or long metrics in which Short.MIN_VALUE,
 * Integer.MIN_VALUE or Long.MIN_VALUE marks a missing or invalid value. Readings come from public
 * per-cell getters or from SignalStrength methods found once by reflection at class load, and the
 * conversion helpers fold platform sentinels into these markers. SIM state lives in shared mutable
 * statics: refreshSimSlots rebuilds slotBySubscription and multiSimActive, and the default, voice
 * and data slot queries call it first. updateNrState tells AppDatabase whether LTE and NR cells
 * appear together.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignalUtils {
   /**
    * Each reflective getter is null when SignalStrength has no public method of that name;
    * invokeInt then yields Integer.MIN_VALUE, and getGsmSignal falls back to ASU.
    */
   @Nullable
   public static final Method GSM_DBM_METHOD;
   @Nullable
   public static final Method LTE_RSRP_METHOD;
   @Nullable
   public static final Method LTE_RSRQ_METHOD;
   @Nullable
   public static final Method LTE_RSSNR_METHOD;
   @Nullable
   public static final Method LTE_CQI_METHOD;
   public static final Object[] EMPTY_ARGS = new Object[0];
   /**
    * The last result of getDefaultSlotIndex(); -1 before its first call.
    */
   public static int lastDefaultSlotIndex = -1;
   /**
    * Set by refreshSimSlots: false for one active subscription and true for any other count, zero
    * included. It is left unchanged when the manager or the permission is missing or the API level
    * is below 24.
    */
   public static boolean multiSimActive = false;
   /**
    * Maps subscription id to SIM slot index; refreshSimSlots rebuilds it and rememberSlot caps it
    * at two entries.
    */
   @NonNull
   public static Map<Integer, Integer> slotBySubscription = new HashMap<>();

   public static short getGsmSignal(@Nullable SignalStrength currentSignal) {
      if (currentSignal == null) {
         return Short.MIN_VALUE;
      } else if (GSM_DBM_METHOD == null) {
         // ASU 99 means unknown; otherwise dBm is 2 * ASU - 113, so ASU 20 gives -73 and ASU 31
         // gives -51.
         int asu = currentSignal.getGsmSignalStrength();
         if (asu == 99) {
            return Short.MIN_VALUE;
         } else {
            // convert ASU to dBm
            return (short)(asu * 2 - 113);
         }
      } else {
         // invokeInt has already turned failures and Integer.MAX_VALUE into Integer.MIN_VALUE,
         // which toShortOrInvalid maps to Short.MIN_VALUE; -1 is also treated as invalid.
         int val = invokeInt(GSM_DBM_METHOD, currentSignal);
         return val == -1 ? Short.MIN_VALUE : toShortOrInvalid(val);
      }
   }

   /**
    * Valid rates are 0 to 7 inclusive, so 99 becomes Short.MIN_VALUE. The cast to short happens
    * before the check, so an int outside the short range wraps first.
    */
   public static short getGsmBitErrorRate(@Nullable SignalStrength currentSignal) {
      return currentSignal == null ? Short.MIN_VALUE : checkShortRange((short)currentSignal.getGsmBitErrorRate(), 0, 7);
   }

   @RequiresApi(api = 29)
   public static short getCellGsmBitErrorRate(@Nullable CellSignalStrengthGsm gsmCell) {
      return gsmCell == null ? Short.MIN_VALUE : checkShortRange((short)gsmCell.getBitErrorRate(), 0, 7);
   }

   /**
    * No range check: a missing getter, a failed call or Integer.MAX_VALUE gives Short.MIN_VALUE,
    * and any other int is cast and wraps outside the short range. The RSRQ and RSSNR readers below
    * behave the same way.
    */
   public static short getLteRsrp(@Nullable SignalStrength currentSignal) {
      int value = invokeInt(LTE_RSRP_METHOD, currentSignal);
      return toShortOrInvalid(value);
   }

   /**
    * Unlike the other per-cell readers it has no null check, so the caller must pass a cell.
    */
   @RequiresApi(api = 26)
   public static short getCellRsrp(@NonNull CellSignalStrengthLte ltecell) {
      return toShortBounded(ltecell.getRsrp());
   }

   public static short getLteRsrq(@Nullable SignalStrength currentSignal) {
      int value = invokeInt(LTE_RSRQ_METHOD, currentSignal);
      return toShortOrInvalid(value);
   }

   @RequiresApi(api = 26)
   public static short getCellRsrq(@Nullable CellSignalStrengthLte ltecell) {
      return ltecell == null ? Short.MIN_VALUE : toShortBounded(ltecell.getRsrq());
   }

   public static short getLteRssnr(@Nullable SignalStrength currentSignal) {
      int value = invokeInt(LTE_RSSNR_METHOD, currentSignal);
      return toShortOrInvalid(value);
   }

   @RequiresApi(api = 26)
   public static short getCellRssnr(@Nullable CellSignalStrengthLte ltecell) {
      return ltecell == null ? Short.MIN_VALUE : toShortBounded(ltecell.getRssnr());
   }

   /**
    * Adds a 0 to 30 inclusive check on top of the reflective read, so 31 becomes Short.MIN_VALUE.
    */
   public static short getLteCqi(@Nullable SignalStrength currentSignal) {
      int value = invokeInt(LTE_CQI_METHOD, currentSignal);
      return checkShortRange(toShortOrInvalid(value), 0, 30);
   }

   @RequiresApi(api = 26)
   public static short getCellCqi(@Nullable CellSignalStrengthLte ltecell) {
      return ltecell == null ? Short.MIN_VALUE : checkShortRange(toShortBounded(ltecell.getCqi()), 0, 30);
   }

   /**
    * The bounds are strict, so Short.MAX_VALUE itself and the platform's Integer.MAX_VALUE for an
    * unavailable reading both become Short.MIN_VALUE.
    */
   public static short toShortBounded(int val) {
      return val < Short.MAX_VALUE && val > Short.MIN_VALUE ? (short)val : Short.MIN_VALUE;
   }

   /**
    * Only Integer.MIN_VALUE is mapped; other values wrap, so 40000 becomes -25536.
    */
   public static short toShortOrInvalid(int val) {
      return val == Integer.MIN_VALUE ? Short.MIN_VALUE : (short)val;
   }

   /**
    * The bounds are inclusive, and a Short.MIN_VALUE input always comes out as Short.MIN_VALUE, so
    * the checks can be chained on already-converted values.
    */
   public static short checkShortRange(short val, int min, int max) {
      return !(val > max) && !(val < min) ? val : Short.MIN_VALUE;
   }

   public static int intOrInvalid(int val) {
      return val == Integer.MAX_VALUE ? Integer.MIN_VALUE : val;
   }

   /**
    * Integer.MAX_VALUE is rejected even when max allows it; checkedLong and checkLong do the same
    * for their maxima.
    */
   public static int checkIntRange(int val, int min, int max) {
      return val >= min && val <= max && val != Integer.MAX_VALUE ? val : Integer.MIN_VALUE;
   }

   public static short toShortNoMax(int val) {
      return val == Integer.MAX_VALUE ? Short.MIN_VALUE : (short)val;
   }

   public static long checkedLong(int val, int min, int max) {
      return val >= min && val <= max && val != Integer.MAX_VALUE ? (long)val : Long.MIN_VALUE;
   }

   public static long checkLong(long val, long min, long max) {
      return val >= min && val <= max && val != Long.MAX_VALUE ? val : Long.MIN_VALUE;
   }

   public static short checkShortBounds(int val, short min, short max) {
      return val >= min && val <= max ? (short)val : Short.MIN_VALUE;
   }

   /**
    * A positive input is negated and any other input kept. So 85 gives -85; 1100 gives -1100,
    * which is scaled to -110; 30 and 0 give -30 and 0, both above -40 and thus Short.MIN_VALUE;
    * Integer.MAX_VALUE gives Short.MIN_VALUE, which skips the scaling.
    */
   public static short asuToDbm(int asuLevel) {
      short rc;
      if (asuLevel == Integer.MAX_VALUE) {
         rc = Short.MIN_VALUE;
      } else if (asuLevel > 0) {
         rc = (short)(-asuLevel);
      } else {
         rc = (short)asuLevel;
      }

      // readings below -140 are scaled down by ten
      if (rc < -140 && rc != Short.MIN_VALUE) {
         rc = (short)(rc / 10);
      }

      if (rc > -40) {
         rc = Short.MIN_VALUE;
      }

      return rc;
   }

   /**
    * A null method or instance, any exception from invoke (a null or non-Integer result included)
    * and Integer.MAX_VALUE all give Integer.MIN_VALUE.
    */
   public static int invokeInt(@Nullable Method method, @Nullable SignalStrength inst) {
      if (method != null && inst != null) {
         int rc;
         try {
            rc = (Integer)method.invoke(inst, EMPTY_ARGS);
         } catch (Throwable e) {
            return Integer.MIN_VALUE;
         }

         return rc == Integer.MAX_VALUE ? Integer.MIN_VALUE : rc;
      } else {
         return Integer.MIN_VALUE;
      }
   }

   /**
    * Matches on the name only and returns the first hit, so overloads are not told apart.
    */
   @Nullable
   public static Method findMethod(@NonNull Method[] methods, String name) {
      for (Method method : methods) {
         if (method.getName().equals(name)) {
            return method;
         }
      }

      return null;
   }

   @NonNull
   public static Map<String, String> parseKeyValues(String text) {
      Map<String, String> map = new HashMap<>();
      // Each match is a word, "=", optional minus signs and a word: "rssi=-85 ber=99 x=1.5" gives
      // rssi -85, ber 99 and x 1, since the dot ends the match. A repeated key keeps its last
      // value.
      Matcher m = Pattern.compile("\\w+=[\\-]*\\w+").matcher(text);
      StringList parts = new StringList();

      while(m.find()) {
         StringUtils.splitInto(parts, text.substring(m.start(), m.end()), "=");
         if (parts.getSize() == 2) {
            map.put(parts.first(), parts.last());
         }
      }

      return map;
   }

   /**
    * A missing key, unparsable text or Integer.MAX_VALUE gives Short.MIN_VALUE; other ints are
    * cast and wrap outside the short range.
    */
   public static short getShortField(@NonNull Map<String, String> values, String key) {
      String text = values.get(key);
      if (text == null) {
         return Short.MIN_VALUE;
      } else {
         try {
            int intVal = Integer.parseInt(text);
            return toShortNoMax(intVal);
         } catch (Throwable e) {
            return Short.MIN_VALUE;
         }
      }
   }

   @Nullable
   public static String getOperatorName(@NonNull TelephonyManager manager) {
      String name = manager.getNetworkOperatorName();
      return name.isEmpty() ? null : name;
   }

   @SuppressLint({"MissingPermission"})
   public static CellLocation getCellLocation(int simSlot, TelephonyManager manager) {
      if (!AppContext.hasPermission(AppContext.Permission.ACCESS_FINE_LOCATION)) {
         return null;
      } else {
         SubscriptionManager sm = AppContext.getSubscriptionManager();
         // The slot check runs only with a SubscriptionManager, READ_PHONE_STATE, API 24 or higher
         // and more than one active subscription; otherwise the manager's location is returned for
         // whatever slot was asked.
         if (sm != null && AppContext.hasPermission(AppContext.Permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT >= 24 && sm.getActiveSubscriptionInfoCount() > 1) {
            int defaultsub = SubscriptionManager.getDefaultSubscriptionId();
            // no location when the default subscription sits in another slot
            for (SubscriptionInfo info : sm.getActiveSubscriptionInfoList()) {
               if (info.getSubscriptionId() == defaultsub && info.getSimSlotIndex() != simSlot) {
                  return null;
               }
            }
         }
         return manager.getCellLocation();
      }
   }

   public static int getDefaultSlotIndex() {
      // The slots are read anew on each call, so a swapped SIM or a moved default subscription is
      // seen; the result is stored as the last one.
      return lastDefaultSlotIndex = refreshSimSlots();
   }

   /**
    * Short.MIN_VALUE below API 24, with a single SIM, or when the default voice subscription is
    * not in the map. For example, with subscription 5 in slot 0, subscription 7 in slot 1 and
    * voice subscription 7, the result is 1.
    */
   public static short getVoiceSlotIndex() {
      refreshSimSlots();
      if (Build.VERSION.SDK_INT >= 24 && multiSimActive) {
         int voiceSub = SubscriptionManager.getDefaultVoiceSubscriptionId();
         if (!slotBySubscription.containsKey(voiceSub)) {
            return Short.MIN_VALUE;
         } else {
            Integer rc;
            try {
               rc = Objects.requireNonNull(slotBySubscription.get(voiceSub));
            } catch (NullPointerException e) {
               return Short.MIN_VALUE;
            }

            return rc.shortValue();
         }
      } else {
         return Short.MIN_VALUE;
      }
   }

   /**
    * Same lookup as getVoiceSlotIndex, but keyed by the default data subscription.
    */
   public static short getDataSlotIndex() {
      refreshSimSlots();
      if (Build.VERSION.SDK_INT >= 24 && multiSimActive) {
         int defaultSub = SubscriptionManager.getDefaultDataSubscriptionId();
         if (!slotBySubscription.containsKey(defaultSub)) {
            return Short.MIN_VALUE;
         } else {
            Integer rc;
            try {
               rc = Objects.requireNonNull(slotBySubscription.get(defaultSub));
            } catch (NullPointerException e) {
               return Short.MIN_VALUE;
            }

            return rc.shortValue();
         }
      } else {
         return Short.MIN_VALUE;
      }
   }

   @SuppressLint({"MissingPermission"})
   public static int refreshSimSlots() {
      // Returns Integer.MIN_VALUE for a null subscription list, and 0 for a single subscription
      // whatever its real slot, leaving the map as it was. Otherwise it returns the default
      // subscription's slot, or -1 when none matches or the manager, the permission or API 24 is
      // missing.
      int defaultIndex = -1;
      SubscriptionManager sm = AppContext.getSubscriptionManager();
      if (sm != null && AppContext.hasPermission(AppContext.Permission.READ_PHONE_STATE) && Build.VERSION.SDK_INT >= 24) {
         List<SubscriptionInfo> slots = sm.getActiveSubscriptionInfoList();
         if (slots == null) {
            return Integer.MIN_VALUE;
         } else if (slots.size() == 1) {
            multiSimActive = false;
            return 0;
         } else {
            multiSimActive = true;
            // the entries follow the SIMs now active, so a swapped SIM or a moved subscription is seen
            slotBySubscription.clear();
            int defaultSub = SubscriptionManager.getDefaultSubscriptionId();

            for (SubscriptionInfo info : slots) {
               // rememberSlot keeps only the first two subscriptions in list order, but
               // defaultIndex is checked against every entry, so a third subscription that is the
               // default still yields its slot.
               rememberSlot(info.getSubscriptionId(), info.getSimSlotIndex());
               if (info.getSubscriptionId() == defaultSub) {
                  defaultIndex = info.getSimSlotIndex();
               }
            }
         }
      }
      return defaultIndex;
   }

   public static void updateNrState(SignalStrength signal) {
      if (Build.VERSION.SDK_INT < 29) {
         return;
      }

      // A null or empty list leaves the stored flag as it was; otherwise the flag is true only
      // when both an LTE entry and an NR entry are present.
      List<CellSignalStrength> cells = signal.getCellSignalStrengths();
      if (cells != null && cells.size() != 0) {
         boolean foundLte = false;
         boolean foundNr = false;

         for (CellSignalStrength cell : cells) {
            if (cell instanceof CellSignalStrengthLte) {
               foundLte = true;
            } else if (cell instanceof CellSignalStrengthNr) {
               foundNr = true;
            }
         }

         AppDatabase.getInstance().setNrNsa(foundLte && foundNr);
      }
   }

   public static void rememberSlot(int subscriptionId, int slotIndex) {
      // Once two entries are stored, later calls change nothing, even for an id already present.
      if (slotBySubscription.size() < 2) {
         slotBySubscription.put(subscriptionId, slotIndex);
      }

   }

   static {
      // getMethods lists only public methods, inherited ones included, and this block runs once at
      // class load.
      Method[] methods = SignalStrength.class.getMethods();
      GSM_DBM_METHOD = findMethod(methods, "getGsmDbm");
      LTE_RSRP_METHOD = findMethod(methods, "getLteRsrp");
      LTE_RSRQ_METHOD = findMethod(methods, "getLteRsrq");
      LTE_RSSNR_METHOD = findMethod(methods, "getLteRssnr");
      LTE_CQI_METHOD = findMethod(methods, "getLteCqi");
   }
}
