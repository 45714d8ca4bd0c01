package com.daltario.datausage.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.daltario.datausage.Params;
import com.daltario.datausage.ParamsMgr;
import com.daltario.datausage.error.G3WatchdogException;
import com.daltario.datausage.net.HttpUtil;
import com.daltario.datausage.net.ServerProxy;
import com.daltario.datausage.util.OnceTodayExecutor;
import com.daltario.datausage.util.OpExecConditionsMatchedListener;
import com.daltario.datausage.util.Util;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Once-a-day asynchronous operation that posts the CSV of all previous days not yet reported. Each
 * attempt loads the configuration first, then posts to the analytics URL it yields. When the
 * server is unreachable, it waits for a connectivity broadcast before asking to run again.
 */
public class ReportDataOperation implements OnceTodayExecutor.Operation, ParamsMgr.ParamsUpdateListener {
	private final static String TAG = "3gw.ReportDataOp";
	private final static String OP_ID = "ReportData";
	private final static String OP_NAME = "Report data";
	
	private final static int DEFAULT_OP_MAX_EXEC_TIME_SECS = 30;

	public static final String DATA_SENT_BACKUP_FILENAME = "alix-red.bak";
	public static final String DAY_DATA_ERROR_MARK = "#*** ERROR ***\n";
	
	private Context context;
	private final ParamsMgr paramsMgr;
	private Params params;
	private ServerProxy serverProxy;
	private AnalyticsCollector dataCollector;
	private AnalyticsMgr.Logger logger;
	private int opMaxExecTimeSecs;
	private List<File> previousDaysFiles;
	private String reportDataAsCsv;

	private ConnectivityChangeReceiver connectivityChangeReceiver;
	private boolean connectivityChangeReceiverRegistered;
	private OpExecConditionsMatchedListener conditionsMatchedListener;

	private static final boolean SERVER_REACHABLE_DEEP_TEST = false;

    /**
     * @param paramsMgr if null, reporting is not sent
     */
	public ReportDataOperation(Context context, ParamsMgr paramsMgr, ServerProxy serverProxy, AnalyticsCollector dataCollector, AnalyticsMgr.Logger logger) {
		this.context = context;
		
		this.paramsMgr = paramsMgr;
		if (paramsMgr != null) {
			params = new Params(paramsMgr);
			opMaxExecTimeSecs = params.getRdoMaxExecTimeSecs();
			paramsMgr.registerListener(this);
		}
		else {
			params = null;
			opMaxExecTimeSecs = DEFAULT_OP_MAX_EXEC_TIME_SECS;
		}

		this.serverProxy = serverProxy;
		this.dataCollector = dataCollector;
		this.logger = logger;
		
		this.connectivityChangeReceiver = new ConnectivityChangeReceiver();
		this.connectivityChangeReceiverRegistered = false;
		this.conditionsMatchedListener = null;

		// Get the list of previous days for which data was not yet reported to the server...
		//
		previousDaysFiles = dataCollector.getPreviousDaysFiles();

		// ...and check that there is day data to report.
		//
		assert previousDaysFiles.size() > 0;

		// The CSV is built once, here. Every retry sends this same snapshot, and on success the
		// same previousDaysFiles list is handed to onDataReported, so what is marked reported
		// matches what was sent.
		reportDataAsCsv = getDataToSendAsCsv();
	}

	/**
	 * Returns the CSV string of the data of a previous day which is intended to be sent to the server,
	 * or null when the day fails to load and day data errors are not logged.
	 */
	public static String getDataToSendFromFileAsCsv(Context context, File file, boolean logDayDataError) {
		String dayDataStr;
		try {
			dayDataStr = AnalyticsCollector.loadDayDataFromFile(context, file).toCSV(true);
		}
		catch(Exception e) {
			// With error logging on, a day that fails to load is sent as DAY_DATA_ERROR_MARK plus
			// the stack trace. Otherwise null is returned: the day adds nothing to the report.
			if (logDayDataError) {
				dayDataStr = String.format("%s\ngetDataToSendAsCsv(from file '%s'):\n%s", DAY_DATA_ERROR_MARK, file.getName(), Util.getStackTrace(e));
			}
			else {
				dayDataStr = null;
			}
		}
		return dayDataStr;
	}

	//=============================================================================================
	// :: OnceTodayExecutor.Operation interface implementation
	//=============================================================================================
	
	@Override
	public String getId() {
		return OP_ID;
	}

	@Override
	public String getName() {
		return OP_NAME;
	}

	@Override
	public boolean isAsynchronous() {
		return true;
	}

	@Override
	public int getMaxExecTime() {
		return opMaxExecTimeSecs;
	}

	@Override
	public synchronized boolean canExecute(OpExecConditionsMatchedListener conditionsMatchedListener) {
		// When the server is reachable, the connectivity watch is dropped. Otherwise the listener
		// is kept and the receiver registered, so onReceive can signal when conditions are met.
		boolean execPreConditionsMatched = areExecPreConditionsMatched();
		if (execPreConditionsMatched) {
			unregisterConnectivityChangeReceiver();
			this.conditionsMatchedListener = null;
		}
		else {
			this.conditionsMatchedListener = conditionsMatchedListener;
			registerConnectivityChangeReceiver();
		}
		return execPreConditionsMatched;
	}

    /**
     * Checks the conditions to execute op:
     * . server url is reachable
     * @return true if all conditions are matched
     */
	private boolean areExecPreConditionsMatched() {
        return serverProxy.isServerReachable(SERVER_REACHABLE_DEEP_TEST);
    }
	
	//=============================================================================================
	// :: public methods
	//=============================================================================================

	@Override
	public OnceTodayExecutor.ExecAttemptStatus execute() {
		// isAsynchronous() is always true, so only executeAsync is a valid entry point.
		throw new G3WatchdogException(TAG, "Op should be called asynchronously.");
	}

	@Override
	public boolean executeAsync(final int execNumber, final OnceTodayExecutor.ExecStatusListener execStatusListener) {
        // Without paramsMgr there are no server URLs, so nothing is started and no status will be
        // reported.
        if (paramsMgr == null) {
            logger.log("executeAsync #%d quit because paramsMgr==null", execNumber);
            return false;
        }

		final HttpUtil.ResultListener postResultListener = new HttpUtil.ResultListener() {
			@Override
			public void onResultReceived(HttpUtil.HttpResult result) {
				if (result.ok) {
					logger.log("Data successfully sent to %s.", serverProxy.toString());
					// The backup is written before onDataReported, so a collector failure, which
					// is only logged, still leaves a copy of what was sent.
					Util.writeTo3gwFile(context, DATA_SENT_BACKUP_FILENAME, reportDataAsCsv);

					try {
						dataCollector.onDataReported(previousDaysFiles);
					}
					catch(Exception e) {
						logger.log("Error in AnalyticsCollector actions on successful data report (%s).", e);
					}
				}
				else {
					logger.log("Data could not be sent to %s: (%d) %s", serverProxy.toString(), result.statusCode, result.statusMsg);
				}

				OnceTodayExecutor.ExecAttemptStatus status;
				if (result.ok) {
					status = OnceTodayExecutor.ExecAttemptStatus.SUCCESS;
				}
				else {
					// On 400 status code, an error in the data format is assumed, thus the data
					// won't be posted successfully whatever the number of retries.
					status = result.statusCode == 400 ? OnceTodayExecutor.ExecAttemptStatus.DEFINITIVE_FAILURE : OnceTodayExecutor.ExecAttemptStatus.FAILURE;
				}

				// Runs only when a post was made. If the analytics URL is empty, nothing is posted
				// and no status is reported for this execNumber.
				execStatusListener.reportExecStatus(execNumber, status);
			}
		};


        final HttpUtil.ResultListener jsonGetListener = new HttpUtil.ResultListener() {
            @Override
            public void onResultReceived(HttpUtil.HttpResult result) {
                if (result.ok) {
                    try {
                        logger.log("jsonGetListener got content from configuration server:%s", result.content);
                        paramsMgr.onParamsloadedFromServer(result.content);
                    } catch (Exception e) {
                        logger.log("paramsMgr.onParamsloadedFromServer() error: %s => skipped.", e);
                    }
                }
                else {
                    // A failed configuration load resets the configuration URL for later attempts.
                    // This attempt still goes on to post with whatever analytics URL paramsMgr
                    // holds now.
                    logger.log("can not load configuration, reset configuration server.");
                    paramsMgr.resetDaltarioConfigurationApiUrl();
                }
                // Read after onParamsloadedFromServer, so a URL delivered by the configuration
                // just loaded is used for this post.
                String url = paramsMgr.getDaltarioAnalyticsEventApiUrl();
                logger.log("executeAsync #%d, try to send to: [%s] with data:%s", execNumber, url, reportDataAsCsv);
                if (url.length() > 0){
                    serverProxy.postDayDataAsCsv(url, reportDataAsCsv, postResultListener);
                }
            }
        };

        // Execution has begun, so connectivity changes no longer need to trigger anything.
        unregisterConnectivityChangeReceiver();
        // Load the configuration first, then send the data to the server asynchronously.
        // The result will be passed on to postResultListener.
        logger.log("executeAsync #%d, try to get configuration from %s.", execNumber, paramsMgr.getDaltarioConfigurationApiUrl());
        serverProxy.getParamsAsJson(paramsMgr.getDaltarioConfigurationApiUrl(), jsonGetListener);
		// True only means the request chain was started. The outcome arrives later through
		// execStatusListener.
		return true;
	}

    @Override
    public void onParamsUpdated(Context context, Map<String, String> oldParamsMap, Map<String, String> newParamsMap) {
        // Registered only when paramsMgr is non-null, which is also when params is set.
        opMaxExecTimeSecs = params.getRdoMaxExecTimeSecs();
    }

    //=============================================================================================
	// :: private methods
	//=============================================================================================

	/**
	 * Returns the string which will be sent to the server, aggregated from the CSV data of each previous day
	 */
	private String getDataToSendAsCsv() {
        StringBuffer buf = new StringBuffer();
		// With no params, load errors are never embedded in the report.
		boolean logDayDataError = params != null && params.getLogDayDataError();

		// A day that failed to load unreported is taken out of previousDaysFiles, so its file is
		// kept for a later report instead of being deleted by onDataReported.
		for(Iterator<File> it = previousDaysFiles.iterator(); it.hasNext(); ) {
			String dayDataStr = getDataToSendFromFileAsCsv(context, it.next(), logDayDataError);
			if (dayDataStr == null)
				it.remove();
			else
				buf.append(dayDataStr);
		}
        return buf.toString();
    }

	/**
	 * The flag and synchronized keep register and unregister calls paired. Android throws if a
	 * receiver that is not registered gets unregistered.
	 */
	private synchronized void registerConnectivityChangeReceiver() {
		if (!connectivityChangeReceiverRegistered) {
			connectivityChangeReceiverRegistered = true;
			context.registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private synchronized void unregisterConnectivityChangeReceiver() {
		if (connectivityChangeReceiverRegistered) {
			context.unregisterReceiver(connectivityChangeReceiver);
			connectivityChangeReceiverRegistered = false;
		}
	}

	//=============================================================================================
	// :: ConnectivityChangeReceiver class
	//=============================================================================================

	private class ConnectivityChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reachability is rechecked on every connectivity broadcast. The receiver stays
			// registered until a check succeeds.
			if (areExecPreConditionsMatched()) {
				unregisterConnectivityChangeReceiver();
				// Null once canExecute has last returned true.
				if (conditionsMatchedListener!=null) {
					conditionsMatchedListener.onConditionsMatched();
				}
			}
		}
	}
}
