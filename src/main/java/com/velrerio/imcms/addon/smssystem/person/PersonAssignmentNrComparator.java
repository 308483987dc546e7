/*
 * Orders PersonAssignment objects by the mobile string of each assignment's person.
 */
package com.velrerio.imcms.addon.smssystem.person;

import com.velrerio.imcms.addon.smssystem.job.PersonAssignment;

import java.util.Comparator;

public class PersonAssignmentNrComparator implements Comparator {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {
		PersonAssignment personAssignment1;
		PersonAssignment personAssignment2;

		// Any exception, such as a null person, null mobile or wrong type, makes the pair count as
		// equal (0).
		try {
			personAssignment1 = (PersonAssignment) o1;
			personAssignment2 = (PersonAssignment) o2;

			String nr1 = personAssignment1.getPerson().getMobile();
			String nr2 = personAssignment2.getPerson().getMobile();

			// Plain string order, char by char, so "12" sorts before "9".
			return nr1.compareTo(nr2);
		} catch (Exception ex) {
			return 0;
		}
	}
}
