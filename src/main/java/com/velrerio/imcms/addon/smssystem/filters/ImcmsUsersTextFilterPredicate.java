/*
 * Runs a case-insensitive prefix search over users. With searchOnlyName set, only first and last
 * names are tested. Otherwise the login name, names, phones, e-mail and company are all tested,
 * and a match in any one of them is enough.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.api.User;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;

public class ImcmsUsersTextFilterPredicate implements Predicate {

    String filterValue ;
    boolean searchOnlyName;

    public ImcmsUsersTextFilterPredicate(String filterValue, boolean searchOnlyName){
        this.filterValue = filterValue;
        this.searchOnlyName = searchOnlyName;
    }

    public boolean evaluate(Object object) {
        User evalUser = (User)object;
        if(searchOnlyName){
            return evalUser.getFirstName().toLowerCase().startsWith(  filterValue.toLowerCase()) ||
                    evalUser.getLastName().toLowerCase().startsWith( filterValue.toLowerCase() ) ;
        } else {
            // Optional fields go through defaultString, so a missing phone, e-mail or company
            // becomes "" and fails to match instead of throwing; login and names are read
            // directly.
            return 	evalUser.getLoginName().toLowerCase().startsWith(  filterValue.toLowerCase()) ||
                    evalUser.getFirstName().toLowerCase().startsWith(  filterValue.toLowerCase()) ||
                    evalUser.getLastName().toLowerCase().startsWith(  filterValue.toLowerCase()) ||
                    StringUtils.defaultString(evalUser.getHomePhone()).toLowerCase().startsWith(  filterValue.toLowerCase()) ||
                    StringUtils.defaultString(evalUser.getMobilePhone()).toLowerCase().startsWith(  filterValue.toLowerCase()) ||
                    StringUtils.defaultString(evalUser.getMobilePhone()).replaceAll("[^\\d]", "").toLowerCase().startsWith(  filterValue.toLowerCase()) ||
                    StringUtils.defaultString(evalUser.getOtherPhone()).toLowerCase().startsWith( filterValue.toLowerCase() ) ||
                    StringUtils.defaultString(evalUser.getEmailAddress()).toLowerCase().startsWith( filterValue.toLowerCase() ) ||
                    StringUtils.defaultString(evalUser.getCompany()).toLowerCase().startsWith( filterValue.toLowerCase() ) ;
        }
    }
}
