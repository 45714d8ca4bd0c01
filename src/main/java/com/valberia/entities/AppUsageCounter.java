/*
 * Holds one application's usage record: a uid, an app name, a float percentage and a long usage
 * amount. The constructor sets all four fields, and getters and setters read or replace each one.
 */
package com.valberia.entities;

/**
 * Associative entity to host per application data usage 
 */

public class AppUsageCounter {

	private int uid;
	private String appname;
	private float percentage;
	private long usage;

	public AppUsageCounter(int uid, String appname, float percentage, long usage) {
		this.uid = uid;
		this.appname = appname;
		this.percentage = percentage;
		this.usage = usage;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public float getPercentage() {
		return percentage;
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}

	public long getUsage() {
		return usage;
	}

	public void setUsage(long usage) {
		this.usage = usage;
	}

}
