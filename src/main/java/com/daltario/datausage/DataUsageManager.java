/*
 * Gives callers one shared object for reading data-usage counters and history. getInstance builds
 * the singleton and calls startMonitorService, which starts and binds NetMonitorService with this
 * object as the ServiceConnection, loads SettingsMgr and creates the four period histories. The
 * bound service reaches netMonitorService only later, in onServiceConnected, so the counter
 * getters and setPollInterval depend on that callback having run; until then they fall back to
 * default counters or false. On API 26 and later startMonitorService does nothing, so the service,
 * settings, histories and DataUsageSettingsMgr all stay null.
 */
package com.daltario.datausage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.daltario.datausage.history.CountersHistory;
import com.daltario.datausage.history.DayCountersHistory;
import com.daltario.datausage.history.MonthCountersHistory;
import com.daltario.datausage.history.PlanCountersHistory;
import com.daltario.datausage.history.WeekCountersHistory;
import com.daltario.datausage.net.NetworkMonitor;
import com.daltario.datausage.service.NetMonitorService;
import com.daltario.datausage.service.NetMonitorServiceLifeChecker;
import com.daltario.datausage.service.PlanStartDateGetter;
import com.daltario.datausage.settings.SettingsMgr;
import com.daltario.datausage.usage.MobileUsageCounters;
import com.daltario.datausage.usage.UsageCounters;

import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 *  Android端在使用我们的sdk时, 只需要调用这个类里面的函数,以及将sdk的period,type开关设置好,便可以有效的获得对应的数据
 */

public class DataUsageManager implements ServiceConnection {

    // 两个流量管理的对象
    private SettingsMgr settingsMgr       = null;
    /**
     * Built only after the bind call is accepted; getDataUsageSettingsMgr returns null otherwise.
     */
    private DataUsageSettingsMgr dataUsageSettingsMgr          = null;
    private String TAG                    = DataUsageManager.class.getName();
    /**
     * Set by onServiceConnected and reset to null by onServiceDisconnected; the methods here that
     * use it either check it for null or catch the failure.
     */
    private NetMonitorService netMonitorService = null;
    /**
     * One history per PeriodType (PLAN, DAY, WEEK, MONTH), created once by createHistoryCounters;
     * null until then.
     */
    private HashMap<UsageCounters.PeriodType, CountersHistory> historyCounters = null;

    /**
     * Held statically, so the first Context passed to getInstance is the one used to start and
     * bind the service; later calls ignore their argument.
     */
    static private DataUsageManager singletonInstance;

    @NonNull
    static public DataUsageManager getInstance(Context context){
        if(singletonInstance ==null ){
            singletonInstance =new DataUsageManager();
            singletonInstance.startMonitorService(context);
        }
        return singletonInstance;
    }

    DataUsageManager() {

    }

    boolean startMonitorService(Context context) {
        boolean ret = false;
        // ret stays false here, and getInstance ignores the result, so the caller still gets an
        // instance whose getters fall back to defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ret = false;
        } else {
            Intent intent = new Intent(context, NetMonitorService.class);
            // startService is issued before bindService so the service runs as a started service
            // and does not live only while bound.
            context.startService(intent);

            // bindService reports only whether binding was accepted; the binder itself arrives
            // asynchronously in onServiceConnected.
            ret = context.bindService(intent, this, Context.BIND_AUTO_CREATE);


            if (settingsMgr == null) {
                settingsMgr = SettingsMgr.getInstance(context);
            }

            // 初始化历史数据的对象, Plan, Day, Week, Month
            createHistoryCounters(context);

            // The life checker and the settings wrapper are set up only when binding was accepted;
            // the histories above are created either way.
            if (ret) {
                // Not started when running as a foreground service, the same rule
                // BootCompletedIntentReceiver applies on boot.
                if (!settingsMgr.getForegroundService()) {
                    NetMonitorServiceLifeChecker.start(context);
                }
                if (dataUsageSettingsMgr == null) {
                    this.dataUsageSettingsMgr = new DataUsageSettingsMgr(settingsMgr);
                }
            } else
                Log.e(TAG, "Failed to bind to service");
        }
        return ret;
    }

    /**
     * Does nothing if the map already exists, so repeated starts keep the same history objects.
     */
    private void createHistoryCounters(Context context) {
        if (historyCounters == null) {
            // 初始化历史数据的对象, Plan, Day, Week, Month
            historyCounters = new HashMap<>();
            // The plan history reads its start date through this callback, which asks settingsMgr
            // on every call instead of keeping a date fixed at construction, so a later saved plan
            // is picked up.
            historyCounters.put(UsageCounters.PeriodType.PLAN, new PlanCountersHistory(context, new PlanStartDateGetter() {
                @Override
                public Calendar getPlanStartDate() {
                    return settingsMgr.getPlanCurrentStartDate();
                }
            }));
            historyCounters.put(UsageCounters.PeriodType.DAY, new DayCountersHistory(context));
            historyCounters.put(UsageCounters.PeriodType.WEEK, new WeekCountersHistory(context));
            historyCounters.put(UsageCounters.PeriodType.MONTH, new MonthCountersHistory(context));
        }
    }

    /**************************************对应用户要调用类(datausage 用)*****************************************/
    // 返回 从MobileUsageCounters, WifiCounters, RoamingCounters中的数据
    public MobileUsageCounters getMobileDataUsageOverview() {
        MobileUsageCounters ret;
        // If netMonitorService is still null (not yet connected, or disconnected) the call throws,
        // and the catch returns a newly default-constructed MobileUsageCounters instead of passing
        // the exception on.
        try {
            NetworkMonitor networkMonitor = netMonitorService.getNetworkMonitor();
            ret = networkMonitor.getMobileCtrs();
        } catch (Exception e) {
            e.printStackTrace();
            ret = new MobileUsageCounters();

        }
        return ret;
    }

    public UsageCounters getWifiDataUsageOverview() {
        // Same fallback as the mobile overview, returning a default-constructed UsageCounters.
        UsageCounters ret;
        try {
            NetworkMonitor networkMonitor = netMonitorService.getNetworkMonitor();
            ret = networkMonitor.getWifiCtrs();
        } catch (Exception e) {
            e.printStackTrace();
            ret = new UsageCounters();

        }
        return ret;
    }

    public UsageCounters getRoamingDataUsageOverView() {
        // Same fallback as the mobile overview, returning a default-constructed UsageCounters.
        UsageCounters roamingCtrs;
        try {
            NetworkMonitor networkMonitor = netMonitorService.getNetworkMonitor();
            roamingCtrs = networkMonitor.getRoamingCtrs();
        } catch (Exception e) {
            e.printStackTrace();
            roamingCtrs = new UsageCounters();

        }
        return roamingCtrs;
    }


    // 设置信息的取样间隔
    public boolean setPollInterval(long pollInterval, TimeUnit timeUnit) {
        // Converts to milliseconds for the service, e.g. (5, TimeUnit.SECONDS) becomes 5000;
        // returns false without effect while no service is bound.
        boolean ret;
        if (netMonitorService == null) {
            ret = false;
        } else {
            netMonitorService.setPollInterval(timeUnit.toMillis(pollInterval));
            ret = true;
        }
        return ret;
    }

    // 获取Plan, Day, Week, Month对象中的History数据并且返回
    @Nullable
    public CountersHistory getHistoryByType(UsageCounters.PeriodType type) {
        // Returns null both when the histories were never created (e.g. on API 26+) and when type
        // has no entry in the map.
        CountersHistory ret;
        if (historyCounters == null)
            ret = null;
        else {
            ret = historyCounters.get(type);
        }
        return ret;
    }

    /**************************************内部使用的类(datausage 用)*****************************************/
    @Override
    // 保存绑定的NetMonitorService并广播连接成功
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Ignores binders from other services, so netMonitorService is only set from
        // NetMonitorService's own binder.
        if (service instanceof NetMonitorService.ServiceBinder) {
            netMonitorService = ((NetMonitorService.ServiceBinder) service).getService();
            Log.i(TAG, "onServiceConnected: " + className);

            final String ACTION_SERVICE_CONNECTED = "com.daltario.datausage.ACTION_SERVICE_CONNECTED";
            Intent intent = new Intent(ACTION_SERVICE_CONNECTED);
            // Receivers of this action learn that the counters can now be read; the broadcast is
            // sent through the service's context.
            netMonitorService.sendBroadcast(intent);
        } else
            Log.i(TAG, "onServiceConnected: skip for " + service.getClass().getName());
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Clearing the reference makes the getters fall back to defaults and setPollInterval
        // return false until a reconnect.
        netMonitorService = null;
    }

    /**
     * @return the dataUsageSettingsMgr
     */
    public DataUsageSettingsMgr getDataUsageSettingsMgr() {
        return dataUsageSettingsMgr;

    }

}
