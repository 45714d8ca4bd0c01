/*
 * Supplies the start of the current plan as a Calendar.
 */
package com.daltario.datausage.service;

import java.util.Calendar;

public interface PlanStartDateGetter {
	Calendar getPlanStartDate();
}
