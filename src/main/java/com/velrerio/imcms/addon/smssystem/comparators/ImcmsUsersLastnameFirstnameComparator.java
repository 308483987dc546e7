/*
 * Orders a mixed list of Person and User objects alphabetically by a "last first" name string
 * built for each side, ignoring case. Any failure during the comparison, such as an object of
 * neither type, makes the two count as equal.
 */
package com.velrerio.imcms.addon.smssystem.comparators;

import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.api.User;

import java.util.Comparator;

public class ImcmsUsersLastnameFirstnameComparator implements Comparator {

    /**
     * Compares two Person or User objects by their lastname+firstname
     */
    public int compare(Object o1, Object o2) {
        try {
            String fullName1 = "";
            String fullName2 = "";

            // Anything that is not a Person is cast to User; if that cast fails, the catch below
            // returns 0.
            if(o1 instanceof Person){
                Person user1 = (Person) o1;
                fullName1 = user1.getLastnameFirstname().trim();
            } else {
                User user1 = (User) o1;
                // trim drops the joining space when a name part is empty, so "" + " " + "Anna"
                // becomes "Anna".
                fullName1 = (user1.getLastName() + " " + user1.getFirstName()).trim();
            }

            if(o2 instanceof Person){
                Person user2 = (Person) o2;
                fullName2 = user2.getLastnameFirstname().trim();
            } else {
                User user2 = (User) o2;
                fullName2 = (user2.getLastName() + " " + user2.getFirstName()).trim();
            }

        	return fullName1.compareToIgnoreCase(fullName2);

        } catch(Exception e){
            // Treats the pair as equal instead of letting the exception reach the sort.
            return 0;
        }
    }

}
