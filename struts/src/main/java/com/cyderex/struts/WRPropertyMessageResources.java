package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.util.MessageResourcesFactory;
import org.apache.struts.util.PropertyMessageResources;

/**
 * In a sub-model, lookups and updates go to the root application's bundle. Otherwise
 * "validation.pattern." keys are resolved by the localization service before the properties files.
 */
public class WRPropertyMessageResources extends PropertyMessageResources implements I18NBundle{

	private RTXManager mgr;
	private boolean subModel; 
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(WRPropertyMessageResources.class);
	private static final String VALIDATION_PATTERN_PREFIX = "validation.pattern.";
	
	/**
	 * Must be called before getMessage or setMessages, since both rely on mgr and subModel.
	 */
	public void setRuntimeManager(RTXManager mgr) throws RTXException{
		this.mgr = mgr;
		this.subModel = mgr.getModelService().isSubModel();
	}
	
	/**
	 * Construct a MessageResources implementation for the specified configuration
	 * parameters.
	 * 
	 * @param factory The MessageResourcesFactory we are associated with
	 * @param config The configuration parameter for this MessageResources
	 * @param returnNull Return use of null for missing keys?
	 * @param defaultLocale Default locale used
	 */
	public WRPropertyMessageResources(MessageResourcesFactory factory, String config, boolean returnNull, Locale defaultLocale) {
		super(factory, config, returnNull);
		this.defaultLocale = defaultLocale;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.struts.util.PropertyMessageResources#getMessage(java.util.Locale, java.lang.String)
	 */
	public String getMessage(Locale locale, String key) {
		// If the root bundle is absent or the lookup throws, the lookup falls back to this
		// bundle's own properties.
		if(subModel){
			try {
				I18NBundle rootBundle = (I18NBundle) mgr.getApplication().getRuntimeManager().getApplicationContext().get("com.cyderex.rtx.localization.BUNDLE");
				if(rootBundle != null){
					return rootBundle.getMessage(locale, key);
				}
			} catch (Exception e) {
				log.error("Unable to get message from root bundle", e);
			}
		}else{
			if(key != null && key.startsWith(VALIDATION_PATTERN_PREFIX)){
				// For example, "validation.pattern.date" asks the localization service for the
				// "date" pattern; a null result falls through to the normal lookup.
				String pattern = getTypePattern(locale,StringUtils.removeStart(key, VALIDATION_PATTERN_PREFIX));
				if(pattern != null){
					return pattern;
				}
			}
		}
		return super.getMessage(locale, key);
	}
	
	
	private String getTypePattern(Locale locale,String key) {
		try {
			if (mgr != null) {
				return mgr.getLocalizationService().getPattern(key,locale);
			}
		} catch (RTXException e) {
			log.error("Unable to get the pattern '" + key + "'", e);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.rtx.localization.I18NBundle#setMessages(java.util.Map)
	 */
	public synchronized void setMessages(Map newMessages) throws RTXException {
		if(!subModel){
			// Rebuilds everything: all configured locales are reloaded, then the new messages are
			// overlaid. Clearing formats drops cached formats of the old texts. The rebuild holds
			// the lock that message lookups take, so no lookup sees it half done.
			synchronized (messages) {
			locales.clear();
	        messages.clear();
	        Collection availableLanguages = mgr.getLocalizationService().getLocales();
	        for(Iterator i = availableLanguages.iterator(); i.hasNext();){
	        	Locale locale = (Locale) i.next();
	        	loadLocale(locale.toString());
	        }
	        if(newMessages != null){
		        Set keys = newMessages.keySet();
		        for(Iterator i = keys.iterator(); i.hasNext();){
		        	String key = (String) i.next();
		        	// The text before the first dot names a language that must be loaded, e.g.
		        	// "it.label" loads "it". Keys starting with a dot are skipped.
		        	if(key != null && key.indexOf(".") > 0){
		        		String lang = StringUtils.substringBefore(key, ".");
		        		if(locales.get(lang) == null){
		        			loadLocale(lang);
		        		}
		        	}
		        }
				messages.putAll(newMessages);
	        }
			}
	        formats.clear();
		}else{
			I18NBundle rootBundle = (I18NBundle) mgr.getApplication().getRuntimeManager().getApplicationContext().get("com.cyderex.rtx.localization.BUNDLE");
			if(rootBundle != null){
				rootBundle.setMessages(newMessages);
			}
		}
	}

}
