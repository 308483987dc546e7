/*
 * Finds the job main category, whose type and name come from SystemProperties, and turns every
 * text document in it into a Job, ordered by headline.
 */
package com.velrerio.imcms.addon.smssystem.job;

import com.velrerio.imcms.addon.smssystem.SystemProperties;
import com.velrerio.imcms.addon.smssystem.SystemUtils;
import com.velrerio.imcms.api.Category;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.Document;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.TextDocument;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class JobUtils {

    private static final Logger LOG = Logger.getLogger (JobUtils.class) ;
    
    /**
     * @return All text documents in the job main category, as jobs
     */
    public static List<Job> getAllJobs(HttpServletRequest request) {
        ContentManagementSystem imcmsSystem = ContentManagementSystem.fromRequest(request);
        DocumentService documentService = imcmsSystem.getDocumentService();
        List<Job> returnList = new ArrayList<Job>();

        // The query requires doc_type_id 2 and the job main category id; results are sorted by
        // headline.
        String query = "+doc_type_id:2 +category_id:"+ getJobMainCategory(documentService).getId();
        List<Document> jobDocs = SystemUtils.getDocuments(query, Document.Comparator.HEADLINE, null, documentService) ;
        for (Document doc : jobDocs) {
            // A result that is not a TextDocument makes this cast throw ClassCastException.
            TextDocument textDoc = (TextDocument) doc ;
            Job job =  Job.fromDocument (textDoc, request) ;
            returnList.add(job);
        }
        return returnList;
    }
    
    /**
     * Because both names come from SystemProperties, that configuration decides which documents
     * getAllJobs returns.
     */
    public static Category getJobMainCategory(DocumentService documentService) {
        String catTypeName = SystemProperties.Prop.JOB_CATEGORY_TYPE_NAME.getString();
        String catName = SystemProperties.Prop.JOB_CATEGORY_NAME.getString();
        return documentService.getCategory(documentService.getCategoryType(catTypeName), catName);
    }

}
