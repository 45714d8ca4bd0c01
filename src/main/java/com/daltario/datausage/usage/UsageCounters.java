/*
 * Holds traffic counters for one usage type. These are per-period rx/tx totals, a "last" pair, a
 * speed pair with its start time and accumulated speed usage, an NsDay pair, and an update time.
 * Values that are not yet known are marked with -1. The fields convert to and from an 18-element
 * long array in a fixed order, which the mobile subclass extends. reset() zeroes the period
 * totals, marks the other values undetermined and restarts speed counting at the current time.
 */
package com.daltario.datausage.usage;

import android.net.ConnectivityManager;

import java.io.Serializable;

@SuppressWarnings("VisibilityModifier")
public class UsageCounters implements Serializable {

  private static final long serialVersionUID = 7780763029422988925L;

  /**
   * Period totals use 0 rather than these markers; only the last, NsDay and update-time values are
   * set to -1.
   */
  public static final long TRAFFIC_UNDETERMINED = -1;

  public static final long SPEED_UNDETERMINED = -1;

  public enum PeriodType {
    PLAN,
    DAY,
    WEEK,
    MONTH
  }

  public enum UsageType {
    LOCAL,
    ROAMING,
    WIFI
  }

  /**
   * WIFI maps to TYPE_WIFI. LOCAL, ROAMING and null all map to TYPE_MOBILE, because only WIFI is
   * tested.
   */
  public static int getNetworkTypeForUsageType(UsageType usageType) {
    return (usageType == UsageType.WIFI) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
  }

  public long rxPlan;
  public long txPlan;
  public long rxDay;
  public long txDay;
  public long rxWeek;
  public long txWeek;
  public long rxMonth;
  public long txMonth;

  /**
   * These start as TRAFFIC_UNDETERMINED in the no-argument constructor and in reset().
   */
  public long rxLast;
  public long txLast;

  /**
   * The speed pair, its start time and its usage pair are always cleared together by
   * resetSpeedCounters. The start time is in epoch milliseconds.
   */
  public long rxSpeed;
  public long txSpeed;
  public long speedStartCountingDateMs; // ms
  public long rxSpeedUsage;
  public long txSpeedUsage;

  public long rxNsDay;
  public long txNsDay;

  public long lastTimeUpdatedMs; // ms

  public UsageCounters(long rxPlan, long txPlan, long rxDay, long txDay, long rxWeek, long txWeek, long rxMonth,
                       long txMonth, long rxLast, long txLast, long rxSpeed, long txSpeed, long speedStartCountingDateMs,
                       long rxSpeedUsage, long txSpeedUsage, long rxNsDay, long txNsDay, long lastTimeUpdatedMs) {
    this.rxPlan = rxPlan;
    this.txPlan = txPlan;
    this.rxDay = rxDay;
    this.txDay = txDay;
    this.rxWeek = rxWeek;
    this.txWeek = txWeek;
    this.rxMonth = rxMonth;
    this.txMonth = txMonth;
    this.rxLast = rxLast;
    this.txLast = txLast;
    this.rxNsDay = rxNsDay;
    this.txNsDay = txNsDay;
    this.lastTimeUpdatedMs = lastTimeUpdatedMs;
    this.rxSpeed = rxSpeed;
    this.txSpeed = txSpeed;
    this.speedStartCountingDateMs = speedStartCountingDateMs;
    this.rxSpeedUsage = rxSpeedUsage;
    this.txSpeedUsage = txSpeedUsage;
  }

  /**
   * Requires at least 18 elements, in toLongArray order; indexes 10 to 14 hold the speed fields.
   */
  public UsageCounters(long[] counters) {
    this(
        counters[0],
        counters[1],
        counters[2],
        counters[3],
        counters[4],
        counters[5],
        counters[6],
        counters[7],
        counters[8],
        counters[9],
        counters[10],
        counters[11],
        counters[12],
        counters[13],
        counters[14],
        counters[15],
        counters[16],
        counters[17]);
  }

  public UsageCounters() {
    // As in the subclass, the speed start time is 0 here and is not the current time.
    this(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, -1L, -1L, 0L, 0L, 0L, 0L, 0L, -1L, -1L, -1L);
  }

  public long[] toLongArray() {
    return new long[] { rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxLast, txLast, rxSpeed, txSpeed,
        speedStartCountingDateMs, rxSpeedUsage, txSpeedUsage, rxNsDay, txNsDay, lastTimeUpdatedMs };
  }

  /**
   * Same mapping as the app counters: a new {rx, tx} pair, or {0, 0} for an unmatched type.
   */
  public long[] getCountersForPeriod(PeriodType periodType) {
    long rx;
    long tx;
    switch (periodType) {
      case PLAN:
        rx = rxPlan;
        tx = txPlan;
        break;
      case DAY:
        rx = rxDay;
        tx = txDay;
        break;
      case WEEK:
        rx = rxWeek;
        tx = txWeek;
        break;
      case MONTH:
        rx = rxMonth;
        tx = txMonth;
        break;
      default:
        rx = 0;
        tx = 0;
        break;
    }
    return new long[] { rx, tx };
  }

  /**
   * Period totals become 0, while last, NsDay and lastTimeUpdatedMs become -1. The speed rates
   * become 0, not SPEED_UNDETERMINED, and speed counting restarts at the current time.
   */
  public void reset() {
    txDay = 0;
    rxDay = 0;
    txPlan = 0;
    rxPlan = 0;
    txMonth = 0;
    rxMonth = 0;
    txWeek = 0;
    rxWeek = 0;

    txLast = TRAFFIC_UNDETERMINED;
    rxLast = TRAFFIC_UNDETERMINED;

    resetSpeedCounters();

    txNsDay = TRAFFIC_UNDETERMINED;
    rxNsDay = TRAFFIC_UNDETERMINED;

    lastTimeUpdatedMs = TRAFFIC_UNDETERMINED;
  }

  /**
   * Clears the speed rates and usage, then records the given start time instead of the clock time.
   */
  public void resetSpeedCounters(long speedStartCountingDateMs) {
    txSpeedUsage = 0;
    rxSpeedUsage = 0;
    txSpeed = 0;
    rxSpeed = 0;
    this.speedStartCountingDateMs = speedStartCountingDateMs;
  }

  /**
   * Restarts speed counting at the current wall-clock time in milliseconds.
   */
  public void resetSpeedCounters() {
    resetSpeedCounters(System.currentTimeMillis());
  }
}
