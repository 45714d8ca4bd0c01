/*
 * Holds one app's received (rx) and transmitted (tx) counts for the plan, day, week and month
 * periods. These eight values convert to and from a long array in a fixed order, rx then tx for
 * each period.
 */
package com.daltario.datausage.usage;

import java.io.Serializable;

public class AppUsageCounters implements Serializable {

  private static final long serialVersionUID = 1820029221082576617L;

  public long rxPlan;
  public long txPlan;
  public long rxDay;
  public long txDay;
  public long rxWeek;
  public long txWeek;
  public long rxMonth;
  public long txMonth;

  public AppUsageCounters(long rxPlan, long txPlan, long rxDay, long txDay, long rxWeek, long txWeek, long rxMonth, long txMonth) {
    this.rxPlan = rxPlan;
    this.txPlan = txPlan;
    this.rxDay = rxDay;
    this.txDay = txDay;
    this.rxWeek = rxWeek;
    this.txWeek = txWeek;
    this.rxMonth = rxMonth;
    this.txMonth = txMonth;
  }

  /**
   * Reads indexes 0 to 7 in the same order that toLongArray writes them. Fewer than eight elements
   * throws ArrayIndexOutOfBoundsException, and any extra elements are ignored.
   */
  public AppUsageCounters(long[] counters) {
    this(
        counters[0],
        counters[1],
        counters[2],
        counters[3],
        counters[4],
        counters[5],
        counters[6],
        counters[7]);
  }

  public AppUsageCounters() {
    this(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L);
  }

  public long[] toLongArray() {
    return new long[] { rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth };
  }

  /**
   * Returns a new {rx, tx} pair. The default branch gives {0, 0} and is not reached by the four
   * current PeriodType values. A null periodType makes the switch throw NullPointerException.
   */
  public long[] getCountersForPeriod(UsageCounters.PeriodType periodType) {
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
   * Every counter goes to zero; this class has no undetermined markers.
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
  }

  @Override
  public String toString() {
    return String.format(
        "AppUsageCounters rxPlan=%d, txPlan=%d, rxDay=%d, txDay=%d, rxWeek=%d, txWeek=%d, rxMonth=%d, txMonth=%d\n",
        rxPlan,
        txPlan,
        rxDay,
        txDay,
        rxWeek,
        txWeek,
        rxMonth,
        txMonth);
  }

}
