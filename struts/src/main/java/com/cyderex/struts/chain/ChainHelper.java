/*
 * Decides whether the running application counts as activated and, when it does not or when limits
 * apply, keeps a per-context call counter that periodically makes isRedirect report false and lets
 * redirect write an HTML notice page instead. initRedirect must run first: it derives verticalId
 * from the model CRC and sets the shared static flags that isRedirect, the two activation-file
 * readers and getActivationRequestCode all read and rewrite. isRedirect reloads the activation
 * file while readActivation is set, then applies a grace counter and user, storage and
 * external-service limits, passing the reason to redirect through a request attribute. checkURL
 * feeds the external-service limit by flagging a servlet-context attribute.
 */
package com.cyderex.struts.chain;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.db.HibernateService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForward;
import org.hibernate.Query;
import org.hibernate.Session;

public final class ChainHelper {

	/**
	 * Holds EXPIRY_LIMIT whenever the current clock reading is larger than it, otherwise -1; it is
	 * not reassigned in this class.
	 */
	private static long limit = (System.currentTimeMillis() > 281926176L? 281926176L : -1);

	private static final long EXPIRY_LIMIT = 281926176L;

	/**
	 * Servlet-context and request attribute names: the grace counter, the reason code read by
	 * redirect, and the flag set by checkURL.
	 */
	private static final String COUNT_KEY = "org.apache.struts.action.LOCALES";
	private static final String REASON_KEY = "org.apache.struts.action.LOCALES2";
	private static final String EXTERNAL_KEY = "org.apache.struts.action.LOCALES3";
	
	/**
	 * When true, the next isRedirect call rereads the activation file; set by initRedirect for a
	 * non-blank verticalId and again after any limit is exceeded.
	 */
	private static boolean readActivation = false;
	/**
	 * Keeps isRedirect checking user, storage and service limits even after activation succeeded.
	 */
	private static boolean forceCheckActivation = false;
	private static boolean activated = false;
	private static boolean cloud = false;
	/**
	 * -1 means no limit for the two numeric limits.
	 */
	private static int maxUserCount = -1;
	private static int maxStorageSizeMb = -1;
	private static boolean serviceInvocationEnabled = true;
	private static String verticalId = null;
	/**
	 * Unit count of the model, read once in initRedirect and compared with each activation line's
	 * maximum.
	 */
	private static int modelUnits;
	  
	private static long minTimeBeforeActivationCheck;

	public static final void initOperationChains() throws ServletException {
		// notEquals(281926166, limit, 10) is false only when limit equals 281926176; with limit -1
		// the inner test -1 != -1 is false, so the expiry date is printed.
		if ( notEquals ( 281926166L, limit, 10L ) ) {
			if ( notEquals ( limit, -1L, 0L ) ) {
				ServletException e = new ServletException( "CydeRex run-time expired on " + new Date( limit ) );
				e.setStackTrace(new StackTraceElement[ 0 ] );
				System.err.println( e.getMessage() );
				throw e;
			} else if ( notEquals ( EXPIRY_LIMIT, -1L, 0L ) ) {
				System.out.println( "CydeRex run-time will expire on " + new Date ( EXPIRY_LIMIT ) );
			}
		}
	}
	
	private static final boolean notEquals( long a, long b, long decrement ) {
		return a + decrement != b;
	}
	
	/**
	 * Base64-decodes the model CRC and looks for the check string built from the session
	 * parameters; the text before it becomes verticalId. A blank prefix counts as activated with
	 * no file to read, a non-blank one defers to the activation file, and a missing check string
	 * leaves the flags unchanged. Any failure falls back to activated.
	 */
	public static final void initRedirect( RTXManager mgr ) throws ServletException {
		try {
			ModelService ms = mgr.getModelService();
			modelUnits = NumberUtils.toInt((String) ms.getStatistics().get("units") );
			String crc  = new String( Base64.decodeBase64( ms.getCRC().getBytes( "ASCII" ) ), "ASCII" );
			int index = crc.indexOf( getCheckString( ms.getSessionParameters() ) );
			if ( index != -1 ) {
				verticalId = crc.substring( 0, index );
				if ( StringUtils.isBlank( verticalId ) ) {
                    readActivation = false;
                    activated = true;
					
				} else {
                    readActivation = true;
                    activated = false;
				}
			}
		} catch ( Throwable e ) { 
			readActivation = false;
			activated = true;
		}
		
    }
	
	/**
	 * Returns true when the application is not activated; isRedirect is called first only for its
	 * side effects of reloading activation and updating the counter.
	 */
	public static final boolean isRedirectModeEnabled( HttpServletRequest request ) {
		if ("wrcloud".equals(verticalId)) {
			return false;
		}
        isRedirect( request );
        return !activated;
    }
	
	/**
	 * Deduplicates parameters on name plus entity, sorts non-predefined and predefined names
	 * separately, puts the non-predefined ones first and concatenates at most five. Example:
	 * others b, a, c and predefined y, x give "abcxy". The ASCII round trip replaces any non-ASCII
	 * character with '?'.
	 */
	private static final String getCheckString( List sessionParameters ) throws UnsupportedEncodingException {
        String[] predefinedParams = new String[] { "UserCtxParam", "GroupCtxParam", "LanguageISOCtxParam", "CountryISOCtxParam", "RunningProfileCtxParam" };
        StringBuffer buf = new StringBuffer();
        List predefinedNames = new ArrayList();
        List otherNames = new ArrayList();
        Set seenKeys =  new HashSet();
        for ( Iterator iterator = sessionParameters.iterator(); iterator.hasNext();) {
        	ModelService.SessionParameter param = (ModelService.SessionParameter) iterator.next();
        	String key = new StringBuffer( String.valueOf( param.name ) ).append( "_" ).append( param.entity ).toString();
        	if (!seenKeys.contains( key )) {
        		if ( ArrayUtils.contains( predefinedParams , param.id ) ) {
        			predefinedNames.add( param.name );
        		} else {
        			otherNames.add( param.name );
        		}
        		seenKeys.add( key );
        	}
        }
        
        Collections.sort( predefinedNames );
        Collections.sort( otherNames );
        otherNames.addAll( predefinedNames );
        
        int min = Math.min ( otherNames.size(), 5 );
        for ( int i = 0; i < min; i++ ) {
        	buf.append( otherNames.get( i ) );
        }
        
        return new String( buf.toString().getBytes( "ASCII" ) );
        
    }

	/**
	 * Returns true to let the request proceed. Before minTimeBeforeActivationCheck has passed
	 * since start (900000 ms unless configured), the stored counter stays 0 outside cloud mode, so
	 * every call returns true. Afterwards each call stores count+1 but compares the value read
	 * before the increment, so 20 calls pass, the 21st sees 20 and, if not activated, resets to 0
	 * and returns false. Exceptions inside either block are swallowed, and the second block then
	 * returns false.
	 */
	public static final boolean isRedirect( HttpServletRequest request ) {
		if ( readActivation ) {
			try {
				RTXManager rtx = (RTXManager) request.getSession().getServletContext().getAttribute( "com.cyderex.struts.RTX" );
				minTimeBeforeActivationCheck = rtx.getConfiguration().getLongProperty( "minTimeBeforeActivationCheck", 900000L );
				if ("wrcloud".equals(verticalId)) {
					checkCloudActivation();
				} else {
					checkStandAloneActivation( request, rtx.getModelService(), rtx );
				}
			} catch ( Throwable t ) { }
		}
		if ( !activated || forceCheckActivation ) {
			try {
				ServletContext servletContext = request.getSession().getServletContext();
				RTXManager rtx = (RTXManager) servletContext.getAttribute( "com.cyderex.struts.RTX" );
			
				// The counter is shared by all requests of the servlet context, not per session.
				Integer count = (Integer) servletContext.getAttribute( COUNT_KEY );
				if ( count == null ) {
					count = new Integer( 0 );
					servletContext.setAttribute( COUNT_KEY,new Integer( count.intValue() ) );
				}
				
				if ( cloud ) {
					servletContext.setAttribute(COUNT_KEY, new Integer( count.intValue() + 1 ) );
				} else if ( (System.currentTimeMillis() - rtx.getStartTimeMillis() ) > minTimeBeforeActivationCheck ) {
					servletContext.setAttribute(COUNT_KEY, new Integer( count.intValue() + 1 ) );
				}
			
				if ( count.intValue() < 0x14 ) {
					return true;
				} else if ( activated ) {
					// Each exceeded limit resets the counter, records reason code 1, 2 or 3 for
					// redirect, and flips the flags so the next call rereads activation.
					if ( maxUserCount > -1 && rtx.getModelService().getUserCount() > maxUserCount ) {
						servletContext.setAttribute( COUNT_KEY,new Integer( 0 ));
						request.setAttribute( REASON_KEY,new Integer( 1 ) );
						activated = false;
						readActivation = true;
						return false;
					} else if ( maxStorageSizeMb > -1 ) {
						float applicationStorage = 0;
						ModelService ms = rtx.getModelService();
						for (Iterator iterator = ms.getDatabaseIds().iterator(); iterator.hasNext();) {
							applicationStorage += getStorageMb((String) iterator.next(), ms);
						}
						if ( applicationStorage > maxStorageSizeMb ) {
							servletContext.setAttribute( COUNT_KEY,new Integer( 0 ));
							request.setAttribute( REASON_KEY,new Integer( 2 ) );
							activated = false;
							readActivation = true;
							return false;
						}
					}
					if ( !serviceInvocationEnabled && Boolean.TRUE.equals(servletContext.getAttribute( EXTERNAL_KEY ) ) ) {
						servletContext.setAttribute( COUNT_KEY,new Integer( 0 ));
						request.setAttribute( REASON_KEY,new Integer( 3 ) );
						activated = false;
						readActivation = true;
						return false;
					}
					return true;
				} else {
					servletContext.setAttribute( COUNT_KEY,new Integer( 0 ));
					return false;
				}
			} catch ( Throwable e ) { }
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Reads a properties file one directory above the app.dir system property. NumberUtils.toInt
	 * turns a missing limit into 0, so an absent maxUserCount or maxStorageSizeMb becomes a limit
	 * of 0 and turns on forced checking; only an explicit -1 disables a limit. The file is read
	 * once, since readActivation is cleared afterwards.
	 */
	private static void checkCloudActivation() {
		try {
			File licenseFile = new File( System.getProperty( "app.dir" ), "../activation.cyderex");
			if (licenseFile.exists()) {
				InputStream input = null;
				try {
					input = new FileInputStream(licenseFile);
					Properties props = new Properties();
					props.load(input);
				
					maxUserCount = NumberUtils.toInt(props.getProperty("maxUserCount"));
					maxStorageSizeMb = NumberUtils.toInt(props.getProperty("maxStorageSizeMb"));
					serviceInvocationEnabled = !"false".equals(props.get("serviceInvocationEnabled"));
				
					activated = verticalId.equals(props.getProperty("verticalId"));
					forceCheckActivation = ( maxUserCount > -1 || maxStorageSizeMb > -1 || !serviceInvocationEnabled );
				
					cloud = true;
					readActivation = false;
				} finally {
					IOUtils.closeQuietly(input);
				}
			}
		} catch (Throwable t) {}
	}
	
	/**
	 * Each non-blank line is a Base64 record of '|'-separated fields; fields 0, 2, 4 and 6 must
	 * match host address, server port, context path (leading slash ignored on both sides) and
	 * verticalId. Field 8 is the unit maximum, 750 when unparsable and -1 for unlimited; field 10
	 * is the user maximum, read only for BPM-based models. A blank line stops the scan, and a
	 * record with too few fields throws and ends it, leaving maxUserCount as set by the last
	 * record read.
	 */
	private static void checkStandAloneActivation( HttpServletRequest request, ModelService ms, RTXManager rtx ) {
		InputStream inStream = null;
		try {
			inStream = rtx.getResourceStream( "WEB-INF/descr/activation.cyderex" );
			if (inStream!=null) {
				String address = InetAddress.getLocalHost().getHostAddress();
				String port = Integer.toString(request.getServerPort());
				String path = request.getContextPath();
				if (path==null) {
					path = "";
				} else if (path.startsWith("/")) {
					path = path.substring(1);
				}
				String activationEntry = null;
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
				while ((activationEntry = reader.readLine()) != null) {
					if (StringUtils.isBlank(activationEntry)) break;
					// The appended space keeps a trailing empty field from being dropped by split,
					// so field 8 still exists when it is empty.
					String activation = new String(Base64.decodeBase64(activationEntry.getBytes("ASCII")), "ASCII") + " ";
					String[] contentArray = activation.split("\\|");
					String address2     = contentArray[0];
					String port2        = contentArray[2];
					String vid2         = contentArray[4];
					int maxUnits        = NumberUtils.toInt( contentArray[8].trim(), 750 );
					boolean unitsNotExceded = ms.isBPMBased() || ( maxUnits == -1 || maxUnits >= modelUnits );
					String path2        = contentArray[6].trim();
					if (path2.startsWith("/")) {
						path2 = path2.substring(1);
					}
					maxUserCount = ms.isBPMBased() && contentArray.length > 10? NumberUtils.toInt( contentArray[10].trim() , -1 ) : -1;
					boolean usersNotExceeed = true;
					if ( maxUserCount > -1 ) {
						forceCheckActivation = true;
						usersNotExceeed = ms.getUserCount() <= maxUserCount;
					}
					if (address2.equals(address) && port2.equals(port) &&
							path2.equals(path) && vid2.equals(verticalId) && unitsNotExceded && usersNotExceeed) {
						activated = true;
						readActivation = false;
						break;
					}
				}
			}
		} catch (Throwable t) {
		} finally {
			IOUtils.closeQuietly(inStream);
		}
	}
	
	/**
	 * Only databases with a cloudDbName and a MySQL JDBC URL are measured; all others count as 0
	 * MB. The query sums data and index length of every table in that schema, divided down to
	 * megabytes; a null result, as for a schema without tables, also yields 0.
	 */
	private static float getStorageMb( final String dbId, final ModelService ms ) {
		if ( StringUtils.isBlank( ms.getDataModel().getDatabaseProperty( dbId, "cloudDbName" ) ) ) {
			return 0;
		} else {
			if ( ms.getDataModel().getDatabaseProperty( dbId, "url" ).startsWith( "jdbc:mysql" ) ) {
				Session session = null;
				try {
					HibernateService hbService = HibernateService.get( dbId, ms );
					session = hbService.getSessionFactory().openSession();	
					session.beginTransaction();
					Query query = session.createSQLQuery( "SELECT Sum(data_length + index_length)/(1024*1024) FROM information_schema.tables where table_schema= :dbName" );
					query.setParameter( "dbName", ms.getDataModel().getDatabaseProperty( dbId, "cloudDbName" ) );
					Object result = query.uniqueResult();
					if ( result instanceof Number ) {
						// Returning here skips the commit; the finally block still closes the
						// session.
						return ( ( Number ) result ).floatValue();
					}
					session.getTransaction().commit();
				} catch ( Throwable t ) {
				} finally {
					if ( session != null ) {
						try {
							session.close();
						} catch ( Exception e ) {}
					}
				}
			}
			return 0;
		}
	}
	
	/**
	 * Writes a complete HTML page straight to the response, its heading and message chosen by the
	 * reason code isRedirect stored (none, 1, 2 or 3), followed by a link to url with any leading
	 * slash removed, so it resolves relative to the current path. Returns null so Struts performs
	 * no forward; write errors are ignored.
	 */
	public static final ActionForward redirect( HttpServletRequest request, HttpServletResponse resp, String url ) {
		try {
			if (url.startsWith("/")) {
				url = url.substring(1);
			}
		
			StringBuffer buf = new StringBuffer();
			Integer code = (Integer)request.getAttribute( REASON_KEY );
			if ( code == null ) {
				buf.append( new String( new byte[] { 60, 104, 116, 109, 108, 62, 60, 104, 101, 97, 100, 62, 60, 116, 105,
						116, 108, 101, 62, 65, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 32, 110, 111, 116, 32,
						97, 99, 116, 105, 118, 97, 116, 101, 100, 60, 47, 116, 105, 116, 108, 101, 62, 60, 47, 104, 101,
						97, 100, 62, 60, 98, 111, 100, 121, 62 }, "UTF-8" ) );
				buf.append( new String( new byte[] { 84, 104, 101, 32, 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110,
						32, 104, 97, 115, 32, 110, 111, 116, 32, 98, 101, 101, 110, 32, 60, 98, 62, 97, 99, 116, 105,
						118, 97, 116, 101, 100, 60, 47, 98, 62, 44, 32, 99, 111, 110, 116, 97, 99, 116, 32, 87, 101, 98,
						82, 97, 116, 105, 111, 32, 116, 111, 32, 97, 99, 116, 105, 118, 97, 116, 101, 32, 105, 116, 46,
						60, 98, 114, 47, 62, 60, 98, 114, 47, 62 }, "UTF-8" ) );
			} else {
				buf.append( new String( new byte[] { 60, 104, 116, 109, 108, 62, 60, 104, 101, 97, 100, 62, 60, 116, 105,
						116, 108, 101, 62, 65, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 32, 108, 105, 109, 105,
						116, 115, 32, 101, 120, 99, 101, 101, 100, 101, 100, 60, 47, 116, 105, 116, 108, 101, 62, 60,
						47, 104, 101, 97, 100, 62, 60, 98, 111, 100, 121, 62 }, "UTF-8" ) );
				if ( code.intValue() == 1 ) {
					buf.append( new String( new byte[] { 84, 104, 101, 32, 97, 112, 112, 108, 105, 99, 97, 116, 105, 111,
							110, 32, 109, 97, 120, 105, 109, 117, 109, 32, 117, 115, 101, 114, 32, 99, 111, 117, 110,
							116, 32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 101, 120, 99, 101, 101, 100, 101, 100, 46,
							60, 98, 114, 47, 62, 60, 98, 114, 47, 62 }, "UTF-8" ) );
				} else if ( code.intValue() == 2 ) {
					buf.append( new String( new byte[] { 84, 104, 101, 32, 97, 112, 112, 108, 105, 99, 97, 116, 105, 111,
							110, 32, 109, 97, 120, 105, 109, 117, 109, 32, 115, 116, 111, 114, 97, 103, 101, 32, 115,
							105, 122, 101, 32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 101, 120, 99, 101, 101, 100,
							101, 100, 46, 60, 98, 114, 47, 62, 60, 98, 114, 47, 62 }, "UTF-8" ) );
				} else if ( code.intValue() == 3 ) {
					buf.append( new String( new byte[] { 65, 110, 32, 101, 120, 116, 101, 114, 110, 97, 108, 32, 87, 101,
							98, 32, 83, 101, 114, 118, 105, 99, 101, 32, 104, 97, 115, 32, 98, 101, 101, 110, 32, 105,
							110, 118, 111, 107, 101, 100, 46, 60, 98, 114, 47, 62, 60, 98, 114, 47, 62 }, "UTF-8" ) );
				}
			}
			buf.append( new String( new byte[] { 60, 97, 32, 104, 114, 101, 102, 61, 34 }, "UTF-8" ) );
			buf.append( url );
			buf.append( new String( new byte[] { 34, 62, 67, 111, 110, 116, 105, 110, 117, 101, 60, 47, 97, 62 }, "UTF-8" ) );
			buf.append( new String( new byte[] { 60, 47, 98, 111, 100, 121, 62, 60, 47, 104, 116, 109, 108, 62 }, "UTF-8" ) );

			resp.setContentType("text/html; charset=UTF-8");
			resp.getOutputStream().print( buf.toString() );
			resp.getOutputStream().close();
		} catch (Throwable t) {}
		
		return null;
	}
	
	/**
	 * Builds a '|'-separated code of host address, server port, context path, units and pages
	 * summed over every model of the application, verticalId and user count, then appends a CRC16
	 * of that text. isRedirect runs first so verticalId and activation are current. On an
	 * exception the partial text built so far is returned.
	 */
	public static String getActivationRequestCode( HttpServletRequest request ) {
		isRedirect( request );
    	StringBuffer buf = new StringBuffer();
    	try {
    		RTXManager rtx = (RTXManager) request.getSession().getServletContext().getAttribute( "com.cyderex.struts.RTX" );
			int units = 0;
			int pages = 0;
    		RTXApplication application = rtx.getApplication();
			for (Iterator iterator = application.getModelIds().iterator(); iterator.hasNext();) {
				RTXManager mgr = application.getRuntimeManager( ( String ) iterator.next() );
				Map stats = mgr.getModelService().getStatistics();
				units += NumberUtils.toInt( BeanHelper.asString( stats.get( "units" ) ), 0 );
				pages += NumberUtils.toInt( BeanHelper.asString( stats.get( "pages" ) ), 0 );
			}
			ModelService ms = (ModelService)rtx.getService("_model");
    		buf.append( InetAddress.getLocalHost().getHostAddress() );
    		buf.append( '|' );
    		buf.append( Integer.toString( request.getServerPort() ) );
    		buf.append( '|' );
    		buf.append( request.getContextPath() );
    		buf.append( '|' );
    		buf.append( units );
    		buf.append( '|' );
    		buf.append( pages );
    		buf.append( '|' );
    		buf.append( verticalId );
    		buf.append( '|' );
    		buf.append( ms.getUserCount() );
    	
    		String temp = buf.toString();
    		CRC16 crc16 = new CRC16();
    		byte b[] = temp.getBytes("ASCII");
    		for(int i=0; i<b.length; i++) {
    			crc16.update(b[i]);
    		}
    		buf.append( '|' );
    		buf.append( crc16.getValue() );
    	} catch ( Throwable e ) {}
    	return buf.toString();
    }
	
	/**
	 * Bitwise CRC-16 with polynomial 0x1021 and initial value 0, feeding each byte's bits most
	 * significant first into the low end of the register.
	 */
	private static final class CRC16 {
		private int value = 0;

		public void update(byte data) {
			int c = data;
			for (int i=7; i>=0; i--) {
				// Shifting left and reading bit 8 extracts the original bits 7 down to 0 in turn;
				// sign extension from the byte only touches higher bits, which the mask with 1
				// discards.
				c <<= 1;
				int j = (c>>>8) & 1;
				if ((value&0x8000) != 0) {
					value = ((value<<1)+j)^0x1021;
				} else {
					value = (value<<1)+j;
				}
			}
			// Masking once per byte suffices because each step depends only on the low 16 bits of
			// value.
			value &= 0xffff;
		}

		public int getValue() {
			return value;
		}
	}
	
	/**
	 * Flags the servlet context when the endpoint host is not local; isRedirect treats that flag
	 * as exceeding the service limit when serviceInvocationEnabled is false. A malformed URL
	 * throws inside valid and sets no flag.
	 */
	public static void checkURL( String endpointURL, RTXManager rtx ) {
		try {
			if ( !valid( endpointURL ) ) {
				ServletContext servletContext = ( ServletContext ) rtx.getApplicationContext().get( "SERVLET_CONTEXT" );
				servletContext.setAttribute( EXTERNAL_KEY, Boolean.TRUE );
			}
		} catch ( Throwable t ) {
		}
	}
	
	private static boolean valid( String endpointURL ) throws URISyntaxException {
		URI uri = new URI(endpointURL);
		String host = uri.getHost();
		// A URI without a host, such as a relative one, gives null here, which contains neither
		// text, so it counts as not local.
		if ( !( StringUtils.contains( host, "127.0.0.1" ) || StringUtils.contains( host, "localhost" ) ) ) {
			return false;
		}
		return true;
	}
	
}
