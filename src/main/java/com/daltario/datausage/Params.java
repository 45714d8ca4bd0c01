/*
 * Exposes parameters held by ParamsMgr as typed getters and shows two one-time messages. Each
 * getter looks its key up in the ParamsMgr given at construction. The message of the day and the
 * alert message are each shown once: a boolean flag stored through TechParamsHelper records that
 * the current text was displayed. When ParamsMgr reports new values through onParamsUpdated, a
 * changed message clears its flag, and a changed alert is also shown again at once.
 */
package com.daltario.datausage;

import android.content.Context;
import android.util.Log;

import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.util.Map;

public class Params  implements ParamsMgr.ParamsUpdateListener  {
    private static final String    TAG                                 = "3gw.Params";
    /**
     * Evaluates to "dev" only for the dev flavor and to "prod" for every other flavor, including
     * this build's prod flavor.
     */
    public  static final String    DOMAIN                              = BuildConfig.FLAVOR.equals( "dev" )?"dev":"prod";
    public  static final int       VERSION                             = 3;

    /**
     * Keys looked up in ParamsMgr by the getters below.
     */
    public  static final String    ALIX_OTE_AFTER_MIDNIGHT_HOURS       = "alix.ote.afterMidnightHours";
    public  static final String    ALIX_OTE_MAX_TRIES                  = "alix.ote.maxTries";
    public  static final String    ALIX_OTE_MINUTES_BETWEEN_TRIES      = "alix.ote.minutesBetweenTries";
    public  static final String    ALIX_OTE_VARIATION_IN_MINUTES       = "alix.ote.variationInMinutes";
    public  static final String    ALIX_RDO_MAX_EXEC_TIME_SECS         = "alix.rdo.maxExecTimeSecs";
    public  static final String    ALIX_DC_BACKUP_INTERVAL_SECS        = "alix.dc.backupIntervalSecs";
    public  static final String    ALIX_AW_CHECK_INTERVAL_PL_SECS      = "alix.aw.checkIntervalPlSecs";
    public  static final String    ALIX_AW_CHECK_INTERVAL_AUS_SECS     = "alix.aw.checkIntervalAusSecs";
    public  static final String    ALIX_AW_MIN_SIGNIFICANT_CHECK_INTERVAL_MS    = "alix.aw.minSignificantCheckIntervalMs";
    public  static final String    ALIX_LOG_DAY_DATA_ERROR             = "alix.log.dayDataError";
    public  static final String    GEN_ALERT_MSG                       = "gen.alertMsg";
    public  static final String    GEN_MSG_OF_THE_DAY                  = "gen.msgOfTheDay";
    /**
     * Flag keys kept in TechParamsHelper storage, separate from ParamsMgr, recording whether each
     * message was already shown.
     */
    private static final String    K_ALERT_MSG_SHOWN                   = "alertMsgShown";
    private static final String    K_MSG_OF_THE_DAY_SHOWN              = "msgOfTheDayShown";

    public static final int DEFAULT_ALIX_OTE_AFTER_MIDNIGHT_HOURS       = 5;

    private ParamsMgr paramsMgr;

    public String getMsgOfTheDay() {
        // Empty and null text both become null, so callers only need to test for null.
        String ret = paramsMgr.getParam( GEN_MSG_OF_THE_DAY );//!! avoid nulls
        ret = ret!=null && ret.length()>0 ? ret : null;
        return ret;
    }

    public  String getAlertMsg() {
        String ret = paramsMgr.getParam( GEN_ALERT_MSG );   //!! avoid nulls
        ret = ret!=null && ret.length()>0 ? ret : null;
        return ret;
    }


    /**
     * Shows nothing when there is no message or the flag is already set. The flag is stored only
     * after Util.alert returns, so a failed alert leaves it unset and the message is tried again
     * on the next call; the failure is only logged.
     */
    public  void showMsgOfTheDayIfAny( Context context) {
        String msg = getMsgOfTheDay();
        if (msg != null) {
            if (!TechParamsHelper.getBooleanParam( context, K_MSG_OF_THE_DAY_SHOWN,false )) {
                try {
                    Util.alert(context, msg);
                    TechParamsHelper.storeBooleanParam( context, K_MSG_OF_THE_DAY_SHOWN,true );
                } catch (Exception e) {
                    if (Log.isLoggable(TAG, Log.WARN))
                        Log.w(TAG, String.format("Can't show msg of the day: %s", e));
                }
            }
        }
    }

    /**
     * Same once-only rule as showMsgOfTheDayIfAny, keyed on K_ALERT_MSG_SHOWN; also called from
     * onParamsUpdated right after that flag is cleared.
     */
    public  void showAlertMsgIfAny( Context context) {
        String msg = getAlertMsg();
        if (msg != null) {
            if (!TechParamsHelper.getBooleanParam( context, K_ALERT_MSG_SHOWN,false )) {
                try {
                    Util.alert(context, msg);
                    TechParamsHelper.storeBooleanParam( context, K_ALERT_MSG_SHOWN,true );
                } catch (Exception e) {
                    if (Log.isLoggable(TAG, Log.WARN))
                        Log.w(TAG, String.format("Can't show alert msg: %s", e));
                }
            }
        }
    }

    /**
     * Each getter below returns ParamsMgr's value for its key with no default or range check of
     * its own.
     */
    public int getOteAfterMidnightHours() {
        return paramsMgr.getIntParam(ALIX_OTE_AFTER_MIDNIGHT_HOURS);
    }

    public int getOteMaxTries() {
        return paramsMgr.getIntParam(ALIX_OTE_MAX_TRIES);
    }

    public int getOteMinutesBetweenTries() {
        return paramsMgr.getIntParam(ALIX_OTE_MINUTES_BETWEEN_TRIES);
    }

    public int getOteVariationInMinutes() {
        return paramsMgr.getIntParam(ALIX_OTE_VARIATION_IN_MINUTES);
    }

    public int getRdoMaxExecTimeSecs() {
        return paramsMgr.getIntParam(ALIX_RDO_MAX_EXEC_TIME_SECS);
    }

    public int getDcBackupIntervalSecs() {
        return paramsMgr.getIntParam(ALIX_DC_BACKUP_INTERVAL_SECS);
    }

    public int getAwCheckIntervalPlSecs() {
        return paramsMgr.getIntParam(ALIX_AW_CHECK_INTERVAL_PL_SECS);
    }

    public int getAwCheckIntervalAusSecs() {
        return paramsMgr.getIntParam(ALIX_AW_CHECK_INTERVAL_AUS_SECS);
    }

    /**
     * Read as a long, unlike the other interval getters, which are ints.
     */
    public long getAwMinSignificantCheckIntervalMs() {
        return paramsMgr.getLongParam(ALIX_AW_MIN_SIGNIFICANT_CHECK_INTERVAL_MS);
    }

    public boolean getLogDayDataError() {
        return paramsMgr.getBooleanParam(ALIX_LOG_DAY_DATA_ERROR);
    }

    /**
     * The given ParamsMgr is the single source for every getter and message lookup.
     */
    public Params( ParamsMgr paramsMgr){
        this.paramsMgr=paramsMgr;
    }
    /**
     * Delegates with the ParamsMgr that createOrGetInstance returns for this version and domain.
     */
    public Params( Context context, int version,String domain ) {
        this(ParamsMgr.createOrGetInstance( context, version, domain ));
    }

    @Override
    public void onParamsUpdated( Context context, Map<String, String> oldValues, Map<String, String> newValues) {
        String oldMsg = oldValues.get( GEN_MSG_OF_THE_DAY );
        String newMsg = newValues.get( GEN_MSG_OF_THE_DAY );
        // Null-safe inequality: old null and new set counts as changed, both null as unchanged,
        // old set and new null as changed.
        boolean isMsgChanged = oldMsg != null ? !oldMsg.equals(newMsg) : newMsg != null;
        if (isMsgChanged) {
            // Only the flag is cleared; the new message of the day appears the next time
            // showMsgOfTheDayIfAny is called.
            TechParamsHelper.deleteParam( context, K_MSG_OF_THE_DAY_SHOWN );
        }

        String oldAlertMsg = oldValues.get( GEN_ALERT_MSG );
        String newAlertMsg = newValues.get( GEN_ALERT_MSG );
        boolean isAlertMsgChanged = oldAlertMsg != null ? !oldAlertMsg.equals(newAlertMsg) : newAlertMsg != null;
        if (isAlertMsgChanged) {
            TechParamsHelper.deleteParam( context, K_ALERT_MSG_SHOWN );
            // The alert, by contrast, is shown at once; showAlertMsgIfAny reads the text from
            // ParamsMgr again, so if it is null or empty nothing is shown and the flag stays
            // cleared.
            showAlertMsgIfAny( context );
        }
    }


}
