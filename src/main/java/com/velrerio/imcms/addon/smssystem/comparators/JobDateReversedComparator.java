/*
 * Sorts Job objects newest first by their dates; a failed comparison, such as one with a null
 * date, counts as equal.
 */
package com.velrerio.imcms.addon.smssystem.comparators;

import com.velrerio.imcms.addon.smssystem.job.Job;

import java.util.Comparator;
import java.util.Date;

public class JobDateReversedComparator implements Comparator {

	/**
	 * Orders jobs by date, latest first.
	 */
	public int compare(Object o1, Object o2) {
		try {
			Job job1 = (Job) o1;
			Job job2 = (Job) o2;

			Date date1 = job1.getDate();
			Date date2 = job2.getDate();

			// Swapping the operands reverses Date order, so a later date1 gives a negative result
			// and sorts first.
			return date2.compareTo(date1);

		} catch (Exception e) {
			return 0;
		}
	}

}
