/*
 * Orders PersonAssignment objects by their status id string.
 */
package com.velrerio.imcms.addon.smssystem.person;

import com.velrerio.imcms.addon.smssystem.job.PersonAssignment;

import java.util.Comparator;

public class PersonAssignmentStatusComparator implements Comparator {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		PersonAssignment personAssignment1;
		PersonAssignment personAssignment2;

		// Any exception, such as a null id or wrong type, makes the pair count as equal (0).
		try {
			personAssignment1 = (PersonAssignment) o1;
			personAssignment2 = (PersonAssignment) o2;

			String status1 = personAssignment1.getStatusId();
			String status2 = personAssignment2.getStatusId();

			// Lexical order, so id "10" sorts before "2".
			return status1.compareTo(status2);
		} catch (Exception ex) {
			return 0;
		}
	}
}
