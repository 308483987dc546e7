/*
 * Keeps person assignments whose status id equals the status given to the constructor.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.addon.smssystem.job.PersonAssignment;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.Predicate;

public class PersonAssignmentStatusForJobFilterPredicate implements Predicate {

	HttpServletRequest request;
	String personAssignmentStatus;

	public PersonAssignmentStatusForJobFilterPredicate(String personAssignmentStatus, HttpServletRequest request) {
        this.personAssignmentStatus = personAssignmentStatus;
		this.request = request;
	}

	public boolean evaluate(Object object) {
		PersonAssignment personAssignment = (PersonAssignment) object;

		// Calling equals on the filter status means an assignment whose status id is null is
		// rejected rather than causing an exception.
		return personAssignmentStatus.equals(personAssignment.getStatusId());
	}

}
