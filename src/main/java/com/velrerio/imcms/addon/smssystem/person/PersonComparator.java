/*
 * Offers a fixed set of named orderings of Person objects as shared constants. Each constant
 * supplies only comparePersons. The common compare method rejects null arguments and turns a
 * NullPointerException from a null field into one with an explaining message. fromString maps an
 * upper-case key to a constant, and toString gives that key in lower case.
 */
package com.velrerio.imcms.addon.smssystem.person;

import com.velrerio.util.ChainableReversibleNullComparator;

import org.apache.commons.lang.NullArgumentException;

public abstract class PersonComparator extends ChainableReversibleNullComparator {

    /**
     * The upper-case key passed by each constant; toString lowercases it, so MOBILE prints as
     * "mobile".
     */
    private final String name;

    protected PersonComparator(String name) {
        this.name = name;
    }

    public String toString() {
        return name.toLowerCase();
    }

    /**
     * Keys match exactly, including case; any other value, null or lower-case input included,
     * falls back to META_ID.
     */
    public static PersonComparator fromString(String name) {
        if ("LASTNAME_FIRSTNAME".equals(name)) {
            return LASTNAME_FIRSTNAME;
        } else if ("FIRSTNAME_LASTNAME".equals(name)) {
            return FIRSTNAME_LASTNAME;
        } else if ("MOBILE".equals(name)) {
            return MOBILE;
        } else if ("STATUS".equals(name)) {
            return STATUS;
        } else if ("PROFESSION".equals(name)) {
            return PROFESSION;
        } else if ("DATE_CREATED".equals(name)) {
            return DATE_CREATED;
        } else if ("DATE_MODIFIED".equals(name)) {
            return DATE_MODIFIED;
        } else {
            return META_ID;
        }
    }

    public int compare(Object o1, Object o2) {
        // Null persons are rejected before any cast; input that is not a Person fails the cast
        // with ClassCastException.
        if (null == o1 || null == o2) {
            throw new NullArgumentException("o1 and o2");
        }
        Person p1 = (Person) o1;
        Person p2 = (Person) o2;
        // A NullPointerException from a null field is rethrown with a message naming nullsFirst()
        // and nullsLast(), with the original kept as cause.
        try {
            return comparePersons(p1, p2);
        } catch (NullPointerException npe) {
            NullPointerException nullPointerException = new NullPointerException(
                    "Tried sorting on null fields! You need to call .nullsFirst() or .nullsLast() on your Comparator.");
            nullPointerException.initCause(npe);
            throw nullPointerException;
        }
    }

    protected abstract int comparePersons(Person p1, Person p2);

    public final static PersonComparator META_ID = new PersonComparator("META_ID") {
        protected int comparePersons(Person p1, Person p2) {
            // Orders by text document id as a plain difference; ids 5 and 9 give -4, so 5 sorts
            // first.
            return p1.getTextDoc().getId() - p2.getTextDoc().getId();
        }
    };
    
    public final static PersonComparator LASTNAME_FIRSTNAME = new PersonComparator("LASTNAME_FIRSTNAME") {
        protected int comparePersons(Person p1, Person p2) {
            // The comparison ignores case, so names that differ only in case compare as equal (0).
            return p1.getLastnameFirstname().compareToIgnoreCase(p2.getLastnameFirstname());
        }
    };
    
    public final static PersonComparator FIRSTNAME_LASTNAME = new PersonComparator("FIRSTNAME_LASTNAME") {
        protected int comparePersons(Person p1, Person p2) {
            return p1.getFirstnameLastname().compareToIgnoreCase(p2.getFirstnameLastname());
        }
    };
    
    public final static PersonComparator MOBILE = new PersonComparator("MOBILE") {
        protected int comparePersons(Person p1, Person p2) {
            // Compares the stripped mobile value, not the raw number, ignoring case.
            return p1.getMobileStripped().compareToIgnoreCase(p2.getMobileStripped());
        }
    };
    
    public final static PersonComparator STATUS = new PersonComparator("STATUS") {
        protected int comparePersons(Person p1, Person p2) {
            // Orders by the status label text, not by a status id.
            return p1.getStatus().getLabel().compareToIgnoreCase(p2.getStatus().getLabel());
        }
    };
    
    public final static PersonComparator PROFESSION = new PersonComparator("PROFESSION") {
        protected int comparePersons(Person p1, Person p2) {
            return p1.getProfession().compareToIgnoreCase(p2.getProfession());
        }
    };

    public final static PersonComparator DATE_CREATED = new PersonComparator("DATE_CREATED") {
        protected int comparePersons(Person p1, Person p2) {
            // Date order, earliest first; a null datetime ends in the rethrown
            // NullPointerException from compare.
            return p1.getTextDoc().getCreatedDatetime().compareTo(p2.getTextDoc().getCreatedDatetime());
        }
    };
    
    public final static PersonComparator DATE_MODIFIED = new PersonComparator("DATE_MODIFIED") {
        protected int comparePersons(Person p1, Person p2) {
            return p1.getTextDoc().getModifiedDatetime().compareTo(p2.getTextDoc().getModifiedDatetime());
        }
    };

}
