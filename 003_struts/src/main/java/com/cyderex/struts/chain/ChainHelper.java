/*
 * Gates the web application on a run-time expiry check and an activation check, holding the
 * results in static fields that all requests share. initOperationChains throws when an expiry
 * limit is set. initRedirect, given the runtime manager, derives a vertical id from the model's
 * decoded CRC string and the first session-parameter names, then decides whether activation must
 * be checked. isRedirect compares a Base64 line from the activation resource with the host
 * address, port, context path, vertical id, model units and user count, and counts its calls in a
 * servlet-context attribute. redirect writes a fixed HTML page, and getActivationRequestCode
 * builds a pipe-separated string ending in a CRC-16 of its contents.
 */
package com.cyderex.struts.chain;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ModelService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForward;

/**
 * Helper class delegating operations common to more chains.
 */
public final class ChainHelper {

	/**
	 * Expiry instant in milliseconds; -1 means no expiry, and any other value makes
	 * initOperationChains throw.
	 */
	private static long limit;

	/**
	 * Announced expiry instant; when it is not -1 the date is printed at start-up.
	 */
	private static final long limit2 = -1l;

	// Activation key	
	private static final String K_KEY = "org.apache.struts.action.LOCALES";

	/**
	 * Set by initRedirect when a non-blank vertical id was found, so isRedirect must read the
	 * activation resource; cleared once the resource matches.
	 */
	private static boolean checkActivation = false;

	private static boolean activated = false;
	
	/**
	 * User limit from the activation line for BPM-based models; -1 means no limit, and any other
	 * value keeps the periodic user-count recheck in isRedirect running.
	 */
	private static int licenseUsers = -1;

	/**
	 * Prefix of the decoded CRC that comes before the joined parameter names; compared with field
	 * 4 of the activation line and sent in the request code, as "null" if never set.
	 */
	private static String verticalId;

	/**
	 * The model's "units" statistic, 0 when missing or not numeric.
	 */
	private static int modelUnits;

	static {
		long t = System.currentTimeMillis();
		if (t > limit2) {
			limit = -1l;
		} else {
			limit = -1l;
		}
	}

	/**
	 * Expire the application if necessary
	 */
	public static final void initOperationChains() throws ServletException {
		// When limit is expired, the application starts throwing 
		// exceptions to block it
		if (notEquals(limit, -1l)) {
			ServletException e = new ServletException("CydeRex run-time expired on "
					+ new Date(limit));
			e.setStackTrace(new StackTraceElement[0]);
			System.err.println(e.getMessage());
			throw e;
		}
		// Feedback to the user on the incoming expiration date 
		if (notEquals(limit2, -1l)) {
			System.out.println("CydeRex run-time will expire on " + new Date(limit2));
		}
	}
	
	private static final boolean notEquals(long l1, long l2) {
		return l1 != l2;
	}

	/**
	 * Try to check the validity of the activation file presence and content.
	 */
	public static final void initRedirect(RTXManager rtx) throws ServletException {
		// Any failure here falls back to treating the application as activated; if the check
		// string is not found, both flags keep their previous values.
		try {
			ModelService ms = rtx.getModelService();
			modelUnits = NumberUtils.toInt(
					(String) ms.getStatistics().get("units"));

			String crc = ms.getCRC();
			crc = new String(
				Base64.decodeBase64(crc.getBytes("ASCII")), "ASCII");
			StringBuffer b = new StringBuffer();
			// Names are kept once per distinct name and entity pair, in list order, so one name
			// used with two entities appears twice.
			List names = new ArrayList();
			Set temp = new HashSet();
			List paramIds = ms.getSessionParamIds();
			for (Iterator it = paramIds.iterator(); it.hasNext();) {
				String id = (String) it.next();
				String name = ms.getSessionParameterProperty(id, "name");
				String key = name + "_" + ms.getSessionParameterProperty(id, "entity");
				if (!temp.contains(key)) {
					names.add(name);
					temp.add(key);
				}
			}
			
			// Only the first five names are joined; for example names a, b and c give "abc".
			int size = Math.min(names.size(), 5);
			for(int i=0; i<size; i++){
				b.append(names.get(i));
			}
			String checkString = new String(b.toString().getBytes("ASCII"));
			// For example, a decoded CRC "V1abc" with check string "abc" gives index 2 and
			// vertical id "V1"; a match at index 0 gives a blank id and counts as activated.
			int index = crc.indexOf(checkString);
			if (index != -1) {
				verticalId = crc.substring(0, index);
				if (StringUtils.isBlank(verticalId)) {
					checkActivation = false;
					activated = true;
					return;
				}
				checkActivation = true;
				activated = false;
			}
		} catch (Throwable e) {
			checkActivation = false;
			activated = true;
		}
	}

	/**
	 * Return true if the activation file is present, the activation info is
	 * correct and the redirect page was not loaded more than 20 times already
	 */
	public static final boolean isRedirect(HttpServletRequest request) {
		// The activation resource is read only while checkActivation is set, so it is read again
		// on every call until it matches.
		if (checkActivation) {
			InputStream inStream = null;
			try {
				// The address is the local host's address, not the host named in the request.
				String address = InetAddress.getLocalHost().getHostAddress();
				String port = Integer.toString(request.getServerPort());
				String path = request.getContextPath();
				// The leading slash is dropped here and from the resource's path, so "/app" and
				// "app" compare equal.
				if(path == null) 
					path = "";
				else if(path.startsWith("/"))
					path = path.substring(1);
				RTXManager rtx = (RTXManager)
					request.getSession().getServletContext()
					.getAttribute("com.cyderex.struts.RTX");
				ModelService ms = rtx.getModelService();
				inStream = rtx.getResourceStream("WEB-INF/descr/activation.cyderex");
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream));
				String content = reader.readLine();
				// The appended space stops split from dropping an empty last field, which is why
				// fields are trimmed. Fields are pipe-separated: address at 0, port at 2, vertical
				// id at 4, path at 6, max units at 8 and, for BPM models, users at 10.
				content = new String(
						Base64.decodeBase64(content.getBytes("ASCII")), "ASCII") + " ";
				String[] contentArray = content.split("\\|");
				String address2 = contentArray[0];
				String port2 = contentArray[2];
				String path2 = contentArray[6].trim();
				// Max units default to 750 when missing or not numeric, and -1 means unlimited;
				// for example 750 against 800 model units fails, and BPM-based models skip this
				// test.
				int maxUnits = NumberUtils.toInt(contentArray[8].trim(), 750);
				String vid2 = contentArray[4];
				boolean unitsNotExceded = !ms.isBPMBased() ? ( maxUnits == -1 || (maxUnits >= modelUnits)) : true ;
				if(path2.startsWith("/"))
					path2 = path2.substring(1);
				
				licenseUsers = ms.isBPMBased() && contentArray.length > 10 ? NumberUtils.toInt(contentArray[10].trim(), -1) : -1;
				boolean usersNotExceeed = true;
				if(licenseUsers > -1){
					long applicationUsers = ms.getUserCount();
					// A negative user count is treated as exceeding the limit.
					if(applicationUsers > licenseUsers || applicationUsers < 0){
						usersNotExceeed = false;
					}
				}
				
				// All six conditions must hold; otherwise, or on any exception such as a short
				// line or a missing resource, the flags stay as they were.
				if (address2.equals(address) && port2.equals(port)
						&& path2.equals(path) 
						&& vid2.equals(verticalId)
						&& unitsNotExceded
						&& usersNotExceeed) {
					activated = true;
					checkActivation = false;
				}
			} catch (Throwable e) {
			} finally {
				IOUtils.closeQuietly(inStream);
			}
		}
		// The second phase runs when not activated or when a user limit exists. A context counter
		// rises on each call until it reaches 20 and the grace period since the runtime's reset
		// has passed; after that the call either fails or rechecks users.
		if(!activated || licenseUsers > -1){
			try {
				ServletContext servletContext = request.getSession().getServletContext();
				RTXManager rtx = (RTXManager)
						servletContext.getAttribute("com.cyderex.struts.RTX");
				Integer k = (Integer)
						servletContext.getAttribute(K_KEY);
				if(k == null) k = new Integer(0);
				// The grace period comes from "minTimeBeforeActivationCheck" in milliseconds, with
				// a default of 15 minutes that is also the cap; a configured 30 minutes still
				// yields 900000.
				long minTimeBeforeActivationCheck = NumberUtils.toLong(
						(String)rtx.getConfigurationProperties().get("minTimeBeforeActivationCheck"), 15 * 60 * 1000);
				minTimeBeforeActivationCheck = Math.min(minTimeBeforeActivationCheck, 15 * 60 * 1000);
				// Example: with the counter at 19 the call stores 20 and returns true; the next
				// call, past the grace period and not activated, resets the counter to 0 and
				// returns false.
				if(k.intValue() < 20 ||
						(System.currentTimeMillis() - rtx.getResetTimeMillis()) <= minTimeBeforeActivationCheck){
					servletContext.setAttribute(K_KEY, 
							new Integer(k.intValue() + 1));
				} else {
					if(!activated){
						servletContext.setAttribute(K_KEY,
								new Integer(0));
						return false;
					}
					// For an activated application with a user limit, exceeding it revokes
					// activation and forces the activation resource to be read again on the next
					// call.
					long applicationUsers = rtx.getModelService().getUserCount();
					if(applicationUsers > licenseUsers || applicationUsers < 0){
						servletContext.setAttribute(K_KEY,
								new Integer(0));
						activated = false;
						checkActivation = true;
						return false;	
					}
				}
			} catch(Throwable e){
				// Any failure in this phase returns false.
				return false;
			}finally {
				// Runs on every exit from this phase, including exceptions, so the request is
				// marked whenever activation is missing.
				if(!activated)
					request.setAttribute("showActivationLink", Boolean.TRUE);
			}
			return true;	
		}
		// Activated applications without a user limit skip the counter entirely.
		return true;
	}

	/**
	 * Print the redirect page
	 */
	public static final ActionForward redirect(HttpServletResponse resp, String url) {
		// The URL loses its leading slash, is HTML-escaped and is placed between fixed UTF-8 byte
		// fragments. The response stream is closed, errors are ignored, and null is returned, so
		// the caller's action gives no forward.
		try {
			if(url.startsWith("/"))
				url = url.substring(1);
			StringBuffer buf = new StringBuffer();
			buf.append(new String(
					new byte[]{60, 104, 116, 109, 108, 62, 60, 104, 101, 97, 100, 62, 
							60, 116, 105, 116, 108, 101, 62, 65, 112, 112, 108, 105, 
							99, 97, 116, 105, 111, 110, 32, 110, 111, 116, 32, 97, 99, 
							116, 105, 118, 97, 116, 101, 100, 60, 47, 116, 105, 116, 
							108, 101, 62, 60, 47, 104, 101, 97, 100, 62, 60, 98, 111,
							100, 121, 62}, "UTF-8"));
			buf.append(new String(
					new byte[]{84, 104, 101, 32, 97, 112, 112, 108, 105, 99, 97, 
							116, 105, 111, 110, 32, 104, 97, 115, 32, 110, 111, 116, 
							32, 98, 101, 101, 110, 32, 60, 98, 62, 97, 99, 116, 105,
							118, 97, 116, 101, 100, 60, 47, 98, 62, 44, 32, 99, 111,
							110, 116, 97, 99, 116, 32, 87, 101, 98, 82, 97, 116, 105,
							111, 32, 116, 111, 32, 97, 99, 116, 105, 118, 97, 116, 
							101, 32, 105, 116, 46, 60, 98, 114, 47, 62, 60, 98, 114, 
							47, 62}, "UTF-8"));
			buf.append(new String(
					new byte[]{60, 97, 32, 104, 114, 101, 102, 61, 34}, "UTF-8"));
			buf.append(StringEscapeUtils.escapeHtml(url));
			buf.append(new String(
					new byte[]{34, 62, 67, 111, 110, 116, 105, 110, 117, 101, 
							32, 119, 105, 116, 104, 32, 116, 104, 101, 32, 110, 97,
							118, 105, 103, 97, 116, 105, 111, 110, 60, 47, 97, 62}, 
					"UTF-8"));
			buf.append(new String(new byte[]{60, 47, 98, 111, 100, 121, 62, 60, 
					47, 104, 116, 109, 108, 62}, "UTF-8" ));
			resp.setContentType("text/html; charset=UTF-8");
			resp.getOutputStream().print(buf.toString());
			resp.getOutputStream().close();
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Get the server ip address and the port for the activation
	 */
	public static String getActivationRequestCode(HttpServletRequest request) {
		// Runs the activation check first, which can change the shared flags and increments the
		// context counter.
		isRedirect(request);
		StringBuffer buf = new StringBuffer();
		try {
			RTXManager rtx = (RTXManager)
					request.getSession().getServletContext().getAttribute("com.cyderex.struts.RTX");
			ModelService ms = (ModelService) rtx.getService("_model");
			Map statistics = ms.getStatistics();
			// Fields are address, port, context path (leading slash kept, unlike isRedirect),
			// units, pages, vertical id and user count, followed by the checksum.
			buf.append(InetAddress.getLocalHost().getHostAddress());
			buf.append('|');
			buf.append(Integer.toString(request.getServerPort()));
			buf.append('|');
			buf.append(request.getContextPath());
			buf.append('|');
			buf.append(statistics.get("units"));
			buf.append('|');
			buf.append(statistics.get("pages"));
			buf.append('|');
			buf.append(verticalId);
			buf.append('|');
			buf.append(ms.getUserCount());
			
			String temp = buf.toString();
			CRC16 crc = new ChainHelper.CRC16();
			byte[] b = temp.getBytes("ASCII");
			// The checksum covers the ASCII bytes of every field before the final separator.
			for (int i = 0; i < b.length; i++) {
				crc.update(b[i]);
			}
			buf.append('|');
			buf.append(crc.getValue());
		} catch (Throwable e) {
		}
		return buf.toString();
	}

	/**
	 * Bitwise CRC with polynomial 0x1021, starting at 0 and applying no final XOR; each byte's
	 * bits are shifted in from the least significant end, most significant data bit first.
	 */
	private static final class CRC16 {
	    private int value=0;

	    public void update(byte in) {
			int b = in;
	        int i = 7;
	        byte j;

	        while( i >= 0 ) {

	            // After the shift, bit 8 of b holds the next data bit; the first pass exposes the
	            // byte's bit 7, even for a negative byte.
	            b <<= 1;
	            j = (byte)((b >>> 8) & (byte)0x0001);

	            if ((value & 0x8000) != 0)
	                this.value = ((this.value << 1) + j) ^ 0x1021;

	            else
	                this.value = (this.value << 1) + j;

	            --i;
	        }
	        // Bits above 15 build up during the loop but never reach the bit-15 test or the XOR,
	        // so one mask at the end is enough.
	        this.value &= 0xffff;
	    }

	    public int getValue(){
	        return this.value;
	    }

	}
}
