/*
 * Turns the SIM subscriber ID (IMSI) into a long, either for the default subscription or for each
 * SIM slot. On API 22 and later, a static initializer looks up the multi-SIM telephony methods by
 * reflection and sets a flag only if every lookup succeeds. getSimsInSlots reads that flag to
 * choose between the reflective per-slot path and the single getSubscriberId call. Both
 * getSimsInSlots and getActualImsi parse raw IDs through imsiStrAsLong, which keeps only digits.
 * getActualImsi also maps a missing ID to a zero or negative sentinel, or to a fixed value on the
 * emulator.
 */
package com.daltario.datausage.simcard;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltario.datausage.device.AndroidEmulator;
import com.daltario.datausage.error.G3WatchdogException;

import java.io.Serializable;
import java.lang.reflect.Method;

public class SimCardHelper {

  private static final String TAG = "3gwp.SimCardHelper";

  /**
   * Sentinels are zero or negative, so they never clash with a parsed IMSI. imsiStrAsLong keeps
   * digits only, so any value it returns is non-negative.
   */
  public static final long NO_IMSI = 0L;
  public static final long CDMA_PSEUDO_IMSI = -3L;
  public static final long NON_CDMA_PSEUDO_IMSI = -4L;
  
  public static final long EMULATOR_IMSI = 111111111111111L;

  /**
   * Evaluated once, when the class loads, by comparing the device model with the emulator model
   * name.
   */
  private static boolean onEmulator = Build.MODEL.equals(AndroidEmulator.MODEL_NAME);

  /**
   * Pairs an IMSI with an optional carrier name and plan usage; only imsi is never null.
   */
  public static class SimInfo implements Serializable {
    private static final long serialVersionUID = 2571947176896979238L;

    public long imsi;
    public String carrier;
    public Long planUsage;

    public SimInfo(Long simImsi, String simCarrier, Long simPlanUsage) {
      // A null IMSI is stored as NO_IMSI, so new SimInfo(null) has imsi 0.
      this.imsi = simImsi != null ? simImsi : NO_IMSI;
      this.carrier = simCarrier;
      this.planUsage = simPlanUsage;
    }

    public SimInfo(Long simImsi, Long simPlanUsage) {
      this(simImsi, null, simPlanUsage);
    }

    public SimInfo(Long simImsi, String simCarrier) {
      this(simImsi, simCarrier, null);
    }

    public SimInfo(Long simImsi) {
      this(simImsi, null, null);
    }
  }

  /**
   * Set true only by the last statement of the static try block. If any lookup throws, it stays
   * false, while the Method fields assigned before the failure stay non-null.
   */
  private static boolean areMultipleSimsSupported = false;

  private static Class<?> subscriptionInfoClass = null;
  private static Class<?> subscriptionManagerClass = null;

  private static Method getCarrierNameSIMethod = null;
  private static Method getSubscriptionIdSIMethod = null;
  private static Method getActiveSubscriptionInfoForSimSlotIndexSMMethod = null;
  private static Method getActiveSubscriptionInfoCountSMMethod = null;
  private static Method fromSMMethod = null;
  private static Method getPhoneCountTMMethod = null;
  private static Method getSubscriberIdTMMethod = null;

  static {
    // The reflective lookups run only on API 22 (LOLLIPOP_MR1) and later. Below that, every Method
    // field stays null.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
      try {
        getSubscriberIdTMMethod = TelephonyManager.class.getMethod("getSubscriberId", new Class[] { int.class });
        getPhoneCountTMMethod = TelephonyManager.class.getMethod("getPhoneCount");

        subscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
        fromSMMethod = subscriptionManagerClass.getMethod("from", new Class[] { Context.class });
        getActiveSubscriptionInfoCountSMMethod = subscriptionManagerClass.getMethod("getActiveSubscriptionInfoCount");
        getActiveSubscriptionInfoForSimSlotIndexSMMethod = subscriptionManagerClass.getMethod("getActiveSubscriptionInfoForSimSlotIndex", new Class[] { int.class });

        subscriptionInfoClass = Class.forName("android.telephony.SubscriptionInfo");
        getSubscriptionIdSIMethod = subscriptionInfoClass.getMethod("getSubscriptionId");
        getCarrierNameSIMethod = subscriptionInfoClass.getMethod("getCarrierName");

        areMultipleSimsSupported = true;
      } catch (Exception e1) { }
    }
  }

  public static boolean areMultipleSimsSupportedByAndroid() {
    return areMultipleSimsSupported;
  }

  /**
   * Reads the default subscription only. A blank or null subscriber ID becomes CDMA_PSEUDO_IMSI on
   * the five CDMA-family network types and NO_IMSI otherwise. An unparsable ID makes imsiStrAsLong
   * throw G3WatchdogException.
   */
  public static long getActualImsi(Context context) {
    long imsi;
    if (onEmulator) {
      imsi = EMULATOR_IMSI;
    } else {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      String subscriberId = telephonyManager.getSubscriberId();
      // A whitespace-only ID is treated the same as a missing one.
      if ((subscriberId != null) && (subscriberId.trim().length() == 0)) {
        subscriberId = null;
      }

      if (subscriberId != null) {
        imsi = imsiStrAsLong(subscriberId);
      }
      /*
       * TelephonyManager.getSubscriberId() may return null or an empty string ("");
       * in that case the network type tells whether a CDMA pseudo IMSI applies.
       */
      else {
        int networkType = telephonyManager.getNetworkType();
        switch (networkType) {
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
          case TelephonyManager.NETWORK_TYPE_1xRTT:
            imsi = CDMA_PSEUDO_IMSI;
            break;
          default:
            imsi = NO_IMSI;
        }
      }
    }
    return imsi;
  }

  /**
   * Only strictly positive values pass, so zero and every negative sentinel are rejected.
   */
  public static boolean isValidForcedImsi(long imsi) {
    return (imsi > 0); // NO_IMSI, CDMA_PSEUDO_IMSI and NON_CDMA_PSEUDO_IMSI are not valid forced IMSIs
  }

  /**
   * Keeps the first and last three digits once there are nine or more characters. For example,
   * 123456789 gives "123...789", while 12345678 and -3 are returned unchanged.
   */
  public static String getAbridgedImsi(long imsi) {
    String imsiString = Long.toString(imsi);
    int length = imsiString.length();
    if (length >= 9) {
      imsiString = String.format("%s...%s", imsiString.substring(0, 3), imsiString.substring(length - 3));
    }
    return imsiString;
  }

  /**
   * Retrieve the SIM cards available by slot.
   *
   * For devices below Android API 22, only the IMSI of a single SIM is detected.
   * From Android API 22 onwards, multiple SIMs are supported, but only in case they actually exist,
   * and most especially, if the device running the app is capable of handling multiple SIMs; the
   * hardware also has to support this feature.
   *
   * @param context context used to reach the telephony services
   * @return An array containing an entry for each possible SIM slot; each entry contains the
   * successfully retrieved IMSI, or NO_IMSI in case it couldn't be retrieved.
   */
  @SuppressWarnings({ "MagicNumber", "OverlyLongMethod", "OverlyNestedMethod" })
  public static SimInfo[] getSimsInSlots(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    SimInfo[] simInfos;
    Object sm = null;

    // slotCount stays 1 and sm stays null unless both reflective calls succeed.
    boolean multipleSimsSupported = false;
    int slotCount = 1;
    if (areMultipleSimsSupportedByAndroid()) {
      try {
        sm = fromSMMethod.invoke(null, context);
        slotCount = (Integer) getPhoneCountTMMethod.invoke(telephonyManager);
        multipleSimsSupported = true;
      } catch (Exception e1) {
        if (Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, String.format("Unable to get the number of SIM card slots: %s", e1));
      }
    }

    // One entry per slot; each entry is filled below, or by the early return.
    simInfos = new SimInfo[slotCount];

    // Single-SIM path. A found ID returns a one-element array at once. With no ID, control falls
    // through to the loop, where the reflective call fails on a null Method or a null sm. That
    // exception is swallowed, so slot 0 becomes NO_IMSI.
    if (!multipleSimsSupported) {
      String subscriberId = telephonyManager.getSubscriberId();
      if ((subscriberId != null) && (subscriberId.trim().length() == 0)) {
        subscriberId = null;
      }

      if (subscriberId != null) {
        simInfos[0] = new SimInfo(imsiStrAsLong(subscriberId));
        return simInfos;
      }
    }

    // For each slot: get the active subscription info, then its subscription ID, then that
    // subscription's subscriber ID. The carrier is read only when an IMSI was found. Any exception
    // leaves both values null, so the slot gets NO_IMSI.
    for (int slot = 0; slot < slotCount; slot++) {
      Long simImsi = null;
      String simCarrier = null;
      try {
        Object si;
        if ((si = getActiveSubscriptionInfoForSimSlotIndexSMMethod.invoke(sm, slot)) != null) {
          int subId = (Integer) getSubscriptionIdSIMethod.invoke(si);
          simImsi = imsiStrAsLong((String) getSubscriberIdTMMethod.invoke(telephonyManager, subId));
          if (simImsi != null) { simCarrier = (String) getCarrierNameSIMethod.invoke(si); }
        }
      } catch (Exception e1) { } // deemed acceptable

      simInfos[slot] = new SimInfo(simImsi, simCarrier);
    }

    return simInfos;
  }

  /**
   * Null maps to null. Otherwise each literal "null" becomes "0" and every non-digit is removed
   * before parsing, so "31026null12-34" parses as 3102601234. A string that ends up empty, such as
   * "abc", or that exceeds the long range, raises G3WatchdogException.
   */
  @SuppressWarnings("MagicCharacter")
  private static Long imsiStrAsLong(String subscriberIdStr) {
    Long subscriberId;
    if (subscriberIdStr == null) {
      subscriberId = null;
    } else {
      String usableSubscriberIdStr = subscriberIdStr.replace("null", "0");
      usableSubscriberIdStr = usableSubscriberIdStr.replaceAll("[^\\d]", "");
      try {
        subscriberId = Long.valueOf(usableSubscriberIdStr);
      } catch (NumberFormatException e) {
        throw new G3WatchdogException(e, TAG, "Can't convert IMSI number ('%s') to Long", usableSubscriberIdStr);
      }
    }
    return subscriberId;
  }

}
