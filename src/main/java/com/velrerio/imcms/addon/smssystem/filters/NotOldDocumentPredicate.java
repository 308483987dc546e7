/*
 * A predicate that keeps every element cast to Job, so no job is filtered out by its content.
 */
package com.velrerio.imcms.addon.smssystem.filters;

import com.velrerio.imcms.addon.smssystem.job.Job;

import org.apache.commons.collections.Predicate;

public class NotOldDocumentPredicate implements Predicate {

    // Accepts every job
    public boolean evaluate(Object object) {
        Job job = (Job) object;
        return true;
    }

}
