/*
 * Reads the host's Android API level and device profile once, at class initialization, and derives
 * version flags from that level for the rest of the code to test.
 */
package com.daltario.datausage;

import android.os.Build;

import com.daltario.datausage.device.Device;
import com.daltario.datausage.device.DeviceMgr;

/**
 * Facts about the host that the SDK reads everywhere: its Android level and its device profile.
 */
public class Constants {
	public static final int androidSdkLevel = Build.VERSION.SDK_INT;
	/**
	 * Looked up during class initialization, so the first use of any field here runs DeviceMgr's
	 * lookup.
	 */
	public static final Device hostDevice = DeviceMgr.getInstance().getHostDevice();
	public static final boolean ON_PRE_FROYO = androidSdkLevel < Build.VERSION_CODES.FROYO;
	public static final boolean ON_MARSHMALLOWS_OR_NEWER = androidSdkLevel >= Build.VERSION_CODES.M;
	public static final boolean ON_NOUGAT_OR_NEWER = androidSdkLevel >= Build.VERSION_CODES.N;
}
