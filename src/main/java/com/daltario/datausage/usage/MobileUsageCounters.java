/*
 * Adds WiMAX "last" and "NsDay" rx/tx pairs to the UsageCounters fields. Its 22-element array
 * places the WiMAX last pair at indexes 10–11 and the WiMAX NsDay pair at 19–20. Every speed field
 * after index 9 therefore shifts, so this array is not interchangeable with the 18-element
 * UsageCounters array.
 */
package com.daltario.datausage.usage;

public class MobileUsageCounters extends UsageCounters {

  private static final long serialVersionUID = 569131369437536496L;

  public long rxLastWimax;
  public long txLastWimax;
  public long rxNsDayWimax;
  public long txNsDayWimax;

  public MobileUsageCounters(long rxPlan, long txPlan, long rxDay, long txDay, long rxWeek, long txWeek, long rxMonth,
                             long txMonth, long rxLast, long txLast, long rxLastWimax, long txLastWimax, long rxSpeed,
                             long txSpeed, long speedStartCountingDateMs, long rxSpeedUsage, long txSpeedUsage,
                             long rxNsDay, long txNsDay, long rxNsDayWimax, long txNsDayWimax, long lastTimeUpdatedMs) {

    super(rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxLast, txLast, rxSpeed, txSpeed,
        speedStartCountingDateMs, rxSpeedUsage, txSpeedUsage, rxNsDay, txNsDay, lastTimeUpdatedMs);

    this.rxLastWimax = rxLastWimax;
    this.txLastWimax = txLastWimax;
    this.rxNsDayWimax = rxNsDayWimax;
    this.txNsDayWimax = txNsDayWimax;
  }

  /**
   * The order must match toLongArray. For example, rxSpeed is index 12 here but index 10 in
   * UsageCounters.
   */
  public MobileUsageCounters(long[] counters) {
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
        counters[17],
        counters[18],
        counters[19],
        counters[20],
        counters[21]
    );
  }

  /**
   * The last, WiMAX, NsDay and lastTimeUpdatedMs values start at -1, which equals
   * TRAFFIC_UNDETERMINED. speedStartCountingDateMs starts at 0, whereas reset() stamps the current
   * time.
   */
  public MobileUsageCounters() {
    this(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, -1L, -1L, -1L, -1L, 0L, 0L, 0L, 0L, 0L, -1L, -1L, -1L, -1L, -1L);
  }

  /**
   * Writes the same 22-slot order that the array constructor reads.
   */
  @Override
  public long[] toLongArray() {
    return new long[] { rxPlan, txPlan, rxDay, txDay, rxWeek, txWeek, rxMonth, txMonth, rxLast, txLast, rxLastWimax,
        txLastWimax, rxSpeed, txSpeed, speedStartCountingDateMs, rxSpeedUsage, txSpeedUsage, rxNsDay, txNsDay,
        rxNsDayWimax, txNsDayWimax, lastTimeUpdatedMs };
  }

  @Override
  public void reset() {
    super.reset();
    // Undetermined, as super.reset() leaves the non-WiMAX pairs.
    rxLastWimax = TRAFFIC_UNDETERMINED;
    txLastWimax = TRAFFIC_UNDETERMINED;
    rxNsDayWimax = TRAFFIC_UNDETERMINED;
    txNsDayWimax = TRAFFIC_UNDETERMINED;
  }

}
