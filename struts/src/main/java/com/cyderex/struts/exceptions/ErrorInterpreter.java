package com.cyderex.struts.exceptions;

import com.cyderex.rtx.ErrorHints;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.struts.Globals;
import org.hibernate.HibernateException;
import org.hibernate.QueryException;

/**
 * Helper class converting an exception information into a more
 * user-friendly format. Actually, this class looks for root cause
 * exceptions into class {@link ServletException}, JspException
 * and its causes. Then it reports the most specific message and the 
 * exception stack trace. Furthermore, if the exception is of some
 * known specific classes, it computes advices to fix the problem at 
 * the domain model level.
 * The advices exploit individual information carried by
 * the recognized types. 
 */
public final class ErrorInterpreter {

	/** Value to be passed to the methods requesting the XML format */
	public static final int XML_FORMAT = 1;
	
	/** Value to be passed to the methods requesting the HTML format */
	public static final int HTML_FORMAT = 2;
	
	/** Value to be passed to the methods requesting the TEXT format */
	public static final int TEXT_FORMAT = 3;

	private HttpServletRequest request;
	private Throwable exception;
	private String message;
	private String occurred;
	private List details;
	private List fixes;

	/**
	 * Construct an interpreter for the exception occurred for a
	 * specific request. 
	 * 
	 * @param request the HTTP request causing the exception
	 */
	public ErrorInterpreter(HttpServletRequest request) {
		this.request = request;
		// Order matters: each compute step reads the extracted exception, and computeDetails
		// compares against the message, so the message must be set before the details.
		this.exception = extractException();
		this.message = computeMessage();
		this.occurred = computeOccurred();
		this.details = computeDetails();
		this.fixes = computeFixes();
		// For TEXT_FORMAT, getFixes returns this list itself rather than a copy, so it is wrapped
		// to keep callers from changing it.
		this.fixes = Collections.unmodifiableList(this.fixes);
	}
	
	private Throwable extractException() {
		// The first non-null attribute wins: the Struts key, then the servlet error attribute,
		// then the JSP exception. The result may still be null.
		Throwable exc = (Throwable) request.getAttribute(Globals.EXCEPTION_KEY);
		if (exc == null) 
			exc = (Throwable) request.getAttribute("javax.servlet.error.exception");
		if (exc == null) 
			exc = (Throwable) request.getAttribute("javax.servlet.jsp.jspException");	
		// Only ServletException wrappers are unwrapped. A root cause equal to the exception itself
		// ends the loop, so it cannot spin forever.
		while (exc instanceof ServletException 
				&& ((ServletException) exc).getRootCause() != null 
				&& ((ServletException) exc).getRootCause() != exc) 
			exc = ((ServletException) exc).getRootCause();
		return exc;
	}

	private String computeMessage() {
		if (exception != null) {
			Throwable exc = exception;
			// The last throwable in the chain is the innermost cause, which carries the most
			// specific message. When that message is empty the class name is used, and a missing
			// exception gives "".
			List list = ExceptionUtils.getThrowableList(exception);
			if (!list.isEmpty())
				exc = (Throwable) list.get(list.size() - 1);
			if (exc != null) {
				String msg = exc.getLocalizedMessage();
				if (StringUtils.isEmpty(msg))
					msg = exc.getClass().getName();
				return msg;
			}
		}
		return "";
	}
	
	private String computeOccurred() {
		String occurred = null;
		// A later RTXException with a service overwrites an earlier one, so the innermost one
		// wins. The result stays null when none carries a service.
		for (Iterator i = ExceptionUtils.getThrowableList(exception).iterator(); i.hasNext();) {
			Throwable exc = (Throwable) i.next();
			if (exc instanceof RTXException) {
				RTXService service = ((RTXException) exc).getService();
				if (service != null) { 
					String className = service.getClass().getName();
					// Example: "a.b.PageService_$$_javassist_3" gives "PageService", so occurred
					// becomes "<id> [PageService]". A name without the marker is kept whole.
					className = StringUtils.substringAfterLast(className, ".");
					className = StringUtils.substringBeforeLast(className, "_$$_javassist_");
					occurred = service.getId() + " [" + className + "]";
				}
			}
		}
		return occurred;
	}

	private List computeDetails() {
		List details = new ArrayList();
		if (exception != null) { 
			for (Iterator i = ExceptionUtils.getThrowableList(exception).iterator(); i.hasNext();) {
				String msg = ((Throwable) i.next()).getLocalizedMessage();
				// Empty messages are skipped, and so is a message equal to the one just added,
				// since wrappers often repeat their cause. Only consecutive repeats are dropped.
				if (!StringUtils.isEmpty(msg) && (details.isEmpty() || !msg.equals(details.get(details.size() - 1))))
					details.add(msg);
			}
		}
		// A single detail equal to the main message adds nothing, so the list is emptied and
		// hasDetails returns false.
		if (details.size() == 1 && details.get(0).equals(message))
			details.clear();
		return details;
	}

	private List computeFixes() {
		List fixes = new ArrayList();
		
		// Hints from every ErrorHints in the chain are always added, outermost first, before any
		// of the advice below.
		for (Iterator i = getExceptions(ErrorHints.class).iterator(); i.hasNext();) {
			ErrorHints exc = (ErrorHints) i.next();
			fixes.addAll(exc.getHints());
		}
		
		// Only one advice group applies, in this priority: QueryException, then any other
		// HibernateException, then the stack overflow case.
		if (hasException(QueryException.class)) {
			fixes.add("Run the 'Find Model Problems' command on the accessed page/operation");
			fixes.add("Run the 'Generate Selection' command on the accessed page/operation");
		}
		else {
			if (hasException(HibernateException.class)) {
				// Inside a Hibernate failure, a SQLException anywhere in the chain points to the
				// database rather than the model.
				if (hasException(SQLException.class)) {
					fixes.add("Refresh the database(s) and run the 'Find Model Problems' command on the domain model");
					fixes.add("Check the database Runtime properties (if defined)");
					fixes.add("Run the 'Generate Selection' command on the accessed page/operation");
				}
				else {	
					fixes.add("Run the 'Find Model Problems' command on the domain model");
					fixes.add("Run the 'Generate Selection' command on the domain model");
				}
			}
			else {
				// Stack overflow advice is given only when the full trace passes through
				// Hibernate's StringHelper.replace.
				if (hasException(StackOverflowError.class) && ExceptionUtils.getFullStackTrace(exception).indexOf("org.hibernate.util.StringHelper.replace") != -1) {
					fixes.add("Check the runtime log for a unit receiving too many parameters, thus leading to a very long SQL query");
				}
			}
		}
		
		return fixes;
	}

	/**
	 * True when any throwable in the chain is excClass or one of its subclasses.
	 */
	private boolean hasException(Class excClass) {
		for (Iterator i = ExceptionUtils.getThrowableList(exception).iterator(); i.hasNext();) 
			if (excClass.isAssignableFrom(((Throwable) i.next()).getClass())) 
				return true;
		return false;
	}

	/**
	 * Matches are returned in chain order, outermost first.
	 */
	private List getExceptions(Class excClass) {
		List excs = new ArrayList();
		for (Iterator i = ExceptionUtils.getThrowableList(exception).iterator(); i.hasNext();) {
			Throwable exc = (Throwable) i.next();
			if (excClass.isAssignableFrom(exc.getClass()))
				excs.add(exc);
		}
		return excs;
	}
	
	/**
	 * Returns the most specific error message 
	 * for the given format.
	 * 
	 * @param format the requested format
	 * @return the error message 
	 */
	public String getMessage(int format) {
		return format(message, format);
	}
	
	/**
	 * Determines whether the service in which the
	 * error occurred is known.
	 * 
	 * @return true if the service is known
	 */
	public boolean hasOccurred() {
		// False for both null and "".
		return !StringUtils.isEmpty(occurred);
	}

	/**
	 * Returns the identifier of the service in which
	 * the error occurred. 
	 *  
	 * @return the service identifier
	 */
	public String getOccurred() {
		return occurred;
	}

	/**
	 * Determines whether there are additional error
	 * details available.
	 * 
	 * @return true if additional error details are available
	 */
	public boolean hasDetails() {
		return !details.isEmpty();
	}

	/**
	 * Return the details of the error.
	 * 
	 * @param format the requested format
	 * @return the details of the error for the given format
	 */
	public List getDetails(int format) {
		return format(details, format);
	}

	/**
	 * Determines whether fix indications are available.
	 * 
	 * @return true if fix indications are available
	 */
	public boolean hasFixes() {
		return !fixes.isEmpty();
	}

	/**
	 * Returns the fix indications for the given format.
	 * 
	 * @param format the requested format
	 * @return the fix indications
	 */
	public List getFixes(int format) {
		return format(fixes, format);
	}

	/**
	 * Returns the stack trace associated with the error.
	 * 
	 * @param format the requested format
	 * @return the stack trace of the error
	 */
	public String getExceptionStackTrace(int format) {
		return format(ExceptionUtils.getFullStackTrace(exception), format);
	}
	
	private String format(String s, int format) {
		if (format == XML_FORMAT) 
			return StringUtils.replace(StringEscapeUtils.escapeXml(s), "&apos;", "&#39;");
		if (format == HTML_FORMAT) 
			return StringEscapeUtils.escapeHtml(s);
		// Any other value, TEXT_FORMAT included, returns the string unchanged.
		return s;
	}
	
	private List format(List strs, int format) {
		// Other formats return the same list instance, not a copy.
		if (format != XML_FORMAT && format != HTML_FORMAT)
			return strs;
		List formatted = new ArrayList(strs.size());
		for (Iterator i = strs.iterator(); i.hasNext();) 
			formatted.add(format((String) i.next(), format));
		return formatted;
	}

}
