package com.daltario.datausage.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.daltario.datausage.Constants;
import com.daltario.datausage.error.G3WatchdogException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {
	private static final String TAG = "3gw.Util";

	private static final String CANNOT_PARSE_VERSION = "Can't parse version (%s)";

	/** Epoch expressed as a {@link Calendar} object */
	public static final Calendar EPOCH;

	/** The earliest possible date to choose as the start of a data plan */
	public static final Calendar FIRST_PLAUSIBLE_USAGE_DATE = Calendar
			.getInstance();

	static {
		FIRST_PLAUSIBLE_USAGE_DATE.set(2009, Calendar.JUNE, 1, 0, 0);
	}

	public static final String DEFAULT_ISO8601_TIME = "T00:00:00.000";
	public static final long SECONDS_PER_MIN = 60;
	public static final long SECONDS_PER_HOUR = SECONDS_PER_MIN * 60;
	public static final long SECONDS_PER_DAY = SECONDS_PER_HOUR * 24;

	public static final long MS_PER_MIN = SECONDS_PER_MIN * 1000;

	public static final long MS_PER_HOUR = SECONDS_PER_HOUR * 1000;

	public static final long MS_PER_DAY = SECONDS_PER_DAY * 1000;

	/** The UTC Java {@link TimeZone} */
	public static final TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");

	/** Alias of {@link #TZ_UTC} */
	public static final TimeZone TZ_GMT = TZ_UTC;

	/** Epoch, in UTC */
	static {
		// This block must follow the declaration of TZ_UTC. Static fields initialize in textual
		// order, so TZ_UTC would still be null here otherwise.
		EPOCH = getCalendarFromTimeInMillis(0, TZ_UTC);
	}

	/** The extra "text" of the {@link Intent} used to display a message */
	public static final String EXTRA_TEXT = "text";

	/** Name of the private directory */
	private static final String G3W_SD_PRIVATE_DIR = "private";

	/** Flags for {@link #humanizeBytesFitWidth(long, int, int)} */
	public static final int HB_NO_SPACE = 0x1;
	public static final int HB_SHORT_UNIT = 0x2;
	public static final int HB_LOWERCASE_UNIT = 0x4;

	/**
	 * Group 1 to 3 are the numbers, group 4 the optional "-state" suffix and group 5 an optional
	 * "_..." suffix.
	 */
	private static final Pattern RE_VERSION_NAME = Pattern // 1.3.5-BETA_LAHTI
			.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-.+)?(_.+)?");

	private static /* non final */String[] supportedLanguages = null;
	private static /* non final */String[] languageNames = null;
	private static /* non final */Map<String, String> langNameToCodeMap = null;

	/** Day of the week of the 3 possible first day (Saturday, Sunday, Monday) */
	private static /* non final */int[] firstDayOfWeekCodes = {
			Calendar.SATURDAY, Calendar.SUNDAY, Calendar.MONDAY };

	/** Cache of localized weekday names */
	private static /* non final */String[] weekdayNamesCache = null;

	/** The first day of the week */
	private static /* non final */int firstDayOfWeekCache = -1;

	/** The system locale (not the current locale) */
	private static Locale systemLocale = Locale.getDefault();

	/** The current locale */
	static Locale currentLocale = systemLocale;

	/**
	 * Returns the "default" system locale (initial locale of the application)
	 *
	 * @return System locale (not the current locale)
	 */
	public static Locale getSystemLocale() {
		return systemLocale;
	}

	public static Locale getCurrentLocale() {
		return currentLocale;
	}

	/**
	 * Expects a Calendar day constant (1..7), since it is used to index weekday names.
	 */
	public static synchronized void onFirstDayOfWeekChanged(int newFirstDayOfWeek) {
		firstDayOfWeekCache = newFirstDayOfWeek;
	}

	// thread locals
	private static final ThreadLocal<DateFormat> dateFormatShort = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
		}
	};
	private static final ThreadLocal<DateFormat> dateFormatMedium = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale);
		}
	};

	private static final ThreadLocal<DateFormat> dateFormatLong = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return DateFormat.getDateInstance(DateFormat.LONG, currentLocale);
		}
	};
	private static final ThreadLocal<DateFormat> dateFormatFull = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return DateFormat.getDateInstance(DateFormat.FULL, currentLocale);
		}
	};

	private static final ThreadLocal<DateFormat> dateTimeFormatMediumLong = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
					DateFormat.LONG, currentLocale);
		}
	};

	private static final ThreadLocal<DateFormat> dateTimeFormatLongLong = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.LONG,
					DateFormat.LONG, currentLocale);
		}
	};

	private static final ThreadLocal<DateFormat> dateTimeFormatLongShort = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.LONG,
					DateFormat.SHORT, currentLocale);
		}
	};

	private static final ThreadLocal<DateFormat> dateTimeFormatMedium = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
					DateFormat.MEDIUM, currentLocale);
		}
	};

	private static final ThreadLocal<DateFormat> dateTimeFormatShort = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT, currentLocale);
		}
	};

	/** ISO8601 date/time format */
	private static final ThreadLocal<SimpleDateFormat> iso8601DateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			// Locale.US keeps ISO strings in ASCII digits whatever the current locale.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
					Locale.US);
		}
	};

	/** ISO8601 date format */
	private static final ThreadLocal<SimpleDateFormat> iso8601DateFormat = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}
	};

	private static final ThreadLocal<NumberFormat> KB_FORMATTER = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			return new DecimalFormat("0.# KB"); // The '.' separator is
												// replaced later by the
												// locale's one
		}
	};

	private static final ThreadLocal<NumberFormat> MB_FORMATTER = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			return new DecimalFormat("0.## MB"); // 2 digits
		}
	};

	private static final ThreadLocal<NumberFormat> MB_FORMATTER_SHORT = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			return new DecimalFormat("0.# MB"); // 1 digit
		}
	};

	private static final ThreadLocal<NumberFormat> GB_FORMATTER = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			return new DecimalFormat("0.## GB");
		}
	};

	private static final ThreadLocal<NumberFormat> GB_FORMATTER_SHORT = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			return new DecimalFormat("0.# GB");
		}
	};

	private static final ThreadLocal<NumberFormat> numberFormat = new ThreadLocal<NumberFormat>() {
		@Override
		protected NumberFormat initialValue() {
			return NumberFormat.getNumberInstance(currentLocale);
		}
	};

	private static Hourglass hourglass = null;
	private static Dialog currentToast = null;
	private static Handler handler = null;

	/** Cached duration units (days, hours, mins, secs) */
	private static String[] durationUnits = null;

	private static String[] durationUnitsShort = null; // short version: cached in
													// current lang

	private static String[] REBEL_LAUNCHERS = { // launchers without forced
												// margins
			"com.sec.android.app.twlauncher",
			"com.sec.android.app.launcher",
			"com.gtp.nextlauncher"
	};
	static {
		Arrays.sort(REBEL_LAUNCHERS); // required for binarySearch
	}

	private static Boolean hasForcedWidgetMargins = null;

	// Preload the supported languages
	static {
		// These calls must stay after the declarations of supportedLanguages, languageNames and
		// langNameToCodeMap. Static initializers run in textual order, so if this block came
		// first, their "= null" initializers would run afterwards and wipe the loaded lists.
		getSupportedLanguageCodes();
		getSupportedLanguageNames();
	}

	public static boolean hasFeatureTelephony(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean isAirplaneModeOn(Context context) {
		return android.provider.Settings.System.getInt(
				context.getContentResolver(),
				android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * Returns the {@link Display}
	 *
	 * @param context
	 *            Application context
	 *
	 * @return The {@link Display}
	 */
	public static Display getDisplay(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
	}

	/**
	 * Returns true if the screen is qvga (320x240 or 240x320, in portrait or
	 * landscape mode)
	 *
	 * @param context
	 *            Application context
	 *
	 * @return flag indicating whether or not the display is qvga
	 */
	public static boolean isScreenInQvga(Context context) {
		return isScreenInQvgaPortrait(context) || isScreenInQvgaLandscape(context);
	}

	/**
	 * Returns true if the screen is qvga (240x320) and in portrait mode
	 *
	 * @param context
	 *            Application context
	 *
	 * @return flag indicating whether or not the display is qvga in portrait
	 *         mode
	 */
	public static boolean isScreenInQvgaPortrait(Context context) {
		Display display = getDisplay(context);

		return isScreenInPortraitMode(context) && display.getWidth() == 240
				&& display.getHeight() == 320;
	}

	/**
	 * Returns true if the screen is qvga (320x240) and in landscape mode
	 *
	 * @param context
	 *            Application context
	 *
	 * @return flag indicating whether or not the display is qvga in landscape
	 *         mode
	 */
	public static boolean isScreenInQvgaLandscape(Context context) {
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		return isScreenInLandscapeMode(context) && display.getWidth() == 320
				&& display.getHeight() == 240;
	}

	/**
	 * Returns screen orientation:
	 * <pre>
	 *  {@link Configuration#ORIENTATION_LANDSCAPE}, {@link Configuration#ORIENTATION_PORTRAIT}, {@link Configuration#ORIENTATION_SQUARE}
	 * </pre>
	 *
	 * @param context
	 *            Application context
	 *
	 * @return the screen orientation
	 */
	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * Returns true if the screen is in landscape mode
	 *
	 * @param context
	 *            Application context
	 *
	 * @return true if the screen is in landscape mode
	 */
	public static boolean isScreenInLandscapeMode(Context context) {
		return Util.getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Returns true if the screen is in portrait mode
	 *
	 * @param context
	 *            Application context
	 *
	 * @return true if the screen is in portrait mode
	 */
	public static boolean isScreenInPortraitMode(Context context) {
		return Util.getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Returns the display density
	 *
	 * @param context
	 *            Application context
	 *
	 * @return The display density
	 */
	public static float getDisplayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Converts the specified number of dips to pixels
	 *
	 * @param context
	 *            Application context
	 * @param dips
	 *            The number of dips to convert to pixels
	 *
	 * @return The number of pixels from the specified number of dips
	 */
	public static float dipsToPixels(Context context, float dips) {
		// For example, 10 dips at density 1.5 give 15 px.
		float density = Util.getDisplayDensity(context);
		return dips * density;
	}

	/**
	 * Converts the specified number of pixels to dips
	 *
	 * @param context
	 *            Application context
	 * @param pixels
	 *            The number of pixels to convert to dips
	 *
	 * @return The number of dips for the specified number of pixels
	 */
	public static float pixelsToDips(Context context, float pixels) {
		float density = Util.getDisplayDensity(context);
		return pixels / density;
	}

	/**
	 * Whether or not this device forces margins around widgets
	 *
	 * @param context
	 *            Application context
	 *
	 * @return Whether or not this device has forced margins around widgets
	 */
	public static boolean hasForcedMarginsAroundWidgets(Context context) {
		// Computed once and cached for the process. Before API 14 it is false. From API 14 it is
		// false only when the default home activity's task affinity is in REBEL_LAUNCHERS, and
		// true when no default launcher or affinity can be found.
		if (hasForcedWidgetMargins == null) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				hasForcedWidgetMargins = false;
			} else {
				final PackageManager pm = context.getPackageManager();

				// Get default launcher's task affinity for comparison
				final Intent i = new Intent(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				ResolveInfo info = pm.resolveActivity(i,
						PackageManager.MATCH_DEFAULT_ONLY);

				if (info == null) { // no default home defined
					hasForcedWidgetMargins = true;
				} else {
					final ActivityInfo activityInfo = info.activityInfo;
					if (activityInfo == null) {
						hasForcedWidgetMargins = true;
					} else {
						String taskAffinity = activityInfo.taskAffinity;
						if (taskAffinity == null) {
							hasForcedWidgetMargins = true;
						} else {
							hasForcedWidgetMargins = Arrays.binarySearch(REBEL_LAUNCHERS,
									taskAffinity) < 0;
						}
					}
				}

			}
		}

		return hasForcedWidgetMargins;
	}

	public static float centerTextVertically(String text, Paint paint,
			RectF rect) {
		// Returns the baseline y, and ascent() is negative, so textHeight = descent - ascent. For
		// example, with top 0, height 100, ascent -20 and descent 5: 0 + (100 + 25) / 2 - 5 =
		// 57.5.
		float textHeight = (paint.descent() - paint.ascent());
		return rect.top + (rect.height() + textHeight) / 2 - paint.descent();
	}

	public static float centerTextHorizontally(String text, Paint paint,
			RectF rect) {
		// Returns the x to draw at for the paint's alignment, relative to rect's left edge;
		// rect.left is not added. For example, with width 100 and text width 40, LEFT gives 30,
		// RIGHT gives 70 and CENTER gives 50.
		float textWidth;

		Paint.Align align = paint.getTextAlign();

		if (align == Paint.Align.CENTER) {
			textWidth = rect.width() / 2;
		} else {
			textWidth = paint.measureText(text);

			if (align == Paint.Align.LEFT) {
				textWidth = (rect.width() - textWidth) / 2;
			} else /* align == Align.RIGHT */{
				textWidth = (rect.width() + textWidth) / 2;
			}
		}

		return textWidth;
	}

	private static class Hourglass extends Dialog {
		public Hourglass(Context context) {
			super(context, 0);
		}

		public static Hourglass show(Context context) {
			Hourglass dialog = new Hourglass(context);
			ProgressBar progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(true);
			dialog.addContentView(progressBar, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			dialog.show();

			return dialog;
		}
	}

	/**
	 * Pops up a toast with the specified message and duration (in millis)
	 *
	 * @param context
	 *            Application context
	 * @param message
	 *            Message of the toast
	 * @param durationMs
	 *            Toast duration, in milliseconds
	 */
	public static synchronized void toast(final Context context,
			final String message, final long durationMs) {
		// new Handler() binds to the calling thread's Looper and throws on a thread without one,
		// so the toast is skipped silently. The handler is created only once, so later delayed
		// cancels run on that first thread's looper.
		if (handler == null) {

			try {
				handler = new Handler();
			} catch (Exception e) {
				return;
			}
		}

		// Only one toast is kept, and a new one replaces the current one.
		cancelToast();

		currentToast = new Dialog(context);
		currentToast.getLayoutInflater();
		try {
			currentToast.show();
		} catch (Exception e) {

			// If show() fails, the reference is dropped and a plain Toast with the message is
			// shown instead.
			currentToast = null;

			try { // fall back to a normal toast
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			} catch (Exception e1) {

			}
			return;
		}

		handler.postDelayed(new Runnable() {
			public void run() {
				cancelToast();
			}
		}, durationMs);
	}

	/**
	 * Pops up a toast with the specified message and duration (in millis)
	 *
	 * @param context
	 *            Application context
	 * @param messageRes
	 *            The resource identifier of the message to display in the toast
	 * @param durationMs
	 *            Toast duration, in milliseconds
	 */
	public static void toast(Context context, int messageRes, long durationMs) {
		toast(context, context.getString(messageRes), durationMs);
	}

	/**
	 * Cancels the current toast, if any
	 */
	public static synchronized void cancelToast() {
		if (currentToast != null) {
			try {
				currentToast.cancel();
			} catch (Exception e) {
			}
			currentToast = null;
		}
	}

	public static void alert(Context context, String msg, Object... args) {
		alert(context, null, msg, args);
	}

	public static void alert(Context context, DialogInterface.OnClickListener listener, String msg, Object... args) {
		_alertDialog(context, android.R.drawable.ic_dialog_alert, listener, msg, args);
	}

	public static void alert(Context context, int msgResId, Object... args) {
		alert(context, (DialogInterface.OnClickListener) null,
				context.getString(msgResId, args));
	}

	public static void alert(Context context, DialogInterface.OnClickListener listener, int msgResId, Object... args) {
		alert(context, listener, context.getString(msgResId, args));
	}

	private static void _alertDialog(Context context, int iconResId, DialogInterface.OnClickListener listener,
			String msg, Object... args) {
		// The icon only shows beside a title: the host app's label.
		new AlertDialog.Builder(context)
				.setIcon(iconResId)
				.setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setMessage(args.length == 0 ? msg : String.format(msg, args))
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}

	public static void info(Context context, String msg, Object... args) {
		info(context, null, msg, args);
	}

	public static void info(Context context, DialogInterface.OnClickListener listener, String msg, Object... args) {
		_alertDialog(context, android.R.drawable.ic_dialog_info, listener, msg, args);
	}

	public static void info(Context context, int msgResId, Object... args) {
		info(context, (DialogInterface.OnClickListener) null, context.getString(msgResId, args));
	}

	public static void info(Context context, DialogInterface.OnClickListener listener, int msgResId, Object... args) {
		info(context, listener, context.getString(msgResId, args));
	}

	public static void warning(Context context, String msg, Object... args) {
		warning(context, null, msg, args);
	}

	public static void warning(Context context, DialogInterface.OnClickListener listener, String msg, Object... args) {
		_alertDialog(context, android.R.drawable.stat_sys_warning, listener, msg, args);
	}

	public static void warning(Context context, int msgResId, Object... args) {
		warning(context, (DialogInterface.OnClickListener) null, context.getString(msgResId, args));
	}

	public static void warning(Context context, DialogInterface.OnClickListener listener, int msgResId, Object... args) {
		warning(context, listener, context.getString(msgResId, args));
	}

	public static void notifyLongInfoInStatusBar(Context context,
			CharSequence title, CharSequence infoMsg) {
		_notifyUserInStatusBarWithDialog(context, 2002,
				android.R.drawable.ic_dialog_info, title, title, infoMsg, infoMsg);
	}

	public static void notifyLongProblemInStatusBar(Context context,
			CharSequence title, CharSequence msg) {
		_notifyUserInStatusBarWithDialog(context, 2003,
				android.R.drawable.ic_dialog_alert, title, title, msg, msg);
	}

	private static void _notifyUserInStatusBarWithDialog(Context context,
			int notifId, int icon, CharSequence tickerText,
			CharSequence contentTitle, CharSequence contentText,
			CharSequence dialogText) {

		PendingIntent pendingIntent = null;
		if (dialogText != null) {
			pendingIntent = PendingIntent.getActivity(context, notifId, new Intent(context,
					UtilDialogActivity.class).putExtra(EXTRA_TEXT,
					dialogText), PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Util.notifyUserInStatusBar(context, notifId, icon, tickerText,
				contentTitle, contentText, pendingIntent);
	}

	/**
	 * Displays a message in the status bar
	 *
	 * @param context
	 *            Application context
	 * @param notifId
	 *            Notification id
	 * @param icon
	 *            Notification status bar icon (optional)
	 * @param tickerText
	 *            Text scrolling at the bottom of the screen when notification
	 *            appears (optional)
	 * @param contentTitle
	 *            Content information's title (optional)
	 * @param contentText
	 *            Content information's msg (optional)
	 * @param pendingIntent
	 *            Intent fired when user clicks on notification (optional)
	 */
	public static void notifyUserInStatusBar(Context context, int notifId,
			int icon, CharSequence tickerText, CharSequence contentTitle,
			CharSequence contentText, PendingIntent pendingIntent) {
		int smallIconRes = android.R.drawable.ic_dialog_info;
		// A non-positive icon leaves the system's info icon, as a notification needs one.
		if (icon > 0) {
			smallIconRes = icon;
		}

		// Affichage de la notification
		int largeIconRes = smallIconRes;
		Bitmap largeIconBitmap = null;
		try {
			largeIconBitmap = BitmapFactory.decodeResource(
					context.getResources(), largeIconRes);
		} catch (Exception e) {
		}

		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
		notifBuilder.setOngoing(false).setWhen(System.currentTimeMillis())
				.setTicker(tickerText).setContentTitle(contentTitle)
				.setContentText(contentText == null ? null : Html.fromHtml(contentText.toString()))
				.setAutoCancel(true);

		// A notification can't be posted without a small icon, so it is always set. The large icon
		// is set only when the resource decodes as a bitmap.
		notifBuilder.setSmallIcon(smallIconRes);
		if (largeIconBitmap != null) {
			if (Constants.androidSdkLevel > 13) { // large icon only from API 14
				notifBuilder.setLargeIcon(largeIconBitmap);
			}
		}

		// A null pendingIntent is replaced by an empty broadcast, so a content intent is always
		// set.
		notifBuilder.setContentIntent(pendingIntent == null ? PendingIntent
				.getBroadcast(context, 0, new Intent(), 0) : pendingIntent);

		Notification notif = notifBuilder.build();

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		nm.notify(notifId, notif);
	}

	/**
	 * Displays a message in the status bar
	 *
	 * @param context
	 *            Application context
	 * @param notifId
	 *            Notification id
	 * @param icon
	 *            Notification status bar icon (optional)
	 * @param tickerText
	 *            Text scrolling at the bottom of the screen when notification
	 *            appears (optional)
	 * @param contentTitle
	 *            Content information's title (optional)
	 * @param contentText
	 *            Content information's msg (optional)
	 */
	public static void notifyUserInStatusBar(Context context, int notifId,
			int icon, CharSequence tickerText, CharSequence contentTitle,
			CharSequence contentText) {
		Intent notifIntent = new Intent(); // Empty intent
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				notifIntent, 0);

		notifyUserInStatusBar(context, notifId, icon, tickerText, contentTitle,
				contentText, pendingIntent);
	}

	public static void notifyUserInStatusBar(Context context,
			CharSequence tickerText, CharSequence contentTitle,
			CharSequence contentText) {
	}

	/**
	 * Cancels the notification matching the given id
	 *
	 * @param context
	 *            Application context
	 * @param notifId
	 *            Id of the notification to cancel
	 */
	public static void cancelUserNotifInStatusBar(Context context, int notifId) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notifId);
	}

	/**
	 * Cancels the default notification (id 1000)
	 *
	 * @param context
	 *            Application context
	 */
	public static void cancelUserNotifInStatusBar(Context context) {
		cancelUserNotifInStatusBar(context, 1000);
	}

	/**
	 * Displays an {@link Hourglass}
	 *
	 * @param context
	 *            Application context
	 *
	 * @see #hideHourglass()
	 */
	public static void showHourglass(Context context) {
		// Only one hourglass exists, and further calls are ignored until hideHourglass.
		if (hourglass == null) {
			hourglass = Hourglass.show(context);
		}
	}

	/**
	 * Hides the {@link Hourglass}
	 *
	 * @see #showHourglass(Context)
	 */
	public static void hideHourglass() {
		if (hourglass != null) {
			try {
				// Errors from dismiss() are ignored, and the reference is cleared either way.
				hourglass.dismiss();
			} catch (Exception e) {

			}
			hourglass = null;
		}
	}

	/**
	 * Returns a {@link String} with its first character capitalized, using the
	 * default locale
	 *
	 * @param s
	 *            The {@link String} instance
	 *
	 * @return A new {@link String} instance capitalized
	 */
	public static String capitalize(String s) {
		// s must be non-empty, because substring(0, 1) throws on "".
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Returns a {@link String} with its first character capitalized, using the
	 * given locale
	 *
	 * @param s
	 *            The {@link String} instance
	 *
	 * @return A new {@link String} instance capitalized
	 */
	public static String capitalize(String s, Locale locale) {
		// s must be non-empty, because substring(0, 1) throws on "".
		return s.substring(0, 1).toUpperCase(locale) + s.substring(1);
	}

	/**
	 * Clips the given {@link String} instance to the given maximum length.
	 * Three dots are appended to the string if it is clipped.
	 *
	 * @param s
	 *            The {@link String} to clip
	 * @param maxLength
	 *            The maximum length of the string to keep
	 *
	 * @return The clipped string
	 */
	public static String clipString(String s, int maxLength) {
		// Clips once the length reaches maxLength, so the result can be up to maxLength + 3
		// characters.
		if (s.length() >= maxLength) {
			s = s.substring(0, maxLength) + "...";
		}
		return s;
	}

	public static String repeatString(String stringToRepeat, int nbRepeats,
			String separator) {
		StringBuffer buf = new StringBuffer();
		// repeatString("ab", 3, ",") gives "ab,ab,ab", and a zero or negative count gives "".
		for (int i = 0; i < nbRepeats; ++i) {
			if (separator != null && i > 0) {
				buf.append(separator);
			}
			buf.append(stringToRepeat);
		}
		return buf.toString();
	}

	/**
	 * Strips c from both ends only; stripChar("--a-b--", '-') gives "a-b", and a string made only
	 * of c gives "".
	 */
	public static String stripChar(String s, char c) {
		int length = s.length();
		String result = s;

		int start;
		for (start = 0; start < length; ++start) {
			if (s.charAt(start) != c) {
				break;
			}
		}

		if (start == length) {
			result = "";
		} else {
			int end = length;
			while (--end > start) {
				if (s.charAt(end) != c) {
					break;
				}
			}
			result = s.substring(start, end + 1);
		}
		return result;
	}

	/**
	 * Returns the formated {@link Spanned} text (it formats {@link String}s,
	 * but not {@link Spanned}s)
	 *
	 * @param context
	 *            Application context
	 * @param resourceId
	 *            The text resource id
	 * @param formatArgs
	 *            The 'String.format' arguments
	 *
	 * @return The formated text
	 */
	public static Spanned formatStyledTextResource(Context context,
			int resourceId, Object... formatArgs) {
		String s = String.format(context.getString(resourceId), formatArgs); // java.util.Formatter

		// Don't forget to escape your &, <, and > characters when using
		// fromHtml().
		Spanned styledS = Html.fromHtml(s);

		return styledS;
	}

	/**
	 * Formats text with numbered params (e.g. {1}) and interprets html tags
	 * (e.g. <b/>)
	 *
	 * @param context
	 *            to load resources
	 * @param resourceId
	 *            id of the resource
	 * @param formatArgs
	 *            MessageFormat arguments
	 * @return formatted & styled string
	 */
	public static Spanned formatStyledTextResourceWithNumberedParams(
			Context context, int resourceId, Object... formatArgs) {

		String s = MessageFormat.format(context.getString(resourceId),
				formatArgs);

		// Don't forget to escape your &, <, and > characters when using
		// fromHtml().
		Spanned styledS = Html.fromHtml(s);

		return styledS;
	}

	/**
	 * Formats a text message with numbered params (e.g. {1} and {0})
	 *
	 * @param context
	 *            to load resources
	 * @param resourceId
	 *            id of the resource (<b> tags are NOT interpreted)
	 * @param formatArgs
	 *            MessageFormat arguments {0} {1}....
	 * @return formatted string
	 */
	public static String formatTextResourceWithNumberedParams(Context context,
			int resourceId, Object... formatArgs) {

		return MessageFormat.format(context.getString(resourceId), formatArgs);
	}

	/**
	 * Returns the number of bytes in human-readable form. For example,
	 * <i>humanizeBytes(100 * 1024)</i> returns '100 KB'
	 *
	 * @param bytes
	 *            The number of bytes. Can be negative
	 *
	 * @return The humanized number of bytes
	 */
	public static String humanizeBytes(long bytes) {
		// Units step by 1024. For example, 1,536 gives "1.5 KB", 1,048,576 gives "1 MB" and -2,048
		// gives "-2 KB". Below 1024 bytes the count is shown as an integer with "B".
		boolean negative = bytes < 0;
		if (negative) {
			bytes = -bytes;
		}

		String localizedBytes;
		if (bytes < 1024) {
			localizedBytes = String.format("%d B", bytes);
		} else if (bytes < 1048576L) {
			localizedBytes = KB_FORMATTER.get().format(bytes / 1024.0);
		} else if (bytes < 1073741824L) {
			localizedBytes = MB_FORMATTER.get().format(bytes / 1048576.0);
		} else {
			localizedBytes = GB_FORMATTER.get().format(bytes / 1073741824.0);
		}

		// Swaps any '.' for the default locale's decimal separator. None of the patterns uses
		// grouping, so a '.' can only be the decimal point.
		localizedBytes = localizedBytes.replace('.', DecimalFormatSymbols
				.getInstance().getDecimalSeparator()); // localize

		if (negative) {
			localizedBytes = "-" + localizedBytes;
		}

		return localizedBytes;
	}

	/**
	 * Returns a short human-readable version. For example,
	 * <i>humanizeBytesShort(100 * 1024)</i> returns '100 KB'
	 *
	 * @param bytes
	 *            The number of bytes. Can be negative
	 *
	 * @return The humanized number of bytes
	 */
	public static String humanizeBytesShort(long bytes) {
		// Uses the same thresholds as humanizeBytes, but MB and GB keep one decimal instead of
		// two. For example, 1,289,748 bytes gives "1.2 MB" here and "1.23 MB" there.
		boolean negative = bytes < 0;
		if (negative) {
			bytes = -bytes;
		}

		String localizedBytes;
		if (bytes < 1024) {
			localizedBytes = String.format("%d B", bytes);
		} else if (bytes < 1048576L) {
			localizedBytes = KB_FORMATTER.get().format(bytes / 1024.0);
		} else if (bytes < 1073741824L) {
			localizedBytes = MB_FORMATTER_SHORT.get().format(bytes / 1048576.0);
		} else {
			localizedBytes = GB_FORMATTER_SHORT.get().format(bytes / 1073741824.0);
		}

		localizedBytes = localizedBytes.replace('.', DecimalFormatSymbols
				.getInstance().getDecimalSeparator()); // localize

		if (negative) {
			localizedBytes = "-" + localizedBytes;
		}

		return localizedBytes;
	}

	/**
	 * Shortens humanizeBytes output to fit maxWidth characters; flags combine the HB_* bits. For
	 * example, maxWidth 6 with a space and "MB" leaves 3 characters for the number, so "123.45"
	 * becomes "123.5" and then "123". maxWidth must be at least 6.
	 */
	public static String humanizeBytesFitWidth(long bytes, int maxWidth,
			int flags) {
		assert maxWidth >= 6;
		final boolean noSpace = ((flags & Util.HB_NO_SPACE) != 0);
		final boolean shortUnit = ((flags & Util.HB_SHORT_UNIT) != 0);
		final boolean lowercaseUnit = ((flags & Util.HB_LOWERCASE_UNIT) != 0);

		String formatted = Util.humanizeBytes(bytes); // "<number> <unit>"

		// humanizeBytes always puts exactly one space between number and unit, so parts has two
		// entries.
		String[] parts = formatted.split(" ", 2);
		String number = parts[0];
		String unit = parts[1];
		if (shortUnit) {
			// "KB" becomes "K", while "B" stays "B".
			unit = unit.substring(0, 1); // B,K,M,G
		}
		if (lowercaseUnit) {
			unit = unit.toLowerCase();
		}

		// Shorten the number if it doesn't fit
		final int numberMaxLen = maxWidth - (noSpace ? 0 : 1) - unit.length();
		if (number.length() > numberMaxLen) {
			try {
				// The number may already hold the locale's ',' separator, which Double.parseDouble
				// rejects.
				double nd = Double.parseDouble(number.replace(',', '.'));
				number = String.format(Locale.getDefault(), "%.1f", nd);
				if (number.length() > numberMaxLen) {
					number = String.format(Locale.getDefault(), "%.0f", nd);
				}
			} catch (NumberFormatException e) {
				// If parsing fails, the unshortened humanizeBytes text is returned and the flags
				// are ignored.
				return formatted; // Abort no filter
			}
		}

		StringBuffer buf = new StringBuffer(number);
		if (!noSpace) {
			buf.append(' ');
		}
		buf.append(unit);

		formatted = buf.toString().replace('.', DecimalFormatSymbols
				.getInstance().getDecimalSeparator()); // localize

		return formatted;
	}

	/**
	 * Converts the specified number of millis in human-readable form
	 *
	 * @param millis
	 *            The number of millis
	 *
	 * @return The "human-readable" duration (X days, Y hours, Z mins and W
	 *         seconds)
	 */
	public static String humanizeDurationMs(Context context, long millis) {
		long x = millis / 1000;
		int seconds = (int) (x % 60);
		x /= 60;
		int minutes = (int) (x % 60);
		x /= 60;
		int hours = (int) (x % 24);
		int days = (int) (x / 24);

		StringBuffer buf = new StringBuffer();
		if (days > 0) {
			buf.append(days).append(" ").append(durationUnits[days == 1 ? 0 : 1])
					.append(" ");
		}
		if (hours > 0) {
			buf.append(hours).append(" ").append(durationUnits[2]).append(" ");
		}
		if (minutes > 0) {
			buf.append(minutes).append(" ").append(durationUnits[3]).append(" ");
		}
		if (seconds > 0 || buf.length() == 0) {
			buf.append(seconds).append(" ").append(durationUnits[4]);
		}

		return buf.toString();
	}

	/**
	 * Converts the duration in millis to a human-readable form, using days,
	 * hours, mins or secs depending on duration.
	 *
	 * @param context
	 *            Application context
	 * @param millis
	 *            The duration, in milliseconds
	 *
	 * @return The specified duration in a human-readable form (e.g. '2.3 days')
	 */
	public static String humanizeDurationMsShort(Context context, long millis) {
		// durationUnitsShort holds singular and plural pairs in this order: day, days, hour, hours,
		// min, min, sec, secs. It picks the largest unit reaching 1 and shows one decimal with
		// ".0" trimmed. For example, 129,600,000 ms gives "1.5 days" and 5,400,000 ms gives "1.5
		// hours".
		if (durationUnitsShort == null)
		{
			if (durationUnitsShort == null) {
				Log.w(TAG,
						"humanizeDurationMsShort: Unable to load durationUnitsShort resource (null) => English version taken");
				durationUnitsShort = new String[] { "day", "days", "hour", "hours",
						"mn", "mn", "sec", "secs" };
			}
		}

		long secs = millis / 1000;
		float days = secs / (float) SECONDS_PER_DAY;
		String formated;
		if (days >= 1) {
			// The 1.05 bound matches "%.1f" rounding: anything below it prints as "1.0", which is
			// trimmed to "1", so the singular unit is used.
			formated = String.format(
					"%s %s",
					trimTrailingDot0(String.format("%.1f", days)), // Transform "3.0" in "3"
					durationUnitsShort[days < 1.05 ? 0 : 1]);
		} else {
			secs = secs % SECONDS_PER_DAY; // "residual" seconds
			float hours = secs / (float) SECONDS_PER_HOUR;
			if (hours >= 1) {
				formated = String.format(
						"%s %s",
						trimTrailingDot0(String.format("%.1f", hours)),
						durationUnitsShort[hours < 1.05 ? 2 : 3]);
			} else {
				secs = secs % SECONDS_PER_HOUR;
				float mins = secs / (float) SECONDS_PER_MIN;
				if (mins >= 1) {
					formated = String.format(
							"%s %s",
							trimTrailingDot0(String.format("%.1f", mins)),
							durationUnitsShort[mins < 1.05 ? 4 : 5]);
				} else {
					secs = secs % SECONDS_PER_MIN;
					// Under a minute the count is whole seconds, and 0 and 1 both take the
					// singular unit.
					formated = String.format(
							"%d %s",
							secs,
							durationUnitsShort[secs < 1.05 ? 6 : 7]);
				}
			}
		}

		return formated;
	}

	/**
	 * String.format("%.1f") uses the default locale, which may write "2,0", so both separators are
	 * trimmed.
	 */
	private static String trimTrailingDot0(String floatStr) { // 2.0h => 2h
		return (floatStr.endsWith(".0") || floatStr.endsWith(",0")) ? floatStr
				.substring(0, floatStr.length() - 2) : floatStr;
	}

	/**
	 * @return a Google Play license
	 */
	public static G3wLicense getLicense() {
		return new G3wLicense(G3wLicense.LicenseType.GOOGLE_PLAY);
	}

	/** @return The app's version name, or "" if not found */
	public static String getVersionName(Context context) {
		String version = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	public static String getSimplifiedVersionName(Context context) {
		return simplifyVersionName(getVersionName(context));
	}

	private static String simplifyVersionName(String v) {
		Matcher matcher = RE_VERSION_NAME.matcher(v);
		if (!matcher.matches()) {
			// getVersionName returns "" when the package is not found, which does not match and so
			// throws here too.
			throw new G3WatchdogException(TAG, CANNOT_PARSE_VERSION, v);
		}
		return String.format("%s.%s.%s", matcher.group(1), matcher.group(2),
				matcher.group(3));
	}

	/**
	 * Returns a negative, zero or positive value like compareTo. Plain string order would put
	 * "1.9" after "1.10"; the normalized form avoids that. With compareExtraSuffix false,
	 * "1.3.5-beta" and "1.3.5" compare equal. Throws G3WatchdogException when either name does not
	 * match RE_VERSION_NAME.
	 */
	public static int compareVersionNames(String v1, String v2,
			boolean compareExtraSuffix) {
		String vnorm1 = getNormalizedVersionNameForCompare(v1,
				compareExtraSuffix);
		String vnorm2 = getNormalizedVersionNameForCompare(v2,
				compareExtraSuffix);
		return vnorm1.compareTo(vnorm2);
	}

	public static int compareVersionNames(String v1, String v2) {
		return compareVersionNames(v1, v2, true);
	}

	public static int compareVersionNamesNoStateSuffix(String v1, String v2) {
		return compareVersionNames(v1, v2, false);
	}

	/**
	 * Builds a string whose plain compareTo order matches version order. Each number is
	 * zero-padded to three digits and the known state words are mapped to letters. For example,
	 * "1.10.0" gives "001.010.000-Z" and "1.9.2-beta" gives "001.009.002-C". The order holds only
	 * while each number is at most 999. The "_..." group is never used.
	 */
	private static String getNormalizedVersionNameForCompare(String v,
			boolean includeStateSuffix) { // Normalized form: xxx.xxx.xxx-Z
		Matcher matcher = RE_VERSION_NAME.matcher(v);
		if (!matcher.matches()) {
			throw new G3WatchdogException(TAG, CANNOT_PARSE_VERSION, v);
		}

		long x, y, z;
		String stateSuffix;

		try {
			x = Long.valueOf(matcher.group(1));
			y = Long.valueOf(matcher.group(2));
			z = Long.valueOf(matcher.group(3));

			if (!includeStateSuffix) {
				stateSuffix = "";
			} else {
				stateSuffix = matcher.group(4);

				if (stateSuffix != null) {
					// The replacements are case-sensitive, so only lowercase state words are
					// remapped.
					stateSuffix = stateSuffix.replace("dev", "A")
							.replace("alpha", "B").replace("beta", "C")
							.replace("rc", "D");
				} else {
					// A name with no state suffix gets "-Z" so it sorts after its pre-releases,
					// whose mapped suffixes start with "-A" to "-D". For example, "-C" (beta)
					// sorts before "-Z".
					stateSuffix = "-Z";
				}
			}
		} catch (NumberFormatException e) {
			throw new G3WatchdogException(e, TAG, CANNOT_PARSE_VERSION, v);
		}

		return String.format("%03d.%03d.%03d%s", x, y, z, stateSuffix);
	}

	/**
	 * Computes the beginning of the month for the given {@link Calendar}
	 *
	 * @param cal
	 *            {@link Calendar}
	 *
	 * @return (Copy of the given calendar) whose date corresponds to the begin
	 *         of the month with hour of day and time to 0
	 */
	public static Calendar getStartOfMonthDate(Calendar cal) {
		Calendar date = getStartOfDayDate(cal);
		// set(y, m, 1) leaves the zeroed time from getStartOfDayDate untouched.
		date.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1); // Set
																		// day
																		// of
																		// month
																		// to
																		// begin
																		// of
																		// month

		return date;
	}

	/** @see {@link #getStartOfMonthDate(Calendar)} */
	public static Calendar getStartOfThisMonthDate(TimeZone timezone) {
		return getStartOfMonthDate(Calendar.getInstance(timezone));
	}

	/** @see {@link #getStartOfMonthDate(Calendar)} */
	public static Calendar getStartOfThisMonthDate() {
		return getStartOfMonthDate(Calendar.getInstance());
	}

	/**
	 * Whether or not the two specified {@link Calendar} instances are the same
	 * month
	 *
	 * @param date1
	 *            1st date
	 * @param date2
	 *            2nd date
	 *
	 * @return whether or not the two specified {@link Calendar} instances are
	 *         the same month
	 */
	public static boolean sameMonth(Calendar date1, Calendar date2) {
		// Calendar.equals also compares time zone and calendar settings, so both dates should
		// share a zone.
		return getStartOfMonthDate(date1).equals(getStartOfMonthDate(date2));
	}

	/**
	 * Computes the week's date for the given {@link Calendar} based on the
	 * first day of week.
	 *
	 * @param cal
	 *            {@link Calendar}
	 *
	 * @return The start of the week (at 00h00) for the given date
	 */
	public static Calendar getStartOfWeekDate(Calendar cal) {
		// The day offset is kept in -6..0, so the result is never after cal. For example, with
		// Monday first and cal on a Sunday, 2 - 1 = 1 becomes -6, giving the previous Monday.
		int daysToFirstDayOfWeek = getFirstDayOfWeek() - cal.get(Calendar.DAY_OF_WEEK);
		if (daysToFirstDayOfWeek > 0) {
			daysToFirstDayOfWeek -= 7;
		}

		Calendar date = getStartOfDayDate(cal);
		date.add(Calendar.DAY_OF_MONTH, daysToFirstDayOfWeek);
		return date;
	}

	/**
	 * Returns the start of the current week for the given timezone
	 *
	 * @param timezone
	 *            The {@link TimeZone} for which the date must be returned
	 *
	 * @return The date of the beginning of the week (i.e. based on the week's
	 *         first day)
	 *
	 * @see {@link #getStartOfWeekDate(Calendar)}
	 */
	public static Calendar getStartOfThisWeekDate(TimeZone timezone) {
		return getStartOfWeekDate(Calendar.getInstance(timezone));
	}

	public static Calendar getStartOfThisWeekDate() {
		return getStartOfWeekDate(Calendar.getInstance());
	}

	/**
	 * Whether or not the two specified {@link Calendar} instances are the same
	 * week
	 *
	 * @param date1
	 *            1st date
	 * @param date2
	 *            2nd date
	 *
	 * @return whether or not the two specified {@link Calendar} instances are
	 *         the same week
	 */
	public static boolean sameWeek(Calendar date1, Calendar date2) {
		// Calendar.equals also compares time zone and calendar settings, so both dates should
		// share a zone.
		return getStartOfWeekDate(date1).equals(getStartOfWeekDate(date2));
	}

	/**
	 * Returns the (default) first day of week for the default locale
	 *
	 * @return first day of week for the default locale
	 */
	public static int getFirstDayOfWeekForDefaultLocale() {
		Locale locale = Locale.getDefault();
		Calendar cal = Calendar.getInstance(locale);
		int day = cal.getFirstDayOfWeek();

		String country = locale.getCountry();

		if (country.equals("DK") || country.equals("SE")) {
			// Weeks start on Monday in Denmark and Sweden
			day = Calendar.MONDAY;
		}

		return day;
	}

	public static int getFirstDayOfWeek() {
		// -1 means onFirstDayOfWeekChanged was never called. The default locale's value is then
		// cached and logged.
		if (firstDayOfWeekCache == -1)
		{ // not initialized yet
			firstDayOfWeekCache = getFirstDayOfWeekForDefaultLocale();
			Log.e(TAG,
					String.format(
							"getFirstDayOfWeek: firstDayOfWeekCache unitialized => take default(%d) for current locale",
							firstDayOfWeekCache));
		}

		return firstDayOfWeekCache;
	}

	public static synchronized Object getFirstDayOfWeekName() {
		// Cleared by onLocaleChanged so the names follow currentLocale.
		if (weekdayNamesCache == null) {
			DateFormatSymbols dfs = new DateFormatSymbols(currentLocale);
			weekdayNamesCache = dfs.getWeekdays();
		}

		String[] weekdays = weekdayNamesCache;

		// getWeekdays() is indexed by the Calendar day constants 1..7, and index 0 is unused.
		String dayName = weekdays[getFirstDayOfWeek()];

		return dayName;
	}

	public static boolean isWeekEndDay(Calendar cal) {
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
	}

	/**
	 * Computes the beginning of the day for the given {@link Calendar}
	 *
	 * @param cal
	 *            {@link Calendar}
	 *
	 * @return Calendar (copy of the given calendar) whose date corresponds
	 *         exactly to the begin of the day (00:00)
	 */
	public static Calendar getStartOfDayDate(Calendar cal) {
		Calendar date = (Calendar) cal.clone();
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);

		return date;
	}

	/**
	 * Returns the date's beginning of the day
	 *
	 * @param timeMs
	 *            Time in millis since epoch
	 *
	 * @return The beginning of the day
	 */
	public static long getStartOfDayDateMs(long timeMs) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMs);
		cal = getStartOfDayDate(cal);

		return cal.getTimeInMillis();
	}

	/** @see {@link #getStartOfDayDate(Calendar)} */
	public static Calendar getTodayAt00h00(TimeZone timezone) {
		Calendar cal = Calendar.getInstance(timezone);
		return getStartOfDayDate(cal);
	}

	/** @see {@link #getStartOfDayDate(Calendar)} */
	public static Calendar getTodayAt00h00() {
		return getTodayAt00h00(TimeZone.getDefault());
	}

	/**
	 * Returns The current day '00h' in ms
	 *
	 * @return The current day 00h in ms
	 */
	public static long getTodayAt00h00Ms() {
		return getTodayAt00h00().getTimeInMillis();
	}

	/**
	 * Computes the end of the day for the given {@link Calendar}
	 *
	 * @param cal
	 *            {@link Calendar}
	 *
	 * @return The start of the next day (at 00h00)
	 */
	public static Calendar getEndOfDayDate(Calendar cal) {
		// Returns the next day's 00:00, an exclusive end bound.
		Calendar todayAt00H00 = getStartOfDayDate(cal); // Day +1 at
														// 00h00
		todayAt00H00.add(Calendar.DATE, 1);
		return todayAt00H00;
	}

	/**
	 * Returns the date's end of the day in millis since epoch
	 *
	 * @param timeMs
	 *            Time in milliseconds since epoch
	 * @return The time's day end of the day in millis
	 *
	 * @see {@link #getEndOfDayDate(Calendar)}
	 */
	public static long getEndOfDayDateMs(long timeMs) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMs);
		// HOUR_OF_DAY 24 rolls over to 00:00 of the next day because Calendar is lenient by
		// default. The result is the exclusive end of the day in the default zone.
		cal.set(Calendar.HOUR_OF_DAY, 24);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTimeInMillis();
	}

	/**
	 * @see {@link #getEndOfDayDate(Calendar)}
	 */
	public static Calendar getTonightAt24h00(TimeZone timezone) {
		return getEndOfDayDate(Calendar.getInstance(timezone));
	}

	public static Calendar getTonightAt24h00() {
		return getTonightAt24h00(TimeZone.getDefault());
	}

	/** @see {@link #getTonightAt24h00()} */
	public static long getTonightAt24h00Ms() {
		return getTonightAt24h00().getTimeInMillis();
	}

	/**
	 * Compares two dates
	 *
	 * @param date1
	 *            First date
	 * @param date2
	 *            Second date
	 *
	 * @return whether or not the two dates are the same
	 */
	public static boolean sameDay(Calendar date1, Calendar date2) {
		// Only the instants are compared, by the days of the default time zone; the calendars'
		// time zones are not used.
		return sameDay(date1.getTimeInMillis(), date2.getTimeInMillis());
	}

	/**
	 * Compares two dates in millis
	 *
	 * @param date1Ms
	 *            First date in millis
	 * @param date2Ms
	 *            Second date in millis
	 *
	 * @return whether or not the two dates are the same
	 */
	public static boolean sameDay(long date1Ms, long date2Ms) {
		// Days are cut at local midnight, in the default time zone.
		long date1At0000Ms = getStartOfDayDateMs(date1Ms);
		long date2At0000Ms = getStartOfDayDateMs(date2Ms);
		return date1At0000Ms == date2At0000Ms;
	}

	/**
	 * @param date
	 *            The date to transform (its time is not taken into account)
	 * @param monthlyStartDay
	 *            The day of the month of the date that should be returned
	 * @return The start (at 00h00) of the monthly plan containing the date
	 */
	public static Calendar getStartOfMonthlyPlanDate(Calendar date,
			final int monthlyStartDay) {
		Calendar dateAt00 = getStartOfDayDate(date);

		// For example, with monthlyStartDay 15, March 10 gives February 15 and March 20 gives
		// March 15. The month is moved back before the day is set. A start day past the end of a
		// month falls on its last day: with 30, March 5 gives February 28 (or 29).
		if (dateAt00.get(Calendar.DAY_OF_MONTH) < Math.min(monthlyStartDay, dateAt00.getActualMaximum(Calendar.DAY_OF_MONTH))) {
			dateAt00.add(Calendar.MONTH, -1); // The beginning will be the
												// prior one
		}

		dateAt00.set(Calendar.DAY_OF_MONTH, Math.min(monthlyStartDay, dateAt00.getActualMaximum(Calendar.DAY_OF_MONTH))); // Set
																// to
																// the
																// monthly
																// start
																// day
		return dateAt00;
	}

	public static Calendar getCalendarFromTimeInMillis(long timeInMillis,
			TimeZone timezone) {
		final Calendar result = Calendar.getInstance(timezone);
		result.setTimeInMillis(timeInMillis);
		return result;
	}

	public static Calendar getCalendarFromTimeInMillis(long timeInMillis) {
		return getCalendarFromTimeInMillis(timeInMillis, TimeZone.getDefault());
	}

	/**
	 * Utility function to determine if device uses 12h or 24h time display.
	 * @return true for 24h time display, false for AM/PM time.
	 */
	public static boolean uses24hTime() {
		String formattedTime = formatTimeShort(new Date(), TimeZone.getDefault());
		// Judged only from an "AM" or "PM" suffix in the current locale's short time format; any
		// other marker counts as 24h.
		return !(formattedTime.endsWith("AM") || formattedTime.endsWith("PM"));
	}

	/**
	 * setTimeZone changes the shared per-thread formatter, so every call sets the zone from its
	 * own calendar first.
	 */
	public static synchronized String formatDateShort(Calendar cal) {
		DateFormat f = dateFormatShort.get();
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	public static synchronized String formatDateTimeShort(Calendar cal) {
		DateFormat f = dateTimeFormatShort.get();
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	public static synchronized String formatDateTimeShort(long timeInMillis) {
		Calendar cal = getCalendarFromTimeInMillis(timeInMillis);
		return formatDateTimeShort(cal);
	}

	public static synchronized String formatDateMedium(Calendar cal) {
		DateFormat f = dateFormatMedium.get();
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	public static synchronized String formatDateTimeMedium(Calendar cal) {
		DateFormat f = dateTimeFormatMedium.get();
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	public static synchronized String formatDateTimeMedium(long timeInMillis, TimeZone timeZone) {
		Calendar cal = getCalendarFromTimeInMillis(timeInMillis, timeZone);
		return formatDateTimeMedium(cal);
	}

	public static synchronized String formatDateLong(Calendar cal) {
		DateFormat f = dateFormatLong.get();
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	public static synchronized String formatDateFull(Calendar cal) {
		DateFormat f = dateFormatFull.get();
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	public static synchronized String formatDateMediumTimeLong(Calendar cal) {
		DateFormat f = dateTimeFormatMediumLong.get();
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	public static synchronized String formatDateLongTimeLong(Calendar cal) {
		DateFormat f = dateTimeFormatLongLong.get();
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	public static synchronized String formatDateLongTimeShort(Calendar cal) {
		DateFormat f = dateTimeFormatLongShort.get();
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	public static String formatTimeShort(Calendar cal) { // time only
		DateFormat df = DateFormat.getTimeInstance(
				DateFormat.SHORT, Util.getCurrentLocale());
		df.setTimeZone(cal.getTimeZone());

		return df.format(cal.getTime());
	}

	public static String formatTimeShort(Date date, TimeZone timeZone) {
		DateFormat df = DateFormat.getTimeInstance(
				DateFormat.SHORT, Util.getCurrentLocale());
		df.setTimeZone(timeZone);

		return df.format(date);
	}

	/**
	 * The date is today's in timeZone; only the hour and the zero minute show in the output.
	 */
	public static String formatHourShort(int hour, TimeZone timeZone) {
		Calendar cal = Calendar.getInstance(timeZone);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, 0);
		return formatTimeShort(cal);
	}

	/**
	 * Formats the calendar as "d MMM yyyy", optionally followed by the time
	 * ("kk:mm:ss")
	 *
	 * @param cal Calendar
	 * @param withTimePart true to append the time part
	 * @return e.g. "5 Jun 2003" or "5 Jun 2003 18:35:43"
	 */
	public static String getCalendarAsStr(Calendar cal, boolean withTimePart) {
		return (String) android.text.format.DateFormat.format(withTimePart?"d MMM yyyy kk:mm:ss":"d MMM yyyy", cal);
	}

	/**
	 * @param cal Calendar date,
	 * @see #getCalendarAsStr(Calendar, boolean)
	 * @return by default without the time part
	 */
	public static String getCalendarAsStr(Calendar cal) {
		return getCalendarAsStr(cal, false);
	}

	public static String formatIso8601DateTimeString(long dateTimeMs, TimeZone timeZone) {
		SimpleDateFormat f = iso8601DateTimeFormat.get();
		f.setTimeZone(timeZone);
		return f.format(dateTimeMs);
	}

	public static String formatIso8601DateTimeString(Calendar cal) {
		return formatIso8601DateTimeString(cal.getTimeInMillis(), cal.getTimeZone());
	}

	public static String formatIso8601DateString(long dateTimeMs, TimeZone timeZone) {
		SimpleDateFormat f = iso8601DateFormat.get();
		f.setTimeZone(timeZone);
		return f.format(dateTimeMs);
	}

	public static String formatIso8601DateString(Calendar cal) {
		return formatIso8601DateString(cal.getTimeInMillis(), cal.getTimeZone());
	}

	public static Date parseIso8601DateTimeString(String dateStr, TimeZone timeZone) { // 2011-05-07T08:00:00.000
																						// or
																						// 2011-05-07
		SimpleDateFormat f = iso8601DateTimeFormat.get();
		f.setTimeZone(timeZone);

		Date date;

		try {
			// Try date-time part
			date = f.parse(dateStr);
		} catch (ParseException e) {
			// Try date part (sets time to 0:00)
			try {
				// Retries the string as a date only by appending DEFAULT_ISO8601_TIME, which gives
				// midnight in timeZone.
				date = f.parse(dateStr + DEFAULT_ISO8601_TIME);
			} catch (ParseException e1) {
				throw new G3WatchdogException(G3WatchdogException.NO_LOG,
						"Invalid ISO8601 date ('%s')", dateStr);
			}
		}

		return date;
	}

	public static Calendar parseIso8601DateTimeStringToCal(String dateStr, TimeZone timeZone) {
		// The instant is read in timeZone, but the returned Calendar uses the default zone.
		return getCalendarFromTimeInMillis(parseIso8601DateTimeStringToMs(dateStr, timeZone));
	}

	public static long parseIso8601DateTimeStringToMs(String dateStr, TimeZone timeZone) {
		return parseIso8601DateTimeString(dateStr, timeZone).getTime();
	}

	/**
	 * Formats a duration (in ms), in the following format (ISO 8601) : P{n}DT{n}H{n}M{n}S
	 *
	 * @param durationMs
	 *            duration (in ms)
	 *
	 * @return The resulting ISO8601 duration string
	 */
	public static String formatIso8601DurationString(long durationMs) {
		// The output always has the 'T' and the seconds part, drops milliseconds and never uses
		// months or years. For example, 90,061,500 ms gives "P1DT1H1M1S" and 0 gives "PT0S".
		// parseIso8601DurationStringToMs reads it back as the same value truncated to whole
		// seconds.
		StringBuffer buf = new StringBuffer();
		if (durationMs < 0) {
			buf.append('-');
			durationMs = -durationMs;
		}
		buf.append('P');

		long x = durationMs / 1000;
		int seconds = (int) (x % 60);
		x /= 60;
		int minutes = (int) (x % 60);
		x /= 60;
		int hours = (int) (x % 24);
		int days = (int) (x / 24);

		if (days > 0) {
			buf.append(days).append('D');
		}

		buf.append('T');
		if (hours > 0) {
			buf.append(hours).append('H');
		}
		if (minutes > 0) {
			buf.append(minutes).append('M');
		}
		buf.append(seconds).append('S');

		return buf.toString();
	}

	/**
	 * Parses duration (i.e. ISO8601 durations) with an optional leading sign.
	 * Only the [D,H,M,S] parts are taken into account
	 *
	 * @param durationStr
	 *            Duration string
	 *
	 * @return The duration, in milliseconds
	 */
	public static long parseIso8601DurationStringToMs(String durationStr) {
		// Reads an optional sign, then 'P', then number and letter pairs. 'T' is accepted between
		// any pairs and ignored, 'M' always means minutes, and only D, H, M and S are known, so
		// years, weeks and fractions throw. For example, "-P1DT12H" gives -(86,400,000 +
		// 43,200,000) = -129,600,000. "P" alone yields 0, while an empty string or one ending in
		// digits throws. Sums are not range-checked.
		long duration = 0;

		final char PREFIX = 'P';
		final char DURATION_TIME_SEPARATOR = 'T';

		boolean negative = false;
		long value = 0;
		String MSG_INVALID_DURATION = "Duration string (%s) must start with 'P'";
		final int IDX_SIGN = 0;
		final int IDX_PREFIX = 1;
		final int IDX_NUMERIC_PART = 2;
		final int IDX_CODE_PART = 3;
		int state = IDX_SIGN; // -P1DT12H
		for (int i = 0; i < durationStr.length(); ++i) {
			char c = durationStr.charAt(i);

			switch (state) {
			case IDX_SIGN:
				if (c == '-' || c == '+') {
					// Optional sign (+|-) before the prefix
					negative = (c == '-');
					state = IDX_PREFIX;
					break;
				}
				// No sign: the prefix is expected
				if (c != PREFIX) {
					throw new G3WatchdogException(G3WatchdogException.NO_LOG,
							MSG_INVALID_DURATION, durationStr);
				}
				state = IDX_NUMERIC_PART;
				break;

			case IDX_PREFIX:
				if (c != PREFIX) {
					throw new G3WatchdogException(G3WatchdogException.NO_LOG,
							MSG_INVALID_DURATION, durationStr);
				}
				state = IDX_NUMERIC_PART;
				break;

			case IDX_NUMERIC_PART:
				if (Character.isDigit(c)) {
					// First digit of a new number; later digits accumulate in the code state.
					// value restarts here, so each unit uses only its own digits.
					value = Character.digit(c, 10);
					state = IDX_CODE_PART;
					break;
				} else if (c != DURATION_TIME_SEPARATOR) {
					// Duration-Time separator
					throw new G3WatchdogException(G3WatchdogException.NO_LOG,
							"Numeric char expected in duration string '%s' at position %d",
							durationStr, i);
				}

				break;

			case IDX_CODE_PART:
				if (Character.isDigit(c)) { // 3D12S
					value = value * 10 + Character.digit(c, 10);
				} else {
					switch (c) {
					case 'D':
						duration += value * MS_PER_DAY;
						break;

					case 'H':
						duration += value * MS_PER_HOUR;
						break;

					case 'M':
						duration += value * MS_PER_MIN;
						break;

					case 'S':
						duration += value * 1000;
						break;

					default:
						throw new G3WatchdogException(
								G3WatchdogException.NO_LOG,
								"D,H,M,or S expected in duration string '%s' at position %d",
								durationStr, i);
					}

					state = IDX_NUMERIC_PART;
				}
				break;

			default:
				break;
			}
		}

		// Parsing may only stop right after 'P', 'T' or a unit letter. Stopping inside a number or
		// before 'P' means the string was cut short.
		if (state != IDX_NUMERIC_PART) {
			throw new G3WatchdogException(G3WatchdogException.NO_LOG,
					"Unexpected EOL in duration string '%s'", durationStr);
		}

		if (negative) {
			duration = -duration;
		}

		return duration;
	}

	/**
	 * Stringifies an Object array
	 *
	 * @param objects
	 *            The objects to stringify
	 *
	 *
	 * @return The objects stringified
	 */
	public static String objArrayToString(Object[] objects) {
		String result;
		if (objects == null) {
			result = "null";
		} else {
			String str = Arrays.toString(objects);
			// Drops the brackets of Arrays.toString: {1, 2} gives "1, 2" and an empty array gives
			// "".
			result = str.substring(1, str.length() - 1);
		}
		return result;
	}

	public static String objListToString(List<?> objects) {
		String result;
		if (objects == null) {
			result = "null";
		} else {
			String str = objects.toString();
			// Drops the brackets of List.toString, so an empty list gives "".
			result = str.substring(1, str.length() - 1);
		}
		return result;
	}

	public static String intArrayToString(int[] ids) {
		StringBuffer buf = new StringBuffer();
		for (int id : ids) {
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append(Integer.toString(id));
		}
		return buf.toString();
	}

	/**
	 * Parses a string with the current locale (e.g.
	 * <b>parseFloat</b>("1.2") in French Locale fails because it uses the
	 * French separator ',' by default) Float.valueOf accepts only non localized
	 * representation of floats ('.' separator) => use this method to parse
	 * "locale" floats
	 *
	 * @param s
	 *            String to parse
	 *
	 * @throws NumberFormatException Thrown if the string cannot be parsed
	 * @return Parsed float
	 */
	public static float parseFloat(String s) {
		try {
			// NumberFormat.parse reads the longest valid prefix, so trailing text is ignored.
			// Failures are rethrown as NumberFormatException, like Float.parseFloat.
			return numberFormat.get().parse(s).floatValue();
		} catch (ParseException e) {
			throw new NumberFormatException(e.getMessage());
		}
	}

	/**
	 * Parses a string with the current locale (e.g.
	 * <b>parseDouble</b>("1.2") in French Locale fails because it uses the
	 * French separator ',' by default) Double.valueOf accepts only non localized
	 * representation of doubles ('.' separator) => use this method to parse
	 * "locale" double
	 *
	 * @param s
	 *            String to parse
	 * @throws NumberFormatException Thrown if the string cannot be parsed
	 * @return Parsed double
	 */
	public static double parseDouble(String s) {
		try {
			// NumberFormat.parse reads the longest valid prefix, so trailing text is ignored.
			// Failures are rethrown as NumberFormatException, like Double.parseDouble.
			return numberFormat.get().parse(s).doubleValue();
		} catch (ParseException e) {
			throw new NumberFormatException(e.getMessage());
		}
	}

	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer, true);
		throwable.printStackTrace(printWriter);
		return writer.getBuffer().toString();
	}

	/**
	 * Gets the list of supported language codes that are available on the
	 * system, in the order of the system's locales and without duplicates
	 *
	 * @return The list of language codes (e.g. [en, fr, pt-BR, zh-CN])
	 */
	public synchronized static String[] getSupportedLanguageCodes() {
		if (supportedLanguages == null) {
			List<String> supportedLanguagesList = new ArrayList<String>();
			// The list is sorted below for binarySearch, so entries can be added in any order.
			// Both "he" and "iw" appear because Locale.getLanguage() may report the older code.
			final String[] G3W_SUPPORTED_LANGUAGES = {
					"bg", "ca", "cs", "da", "de", "el-GR", "en", "es", "fr",
					"he", "hi", "hr", "hu", "in", "it", "iw", "ja", "ko", "lt",
					"lv", "mr", "nb", "nl", "pl", "pt-BR", "pt-PT", "ro", "ru",
					"si-LK", "sk", "sl", "sr", "sv", "tr", "uk", "zh-CN",
					"zh-TW", };

			Arrays.sort(G3W_SUPPORTED_LANGUAGES); // required for binarySearch

			Map<String, Object> languageCodes = new HashMap<String, Object>();
			Locale[] availableLocales = Locale.getAvailableLocales();

			List<Locale> locales = new ArrayList<Locale>();
			// si-LK is added first, ahead of the system's list, so it is offered even when it is
			// not among the available locales.
			locales.add(new Locale("si", "LK"));
			final int length = availableLocales.length;
			for (int i = 0; i < length; ++i) {
				Locale locale = availableLocales[i];
				locales.add(locale);
			}

			for (Locale locale : locales) {
				String systemSupportedLanguageCode = getLanguageCodeForLocale(locale);
				// The map records every code already seen, so each code is kept once, in order of
				// first appearance.
				if (!languageCodes.containsKey(systemSupportedLanguageCode)) {
					if (Arrays.binarySearch(G3W_SUPPORTED_LANGUAGES,
							systemSupportedLanguageCode) >= 0) {
						supportedLanguagesList.add(systemSupportedLanguageCode);

					}
					languageCodes.put(systemSupportedLanguageCode, null);
				}
			}

			supportedLanguages = new String[supportedLanguagesList.size()];
			supportedLanguages = supportedLanguagesList
					.toArray(supportedLanguages);

		}

		return supportedLanguages;
	}

	/**
	 * Names are sorted in natural order, which the binarySearch in
	 * getSupportedLanguageNameIndexForLanguageCode relies on. This also fills langNameToCodeMap,
	 * which the lookups by name and by index need.
	 */
	public synchronized static String[] getSupportedLanguageNames() {
		if (languageNames == null) {
			List<String> languageNameList = new ArrayList<String>();
			langNameToCodeMap = new Hashtable<String, String>();
			final String[] supportedLanguageCodes = getSupportedLanguageCodes();
			for (String languageCode : supportedLanguageCodes) {
				String languageName = getLanguageNameForCode(languageCode);
				languageNameList.add(languageName);
				langNameToCodeMap.put(languageName, languageCode);
			}

			Collections.sort(languageNameList);
			languageNames = new String[languageNameList.size()];
			languageNames = languageNameList.toArray(languageNames);

		}
		return languageNames;
	}

	public static String getSupportedLanguageCodeForName(String languageName) {
		return langNameToCodeMap.get(languageName);
	}

	/**
	 * @param languageCode
	 *            The ISO language code
	 * @return The index (of languageNames, languageCodes) or -1
	 */
	public static int getSupportedLanguageNameIndexForLanguageCode(
			String languageCode) {
		String langNameForCode = getLanguageNameForCode(languageCode);
		int idx = Arrays.binarySearch(languageNames, langNameForCode);
		if (idx < 0)
		{ // Retry without the part in parentheses, e.g.
			// "French (France)" => "French"
			langNameForCode = langNameForCode.replaceAll("\\([^\\(]*\\)", "") // Strip
																				// country
																				// or
																				// lang
					.trim();
			idx = Arrays.binarySearch(languageNames, langNameForCode);
		}
		if (idx < 0) {
			// Turns binarySearch's negative insertion point into -1.
			idx = -1;
		}
		return idx;
	}

	public static String getSupportedLanguageCodeForIndexInLanguageNames(
			int index) {
		String languageName = languageNames[index];
		return langNameToCodeMap.get(languageName);
	}

	/**
	 * @param languageCode
	 *            Language code (e.g. <b>en-US</b> for
	 *            English/UnitedStates)
	 * @return E.g. English (United States)
	 */
	public static String getLanguageNameForCode(String languageCode) {
		Locale locale = getLocaleForLanguageCode(languageCode);
		String languageName = locale.getDisplayLanguage(locale);
		languageName = capitalize(languageName, locale);

		if (languageCode.length() > 2) { // Add country name
			String countryName = locale.getDisplayCountry(locale);
			if (countryName.length() > 0) {
				languageName = String.format("%s (%s)", languageName,
						countryName);
				return languageName;
			}
		}

		// "he" and "iw" would show the same name. Adding the code keeps the names distinct, since
		// langNameToCodeMap is keyed by name.
		if (languageCode.equals("he") || languageCode.equals("iw")) { // Add
																		// the
																		// code
			languageName = String.format("%s (%s)", languageName, languageCode);
		}
		return languageName;
	}

	/**
	 * @param locale
	 *            The locale
	 * @return E.g. en || en-US
	 */
	public static String getLanguageCodeForLocale(Locale locale) {
		StringBuffer buf = new StringBuffer(locale.getLanguage());
		String country = locale.getCountry();
		if (country.length() > 0) {
			// The "HANS" and "HANT" countries are mapped to CN and TW so they match "zh-CN" and
			// "zh-TW".
			if (country.equals("HANS")) {
				country = "CN";
			} else if (country.equals("HANT")) {
				country = "TW";
			}
			buf.append('-').append(country);
		}
		String langCode = buf.toString();
		return langCode;
	}

	/**
	 * @param context Context
	 * @return E.g. en || en-US
	 */
	public static String getCurrentLanguageCode(Context context) {

		// Falls back to the default locale, then to Locale.US, when the configuration has none.
		Locale currentLocale = context.getResources().getConfiguration().locale;
		if (currentLocale == null) {
			Locale defaultLocale = Locale.getDefault();
			if (defaultLocale == null) {
				defaultLocale = Locale.US;
			}
			Log.w(TAG,
					String.format("Current locale is null => assume %s",
							defaultLocale));
			currentLocale = defaultLocale;
		}
		return Util.getLanguageCodeForLocale(currentLocale);
	}

	/**
	 * @param languageCode
	 *            E.g. en-US or en
	 * @return E.g. Locale.US = new Locale("en", "US").
	 */
	public static Locale getLocaleForLanguageCode(String languageCode) {
		// Accepts only "xx" or "xx-YY", as the asserts state; "pt-BR" gives new Locale("pt",
		// "BR").
		Locale locale;
		final int length = languageCode.length();
		if (length > 2) {
			assert languageCode.charAt(2) == '-' && length == 5;
			locale = new Locale(languageCode.substring(0, 2),
					languageCode.substring(3));
		} else {
			assert length == 2;
			locale = new Locale(languageCode);
		}
		return locale;
	}

	/**
	 * Sets the locale of the app
	 *
	 * @param context Context
	 * @param languageCode Language code (e.g. en-US)
	 */
	public static void setLocaleForApp(Context context, String languageCode) {
		// Changes the JVM default locale as well as the resources' locale. systemLocale keeps the
		// locale captured at class load.
		Locale locale = getLocaleForLanguageCode(languageCode);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());

		onLocaleChanged(locale); // Cached values, formatter etc.
	}

	/**
	 * Returns the localized names of the possible first days of week
	 * (Saturday, Sunday, Monday) for the current locale
	 *
	 * @return An array of localized week days
	 */
	public static String[] getFirstDayOfWeekNames() {
		return getFirstDayOfWeekNames(currentLocale);
	}

	/**
	 * Returns the localized names of the possible first days of week
	 * (Saturday, Sunday, Monday) for the given locale
	 *
	 * @return An array of localized week days
	 */
	public static String[] getFirstDayOfWeekNames(Locale locale) {
		DateFormatSymbols dfs = new DateFormatSymbols(locale);
		String[] weekdays = dfs.getWeekdays();

		String[] firstDayOfWeekNames = new String[firstDayOfWeekCodes.length];
		for (int i = 0; i < Util.firstDayOfWeekCodes.length; ++i) {
			// getWeekdays() is indexed by the Calendar day constants, so firstDayOfWeekCodes can
			// index it directly. Option index i here matches firstDayOfWeekCodes[i].
			firstDayOfWeekNames[i] = weekdays[firstDayOfWeekCodes[i]];
		}

		return firstDayOfWeekNames;
	}

	/**
	 * Returns the Option index corresponding to the given firstDayOfWeekCode
	 *
	 * @param firstDayOfWeekCode The Calendar day of week
	 * @return The Option index corresponding to the given firstDayOfWeekCode,
	 *         or -1 if not found
	 */
	public static int getIndexOfNameForFirstDayOfWeekCode(int firstDayOfWeekCode) {
		for (int i = 0; i < firstDayOfWeekCodes.length; ++i) {
			if (firstDayOfWeekCode == firstDayOfWeekCodes[i]) {
				return i;
			}
		}
		return -1; // In case it does not exists
	}

	/**
	 * Returns the Java firstDayOfWeek code for option index
	 *
	 * @param index
	 *
	 * @return e.g. Calendar.MONDAY
	 */
	public static int getFirstDayOfWeekCodeForIndex(int index) {
		// index must be 0..2, in the order of getFirstDayOfWeekNames.
		return firstDayOfWeekCodes[index];
	}

	/**
	 * Computes SHA1 Digest of an arbitrary UTF-8 String with a salt
	 *
	 * @param content
	 *            String to digest
	 * @param salt
	 *            a salt
	 * @return The 20 byte digest
	 * @throws G3WatchdogException If the digest cannot be computed
	 */
	public static byte[] computeSha1Digest(String content, String salt) {
		// Content is hashed as UTF-8 and then the salt in the platform default charset;
		// checkSha1Digest relies on this same order.
		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");
			md.update(content.getBytes("UTF-8"));
			md.update(salt.getBytes());
			return md.digest();
		} catch (Exception e) {
			throw new G3WatchdogException(e, TAG, "Can't calculate digest");
		}
	}

	public static String computeSha1DigestAsHexString(String content,
			String salt) {
		return byteArrayToHexString(computeSha1Digest(content, salt));
	}

	public static boolean checkSha1Digest(String hexDigest, String content,
			String salt) {
		// Hex case does not matter, since Character.digit reads both.
		return Arrays.equals(computeSha1Digest(content, salt),
				hexStringToByteArray(hexDigest));
	}

	/**
	 * Returns the hexadecimal string representation of a byte array
	 *
	 * @param bytes
	 *            Byte array to convert to Hex
	 * @return The corresponding hexadecimal String
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		// Two uppercase digits per byte, high nibble first; {0x0F, (byte) 0xA0} gives "0FA0".
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Returns the byte array representation of a hexadecimal string
	 *
	 * @param s
	 *            Hexadecimal String
	 * @return The corresponding byte array
	 */
	public static byte[] hexStringToByteArray(String s) {
		// Expects an even length; "0fa0" gives {0x0F, (byte) 0xA0}.
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * For bytes --> hex conversion
	 */
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	public static File get3gwFilesDir(Context context) {
		return context.getFilesDir();
	}

	public static File get3gwFilePath(Context context, String filename) {
		return new File(get3gwFilesDir(context), filename);
	}

	public static boolean writeTo3gwFile(Context context, String filename,
			String content, boolean append) {
		return writeToFile(get3gwFilePath(context, filename), content, append);
	}

	public static boolean writeTo3gwFile(Context context, String filename,
			String content) {
		return writeTo3gwFile(context, filename, content, false);
	}

	public static String readFrom3gwFile(Context context, String filename) {
		return readFromFile(get3gwFilePath(context, filename));
	}

	public static boolean writeTo3gwPrivateFile(Context context,
			String filename, String content, boolean append) {
		boolean result;

		OutputStreamWriter out;
		try {
			out = open3gwPrivateFileForWrite(context, filename, append);
			try {
				out.write(content);
			} finally {
				out.close();
			}

			result = true;
		} catch (IOException e) {
			result = false;
		}

		return result;
	}

	public static boolean writeTo3gwPrivateFile(Context context,
			String filename, String content) {
		return writeTo3gwPrivateFile(context, filename, content, false);
	}

	public static boolean appendTo3gwPrivateFile(Context context,
			String filename, String content) {
		return writeTo3gwPrivateFile(context, filename, content, true);
	}

	public static OutputStreamWriter open3gwPrivateFileForWrite(Context context,
			String filename, boolean append) throws FileNotFoundException {
		int mode = Context.MODE_PRIVATE; // Private file, overwritten by
											// default
		if (append) {
			mode |= Context.MODE_APPEND;
		}
		// The writer uses the default charset, and the caller must close it. MODE_PRIVATE
		// truncates the file unless MODE_APPEND is added.
		return new OutputStreamWriter(
		context.openFileOutput(filename, mode));
	}

	public static String readFrom3gwPrivateFile(Context context,
			String filename) {
		return readFromFile(new File(context.getFilesDir(), filename));
	}

	/**
	 * Reads as UTF-8. Every line, including the last, ends with "\n", so "\r\n" comes back as
	 * "\n". Any failure, including a missing file, returns null.
	 */
	public static String readFromFile(String filepath) {
		BufferedReader in = null;
		String content;

		try {
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(filepath),
						"UTF-8"));

				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line).append("\n");
				}

				content = sb.toString();
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (Exception e) {
			return null;
		}
		return content;
	}

	public static String readFromFile(File file) {
		return readFromFile(file.getAbsolutePath());
	}

	/**
	 * Writes UTF-8, and any failure returns false.
	 */
	public static boolean writeToFile(String filename, String content,
			boolean append) {
		FileOutputStream out = null;

		try {
			try {
				out = new FileOutputStream(filename, append);
				out.write(content.getBytes(Charset.forName("UTF-8")));
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static boolean writeToFile(File file, String content, boolean append) {
		return writeToFile(file.getAbsolutePath(), content, append);
	}

	/**
	 * Deletes the specified directory
	 *
	 * @param dir
	 *            Directory to delete
	 */
	public static void deleteDir(File dir) {
		// listFiles() returns null for a plain file, so a file argument is simply deleted. The
		// results of delete() are ignored.
		File[] contents = dir.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}
		dir.delete();
	}

	public static void onLanguageChanged(String newLanguageCode) {
		onLocaleChanged(new Locale(newLanguageCode));
	}

	/**
	 * ThreadLocal.set replaces only the calling thread's formatters. Other threads keep the ones
	 * they built with the locale that was current at their first use. The byte-size and ISO
	 * formatters are never rebuilt.
	 */
	public static void onLocaleChanged(Locale newLocale) {
		currentLocale = newLocale;

		// Reset cached state for your custom formatters
		dateFormatShort.set(DateFormat.getDateInstance(DateFormat.SHORT,
				currentLocale));
		dateFormatMedium.set(DateFormat.getDateInstance(DateFormat.MEDIUM,
				currentLocale));
		dateFormatLong.set(DateFormat.getDateInstance(DateFormat.LONG,
				currentLocale));
		dateFormatFull.set(DateFormat.getDateInstance(DateFormat.FULL,
				currentLocale));

		dateTimeFormatMediumLong.set(DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.LONG, currentLocale));
		dateTimeFormatLongLong.set(DateFormat.getDateTimeInstance(
				DateFormat.LONG, DateFormat.LONG, currentLocale));
		dateTimeFormatLongShort.set(DateFormat.getDateTimeInstance(
				DateFormat.LONG, DateFormat.SHORT, currentLocale));
		dateTimeFormatMedium.set(DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.MEDIUM, currentLocale));
		dateTimeFormatShort.set(DateFormat.getDateTimeInstance(
				DateFormat.SHORT, DateFormat.SHORT, currentLocale));

		numberFormat.set(NumberFormat.getNumberInstance(currentLocale));

		// Cache locale aware localizations
		weekdayNamesCache = null;
		// Cleared so the unit names are loaded again in the new language.
		durationUnitsShort = null; // These ones will be lazy filled.

		durationUnits = null;
	}

}
