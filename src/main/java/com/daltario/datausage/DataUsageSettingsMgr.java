/*
 * Converts between the plan values stored by SettingsMgr and a DataPlan object. getDataPlan reads
 * each stored value and derives the current end date with NetMonitorService.calcPlanEndDate,
 * anchored on the start date's day of month. setDataPlan trims the start date to midnight, moves
 * it period by period until the current period contains now, and saves everything in one
 * saveDataPlan call. BillingCycle ordinals are the integers stored in settings and passed to
 * calcPlanEndDate.
 */
package com.daltario.datausage;

import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.settings.SettingsMgr;

import java.util.Calendar;

/**
 * Used to define methods for read/write of the usage data plan into settings
 */

public class DataUsageSettingsMgr {
    private final SettingsMgr impl;

    public DataUsageSettingsMgr(SettingsMgr impl){
        this.impl=impl;
    }

    public DataPlan getDataPlan(){
        DataPlan dataPlan=new DataPlan();
        dataPlan.quota=impl.getQuota();
        // A stored integer outside 0 to 2 is read back as Monthly.
        dataPlan.billingCycle= BillingCycle.valueOf( impl.getPlanPeriodType() );
        dataPlan.planPeriodValue=impl.getPlanPeriodValue();
        dataPlan.currentStartDate=impl.getPlanCurrentStartDate();
        // The start's day of month is the anchor passed to calcPlanEndDate, e.g. a plan starting
        // on the 15th passes 15.
        int dayOfMonth = dataPlan.currentStartDate.get(Calendar.DAY_OF_MONTH);
        dataPlan.currentEndDate = NetMonitorService.calcPlanEndDate( dataPlan.currentStartDate,dataPlan.billingCycle.ordinal(),dataPlan.planPeriodValue, dayOfMonth );
        dataPlan.addonQuota=impl.getAddonQuota();
        dataPlan.addonStartDate=impl.getAddonStartDate();
        dataPlan.addonExpiryDate=impl.getAddonExpiryDate();


        return dataPlan;
    }

    /**
     * Shifts the plan start date so that the current period contains now,
     * then saves the plan.
     */

    public void setDataPlan(DataPlan dataPlan) {
        Calendar now = Calendar.getInstance();

        // trimStartDate changes the caller's Calendar in place, so dataPlan.currentStartDate
        // itself is moved to 00:00:00.000.
        Calendar currentStartDate = trimStartDate(dataPlan.currentStartDate );
        int dayOfMonth = currentStartDate.get(Calendar.DAY_OF_MONTH);
        int billingCycleOrdinal = dataPlan.billingCycle.ordinal();
        int planPeriodValue = dataPlan.planPeriodValue;
        Calendar currentEndDate = NetMonitorService.calcPlanEndDate( currentStartDate,billingCycleOrdinal,planPeriodValue, dayOfMonth );

        // make sure the current period contains now
        while ( now.before( currentStartDate ) ){
            // Steps one period back by asking calcPlanEndDate with a negated period length, then
            // adding 1 ms, and repeats while now is still before the start.
            currentStartDate = NetMonitorService.calcPlanEndDate( currentStartDate,billingCycleOrdinal,-planPeriodValue, dayOfMonth );
            currentStartDate.add(Calendar.MILLISECOND,1);
        }
        while ( now.after( currentEndDate ) ){
            currentStartDate = (Calendar) currentEndDate.clone();
            // Adding 1 ms turns the previous end into the next start, e.g. 23:59:59.999 becomes
            // 00:00:00.000 of the following day.
            currentStartDate.add(Calendar.MILLISECOND, 1);
            currentEndDate = NetMonitorService.calcPlanEndDate( currentStartDate,billingCycleOrdinal,planPeriodValue, dayOfMonth );
        }
        // save to settings; a plan with no add-on dates gets both at this moment, an empty add-on period
        impl.saveDataPlan( dataPlan.quota, billingCycleOrdinal, planPeriodValue, currentStartDate,dataPlan.addonQuota,
                dataPlan.addonStartDate == null ? now : trimStartDate(dataPlan.addonStartDate),
                dataPlan.addonExpiryDate == null ? now : trimEndDate(dataPlan.addonExpiryDate) );


    }
    /**
     * Mutates and returns the same instance, setting its time to 00:00:00.000 of the same day.
     */
    public Calendar trimStartDate(Calendar calendar){
        calendar.set( Calendar.MILLISECOND,0 );
        calendar.set( Calendar.SECOND,0 );
        calendar.set( Calendar.MINUTE,0 );
        calendar.set( Calendar.HOUR_OF_DAY,0 );
        return calendar;
    }
    /**
     * Mutates and returns the same instance, setting its time to 23:59:59.999 of the same day.
     */
    public Calendar trimEndDate(Calendar calendar){
        calendar.set( Calendar.MILLISECOND,999 );
        calendar.set( Calendar.SECOND,59 );
        calendar.set( Calendar.MINUTE,59 );
        calendar.set( Calendar.HOUR_OF_DAY,23 );
        return calendar;
    }



    /**
     * Public mutable holder; setDataPlan never reads currentEndDate, since the end is always
     * derived from start, cycle and period value.
     */
    public static  class DataPlan{
        public long quota;
        public BillingCycle billingCycle;
        public int planPeriodValue;
        public Calendar currentStartDate;
        public Calendar currentEndDate;
        public long addonQuota;
        public Calendar addonStartDate,addonExpiryDate;

        /**
         * Counts the add-on only strictly between its start and expiry; at either boundary
         * instant, or with a null date (Calendar.after and before return false for null), the
         * result is 0.
         */
        public long getAddonQuotaByNow(){
            Calendar now=Calendar.getInstance();
            return now.after(addonStartDate) && now.before(addonExpiryDate) ? addonQuota:0;
        }

        /**
         * Long.MAX_VALUE in either part yields Long.MAX_VALUE instead of a sum that would
         * overflow; otherwise e.g. quota 1000 plus an active add-on of 500 gives 1500.
         */
        public long getTotalQuotaByNow(){
            long addonQuotaByNow= getAddonQuotaByNow();
            return (quota==Long.MAX_VALUE || addonQuotaByNow ==Long.MAX_VALUE) ? Long.MAX_VALUE : (quota+addonQuotaByNow);
        }
    }

    public enum BillingCycle{
        Daily, Weekly, Monthly;
        /**
         * Maps a stored ordinal back to a constant; anything other than 0, 1 or 2, such as -1 or
         * 7, becomes Monthly.
         */
        static BillingCycle valueOf(int ordinal){
            BillingCycle ret;
            switch(ordinal){
                case 0:
                    ret= Daily;
                    break;
                case 1:
                    ret= Weekly;
                    break;
                case 2:
                    ret= Monthly;
                    break;
                default:
                    ret=Monthly;
                    break;
            }
            return ret;
        }
    }


}
