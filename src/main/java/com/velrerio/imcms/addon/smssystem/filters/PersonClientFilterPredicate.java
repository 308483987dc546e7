/*
 * Keeps persons whose client equals the given client name exactly, case included; a person without
 * a client is rejected.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.addon.smssystem.person.Person;

import org.apache.commons.collections.Predicate;

public class PersonClientFilterPredicate implements Predicate {

    private String client = "";

    public PersonClientFilterPredicate(String client) {
        this.client = client;
    }

    public boolean evaluate(Object object) {
        Person person = (Person) object;
        return client.equals(person.getClient());
    }

}
