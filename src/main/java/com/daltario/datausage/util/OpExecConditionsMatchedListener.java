/*
 * Callback run once an operation's execution conditions have been met.
 */
package com.daltario.datausage.util;

public interface OpExecConditionsMatchedListener {
	void onConditionsMatched();
}
