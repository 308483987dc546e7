/*
 * Connects job documents in the imCMS content system with the `_smsworkflow_person_assignments`
 * table and the status rows used to build SMS texts. The mapper is built from a servlet request
 * and takes the content management system from it; all document and database access goes through
 * that system's services. Jobs and persons are text documents wrapped by `Job.fromDocument` and
 * `Person.fromDocument`. Assignment rows become anonymous `PersonAssignment` objects through an
 * inner factory that loads each person's document. Incoming codes are matched to jobs by job code
 * and client prefix, and diagnostics are appended to a text log under the webapp's `WEB-INF/logs`
 * directory.
 */
package com.velrerio.imcms.addon.smssystem.job;

import com.velrerio.db.DataSourceDatabase;
import com.velrerio.db.Database;
import com.velrerio.db.commands.InsertIntoTableDatabaseCommand;
import com.velrerio.db.commands.SqlQueryCommand;
import com.velrerio.db.commands.SqlUpdateCommand;
import com.velrerio.db.handlers.CollectionHandler;
import com.velrerio.db.handlers.RowTransformer;
import com.velrerio.db.handlers.SingleObjectHandler;
import com.velrerio.imcms.addon.db.DBUtil;
import com.velrerio.imcms.addon.smssystem.SystemProperties;
import com.velrerio.imcms.addon.smssystem.SystemUtils;
import com.velrerio.imcms.addon.smssystem.comparators.TextFieldComparator;
import com.velrerio.imcms.addon.smssystem.person.Person;
import com.velrerio.imcms.api.BadQueryException;
import com.velrerio.imcms.api.ContentManagementSystem;
import com.velrerio.imcms.api.DatabaseService;
import com.velrerio.imcms.api.Document;
import com.velrerio.imcms.api.DocumentService;
import com.velrerio.imcms.api.LuceneParsedQuery;
import com.velrerio.imcms.api.SaveException;
import com.velrerio.imcms.api.SearchException;
import com.velrerio.imcms.api.SearchQuery;
import com.velrerio.imcms.api.TextDocument;

import velrerio.server.Imcms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.UnhandledException;

public class JobMapper {

    /**
     * Resolved against the webapp root returned by `Imcms.getPath()`; the directory itself is
     * never created here.
     */
    static final String PATH_LOGS = "/WEB-INF/logs";
    /**
     * Appends one timestamped line to `jobmapperlog.txt`. If the file cannot be created or opened,
     * the call returns quietly, so I/O problems never reach callers such as `getStatuses` or
     * `addPerson`.
     */
    public void writeLog(String message) {
        File webappPath = Imcms.getPath();
        File dir = new File(webappPath,PATH_LOGS).getAbsoluteFile();
        File log_file = new File(dir, "jobmapperlog.txt").getAbsoluteFile();
        if (!log_file.exists()) {
            try {
                log_file.createNewFile();
            } catch (Exception e) {
                return ;
            }
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(log_file,true);     
        } catch (FileNotFoundException e) {
            // no use logging really
            return;
        }  
        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String logDate = dfD.format(new Date());
        
        // A message "x" is written as the local time, a space, "x" and a newline; an empty message
        // writes only a newline with no timestamp.
        if (!message.equals("")) {
            message = logDate + " " + message + "\n" ;
        } else {
            message = "\n" ;
        }
        
        try {
            // `getBytes()` encodes with the platform default charset, so non-ASCII text depends on
            // the server's settings.
            fos.write(message.getBytes());
        } catch (Exception e) {
            // the stream is closed below all the same
        }
        try {
            // Close runs even when the write failed, so the append stream is released either way.
            fos.close();
        } catch (Exception e) {
            return;
        }
    }
    
    private HttpServletRequest request;

    /**
     * Fallback inquiry text for jobs whose first message text is blank.
     */
    final static String SMS_DEFAULT_MESSAGE_INQUIRE = "Kan du jobba?" ;
    
    // TODO Why these methods belong to JobMapper?
    public interface SmsMessageTexts {
        String getInquiryMessage();

        String getReseivedMessage();
    }
    
    /**
     * The job's two texts are read once here; the returned object keeps those strings and does not
     * reread the job.
     */
    public SmsMessageTexts getSmsMessageTexts(final Job job) {
        final String sms_message_inquire = job.getMessageText1();
        final String sms_message_reseived = job.getMessageReceiveSuccess(); 

        return new SmsMessageTexts() {
            public String getInquiryMessage() {
            	// `isNotBlank` rejects null, empty and whitespace-only text, so all three get the
            	// default.
            	return StringUtils.isNotBlank(sms_message_inquire) ? sms_message_inquire : SMS_DEFAULT_MESSAGE_INQUIRE;
            }

            public String getReseivedMessage() {
                // Returned as stored, so it may be null or blank.
                return sms_message_reseived; 
            }
        };
    }
    
    /**
     * Builds the SMS body from message text 1 and then appends, in this fixed order, the job
     * date/time, the reply-number line and the status instructions. Each part is switched on by
     * its own flag on the job. Unlike `getSmsMessageTexts`, no default text is applied here.
     */
    public String getInquiryMessage(Job job) {
    	String returnString = job.getMessageText1() ;
    	
    	if (job.getAppendDateTimeToMessage()) {
        	returnString += job.getDateTimeTextWithLineBreak();
    	}
    	
    	if (job.getAppendNumberToMessage()) {
        	returnString += "\nSMSa till 71160" ;
        }
    	
    	if (job.getAppendStatusesToMessage()) {
    	    returnString += "\n" + getStatuses(job);
        }
    	
        return returnString;
    }

    /**
     * Produces two lines per status row of this job in group 2. The prefix is the job's own prefix
     * or, failing that, the first comma-separated entry in text field 10101 of the client
     * document. Example: a status whose column 2 is "Ja" and column 5 is "1", with prefix "AB" and
     * SMS code "7", gives "Om Ja skriv\nAB 7 1\n". Columns are read by position from `SELECT *`,
     * so they follow the table's column order.
     */
    public String getStatuses(Job job) {
        String prefix = "" ;
        String returnString = "";

        try {
            if (job.getPrefix() != null && ! job.getPrefix().equals("")) {
                prefix = job.getPrefix() ;
            } else {
                // get the prefix through the client ;
                String client = job.getAccount().getTextDoc().getCategoriesOfType(imcmsSystem.getDocumentService().getCategoryType("client"))[0].getName();
                TextDocument clientDoc = imcmsSystem.getDocumentService().getTextDocument(client);
                prefix = clientDoc.getTextField(10101).getText().split(",")[0] ;
            }
        } catch (Exception e) {
            // Any failure while resolving the prefix, including a missing category, leaves the
            // prefix empty rather than aborting.
            prefix = "" ;
        } 
        
        
	    try {
		    DatabaseService databaseService = imcmsSystem.getDatabaseService();
		    DBUtil dbUtil = new DBUtil(databaseService);
		    
		    // Rows arrive with the highest `sort_key` first, which sets the order of the
		    // instructions.
		    String sql = "SELECT * FROM _smsworkflow_status WHERE meta_id=? AND `group`=? ORDER by sort_key DESC";
		    String[][] statuses = dbUtil.sqlQueryMulti(sql, new String[] {""+job.getId(), "2"});
		    
		    // "Om x skriv y z"
		    for(String[] status : statuses) {
           		returnString  = returnString + "Om "+status[2]+" skriv\n"+prefix+" "+job.getSmsCode()+" "+status[5]+"\n";            
            }
	    } catch (Exception e) {
	    	// Database errors are logged and not thrown; the caller gets whatever text was built
	    	// before the failure.
	    	writeLog("Error in getStatuses(jobId: "+job.getId()+"): "+e);
	    }
	    
        return returnString;
    }
    
    /**
     * Set once in the constructor and shared by every document, search and database call below.
     */
    private final ContentManagementSystem imcmsSystem;

    /**
     * The request is also kept for `Job`/`Person` construction and for the session attribute
     * written in `getDocuments`.
     */
    public JobMapper(HttpServletRequest request) {
        this.request = request;
        imcmsSystem = ContentManagementSystem.fromRequest(request);
    }

    public Job getJob(int jobId) {
        return Job.fromDocument(imcmsSystem.getDocumentService().getTextDocument(jobId), request);
    }

    /**
     * One assignment per row for the job, in database order. Each row costs a person-document
     * lookup inside `PersonAssignmentFactory`.
     */
    public Collection<PersonAssignment> getPersonAssignments(int jobId) {
        SqlQueryCommand sqlQueryCommand = new SqlQueryCommand(
                "SELECT id, person_id, status, last_updated FROM _smsworkflow_person_assignments WHERE job_id = ?",
                new Object[] {jobId},
                new CollectionHandler(new ArrayList<PersonAssignment>(), new PersonAssignmentFactory())
                
        );
        return (Collection<PersonAssignment>) getDatabase().execute(sqlQueryCommand);
    }

    /**
     * Entries are null where a `person_id` no longer refers to a text document, since `getPerson`
     * returns null then.
     */
    public Collection<Person> getAssignedPersons(int jobId) {
        return CollectionUtils.collect(getPersonAssignments(jobId), new Transformer() {
            public Object transform(Object object) {
                return ((PersonAssignment) object).getPerson();
            }
        }, new ArrayList<Person>());
    }

    /**
     * A new database wrapper is built over the service's data source on every call; nothing is
     * cached between calls.
     */
    private Database getDatabase() {
        return new TableCreatingDatabase(new DataSourceDatabase(imcmsSystem.getDatabaseService().getDataSource()));
    }

    public Person getPerson(int personId) {
        Document personDocument = imcmsSystem.getDocumentService().getDocument(personId);
        // The `instanceof` test also returns null when the document does not exist.
        if (!(personDocument instanceof TextDocument)) {
            return null;
        }
        return Person.fromDocument((TextDocument) personDocument, request);
    }

    /**
     * Inserts an assignment with status "1" and the current time as a `yyyy-MM-dd HH:mm:ss`
     * string. Errors are only logged, so callers cannot tell whether the row was added.
     */
    void addPerson(int jobId, int personId) {
    	
    	try {
    		writeLog("addPerson(jobId: "+jobId+" personId: "+personId);
	        SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        getDatabase().execute(
	                new InsertIntoTableDatabaseCommand("_smsworkflow_person_assignments", new Object[][]{
	                        {"job_id", jobId}, {"person_id", personId}, {"status", "1"}, {"last_updated",
	                        dfD.format(Calendar.getInstance().getTime())}}
	                ));
    	} catch (Exception e) {
    		writeLog("Error in addPerson(jobId: "+jobId+" personId: "+personId+"): "+e);
    	}
    }

    /**
     * Finds documents whose text field 28001 equals the code and returns null if there are none.
     * With a single match, or an empty prefix, the first match is returned without any prefix
     * check. Otherwise each candidate's client prefix list in field 10101 is compared after
     * trimming and ignoring case, and the first hit wins. For example, the list "ab, CD" matches
     * the prefix "cd".
     */
    public Job getJobByCode(String prefix, String code) {
        writeLog("getJobByCode called. prefix: "+prefix+" code: "+code);
        DatabaseService databaseService = imcmsSystem.getDatabaseService();
        DBUtil dbUtil = new DBUtil(databaseService);
        
        String sql = "SELECT doc_id FROM imcms_text_doc_texts WHERE no = 28001 AND text = ?";
        String[] job_ids = dbUtil.sqlQuery(sql, new String[] {code });
        writeLog("antal job_ids med samma jobbkod: "+job_ids.length);
        if (job_ids.length == 0) {
            // no job with this code
            return null;
        }
        if( job_ids.length == 1 || prefix.equals("")) {
        	writeLog("returning job: "+job_ids[0]+" job_ids.length: "+job_ids.length);
            // With several matches and an empty prefix, whichever row the database returned first
            // is chosen.
            return Job.fromDocument((TextDocument)imcmsSystem.getDocumentService().getDocument(job_ids[0]), request);
        }
        
        for (String job_id : job_ids) {
            writeLog("Checking prefix "+prefix+" and job_id "+job_id);
            DocumentService documentService = imcmsSystem.getDocumentService() ;
            TextDocument jobDoc  = (TextDocument)documentService.getDocument(job_id);
            writeLog("jobDoc: "+jobDoc.getId());
            TextDocument clientDoc = documentService.getTextDocument(jobDoc.getCategoriesOfType(documentService.getCategoryType("client"))[0].getName());
            writeLog("clientDoc: "+clientDoc.getName());
            sql = "SELECT text FROM imcms_text_doc_texts WHERE no = 10101 AND doc_id = ?";
            String prefixesString = dbUtil.sqlQueryStr(sql, new String[] { ""+clientDoc.getId()});
            // A client without prefixes can never match, so its job is passed over.
            if (prefixesString == null || prefixesString.equals("")) {
                // no prefixes for the client, we will just skip this job.
            }
            else {
            	writeLog("prefixesString: "+prefixesString);
	            String[] prefixesArray = prefixesString.split(",");
	            for (String prefixString : prefixesArray) {
	              if (prefixString.trim().equalsIgnoreCase(prefix.trim())) {        		  
	            	  writeLog("Found job: "+job_id+" with prefix: "+prefix);
	                return Job.fromDocument((TextDocument)imcmsSystem.getDocumentService().getDocument(job_id), request);
	              }
	            }    
            }
        }
        // no job found ;
        return null;
    }
    
    /**
     * Sets the new status and stamps `last_updated` with the current time in the same statement.
     */
    public void updatePersonAssignmentStatus(int id, String status_id) {
    	SimpleDateFormat dfD = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	

        getDatabase().execute(new SqlUpdateCommand(
                "UPDATE _smsworkflow_person_assignments SET status = ?, last_updated=? WHERE id = ?",
                new Object[] { status_id, dfD.format(Calendar.getInstance().getTime()), id}
        ));
    }

    /**
     * `last_updated` is not selected here, so the factory's timestamp read falls back and
     * `getLastUpdate` reports the moment the row was read.
     */
    public PersonAssignment getPersonAssignment(int personAssignmentId) {
        SqlQueryCommand sqlQueryCommand = new SqlQueryCommand(
                "SELECT id, person_id, status FROM _smsworkflow_person_assignments WHERE id = ?",
                new Object[] {personAssignmentId},
                new SingleObjectHandler(new PersonAssignmentFactory())
        );
        return (PersonAssignment) getDatabase().execute(sqlQueryCommand);
    }

	/**
	 * Inner (non-static) class, so each row can call the enclosing mapper's `getPerson`.
	 */
	private class PersonAssignmentFactory implements RowTransformer {

        public Object createObjectFromResultSetRow(ResultSet rs) throws SQLException {
            final int id = rs.getInt("id");
            String status ;
            try {
            	status = rs.getString("status");
            }
            catch (IllegalArgumentException e) {
            	// If reading the status raises `IllegalArgumentException`, status "1" is used.
            	status = "1"; // valt up statusID ej initerat status 
            }
            final Person person = getPerson(rs.getInt("person_id"));
            final String statusId = status; 
            Date tmpDate = Calendar.getInstance().getTime();
            try {
            	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            	// Formatting and reparsing drops seconds and milliseconds, so 10:15:42.5 becomes
            	// 10:15:00.000. A null or unreadable timestamp keeps the current time set above.
            	tmpDate = df.parse(df.format(rs.getTimestamp("last_updated").getTime()));
            } catch (Exception e) {
            	
            }
            // The final copies let the anonymous `PersonAssignment` capture the row's values.
            final Date lastUpdate = tmpDate;

            return new PersonAssignment() {
                public int getId() {
                    return id;
                }

                public Person getPerson() {
                    return person;
                }

                public String getStatusId() {
                    return statusId;
                }
                              
                public Date getLastUpdate() {
                	return lastUpdate;
                }
            };
        }

        public Class getClassOfCreatedObjects() {
            return PersonAssignment.class;
        }
    }
	
	/**
	 * Before filtering, every returned job dated before today's midnight that is not `CLOSED` is
	 * saved as `CLOSED` with its code text cleared. A save failure throws and stops the loop,
	 * while earlier saves stay in place. `Status.NONE` returns all jobs; any other status keeps
	 * only jobs with that status.
	 */
	public List<Job> getJobs(Job.Status status, String date0, String date1) {
		Document[] documents = getDocuments(date0, date1);
    	List<Job> jobs = new ArrayList<Job>();
		Calendar calendar = Calendar.getInstance();
		// Zeroing the time fields turns now into the start of the current day in the default time
		// zone.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date lastMidnight = calendar.getTime();
		
		for (Document document: documents) {
			Job job = Job.fromDocument((TextDocument)document, request);
			if( null != job.getDate() && job.getDate().before(lastMidnight) && !Job.Status.CLOSED.equals(job.getStatus())) {
				TextDocument textDoc = (TextDocument)document; 
				textDoc.setHtmlTextField(Job.TXT_STATUS, Job.Status.CLOSED.toString());
				textDoc.setHtmlTextField(Job.TXT_CODE, "");			
				try {
					imcmsSystem.getDocumentService().saveChanges(textDoc);
					// The job is rebuilt from the saved document so the status filter below sees
					// `CLOSED`.
					job = Job.fromDocument(textDoc, request);					
				} catch (SaveException e) {
					throw new UnhandledException(e);
				}			
			}
			
    		if(Job.Status.NONE.equals(status) ||
    		   job.getStatus().equals(status)) {
    			jobs.add(job);
    		}
    	}

    	return jobs;
	}
	
    /**
     * Searches approved job documents, optionally limited to a date range on text field 28022.
     */
	private Document[] getDocuments(String date0, String date1) {
	    // Only documents in the job category with approved publication status are searched.
	    String query = "+category:" + SystemProperties.Prop.JOB_CATEGORY_NAME.getString() + " " + 
	    			   "+status:" + Document.PublicationStatus.APPROVED + "";
	    String luceneDate0 = SystemUtils.stripHyphens(date0);
	    String luceneDate1 = SystemUtils.stripHyphens(date1);
	    // `matches` needs exactly eight digits. Such a start date is moved one day earlier, so a
	    // start of day N searches from day N-1.
	    if(luceneDate0.matches("^\\d{8}")) {
	    	SimpleDateFormat dfL = new SimpleDateFormat("yyyyMMdd");
	    	try {
		    	Date dDate0 = dfL.parse(luceneDate0);
		    	Calendar cal = Calendar.getInstance();
		    	cal.setTime(dDate0);
		    	cal.add(Calendar.DATE, -1);
		    	luceneDate0 = dfL.format(cal.getTime());
	    	} catch (ParseException e) {
	    		throw new UnhandledException(e);
	    	}
	    }
	    
		// Bounds are inclusive. A missing end is filled with 20991231 and a missing start with
		// 19000101; with both empty, no date clause is added.
		if(!date0.equals("") && !date1.equals("")) {
			query += " +text"+Job.TXT_JOBDATETEXTLUCENE+":["+luceneDate0+" TO "+luceneDate1+"]";
		}
		else if(!date0.equals("")) {
			query += " +text"+Job.TXT_JOBDATETEXTLUCENE+":["+luceneDate0+" TO "+20991231+"]";
		}
		else if(!date1.equals("")) {
			query += " +text"+Job.TXT_JOBDATETEXTLUCENE+":["+19000101+" TO "+luceneDate1+"]";
		}
				
		// Results are ordered by the job date text field.
		Comparator comp = new TextFieldComparator(Job.TXT_JOBDATETEXTLUCENE);
		
		// The final query text is kept in the session under `SEARCH_JOBS_DEBUG`.
		request.getSession().setAttribute("SEARCH_JOBS_DEBUG", query);
		
        return getDocuments(query, comp);
    }

	/**
	 * Sorts the search results in place. Search and query-parse failures are rethrown as unchecked
	 * `UnhandledException`.
	 */
	private Document[] getDocuments(String query, Comparator comp) {
        try {
            SearchQuery sq = new LuceneParsedQuery(query);
            Document[] docArr = imcmsSystem.getDocumentService().search(sq);
            Arrays.sort(docArr, comp);
            
            return docArr;
        } catch (SearchException e) {
            throw new UnhandledException(e);
        } catch (BadQueryException e) {
            throw new UnhandledException(e);
        }
    }
}
