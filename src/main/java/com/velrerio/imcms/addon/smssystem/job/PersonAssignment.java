/*
 * Read-only view of a person's job assignment: id, person, status id, last update.
 */
package com.velrerio.imcms.addon.smssystem.job;

import com.velrerio.imcms.addon.smssystem.person.Person;

import java.util.Date;

public interface PersonAssignment {

    int getId();

    Person getPerson();

    String getStatusId();

    Date getLastUpdate();
}
