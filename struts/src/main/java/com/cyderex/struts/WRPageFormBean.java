/*
 * Struts form bean for a page: validate requires a pressed-button link id and runs the page's
 * FormValidator rules. Only if those pass does it run the Commons Validator rules of the page and
 * then of its master page. populate fills the bean from request parameters only when a link was
 * navigated, handing the work to the form-based units of the page and its master page. Both
 * methods resolve the page service from the mapping name and a module context read from the
 * request and cached back under "mc". The runtime manager and request helper are read from servlet
 * context attributes.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXDynamicFormUnitService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ModuleContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.struts.validation.ErrorMessage;
import com.cyderex.struts.validation.FormValidator;
import com.cyderex.struts.validation.ValidationContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.Validator;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.validator.DynaValidatorActionForm;
import org.apache.struts.validator.Resources;

public class WRPageFormBean extends DynaValidatorActionForm implements
		RTXFormBean {

	private static final long serialVersionUID = -7351385983687500498L;
	/**
	 * Filled by populate with the page id under "com.cyderex.rtx.PAGE" and the module context
	 * under "mc".
	 */
	private Map formContext = new HashMap();
	private static Log log = LogFactory.getLog(WRPageFormBean.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.struts.action.ActionForm#validate(org.apache.struts.action.ActionMapping,
	 *      javax.servlet.http.HttpServletRequest)
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		if (log.isDebugEnabled()) {
			log.debug(LogHelper.getQualifier() + "Validating form bean");
		}

		ActionErrors errors = new ActionErrors();
		try {
			// An oversized multipart upload stops validation here with an RTXException, which the
			// catch below turns into a FormValidationException rather than a form error.
			checkUploadSizeExceeded(mapping, request);
			String linkId = getHttpRequestHelper().getNavigatedLinkId(request);
			// Without a link id there is no way to tell which button's rules apply, so a global
			// error is returned and the "link" attribute is set to validation-failed.
			if (StringUtils.isBlank(linkId)) {
				log.error(LogHelper.getQualifier()
						+ "Unrecognized pressed button, the"
						+ " request parameter/attribute named 'button:<linkId>' is missing");
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
						"error.button.not.pressed"));
				request.setAttribute("link", "validation-failed");
				return errors;
			}
			ModuleContext moduleContext = getModuleContext(request);
			RTXPageService pageService = getPageService(mapping);
			String pageId = pageService.getId();
			// A page may have no master page, in which case mPageId stays null and the master-page
			// rules are skipped below.
			RTXPageService mPageService = pageService
					.getMasterPageService(moduleContext);
			String mPageId = mPageService != null ? mPageService.getId() : null;
			ValidationContext vCtx = new ValidationContext(linkId, this,
					pageId, mPageId, errors, request, getServlet()
							.getServletContext());
			FormValidator.validate(vCtx);
			// Errors collected on the form are added under their ERROR_KEY value, so they sit
			// beside any messages already in errors under that key.
			Iterator validationErrors = vCtx.getForm().getValidationErrors()
					.iterator();
			while (validationErrors.hasNext()) {
				ValidationError validationError = (ValidationError) validationErrors
						.next();
				errors.add((String) validationError
						.get("ERROR_KEY"),
						new ErrorMessage(validationError, request));
			}
			// Commons Validator runs only when earlier checks found nothing and its resources are
			// registered in the application context. The form name is the page id plus the form
			// bean suffix, first for the page, then for the master page, and both append to the
			// same errors.
			if (errors.isEmpty()) {
				ServletContext application = getServlet().getServletContext();
				if (application
						.getAttribute("org.apache.commons.validator.VALIDATOR_RESOURCES") != null) {
					String formBeanName = pageId + WRGlobals.FORM_BEAN_SUFFIX;
					Validator validator = Resources.initValidator(formBeanName,
							this, application, request, errors, 0);
					validator.validate();
					if (mPageService != null) {
						formBeanName = mPageService.getId()
								+ WRGlobals.FORM_BEAN_SUFFIX;
						validator = Resources.initValidator(formBeanName, this,
								application, request, errors, 0);
						validator.validate();
					}
				}
			}
			if (!errors.isEmpty()) {
				// On failure the link id and the validation-failed routing value are both
				// published as request attributes.
				request.setAttribute(
						"com.cyderex.rtx.VALIDATED_LINK_ID_KEY", linkId);
				request.setAttribute("link", "validation-failed");
				if (log.isDebugEnabled()) {
					log.debug(LogHelper.getQualifier()
							+ "Form validation failed for link: " + linkId);
					log.debug(LogHelper.getQualifier() + "Validation errors: "
							+ errors.toString());
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug(LogHelper.getQualifier()
							+ "Form validation succeeded for link: " + linkId);
				}
			}
			return errors;
		} catch (Throwable t) {
			String errorMsg = "Validation Exception: " + t.getMessage();
			log.error(LogHelper.getQualifier() + errorMsg, t);
			throw new FormValidationException(this, t);
		}
	}

	private void checkUploadSizeExceeded(ActionMapping mapping, HttpServletRequest request) throws RTXException {
		String attrName = "org.apache.struts.upload.MaxLengthExceeded";
        Object attribute = request.getAttribute(attrName);
		if (Boolean.TRUE.equals(attribute)) {
			// The message substitutes the request size in display form and the configured
			// maxUploadFileSize web container property.
			String requestSize = FileUtils.byteCountToDisplaySize(request.getContentLength());
			String message = "The maximum upload file size has been exceeded (request-size=${requestSize}, ${maxSize})"; 
			message = StringUtils.replace(message, "${requestSize}", requestSize);
			message = StringUtils.replace(
					message, 
					"${maxSize}", 
					getRTXManager().getModelService().getWebContainerProperty("maxUploadFileSize"));
			throw new RTXException(message);
		}
	}

	public void populate(ActionMapping mapping, HttpServletRequest request,
			Map requestParameters) {
		try {
			String linkId = getHttpRequestHelper().getNavigatedLinkId(request);
			if (StringUtils.isBlank(linkId)) {
				// not a button navigation: the form doesn't need to be
				// populated
				return;
			}
			RTXPageService pageService = getPageService(mapping);
			if (pageService == null) {
				// no page service could be found
				return;
			}
			ModuleContext moduleContext = getModuleContext(request);
			RTXPageService mPageService = pageService
					.getMasterPageService(moduleContext);

			// ensure the form contains the specified link
			set(linkId, BeanHelper.asString(requestParameters.get(linkId)));
			// The selective-refresh value is set only when the dyna class declares that property,
			// because setting an undeclared property on a DynaBean fails.
			if (getDynaClass().getDynaProperty(
					linkId + WRGlobals.SELECTIVE_REFRESH_SUFFIX) != null) {
				set(
						linkId + WRGlobals.SELECTIVE_REFRESH_SUFFIX,
						BeanHelper.asString(requestParameters.get(linkId
								+ WRGlobals.SELECTIVE_REFRESH_SUFFIX)));
			}
			set(WRGlobals.LAST_URL_KEY, BeanHelper.asString(requestParameters
					.get(WRGlobals.LAST_URL_KEY)));
			// The page key keeps any underscore part of the mapping name, unlike getPageService,
			// which cuts the name at the first underscore.
			formContext.put("com.cyderex.rtx.PAGE", StringUtils
					.removeEnd(mapping.getName(), WRGlobals.FORM_BEAN_SUFFIX));
			formContext.put("mc",
					moduleContext);
			// Using a set means a unit returned by both the page and its master page is populated
			// only once.
			Set serviceObjs = new HashSet(pageService.getFormBasedUnits());
			if (mPageService != null) {
				serviceObjs.addAll(mPageService.getFormBasedUnits());
			}
			Iterator iter = serviceObjs.iterator();
			while (iter.hasNext()) {
				Object serviceObj = iter.next();
				if (serviceObj instanceof RTXFormUnitService) {
					RTXFormUnitService service = (RTXFormUnitService) serviceObj;
					try {
						// Dynamic form units that report they are not form based are skipped. A
						// unit that throws is logged through its own logError, and the loop goes
						// on with the others.
						if (!(service instanceof RTXDynamicFormUnitService && !((RTXDynamicFormUnitService) service).isFormBased())) {
							service.populateFields(this, requestParameters, linkId);
						}
					} catch (Throwable t) {
						service.logError(
								"Unable to populate the form bean fragment related to the unit "
										+ service.getId(), t);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so populate never throws and the bean keeps
			// whatever fields were set before the failure.
			log.error("An error occurred populating the form bean", e);
		}
	}

	protected ModuleContext getModuleContext(HttpServletRequest request)
			throws RTXException {
		// The request attribute is looked up first, then the request parameter. A ModuleContext is
		// returned as it is, and any other value is converted through ModuleContext.provideNew
		// from its string form. The result, or null, is written back to "mc" so later calls find
		// it already converted.
		Object moduleContextObj = request.getAttribute("mc");
		if (moduleContextObj == null){
			moduleContextObj = request.getParameter("mc");
		}
		if (moduleContextObj == null) {
			request.setAttribute("mc", null);
			return null;
		} else if (moduleContextObj instanceof ModuleContext) {
			// already converted
			request.setAttribute("mc", moduleContextObj);
			return (ModuleContext) moduleContextObj;
		} else {
			moduleContextObj = ModuleContext.provideNew(moduleContextObj.toString(),
					getRTXManager());
			request.setAttribute("mc", moduleContextObj);
			return (ModuleContext) moduleContextObj;
		}
	}

	private RTXManager getRTXManager() {
		return (RTXManager) getServlet().getServletContext().getAttribute(
				WRGlobals.RTX_KEY);
	}

	/**
	 * Example: a mapping name "orders_edit" plus the form bean suffix gives "orders_edit", then
	 * "orders". An underscore at position 0 is kept, because indexOf must be greater than 0.
	 */
	private RTXPageService getPageService(ActionMapping mapping)
			throws RTXException {
		String pageId = StringUtils.removeEnd(mapping.getName(),
				WRGlobals.FORM_BEAN_SUFFIX);
		if (pageId.indexOf("_") > 0) {
			pageId = StringUtils.substringBefore(pageId, "_");
		}
		return getRTXManager().getPageService(pageId);
	}

	private HttpRequestHelper getHttpRequestHelper() {
		return (HttpRequestHelper) getServlet().getServletContext()
				.getAttribute(WRGlobals.HTTP_REQUEST_HELPER_KEY);
	}

	public Map getFormContext() {
		return formContext;
	}

	/**
	 * Unchecked wrapper thrown from validate, carrying the failing bean along with the original
	 * cause; its own message is empty.
	 */
	private static final class FormValidationException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final WRPageFormBean formBean;

		FormValidationException(WRPageFormBean formBean, Throwable cause) {
			super("", cause);
			this.formBean = formBean;
		}
	}

}
