package com.daltario.datausage.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daltario.datausage.Constants;
import com.daltario.datausage.compatibility.Compat;
import com.daltario.datausage.device.AndroidEmulator;
import com.daltario.datausage.device.DeviceContext;
import com.daltario.datausage.util.TechParamsHelper;
import com.daltario.datausage.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

/**
 * Helper class for network related module.
 */
public class NetHelper
{
	private static final String TAG = "3gw.NetHelper";

    // Network types (as defined by android.net.ConnectivityManager.getNetworkType()).
    public static final int TYPE_MOBILE         = 0;
    public static final int TYPE_WIFI           = 1;
    public static final int TYPE_MOBILE_MMS     = 2;
    public static final int TYPE_MOBILE_SUPL    = 3;
    public static final int TYPE_MOBILE_DUN     = 4;
    public static final int TYPE_MOBILE_HIPRI   = 5;
    public static final int TYPE_WIMAX          = 6;
    public static final int TYPE_BLUETOOTH      = 7;
    public static final int TYPE_DUMMY          = 8;
    public static final int TYPE_ETHERNET       = 9;
	public static final int TYPE_MOBILE_FOTA    = 10;
	public static final int TYPE_MOBILE_IMS     = 11;
	public static final int TYPE_MOBILE_CBS     = 12;
	public static final int TYPE_WIFI_P2P       = 13;
	public static final int TYPE_MOBILE_IA      = 14;
	public static final int TYPE_MOBILE_EMERGENCY = 15;
	public static final int TYPE_PROXY          = 16;
	public static final int TYPE_VPN 			= 17;

    // Device mobile network subtypes (as defined by android.telephony.TelephonyManager).
	public static final int NETWORK_TYPE_GSM     = TelephonyManager.NETWORK_TYPE_GSM;
	public static final int NETWORK_TYPE_EVDO_B  = TelephonyManager.NETWORK_TYPE_EVDO_B;
	public static final int NETWORK_TYPE_LTE     = TelephonyManager.NETWORK_TYPE_LTE;
	public static final int NETWORK_TYPE_EHRPD   = TelephonyManager.NETWORK_TYPE_EHRPD;
	public static final int NETWORK_TYPE_HSPAP   = TelephonyManager.NETWORK_TYPE_HSPAP;

    // System files and directories
    public static final String NET_INTERFACES_PARENT_DIR = "/sys/class/net/";

    // Text shown when the interface name is not known.
    private static final String UNKNOWN_INTERFACE_NAME = "(unknown)";

    /**
     * Value used by API to indicate an undefined network class.
     * @see #getNetworkClass(int,boolean)
     */
    public static final int NETWORK_CLASS_UNKNOWN = 0;

    /**
     * Value used by API to indicate a 2G network class.
     * @see #getNetworkClass(int,boolean)
     */
    public static final int NETWORK_CLASS_2_G = 1;

    /**
     * Value used by API to indicate a 3G network class.
     * @see #getNetworkClass(int,boolean)
     */
    public static final int NETWORK_CLASS_3_G = 2;

    /**
     * Value used by API to indicate a 4G network class.
     * @see #getNetworkClass(int,boolean)
     */
    public static final int NETWORK_CLASS_4_G = 3;

    // Device model (see android.os.Build)
    public static final String deviceModel = Build.MODEL;

    /**
     * Determines if and how dynamic discovery is used to find the various network interface names automatically.
     * Using dynamic discovery means that the name associated to the logical network type (e.g. "Mobile" network type or "Wifi" network type)
     * is found by examining the traffic activity and the network state (i.e. connectivity state) in order to isolate the
     * interface that is actually transferring data.
     */
    private enum DynDiscoveryUse {
        DISABLED,              // dynamic discovery is never used
        ENABLED,               // dynamic discovery is always used if the network type requires it (see useDynamicInterfaceDiscovery)
        ENABLED_ON_LOLLIPOP};  // dynamic discovery is only used if Android is Lollipop or greater and if the network type requires it (see useDynamicInterfaceDiscovery)

    // How dynamic discovery is used, if at all.
    private static final DynDiscoveryUse USE_DYN_DISCOVERY = DynDiscoveryUse.ENABLED_ON_LOLLIPOP;

    // Known Mobile network interface names.
    private static final String[] KNOWN_MOBILE_INTERFACE_NAMES = { "rmnet_sdio0", "rmnet_sdio1", "rmnet_sdio2", "pdp0", "rmnet0", "rmnet_usb0", "ppp0", "ppp1", "pdp_ip0", "ccmni0", "rmnet1", "rmnet2", "rmnet3", "cdma_rmnet4", "qmi0", "rmnet_data0" };
    // Known Wifi network interface names.
    private static final String[] KNOWN_WIFI_INTERFACE_NAMES = { "wlan0", "tiwlan0", "athwlan0", "eth0", "eth1" };
    // Known Wimax network interface names.
    private static final String[] KNOWN_WIMAX_INTERFACE_NAMES = { "wimax0", "wmx0" };
    // Known VPN network interface names.
    private static final String[] KNOWN_VPN_INTERFACE_NAMES = { "ppp0" };

    // separator for values in a /proc/.../dev line.
    private static final Pattern RE_DEV_FILE_VALUE_SEPARATOR = Pattern.compile("\\s+");

    // Known Wifi interface names supporting tethering.
    private static final String[] TETHERED_WIFI_INTERFACE_NAMES = { "wl0.1", "wl0.2", "wl0.3", "wlan0", "wlan1", "swlan0" };

    // Known USB interface names supporting tethering.
    private static final String[] TETHERED_USB_INTERFACE_NAMES = { "usb0", "usb1", "usb2", "rndis0" };

    // Known Bluetooth interface names supporting tethering.
	private static final String[] TETHERED_BLUETOOTH_INTERFACE_NAMES = { "bnep0", "bt-pan" };


	/**
	 * Interface of clients that want to be notified when the network type interface characteristics change.
	 */
	public interface NetworkChangeListener
	{
		/**
		 * Called every time the name of the network interface changes (can be called by different threads).
		 * @param networkType the network type whose interface name changed.
		 * @param interfaceName the new interface name.
		 * @param trafficNumbers current traffic number for the downlink and uplink of this interface.
		 */
		void onInterfaceNameChanged(NetworkType networkType, String interfaceName, long[] trafficNumbers);
	}


	/**
	 * Network type interface.
	 * A NetworkType is defined by:
	 * <ul>
	 *     <li> a type (i.e. available by query to the OS)
	 *     <li> a unique logical name (e.g. Mobile)
	 *     <li> a physical name that may be dynamically discovered under some conditions (e.g. rmnet0)
	 * </ul>
	 */
	public interface NetworkType
	{
		// Known network type names.
		public static final String MOBILE  = "Mobile";
		public static final String WIFI    = "Wifi";
		public static final String WIMAX   = "WIMAX";

		/**
		 * Status of the interface name search process.
		 */
		public enum InterfaceDiscoveryMethod { NONE,             // no discovery
			KNOWN_INTERFACES,   // using known interface names
			DYNAMIC, 	        // discovery is dynamic, this interface has been discovered now
			DYNAMIC_LOADED }	// discovery is dynamic, this interface was discovered in the past and was loaded


		String getTypeName();           // name of this logical network type

		String getACRAEntryName();      // name of the associated field for ACRA entries

		int getConnectivityManagerType();   // network ConnectivityManager type (which is the "physical" type)

	    boolean deviceSupportsThisNetworkType(Context context);

		boolean isConnected(Context context);

	    boolean isInterfacePlausible(String interfaceName);

		String getDeviceInterfaceName(DeviceContext dc);     // get the predefined (i.e. known) device interface name

		String getInterfaceName(Context context);        	// always try to return a name

		InterfaceDiscoveryMethod getInterfaceDiscoveryMethodUsed();   // means used to discover the interface

		String getInterfaceDesc(Context context);        // return a human readable description of the interface name (and the way it was discovered, if any)

		void setInterfaceName(Context context, String name, InterfaceDiscoveryMethod discoveryMethod);

		boolean registerNetworkChangeListener(NetworkChangeListener listener);

		boolean unregisterNetworkChangeListener(NetworkChangeListener listener);

		void forgetInterfaceName();

		void forgetInterfaceName(Context context, boolean deleteDynInterfaceName);

		void notifyInterfaceNameFound(Context context);
	} // interface NetworkType


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods about network state
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static boolean isNetworkTypeMobile(int netType)
	{
		boolean isMobile;

		switch (netType) {
		    case TYPE_MOBILE:
		    case TYPE_MOBILE_MMS:
		    case TYPE_MOBILE_SUPL:
		    case TYPE_MOBILE_DUN:
		    case TYPE_MOBILE_HIPRI:
			case TYPE_MOBILE_FOTA:
			case TYPE_MOBILE_IMS:
			case TYPE_MOBILE_CBS:
			case TYPE_MOBILE_IA:
			case TYPE_MOBILE_EMERGENCY:
		    	isMobile = true;
		    	break;
		    default:
		    	isMobile = false;
		    }
	    return isMobile;
	}


	public static boolean isNetworkTypeWimax(int netType)
	{
		return netType == TYPE_WIMAX;
	}


	public static boolean isNetworkTypeWifi(int netType)
	{
		boolean isWifi;

		switch (netType) {
		    case TYPE_WIFI:
			case TYPE_WIFI_P2P:
		    	isWifi = true;
		    	break;
		    default:
		    	isWifi = false;
		    }
	    return isWifi;
	}


	public static NetworkInfo getActiveNetworkInfo(Context context)
	{
		NetworkInfo networkInfo = null;

		// Any failure is logged and swallowed. A null result means either no active network or an
		// error.
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfo = cm.getActiveNetworkInfo();
		} catch (Throwable e) {
			if (Log.isLoggable(TAG, Log.WARN))
				Log.w(TAG, "Ignored ConnectivityManager.getActiveNetworkInfo() error (%s)", e);
		}
		return networkInfo;
	}


	public static boolean isConnectedToInternet(Context context)
	{
		NetworkInfo netInfo = getActiveNetworkInfo(context);
		return (netInfo != null && netInfo.isConnected());
	}


    public static boolean isConnectedToInternetViaMobile(Context context)
    {
        boolean onMobile = false;

        NetworkInfo netInfo = getActiveNetworkInfo(context);
        if (netInfo != null) {
            if (netInfo.isConnected() && NetHelper.isNetworkTypeMobile(netInfo.getType()))
                onMobile = true;
        } else if (Constants.hostDevice instanceof AndroidEmulator) {
            TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            onMobile = mngr.isNetworkRoaming();
        }
        return onMobile;
    }


	public static boolean isConnectedToInternetViaWimax(Context context)
	{
    	NetworkInfo netInfo = getActiveNetworkInfo(context);
     	return (netInfo != null && netInfo.isConnected() && NetHelper.isNetworkTypeWimax(netInfo.getType()));
	}


    /**
     * Checks if device is roaming.
     */
    public static boolean isRoaming(Context context)
    {
    	boolean isRoaming = false;

    	NetworkInfo netInfo = getActiveNetworkInfo(context);
    	if (netInfo != null) {
    		if (netInfo.isConnected() && netInfo.isRoaming())
    			isRoaming = true;
    	} else if (Constants.hostDevice instanceof AndroidEmulator) {
    		TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		isRoaming = mngr.isNetworkRoaming();
    	}
    	return isRoaming;
    }

    public static boolean isConnectedToInternetViaWifi(Context context)
	{
    	NetworkInfo netInfo = NetHelper.getActiveNetworkInfo(context);
     	return (netInfo != null && netInfo.isConnected() && NetHelper.isNetworkTypeWifi(netInfo.getType()));
	}

    public static int getNetworkSubtype(Context context)
    {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getNetworkType();
    }

    /**
     * Return general class of network type, such as "3G" or "4G".
	 * In cases where classification is contentious, this method is conservative.
 	 */
    public static int getNetworkClass(int networkType, boolean strictly3G)
    {
        int networkClass;

		switch (networkType) {
			case NETWORK_TYPE_GSM:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkClass = NETWORK_CLASS_2_G;
				break;

			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkClass = NETWORK_CLASS_3_G;
				break;

			case NETWORK_TYPE_LTE:
				networkClass = NETWORK_CLASS_4_G;
				break;

			case NETWORK_TYPE_HSPAP:    // 4G unless strictly classified
				// HSPA+ is 3G only when strictly3G is set. Otherwise it counts as 4G, as
				// isOn4GRelax does.
				networkClass = strictly3G? NETWORK_CLASS_3_G : NETWORK_CLASS_4_G;
				break;

			case NETWORK_TYPE_EHRPD:
			case NETWORK_TYPE_EVDO_B:
				networkClass = NETWORK_CLASS_3_G;
				break;

			default:
				networkClass = NETWORK_CLASS_UNKNOWN;
		}
        return networkClass;
    }


    public static String getNetworkClassName(int networkClass)
    {
        String className;

		switch (networkClass) {
			case NETWORK_CLASS_2_G:
				className = "2G";
				break;
			case NETWORK_CLASS_3_G:
				className = "3G";
				break;
			case NETWORK_CLASS_4_G:
				className = "4G";
				break;
			default:
				// The unknown value is included in the name, for example "UNKNOWN (7)".
				className = String.format("UNKNOWN (%d)", networkClass);
		}
        return className;
    }


    public static String getNetworkTypeName(int networkType)
    {
        String typeName;

		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
				typeName = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				typeName = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				typeName = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				typeName = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				typeName = "CDMA - EvDo rev. 0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				typeName = "CDMA - EvDo rev. A";
				break;
			case NETWORK_TYPE_EVDO_B:
				typeName = "CDMA - EvDo rev. B";
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				typeName = "CDMA - 1xRTT";
				break;
			case NETWORK_TYPE_EHRPD:
				typeName = "CDMA - eHRPD";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				typeName = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				typeName = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				typeName = "HSPA";
				break;
			case NETWORK_TYPE_HSPAP:
				typeName = "HSPA+";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				typeName = "iDEN";
				break;
			case NETWORK_TYPE_LTE:
				typeName = "LTE";
				break;
			case NETWORK_TYPE_GSM:
				typeName = "GSM";
				break;
			default:
				typeName = "UNKNOWN";
		}
        return typeName;
    }

    public static boolean isOn4G(Context context)
    {
        int netType = getNetworkSubtype(context);
   		return netType == NETWORK_TYPE_LTE;
    }
  
    public static boolean isOn4GRelax(Context context)
    {
        int netType = getNetworkSubtype(context);
        return netType == NETWORK_TYPE_LTE || netType == NETWORK_TYPE_HSPAP;
    }


    /**
     * Check if the connection of the given type and subtype is fast.
     * @param type network type (as defined by ConnectivityManager)
     * @param subType mobile network subtype (as defined by TelephonyManager)
     * @return boolean
     */
	@SuppressWarnings("deprecation")
	public static boolean isConnectionFast(int type, int subType)
    {
		boolean isConnectionFast = false;

        // Only TYPE_MOBILE consults the subtype. Other mobile variants such as TYPE_MOBILE_HIPRI
        // fall to the default and are reported as not fast.
        if (type == ConnectivityManager.TYPE_MOBILE)
        	isConnectionFast = isMobileConnectionFast(subType);
        else
        	switch (type) {
        	case ConnectivityManager.TYPE_WIMAX:
        	case ConnectivityManager.TYPE_WIFI:
        		isConnectionFast = true;
        		break;
        	default:
        		isConnectionFast = false;
        	}
        return isConnectionFast;
    }

    public static boolean isMobileConnectionFast(int subType)
    {
    	boolean isFast;
	
        // Every listed 3G or 4G subtype is fast. 2G and unknown subtypes are not.
        switch (subType) {
        	case TelephonyManager.NETWORK_TYPE_EVDO_0:
            	isFast = true;
				break;
        	case TelephonyManager.NETWORK_TYPE_EVDO_A:
        	case TelephonyManager.NETWORK_TYPE_HSDPA:
        	case TelephonyManager.NETWORK_TYPE_HSPA:
        	case TelephonyManager.NETWORK_TYPE_HSUPA:
        	case NETWORK_TYPE_HSPAP:
        	case NETWORK_TYPE_LTE:
        	case NETWORK_TYPE_EVDO_B:
        	case TelephonyManager.NETWORK_TYPE_UMTS:
        	case NETWORK_TYPE_EHRPD:
            	isFast = true;
				break;
        	default:
            	isFast = false;
        }
        return isFast;
    }

	
    /**
	 * A network interface can be a mobile interface or a wifi interface if the device is connected to the corresponding network type
	 * or a tethered interface (Wifi, USB or Bluetooth) if the device shares its connection with tethered devices.
	 */

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods handling mobile network
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String getMobileNetworkInterfaceName(Context context)
	{
		return MobileNetwork.getInstance().getInterfaceName(context);
	}


	// Returns the first known mobile interface name having traffic numbers, null if none.
    public static String getMobileNetworkInterfaceNameViaPseudoFilesMethod(Context context)
    {
    	String mobileItfName = null;

    	// Array order decides the result: the first name with readable counters wins, so
    	// "rmnet_sdio0" is preferred over "rmnet0".
    	for (String itfName : KNOWN_MOBILE_INTERFACE_NAMES) {
    		if (isInterfaceValid(itfName)) {
    			mobileItfName = itfName;
    			break;
    		}
    	}
    	return mobileItfName;
    }


	/**
	 * Reset the current interface name for auto-discovery purpose.
	 */
	public static void forgetMobileNetworkInterfaceName()
	{
		MobileNetwork.getInstance().forgetInterfaceName();
	}


	public static String getMobileNetworkInterfaceDesc(Context context)
	{
		return MobileNetwork.getInstance().getInterfaceDesc(context);
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods handling Wimax network
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static String getWimaxNetworkInterfaceName(Context context)
	{
		return WimaxNetwork.getInstance().getInterfaceName(context);
	}


	// Returns the first known Wimax interface name having traffic numbers, null if none.
    public static String getWimaxNetworkInterfaceNameViaPseudoFilesMethod(Context context)
    {
    	String wimaxItfName = null;

    	for (String itfName : KNOWN_WIMAX_INTERFACE_NAMES) {
    		if (isInterfaceValid(itfName)) {
    			wimaxItfName = itfName;
    			break;
    		}
    	}
    	return wimaxItfName;
    }


	public static String getWimaxNetworkInterfaceDesc(Context context)
	{
		return WimaxNetwork.getInstance().getInterfaceDesc(context);
	}


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods handling Wifi network
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the SSIDs of scanned access points (strongest first) followed by the configured ones;
     * the given SSID is put first if it is not already in the list.
     */
    public static List<String> getWifiAccessPoints(Context context, final String ssidAsFirst)
    {
       	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

       	// Retrieve access points scanned by the device.
       	List<ScanResult> scannedAccessPoints;
       	try {
       		scannedAccessPoints = wifiManager.getScanResults();
       	} catch (Exception e) {
       		scannedAccessPoints = null;
       	}
       	if (scannedAccessPoints != null) {
       		// This sorts the list returned by getScanResults in place.
       		Collections.sort(scannedAccessPoints, new Comparator<ScanResult>() {
       			public int compare(ScanResult lhs, ScanResult rhs) {
       				// Levels are small dBm values, so the subtraction cannot overflow.
       				return rhs.level - lhs.level;   // access points sorted in descending order of level (i.e. from strongest to weakest)
       			}
       		});
       	} else
       		scannedAccessPoints = new ArrayList<ScanResult>();

        // Returned list that will contain names of access points.
        List<String> accessPoints = new ArrayList<String>();
        // The first occurrence of an SSID wins. Since scans are sorted first, the strongest access
        // point's BSSID is kept, and scanned entries take precedence over configured ones.
        Map<String, String> bssIds = new HashMap<String, String>();     // SSID -> BSSID, also used to skip duplicates
        for (ScanResult ap : scannedAccessPoints) {
            String ssid = ap.SSID;
            if (ssid != null && ssid.length() > 0 && !bssIds.containsKey(ssid)) {
            	accessPoints.add(ssid);
            	bssIds.put(ssid, ap.BSSID);
            }
        }

        // Add access points configured on the device.
        List<WifiConfiguration> configuredAccessPoints = wifiManager.getConfiguredNetworks();
        if (configuredAccessPoints != null) {
            for (WifiConfiguration ap : configuredAccessPoints) {
                String ssid = ap.SSID;
                if (ssid != null) {
                    // Configured SSIDs are stored in double quotes, so the quotes are stripped to
                    // match scanned names.
                    ssid = Util.stripChar(ssid, '"');
                    if (ssid.length() != 0 && !bssIds.containsKey(ssid)) {
                        accessPoints.add(ssid);
                        bssIds.put(ssid, ap.BSSID);
                    }
                }
            }
        }

        // If the SSID is already listed, it keeps its position and is not moved to the front.
        if (ssidAsFirst != null && ssidAsFirst.length() > 0 && !bssIds.containsKey(ssidAsFirst)) {
            accessPoints.add(0, ssidAsFirst);     // this SSID is added as the first in the list
        }
        return accessPoints;
    }


    public static String getWifiSsid(Context context)
    {
        String ssid = null;

        ConnectivityManager cx = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetInfo = cx.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiNetInfo.isConnected()) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();

            if (wi != null) {
                // WifiInfo.getSSID may return the name quoted, so quotes are stripped. A name that
                // ends up empty is reported as null.
                ssid = Util.stripChar(wi.getSSID().trim(), '"');
                if (ssid.length() == 0)
                    ssid = null;
            }
        }
        return ssid;
    }


	public static String getWifiNetworkInterfaceName(Context context)
	{
		return WifiNetwork.getInstance().getInterfaceName(context);
	}


	// Returns the first known Wifi interface name having traffic numbers, null if none.
    public static String getWifiNetworkInterfaceNameViaPseudoFilesMethod(Context context)
    {
    	String wifiItfName = null;

    	for (String itfName : KNOWN_WIFI_INTERFACE_NAMES) {
    		if (isInterfaceValid(itfName)) {
    			wifiItfName = itfName;
    			break;
    		}
    	}
    	return wifiItfName;
    }


	public static String getWifiNetworkInterfaceDesc(Context context)
	{
		return WifiNetwork.getInstance().getInterfaceDesc(context);
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods handling wifi-based tethered network
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean isTetheringViaWifi(Context context)
	{
		return getWifiTetheringInterfaceName(context) != null;
	}


	public static String getWifiTetheringInterfaceName(Context context)
	{
        return getWifiTetheringInterfaceName(getTetheredIfaces(context));
	}


    public static String getWifiTetheringInterfaceName(String[] ifaces)
    {
		String interfaceName = null;
		// The first tethered interface matching any known name is returned. A null or empty array
		// gives null.
		if (ifaces != null) {
			for (String itf : ifaces) {
				for (String wifiItfName : TETHERED_WIFI_INTERFACE_NAMES)
					if (itf.equals(wifiItfName)) {
						interfaceName = itf;
						break;
					}
				if (interfaceName != null)
					break;
			}
		}
		return interfaceName;
    }


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods handling USB tethered network
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


	public static boolean isTetheringViaUsb(Context context)
	{
		return getUsbTetheringInterfaceName(context) != null;
	}


	public static String getUsbTetheringInterfaceName(Context context)
	{
		return getUsbTetheringInterfaceName(getTetheredIfaces(context));
	}


    public static String getUsbTetheringInterfaceName(String[] ifaces)
    {
		String interfaceName = null;
		if (ifaces != null) {
			for (String itf : ifaces) {
				for (String usbItfName : TETHERED_USB_INTERFACE_NAMES)
					if (itf.equals(usbItfName)) {
						interfaceName = itf;
						break;
					}
				if (interfaceName != null)
					break;
			}
		}
		return interfaceName;
    }


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods handling Bluetooth tethered network
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean isTetheringViaBluetooth(Context context)
	{
		return getBluetoothTetheringInterfaceName(context) != null;
	}


	public static String getBluetoothTetheringInterfaceName(Context context)
	{
		return getBluetoothTetheringInterfaceName(getTetheredIfaces(context));
	}


    public static String getBluetoothTetheringInterfaceName(String[] ifaces)
    {
		String interfaceName = null;
		if (ifaces != null) {
			for (String itf : ifaces) {
				for (String bluetoothItfName : TETHERED_BLUETOOTH_INTERFACE_NAMES)
					if (itf.equals(bluetoothItfName)) {
						interfaceName = itf;
						break;
					}
				if (interfaceName != null)
					break;
			}
		}
		return interfaceName;
    }


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods handling tethered network
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public static boolean isTetheringInternet(Context context)
	{
		return isTetheringViaWifi(context) || isTetheringViaUsb(context) || isTetheringViaBluetooth(context);
	}


	public static String[] getTetheredIfaces(Context context)
	{
		// When the method is unavailable this returns null, and every tethering check reports
		// false.
		return Compat.isGetTetheredIfacesMethodAvailable()? Compat.getTetheredIfaces(context) : null;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods retrieving network devices from the host, mainly to get name of the various interface.
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Get list of existing network interfaces that may carry traffic (loopback, dummy and sit0 interfaces excluded).
	 */
	public static List<String> getNetworkCandidateInterfaceNames(boolean sort)
	{
        // The /sys listing is used only when /proc/<pid>/net/dev cannot be read.
        List<String> ifaceList = getNetworkCandidateInterfaceNamesFromDevFile();
        if (ifaceList == null)
            ifaceList = getNetworkCandidateInterfaceNamesFromStatisticsDir();
        if (sort && ifaceList != null)
        	Collections.sort(ifaceList);
        return ifaceList;
	}


    public static List<String> getNetworkCandidateInterfaceNamesFromStatisticsDir()
    {
        List<String> ifaceList = null;

        String path = NetHelper.NET_INTERFACES_PARENT_DIR;

        File baseDir = new File(path);
        FileFilter filter = new FileFilter() {
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    String fileName = file.getName();
                    // Besides the excluded names, an entry must be a directory with a "statistics"
                    // subdirectory to count as a candidate.
                    if (!fileName.equals("lo") && !fileName.startsWith("dummy") && !fileName.equals("sit0")) {
                        File statsDir = new File(file, "statistics");
                        return statsDir.exists();
                    }
                }
                return false;
            }
        };
        // listFiles returns null when the directory cannot be listed, and the method then returns
        // null instead of an empty list.
        File[] itfFiles = baseDir.listFiles(filter);
        if (itfFiles != null) {
            ifaceList = new ArrayList<String>();
            for (File f : itfFiles)
                ifaceList.add(f.getName());
        }
        return ifaceList;
    }


    public static List<String> getNetworkCandidateInterfaceNamesFromDevFile()
    {
        List<String> ifaceList = new ArrayList<String>();

        String myPid = String.format("%d", android.os.Process.myPid());
        String filePath = String.format("/proc/%s/net/dev", myPid);
        try {
            BufferedReader in = new BufferedReader(new FileReader(filePath));
            int lineCnt = 0;
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    lineCnt += 1;
                    if (lineCnt >= 3) {       // device's line begin after the second line
                        char ch;
                        int charNum = 0;
                        do {
                            ch = line.charAt(charNum++);
                        } while (ch == ' ' || ch == '\t');       // skip white space
                        charNum -= 1;       // back to the first character of the name
                        StringBuilder buf = new StringBuilder();
                        do {
                            ch = line.charAt(charNum++);
                            if (ch != ':')
                                buf.append(ch);
                        } while (ch != ':');
                        // The colon is excluded, so the example line above yields "wlan0".
                        String itfName = buf.toString();
                        if (!itfName.equals("lo") && !itfName.startsWith("dummy") && !itfName.equals("sit0"))
                            ifaceList.add(itfName);
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // null signals that the file could not be read, and the caller then falls back to
            // /sys. An empty list is a valid result and does not trigger the fallback.
            ifaceList = null;
        }
        return ifaceList;
    }


    public static String getActiveVpnInterfaceName(Context context)
    {
    	String vpnItfName = null;

		// The mobile interface name is compared to tell VPN traffic apart from a plain mobile link
		// on the same interface name.
		NetworkType mobileNet = MobileNetwork.getInstance();   // useful to differentiate VPN over mobile from proper VPN
    	List<String> activeItfs = NetHelper.getNetworkCandidateInterfaceNames(false);
    	if (activeItfs != null)
    		for (String activeItf : activeItfs) {
    			// "ppp0" is in both the VPN and mobile lists. It counts as a VPN unless it is the
    			// current mobile interface while mobile is connected.
    			for (String vpnItf : KNOWN_VPN_INTERFACE_NAMES)
    				if (vpnItf.equals(activeItf) && (!vpnItf.equals(mobileNet.getInterfaceName(context)) || !NetHelper.isConnectedToInternetViaMobile(context))) {
	    				vpnItfName = vpnItf;
	    				break;
	    			}
    			if (vpnItfName != null)
    				break;
    		}
    	return vpnItfName;
    }


    public static boolean isVpnActive(Context context)
    {
        return getActiveVpnInterfaceName(context) != null;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods retrieving traffic numbers.
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static long[] getInterfaceTrafficNumbersFromAndroidPseudoFiles(String interfaceName)
    {
    	// The per-interface /sys counters are tried first, with the /proc dev file as the
    	// fallback.
    	long[] trafficNumbers = getInterfaceTrafficNumbersFromStatisticsDir(interfaceName);
		if (trafficNumbers == null)
			trafficNumbers = getInterfaceTrafficNumbersFromDevFile(interfaceName);
    	return trafficNumbers;
    }


    /*
     * Return traffic numbers (received and sent bytes) for an interface from its statistics directory, null if unavailable.
     */
    public static long[] getInterfaceTrafficNumbersFromStatisticsDir(String interfaceName)
    {
    	// For "rmnet0" this gives "/sys/class/net//rmnet0/statistics/rx_bytes". The doubled slash
    	// is accepted by the filesystem.
    	String parentDirPath = String.format("%s/%s/statistics", NET_INTERFACES_PARENT_DIR, interfaceName);
    	String rxTrafficNbrFilePath = parentDirPath + "/rx_bytes";
    	String txTrafficNbrFilePath = parentDirPath + "/tx_bytes";
    	long[] trafficNumbers = null;

    	try {
    		BufferedReader rxTrafficFile = new BufferedReader(new FileReader(rxTrafficNbrFilePath), 1000);
    		long rxTraffic;
    		try {
    			String rxTrafficValue = rxTrafficFile.readLine();
        		rxTraffic = Long.parseLong(rxTrafficValue);
    		} finally {
    			rxTrafficFile.close();
    		}
    		BufferedReader txTrafficFile = new BufferedReader(new FileReader(txTrafficNbrFilePath), 1000);
    		long txTraffic;
    		try {
    			String txTrafficValue = txTrafficFile.readLine();
        		txTraffic = Long.parseLong(txTrafficValue);
    		} finally {
    			txTrafficFile.close();
    		}
    		// A result is built only when both files were read. An IOException on either file
    		// yields null.
    		trafficNumbers = new long[] { rxTraffic, txTraffic };
    	} catch (IOException e) {
    	}
    	return trafficNumbers;
    }


    /**
     * Return traffic numbers for an interface from the /proc/&lt;pid&gt;/net/dev file.
     * Only the first line of the interface is examined.
     *
     * @param networkInterfaceName name of the network interface.
     * @return tuple made of the total received bytes and sent bytes that go through the interface, null if unavailable.
     */
    public static long[] getInterfaceTrafficNumbersFromDevFile(String networkInterfaceName)
    {
        long[] trafficNumbers = null;

        final String myPid = String.format("%d", android.os.Process.myPid());
        final String filePath = String.format("/proc/%s/net/dev", myPid);
        // The trailing ':' makes the match exact, so "wlan0" does not match a line for "wlan01".
        final String itfName = networkInterfaceName + ":";
        try {
            BufferedReader in = new BufferedReader(new FileReader(filePath));
            try {
                String line;
                nextFileLine:
                    while ((line = in.readLine()) != null) {
                        String fields[];
                        int charPos = 0;
                        char ch;
                        do {
                            ch = line.charAt(charPos++);
                        } while (ch == ' ' || ch == '\t');
                        charPos -= 1;       // back to the first non-blank character
                        // The name must start exactly at the first non-blank character. A match
                        // further along the line does not count.
                        if (line.indexOf(itfName, charPos) == charPos) {     // interface found?
                            charPos += itfName.length();
                            // The colon may be followed directly by digits, for example
                            // "rmnet0:1234 ...", so the blank skipping may advance zero
                            // characters.
                            do {
                                ch = line.charAt(charPos);
                                if (ch == ' ' || ch == '\t')
                                    charPos += 1;
                            } while (ch == ' ' || ch == '\t');       // skip white space
                            String values = line.substring(charPos);
                            fields = RE_DEV_FILE_VALUE_SEPARATOR.split(values);
                            // /proc/net/dev lists 8 receive values followed by 8 transmit values,
                            // so index 0 holds received bytes and index 8 holds sent bytes.
                            final int EXPECTED_FIELD_CNT = 16;      // expected number of values (If Android changes the format of file '/proc/.../dev', this must be changed)
                            if (fields.length >= EXPECTED_FIELD_CNT) {      // at least
                                try {
                                    long rxTraffic = Long.parseLong(fields[0]);     // field 1
                                    long txTraffic = Long.parseLong(fields[8]);     // field 9
                                    trafficNumbers = new long[] { rxTraffic, txTraffic };
                                    break nextFileLine;
                                } catch (NumberFormatException e) {
                                    if (Log.isLoggable(TAG, Log.DEBUG))
                                        Log.d(TAG, String.format("getTrafficNumbersFromDevFile: Invalid traffic number(s) in line \"%s\"", line));
                                }
                            } else if (Log.isLoggable(TAG, Log.DEBUG))
                                Log.d(TAG, String.format("getTrafficNumbersFromDevFile: Not enough fields (got %d, %d required) in line \"%s\"", fields.length, EXPECTED_FIELD_CNT, line));
                            // Only the first line naming the interface is used. If that line is
                            // short or unparsable, the result is null without looking further.
                            break nextFileLine;
                        }
                    }
            } finally {
                in.close();
            }
        } catch (IOException e) {
        }
        return trafficNumbers;
    }


    /**
     * Ensures "last" value is not above current value.
     * <ul>
     * <li>Returns {@code ctr1} if {@code ctr0} has its initial value, i.e. -1L.
     * <li>Returns {@code ctr1} if {@code ctr0} is greater than {@code ctr1}.
     * <li>Returns {@code ctr0} otherwise.
	 * </ul>
	 */
	public static long adjustLastCtrValueIfNeeded(long ctr1, long ctr0)
	{
		assert ctr1 >= 0L;
		// ctr0 is the last value and ctr1 the current one. With ctr1=500 and ctr0=800 the result
		// is 500, so a counter that went backwards never yields a negative delta. With ctr0=-1 the
		// result is also ctr1. With ctr1=900 and ctr0=800 the result is 800.
		return ctr0 == -1L || ctr1 < ctr0 ? ctr1 : ctr0;
	}


    /**
     * Checks whether the interface is valid, i.e. whether traffic numbers can be read for it.
     */
	private static boolean isInterfaceValid(String interfaceName)
	{
		return getInterfaceTrafficNumbersFromAndroidPseudoFiles(interfaceName) != null;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Class used to gather and hold stats references for an interface.
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Stats of data consumed by an interface.
	 */
	private static class IfaceStats
	{
		// reference counters not determined yet
		private static long UNDETERMINED = -1L;

		// name of the interface
		public String name;
		// received bytes when counting started
		public long rx0 ;
		// sent bytes when counting started
		public long tx0;
		// total amount of bytes exchanged for that interface since counting started.
		public long total;

		public long rx;
		public long tx;

		/**
		 * The baseline is taken at construction. If the counters cannot be read yet, it is taken
		 * on the first update that succeeds.
		 */
		IfaceStats(String name)
		{
			this.name = name;
			resetCtrs();
			updateTraffic();
		}

		/**
		 * The first successful read after a reset becomes the baseline, with total 0. Later reads
		 * give total = (rx - rx0) + (tx - tx0). For example, with rx0=1000, tx0=500, rx=31000 and
		 * tx=2500, total is 32000. A failed read leaves every field unchanged.
		 */
		void updateTraffic()
		{
			long[] trafficNumbers = NetHelper.getInterfaceTrafficNumbersFromAndroidPseudoFiles(name);
			if (trafficNumbers != null) {
				if (rx0 == UNDETERMINED) {
					rx0 = rx = trafficNumbers[0];
					tx0 = tx = trafficNumbers[1];
					total = 0L;
				} else {
					rx = trafficNumbers[0];
					tx = trafficNumbers[1];
					total = rx - rx0 + (tx - tx0);
				}
			}
		}

		/**
		 * rx0 == UNDETERMINED is the only reset marker. tx0 is not cleared because it is rewritten
		 * together with rx0 on the next successful update.
		 */
		void resetCtrs()
		{
			rx0 = UNDETERMINED;
			total = 0L;
		}
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Network type implementation
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private abstract static class NetworkTypeBaseImpl implements NetworkType
	{
		// Interface name discovery method indicator.
		protected static final String ITF_KNOWN_INTERFACES_DISCOVERY_INDICATOR = "";
		protected static final String ITF_DYN_DISCOVERY_INDICATOR = "/D";
		protected static final String ITF_DYN_LOADED_DISCOVERY_INDICATOR = "/DL";

		// logical network type name.
		private String networkTypeName;

		// name of the associated field for ACRA Report Entries
		private String ACRAEntryName;

		// network type as defined by ConnectivityManager
		private int connectivityManagerType;

		// cache used to avoid calling 'ConnectivityManager.getNetworkInfo()' on every call.
		private Boolean deviceSupportsNetworkType;

		// cache storing the name of the interface, null if not known yet.
		protected String interfaceName;

		// tells if the interface name of this network type is discovered dynamically.
		protected boolean useDynamicInterfaceDiscovery;

		// how the interface name was found.
		protected InterfaceDiscoveryMethod interfaceDiscoveryMethodUsed;

		// thread that dynamically discovers the interface name of this network type using network state and traffic numbers.
		protected NetworkInterfaceFinder networkInterfaceFinder;

	    /**
	     * Registered listeners to notify when interesting info change.
	     */
	    private List<WeakReference<NetworkChangeListener>> listeners;

	    // guards the interface name and related state
	    protected Object lock = new Object();

	    // LogCat logging level
	    private static int LOG_LEVEL = android.util.Log.DEBUG;


	    /**
	     * Constructor. Use static methods from subclasses.
	     * @param networkTypeName network type identifier, e.g. <code>NetworkType.MOBILE</code>.
	     * @param connectivityManagerType network type as defined by ConnectivityManager.
	     * @param useDynamicInterfaceDiscovery whether a dynamic interface name discovery should be run, or not.
	     */
	    protected NetworkTypeBaseImpl(String networkTypeName, int connectivityManagerType, boolean useDynamicInterfaceDiscovery)
	    {

	        this.networkTypeName = networkTypeName;

	        // For example, "Net.MobileInterface" for the mobile type.
	        this.ACRAEntryName = String.format("Net.%sInterface", networkTypeName);

	        this.connectivityManagerType = connectivityManagerType;

	        this.deviceSupportsNetworkType = null;

	        this.interfaceName = null;

	        this.useDynamicInterfaceDiscovery = false;
	        // With DISABLED the result is always false. With ENABLED the constructor argument is
	        // used. With ENABLED_ON_LOLLIPOP the argument is used only on SDK 21 or later, and
	        // discovery stays off otherwise.
	        switch (USE_DYN_DISCOVERY) {
	        case DISABLED:
	        case ENABLED:
	        	this.useDynamicInterfaceDiscovery = USE_DYN_DISCOVERY == DynDiscoveryUse.ENABLED && useDynamicInterfaceDiscovery;
	        	break;
	        case ENABLED_ON_LOLLIPOP:
	        	if (Constants.androidSdkLevel >= Build.VERSION_CODES.LOLLIPOP)
	        		this.useDynamicInterfaceDiscovery = useDynamicInterfaceDiscovery;
	        	break;
	        }
	        this.interfaceDiscoveryMethodUsed = InterfaceDiscoveryMethod.NONE;

	        this.networkInterfaceFinder = null;

	        this.listeners = new ArrayList<WeakReference<NetworkChangeListener>>();
	    }


	    public String getTypeName()
	    {
	        return this.networkTypeName;
	    }

	    public String getACRAEntryName()
	    {
	        return ACRAEntryName;
	    }

	    public int getConnectivityManagerType()
	    {
	    	return connectivityManagerType;
	    }


	    public boolean deviceSupportsThisNetworkType(Context context)
	    {
			// This is computed once per instance with the first context passed in. If the
			// ConnectivityManager has no NetworkInfo for this type, the device is treated as not
			// supporting it.
			if (this.deviceSupportsNetworkType == null) {
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				this.deviceSupportsNetworkType = cm.getNetworkInfo(this.connectivityManagerType) != null;
			}
			return this.deviceSupportsNetworkType.booleanValue();
	    }


 		/**
 		 * Lookup order: the cached name, the device support check, the name stored by an earlier
 		 * dynamic discovery, and then the predefined device name. The finder thread starts only
 		 * when no stored dynamic name was loaded. Its result may later replace the predefined
 		 * name.
 		 */
 		public String getInterfaceName(Context context)
		{
			synchronized (lock) {
				if (this.interfaceName != null)
					return this.interfaceName;

				if (!deviceSupportsThisNetworkType(context))
					return null;

				String interfaceName;
				if (this.useDynamicInterfaceDiscovery) {
					interfaceName = loadDynFoundInterfaceName(context);
					if (interfaceName != null)
						setInterfaceName(context, interfaceName, InterfaceDiscoveryMethod.DYNAMIC_LOADED);
				} else
					interfaceName = null;
				if (interfaceName == null) {
					DeviceContext deviceContext = new DeviceContext(context);
					setInterfaceName(context, getDeviceInterfaceName(deviceContext),
							InterfaceDiscoveryMethod.KNOWN_INTERFACES);        // device name or null
					// The finder field is set once and never reset here, so discovery runs at most
					// once per instance.
					if (this.useDynamicInterfaceDiscovery && this.networkInterfaceFinder == null) {
						this.networkInterfaceFinder = new NetworkInterfaceFinder(context, this);
						this.networkInterfaceFinder.start();           // start auto-discovery thread (in the background)
					}
				}
				return this.interfaceName;
			}
		}


		public InterfaceDiscoveryMethod getInterfaceDiscoveryMethodUsed()
		{
			return interfaceDiscoveryMethodUsed;
		}


	    public boolean isInterfacePlausible(String ifName)
	    {
	    	return true;    // by default
	    }

		public abstract String getDeviceInterfaceName(DeviceContext deviceContext);

		public void setInterfaceName(Context context, String interfaceName, InterfaceDiscoveryMethod interfaceDiscoveryMethodUsed)
		{
			synchronized (lock) {
				// A change is any difference between the old and new name, including a switch to
				// or from null. Only a switch to a non-null name reaches the listeners; every
				// change is logged through notifyInterfaceNameFound.
				boolean interfaceNameHasChanged =
						this.interfaceName == null ?
								interfaceName != null
								: !this.interfaceName.equals(interfaceName);
				this.interfaceName = interfaceName;
				this.interfaceDiscoveryMethodUsed = interfaceDiscoveryMethodUsed;
				// Only dynamically found, non-null names are persisted. KNOWN_INTERFACES and
				// DYNAMIC_LOADED names are not written back, so a loaded name never rewrites its
				// own key.
				if (interfaceDiscoveryMethodUsed == NetworkType.InterfaceDiscoveryMethod.DYNAMIC && interfaceName != null)
					storeDynFoundInterfaceName(context, interfaceName);
				if (interfaceNameHasChanged && interfaceName != null) {     // notify listeners
					// Traffic numbers are read once, before the loop, so every listener gets the
					// same snapshot even if one of them changes what is being tracked.
					long[] trafficNumbers = getInterfaceTrafficNumbersFromAndroidPseudoFiles(interfaceName);  // before notification in case one listener modifies the tracked interfaces
					synchronized (listeners) {
						boolean listenerListIsOutdated = false;
						// Listeners run on the caller's thread while both this.lock and the
						// listener list are held. Java monitors are reentrant, so a listener that
						// calls back into this object on the same thread does not block.
						for (WeakReference<NetworkChangeListener> candidate : this.listeners) {
							NetworkChangeListener listener = candidate.get();
							if (listener != null) {
								// A failing listener is logged and skipped so that the remaining
								// listeners are still notified.
								try {
									listener.onInterfaceNameChanged(this, interfaceName, trafficNumbers);  // notify listener on the same thread
								} catch (Exception e) {
									log("NetworkChangeListener.onInterfaceNameChanged() failed => ignored.");
								}
							} else
								listenerListIsOutdated = true;
						}
						// Dead references are only counted during the loop and removed afterwards,
						// because removing them inside the for-each would throw
						// ConcurrentModificationException.
						if (listenerListIsOutdated)
							purgeListeners();
					}
				}
				if (interfaceNameHasChanged)
					notifyInterfaceNameFound(context);
			}
		}


		public boolean registerNetworkChangeListener(NetworkChangeListener listener)
		{
			boolean listenerAdded;
			synchronized (lock) {
				// Dead entries are purged first so that a collected listener cannot hide a new
				// registration.
				purgeListeners();   // drop listeners that were garbage collected
				synchronized (listeners) {
					listenerAdded = true;
					for (WeakReference<NetworkChangeListener> candidate : this.listeners) {
						// Duplicates are detected by identity, and a second registration of the
						// same object returns false. Only a weak reference is kept, so the caller
						// must hold the listener strongly or it drops out silently.
						if (candidate.get() == listener) {    // check performed on pure object reference comparison
							listenerAdded = false;
							break;
						}
					}
					if (listenerAdded)
						this.listeners.add(new WeakReference<NetworkChangeListener>(listener));    // listener weakly referenced
				}
			}
			return listenerAdded;
		}


		public boolean unregisterNetworkChangeListener(NetworkChangeListener listener)
		{
			boolean listenerRemoved;
			synchronized (lock) {
				listenerRemoved = false;
				boolean listenerListIsOutdated = false;
				synchronized (listeners) {
					for (WeakReference<NetworkChangeListener> candidate : this.listeners) {
						NetworkChangeListener registeredListener = candidate.get();
						if (registeredListener == null) {
							listenerListIsOutdated = true;
						} else if (registeredListener == listener) {
							// The reference is cleared so that the purge below removes this entry
							// along with any collected ones.
							candidate.clear();
							listenerRemoved = true;
							break;
						}
					}
					if (listenerRemoved || listenerListIsOutdated)
						purgeListeners();
				}
			}
			return listenerRemoved;
		}


		private void purgeListeners()
		{
			synchronized (listeners) {
				Iterator<WeakReference<NetworkChangeListener>> iterator = listeners.iterator();
				while (iterator.hasNext()) {
					NetworkChangeListener listener = iterator.next().get();
					if (listener == null)
						iterator.remove();
				}
			}
		}

		public void forgetInterfaceName(Context context, boolean forgetDynFoundInterfaceName)
		{
			synchronized (lock) {
				// true deletes the persisted name and clears the cache. false clears the cache
				// only when it differs from the persisted dynamic name, so a dynamically found
				// name survives. The discovery method is not reset in either case.
				if (forgetDynFoundInterfaceName == true) {
					storeDynFoundInterfaceName(context, null);
					this.interfaceName = null;
				} else if (this.interfaceName != null) {
					String itf = loadDynFoundInterfaceName(context);
					if (!this.interfaceName.equals(itf))
						this.interfaceName = null;
				}
			}
		}

	    public void forgetInterfaceName()
	    {
			forgetInterfaceName(null, false);
	    }

		public void notifyInterfaceNameFound(Context context)
		{
			String networkInterfaceDesc = getInterfaceDesc(context);
			log("%s network interface name <-- %s", networkTypeName, networkInterfaceDesc);
		}


		// This method may be overridden if needed.
		public String getInterfaceDesc(Context context)
		{
			StringBuilder buf = new StringBuilder();
			if (this.interfaceName != null) {
				buf.append(this.interfaceName);
				// For example, "rmnet0/D" when found dynamically, "rmnet0/DL" when loaded,
				// "rmnet0" for a known name, and "(unknown)" when no name is set.
				switch (interfaceDiscoveryMethodUsed) {
				case NONE:
					break;
				case KNOWN_INTERFACES:
					buf.append(ITF_KNOWN_INTERFACES_DISCOVERY_INDICATOR);
					break;
				case DYNAMIC:
					buf.append(ITF_DYN_DISCOVERY_INDICATOR);
					break;
				case DYNAMIC_LOADED:
					buf.append(ITF_DYN_LOADED_DISCOVERY_INDICATOR);
				}
			} else
				buf.append(UNKNOWN_INTERFACE_NAME);
			return buf.toString();
		}


		/**
		 * Dynamically found interface names are stored per network type, device model and SDK level.
		 */
		protected String loadDynFoundInterfaceName(Context context)
		{
			return TechParamsHelper.loadStringParam(context, getDynFoundInterfaceNameStorageKey());
		}

	    protected void storeDynFoundInterfaceName(Context context, String interfaceName)
	    {
			synchronized (lock) {
				String paramKey = getDynFoundInterfaceNameStorageKey();
				if (interfaceName != null)
					TechParamsHelper.storeStringParam(context, paramKey, interfaceName);
				else
					TechParamsHelper.deleteParam(context, paramKey);
			}
	    }


	    private String getDynFoundInterfaceNameStorageKey()
	    {
	    	// For example, "dynFoundInterface:Mobile:Model_X:23". The SDK level in the key means
	    	// an OS upgrade starts discovery again. Changing this format leaves previously stored
	    	// names unreachable.
	    	return String.format("dynFoundInterface:%s:%s:%d", this.networkTypeName, NetHelper.deviceModel.replace(" ", "_"), Constants.androidSdkLevel);
	    }


	    protected void log(String format, Object... args)
	    {
	        if (Log.isLoggable(TAG, LOG_LEVEL)) {
	            String msg = String.format(format, args);
	            Log.println(LOG_LEVEL, TAG, msg);
	        }
	    }
	}


	public static class MobileNetwork extends NetworkTypeBaseImpl
	{
		// singleton
		protected static MobileNetwork singleton = null;

		// constructor of singleton
		private MobileNetwork()
		{
			super(MOBILE, ConnectivityManager.TYPE_MOBILE, true);
		}

		// singleton method
		public static MobileNetwork getInstance()
		{
			if (singleton == null)
				singleton = new MobileNetwork();
			return singleton;
		}

		@Override
		public String getDeviceInterfaceName(DeviceContext deviceContext)
		{
			return Constants.hostDevice.getMobileNetworkInterfaceName(deviceContext);
		}

		public String getInterfaceDesc(Context context)
		{
			String interfaceDesc = super.getInterfaceDesc(context);
			// The NetworkStats check comes first, so it wins when both apply.
			if (NetworkMonitor.useNetworkStatsFunctions(context))
				interfaceDesc += " [use Api 6.0+]";
			else if (NetworkMonitor.useTrafficStatsFunctions(context))
				interfaceDesc += " [use Api 2.2+]";
			return interfaceDesc;
		}

		public boolean isInterfacePlausible(String ifName)
		{
			// wlan0 is never accepted as a mobile candidate during dynamic discovery.
			return !"wlan0".equals(ifName);
		}

		public boolean isConnected(Context ctx)
		{
			return NetHelper.isConnectedToInternetViaMobile(ctx);
		}
	}


	public static class WimaxNetwork extends NetworkTypeBaseImpl
	{
		// singleton
		protected static WimaxNetwork singleton = null;

		// constructor of singleton
		private WimaxNetwork()
		{
			super(WIMAX, ConnectivityManager.TYPE_WIMAX, false);
		}

		// singleton method
		public static WimaxNetwork getInstance()
		{
			if (singleton == null)
				singleton = new WimaxNetwork();
			return singleton;
		}

		@Override
		public String getDeviceInterfaceName(DeviceContext deviceContext)
		{
			return Constants.hostDevice.getWimaxNetworkInterfaceName(deviceContext);
		}

		public String getInterfaceDesc(Context context)
		{
			String interfaceDesc = super.getInterfaceDesc(context);
			if (NetworkMonitor.useNetworkStatsFunctions(context))
				interfaceDesc += " [use Api 6.0+]";
			return interfaceDesc;
		}

		public boolean isConnected(Context ctx)
		{
			return NetHelper.isConnectedToInternetViaWimax(ctx);
		}
	}


	public static class WifiNetwork extends NetworkTypeBaseImpl
	{
		// singleton
		protected static WifiNetwork singleton = null;

		// constructor of singleton
		private WifiNetwork()
		{
			super(WIFI, ConnectivityManager.TYPE_WIFI, true);
		}

		// singleton method
		public static WifiNetwork getInstance()
		{
			if (singleton == null)
				singleton = new WifiNetwork();
			return singleton;
		}

		@Override
		public String getDeviceInterfaceName(DeviceContext deviceContext)
		{
			return Constants.hostDevice.getWifiNetworkInterfaceName(deviceContext);
		}

		public String getInterfaceDesc(Context context)
		{
			String interfaceDesc = super.getInterfaceDesc(context);
			if (NetworkMonitor.useNetworkStatsFunctions(context))
				interfaceDesc += " [use Api 6.0+]";
			return interfaceDesc;
		}

		public boolean isConnected(Context ctx)
		{
			return NetHelper.isConnectedToInternetViaWifi(ctx);
		}
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Inner class NetworkInterfaceFinder
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Dynamic network interface discovery.
     * <ul>
     * <li>waits until the network type is connected and no tethering is active;
     * <li>accumulates traffic numbers of the plausible candidate interfaces until one has exchanged at least minTraffic bytes;
     * <li>if exactly one interface was active, it becomes the interface of the network type, otherwise counters are reset
     *     and a new attempt is made, up to maxAttempts.
     * </ul>
     * Connectivity changes are known via the CONNECTIVITY_ACTION broadcast intent.
     */
    private static class NetworkInterfaceFinder extends Thread
    {
        // 3gw's LogCat tag
        private static final String TAG = "3gw.netInterfaceFinder";

        // LogCat logging level
        private static int LOG_LEVEL = android.util.Log.DEBUG;

        // default check interval
        private static final long DEFAULT_CHECK_INTERVAL_MS = 5000L;

        // default traffic required from the winner interface
        private static final long DEFAULT_MIN_TRAFFIC = 20 * 1024L;

        // default time to wait before a new attempt when several interfaces were active
        private static final int DEFAULT_WAIT_TIME_BEFORE_NEW_ATTEMPT_MS = 10 * 1000;

        // default max attempts
        private static final int DEFAULT_MAX_ATTEMPTS = 5;

        // network type whose interface is searched.
        private NetworkType network;

        // context to watch from.
        private Context context;

        // minimum traffic to accumulate before deciding which interface has been active.
        private long minTraffic;

        // check interval for the watchers.
        private long checkIntervalMs;

        // time to wait before a new attempt in case several active interfaces have been discovered
        private long waitTimeBeforeNewAttemptMs;

        // number of attempts to search of the interface.
        private int maxAttempts;

        // static broadcast receiver building-block
        private static Lock broadcastReceiverLock = new ReentrantLock();

        private static Condition connectivityChange = broadcastReceiverLock.newCondition();

        private static boolean broadcastReceiverRegistered = false;

        // static broadcast receiver
        private static BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// signalAll wakes every waiting finder, whatever network type each one is
					// watching. Each finder rechecks its own condition.
					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
						broadcastReceiverLock.lock();
						try {
							connectivityChange.signalAll();
						} finally {
							broadcastReceiverLock.unlock();
						}
					}
				}
			};


        /**
         * Constructor.
         */
		public NetworkInterfaceFinder(Context context, NetworkType network, long minTraffic, long checkIntervalMs, int waitTimeBeforeNewAttemptMs, int maxAttempts)
		{
			this.context = context;
			this.network = network;
			this.minTraffic = minTraffic;
			this.checkIntervalMs = checkIntervalMs;
			this.waitTimeBeforeNewAttemptMs = waitTimeBeforeNewAttemptMs;
			this.maxAttempts = maxAttempts;
			setName(String.format("%sIfaceFinder", network.getTypeName()));
			registerConnectivityChangeReceiver(context);
		}


		/**
		 * Constructor with default settings.
		 */
        public NetworkInterfaceFinder(Context context, NetworkType network)
        {
        	this(context, network, DEFAULT_MIN_TRAFFIC, DEFAULT_CHECK_INTERVAL_MS, DEFAULT_WAIT_TIME_BEFORE_NEW_ATTEMPT_MS, DEFAULT_MAX_ATTEMPTS);
        }


		/**
		 * Watching thread.
		 */
		@Override
		public void run()
		{
			String networkName = this.network.getTypeName();
			log("Finder thread started to discover the %s interface", networkName);
			// The first wait passes no candidates, because no counters exist yet to reset. It
			// returns false only when the thread is interrupted, which ends discovery silently.
			if (waitForConnectionAndNotTethering(null)) {
				// Connected.
				List<IfaceStats> candidates = new ArrayList<IfaceStats>();
				// Candidates are built once. Each IfaceStats reads its baseline on construction,
				// so traffic is counted from this point on.
				List<String> itfNames = NetHelper.getNetworkCandidateInterfaceNames(false);
				if (itfNames != null)
					for (String ifaceName : itfNames)
						if (this.network.isInterfacePlausible(ifaceName))
							candidates.add(new IfaceStats(ifaceName));
				if (!candidates.isEmpty()) {
					int attempt = 0;
					boolean success = false;
					String interfaceName = null;
					while (!success && ++attempt <= maxAttempts) {
						log("Attempt #%d: Collecting %s traffic stats...", attempt, networkName);
						long winnerTrafficCounted;
						IfaceStats winner;
						do {
							winnerTrafficCounted = 0;
							winner = null;
							// If this call had to block, every candidate counter is reset. Traffic
							// seen while disconnected or tethering is then never counted.
							if (!waitForConnectionAndNotTethering(candidates))
								return;
							for (IfaceStats ifaceStats : candidates) {
								ifaceStats.updateTraffic();
								// The strict comparison keeps the first candidate on ties. Because
								// minTraffic is positive, leaving the inner loop implies that
								// winner is non-null.
								if (ifaceStats.total > winnerTrafficCounted) {
									winnerTrafficCounted = ifaceStats.total;
									winner = ifaceStats;
								}
							}
							// The thread polls every checkIntervalMs until at least one candidate
							// has exchanged minTraffic bytes. The default is 20 * 1024 = 20480
							// bytes.
							if (winnerTrafficCounted < this.minTraffic)
								try {
									sleep(this.checkIntervalMs);
								} catch (InterruptedException e) {
									return;
								}
						} while (winnerTrafficCounted < this.minTraffic);       // loop while not enough traffic counted
						// Found the interface with the greatest number of exchanged bytes.
						// Check the network was not lost just before 'winner' was decided.
						if (!isConnectedAndNotTethering()) {
							// The attempt is used up without resetting counters. They are reset
							// only if the next wait actually blocks.
							log("->Done watching! Found interface(s) with traffic but network connectivity has changed at the last moment => IGNORE interface(s).");
							continue;
						}
						interfaceName = winner.name;
						log("->Done watching! The winner %s interface is %s with %d bytes exchanged", networkName, interfaceName, winnerTrafficCounted);
						// Check exactly one interface is active.
						List<IfaceStats> activeInterfaces = new ArrayList<IfaceStats>();
						// Active means any traffic at all. Success therefore requires every other
						// candidate to show exactly zero bytes, not merely less than the winner.
						for (IfaceStats ifaceStats : candidates) {
							if (ifaceStats.total > 0)
								activeInterfaces.add(ifaceStats);
						}
						if (activeInterfaces.size() == 1) {
							// Successful end of search.
							success = true;
						} else {
							// Error case: more than one interface active.
							Collections.sort(activeInterfaces, new Comparator<IfaceStats>() { // sort in descending order of total
								// This sort only orders the warning message and has no effect on
								// which interface is chosen.
								public int compare(IfaceStats lhs, IfaceStats rhs)
								{
									return (int) (rhs.total - lhs.total);
								}
							});
							StringBuilder buf = new StringBuilder();
							for (IfaceStats ifstats : activeInterfaces) {
								if (buf.length() > 0)
									buf.append(", ");
								buf.append(ifstats.name).append(" (").append(ifstats.total).append(" bytes)");
							}
							log("WARNING! More than one candidate %s interface was found active: %s", networkName, buf.toString());
							// No wait or reset happens after the last attempt, because the loop
							// ends there.
							if (attempt < maxAttempts) {  // if any attempt left?
								log("will try again after %s seconds...", waitTimeBeforeNewAttemptMs / 1000L);
								try {
									sleep(waitTimeBeforeNewAttemptMs);
								} catch (InterruptedException e) {
									return;
								}
								for (IfaceStats ifaceStats : candidates)        // reset statistics
									ifaceStats.resetCtrs();
							}
						}
					}
					// The name is set as DYNAMIC, which also persists it for the next start under
					// the same network type, model and SDK level.
					if (success) {
						// Select the interface as the interface for the current network type.
						this.network.setInterfaceName(this.context, interfaceName, NetworkType.InterfaceDiscoveryMethod.DYNAMIC);
					} else
						log("Unable to determine the %s interface name after %d attempts, give up.", networkName, maxAttempts);
				} else
					log("Unable to determine the interface name: no candidate interface, give up.");
			}
		}


		private boolean waitForConnectionAndNotTethering(List<IfaceStats> candidates)
		{
			boolean success = false;
			String networkName = this.network.getTypeName();
			boolean hasSlept = false;
			broadcastReceiverLock.lock();
			try {
				// The condition is rechecked after every wakeup, so spurious wakeups and unrelated
				// connectivity broadcasts just loop. There is no timeout: only a
				// CONNECTIVITY_ACTION broadcast or an interrupt ends the wait.
				while (!isConnectedAndNotTethering()) {
					if (!hasSlept) {
						log("Waiting for %s connection and no tethering...", networkName);
					}
					try {
						connectivityChange.await();
						hasSlept = true;
					} catch (InterruptedException e) {
						return success;
					}
				}
			} finally {
				broadcastReceiverLock.unlock();
			}
			if (hasSlept) {
				log("Connected to %s (no tethering)", networkName);
			}
			if (candidates != null && hasSlept) {
				for (IfaceStats ifaceStats : candidates) {
					ifaceStats.resetCtrs();
				}
				log("%s stats reset.", networkName);
			}
			success = true;
			return success;
		}

		private boolean isConnectedAndNotTethering()
		{
			// USB or Wifi tethering counts as not ready, because tethered traffic would inflate
			// the counters of the shared interface.
			return this.network.isConnected(this.context) && !isTetheringViaUsb(this.context) && !isTetheringViaWifi(this.context);
		}

		private static void registerConnectivityChangeReceiver(Context context)
		{
			// A single static receiver is registered once per process with the first finder's
			// context and is shared by all finders.
			if (!broadcastReceiverRegistered) {
				context.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
				broadcastReceiverRegistered = true;
			}
		}

		private static void unregisterConnectivityChangeReceiver(Context context)
		{
			if (broadcastReceiverRegistered) {
				context.unregisterReceiver(broadcastReceiver);
				broadcastReceiverRegistered = false;
			}
		}

	    private void log(String format, Object... args)
	    {
	        if (Log.isLoggable(TAG, LOG_LEVEL)) {
	            String msg = String.format(format, args);
	            Log.println(LOG_LEVEL, TAG, msg);
	        }
	    }
	}

}
