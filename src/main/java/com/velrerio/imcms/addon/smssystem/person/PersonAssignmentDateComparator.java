/*
 * Orders PersonAssignment objects by their last-update Date, earliest first, as a raw Comparator
 * for sorting calls.
 */
package com.velrerio.imcms.addon.smssystem.person;

import com.velrerio.imcms.addon.smssystem.job.PersonAssignment;

import java.util.Comparator;
import java.util.Date;

public class PersonAssignmentDateComparator implements Comparator {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		PersonAssignment personAssignment1;
		PersonAssignment personAssignment2;

		// Any exception, such as a null argument, a null date or an object of another type, makes
		// the pair count as equal (0) instead of stopping the sort.
		try {
			personAssignment1 = (PersonAssignment) o1;
			personAssignment2 = (PersonAssignment) o2;

			Date date1 = personAssignment1.getLastUpdate();
			Date date2 = personAssignment2.getLastUpdate();

			return date1.compareTo(date2);
		} catch (Exception ex) {
			return 0;
		}
	}
}
