/*
 * Routes the app's server calls through HttpUtil: reachability is answered by NetHelper's
 * connectivity check, configuration is fetched with a GET, and a day's data is posted as
 * gzip-compressed CSV.
 */
package com.daltario.datausage.net;

import android.content.Context;

public class ServerProxy {
    private static final String TAG = "3gw.ServerProxy";

    private Context context;

    public ServerProxy(Context context) {
        this.context = context;
    }

    public boolean isServerReachable(boolean thoroughly) {
        return NetHelper.isConnectedToInternet(context);
    }

    public void getParamsAsJson(String configurationURL, HttpUtil.ResultListener listener) {
        HttpUtil.get(configurationURL, listener);
    }

    public void postDayDataAsCsv(String analyticsDataURL, String csvData, HttpUtil.ResultListener listener) {
        HttpUtil.post(analyticsDataURL, csvData, HttpUtil.DataFormat.CSV, true, listener);
    }

}
