/*
 * Wraps one form-unit field bound to a form bean property, reading its raw input, delocalizing it
 * in place and converting it to typed values for validation rules. Bean properties are named by
 * the field id plus an optional suffix ("_locale", "_clear", "_preload"). They are read and
 * written either through a nested form bean or through bean introspection. Delocalization runs at
 * most once per instance and rewrites the base property with the delocalized string, so getValue
 * and getValues can then type it; a failure records an error on the owning form. validateFor
 * brackets a rule's validate call with a push and pop of the rule id on the thread-local service
 * stack.
 */
package com.cyderex.struts.validation;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.localization.ValueLocalizer;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXFieldContainer;
import com.cyderex.rtx.validation.RTXFieldValidationRuleService;
import com.cyderex.rtx.validation.RTXFormElement;
import com.cyderex.rtx.validation.RTXNestedFormBean;
import com.cyderex.rtx.validation.TypeValidationException;
import com.cyderex.rtx.validation.ValidationError;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

class RTXFieldImpl extends RTXFormElementImpl implements RTXField {
	private static final Log LOG = LogFactory
			.getLog(RTXField.class);
	private final RTXFormUnitField field;
	private final Object bean;
	/**
	 * Set once delocalize has run, whether it succeeded or failed, so the base property is never
	 * delocalized twice.
	 */
	private boolean valueDelocalized = false;
	/**
	 * Set by addError and read by isValid; nothing in this class resets it.
	 */
	private boolean validationFailed = false;

	RTXFieldImpl(Object bean, RTXFormUnitField field,
			ValidationContext validationCtx) {
		super(field.getId(), bean, validationCtx);
		this.bean = bean;
		this.field = field;
	}

	public RTXFormUnitService getUnitService() {
		return this.field.getUnitService();
	}

	public String getName() {
		return this.field.getName();
	}

	public String getInputValue() throws RTXException {
		if (this.bean == null) {
			return null;
		}

		String value = null;
		// For blob fields, a clear flag of "1" or any value BooleanUtils reads as true means the
		// file is being removed, so no input value is reported.
		if ("blob".equals(this.field.getType())) {
			String clearValue = BeanHelper.asString(getFieldValue("_clear"));
			if ("1".equals(clearValue) || BooleanUtils.toBoolean(clearValue)) {
				return null;
			}

			value = BeanHelper.asString(getFieldValue(null));
			if (StringUtils.isBlank(value)) {
				// no upload: fall back to the preloaded file name
				String preload = BeanHelper
						.asString(getFieldValue("_preload"));
				// Only the part after the last slash is kept, e.g. "docs/a/report.pdf" gives
				// "report.pdf".
				if (!StringUtils.isBlank(preload) && preload.indexOf("/") >= 0) {
					preload = StringUtils.substringAfterLast(preload, "/");
				}
				value = preload;
			}
		} else {
			// Localized fields report the raw user text from the "_locale" property, as typed
			// before delocalization.
			value = BeanHelper.asString(getFieldValue(this.field.isLocalized()
					? "_locale"
					: null));
		}

		return value;
	}

	public String[] getInputValues() throws RTXException {
		if (this.bean == null) {
			return null;
		} else if ("blob".equals(this.field.getType())) {
			// A blob always yields a one-element array, which holds null when the file is cleared
			// or nothing is set.
			return new String[]{getInputValue()};
		} else {
			return BeanHelper
					.asStringArray(getFieldValue(this.field.isLocalized()
							? "_locale"
							: null));
		}
	}

	public Object getValue() throws RTXException {
		if (this.bean == null) {
			return null;
		} else if ("blob".equals(this.field.getType())) {
			return getFieldValue(null);
		} else {
			// Delocalizes first, non-silently, so the base property holds a locale-neutral string
			// that getTypedValue can parse; a parse failure records an error and throws instead.
			this.delocalize(false);
			return LocalizationHelper.getTypedValue(this.getRealType(),
					BeanHelper.asString(getFieldValue(null)));
		}
	}

	public Object[] getValues() throws RTXException {
		if (this.bean == null) {
			return null;
		} else {
			this.delocalize(false);
		}

		Object[] objValues = BeanHelper.asObjectArray(getFieldValue(null));
		Object[] typedValues = new Object[objValues.length];

		// Non-blob values are converted element by element to the generic type; blob values are
		// copied as stored.
		if (!"blob".equals(this.field.getType())) {
			for (int i = 0; i < typedValues.length; i++) {
				typedValues[i] = LocalizationHelper.getTypedValue(
						this.getRealType(), BeanHelper.asString(objValues[i]));
			}
		} else {
			System.arraycopy(objValues, 0, typedValues, 0, objValues.length);
		}

		return typedValues;
	}

	/**
	 * Marks this field invalid and files the error on the owning form under getErrorKey, with the
	 * current input value, the unit name and the field name as arguments.
	 */
	public ValidationError addError(String bundleKey) throws RTXException {
		this.validationFailed = true;
		ValidationError error = new ValidationError(bundleKey);
		error.errorKey(getErrorKey());
		error.formElement(this);
		error.arg("fieldValue", this.getInputValue());
		error.arg("unitName", getUnitService().getName());
		error.arg("fieldName", this.getName());
		((RTXFormImpl) getForm()).addError(error);
		if (LOG.isTraceEnabled()) {
			LOG.trace(LogHelper.getQualifier() + "Validation Error: " + error);
		}
		return error;
	}

	public boolean isValid() {
		return !this.validationFailed;
	}

	public NextValidationPolicy validateFor(
			RTXFieldValidationRuleService validationRule)
			throws RTXException {
		try {
			// Pushing the rule id before validate and popping it in finally keeps the thread-local
			// service stack balanced even when the rule throws.
			ThreadLocalContext.pushService(validationRule.getId());

			if (LOG.isTraceEnabled()) {
				String logQualifier = LogHelper.getQualifier();
				LOG.trace(logQualifier + "Validation Rule: "
						+ validationRule.getClass().getName() + "[name:"
						+ validationRule.getName() + "][id:"
						+ validationRule.getId() + "]");
				LOG.trace(logQualifier + "Validating Field: " + this);
			}

			NextValidationPolicy nextValidationPolicy = validationRule
					.validate(this);

			if (LOG.isTraceEnabled()) {
				LOG.trace(LogHelper.getQualifier() + "NextValidationPolicy: "
						+ nextValidationPolicy);
			}

			return nextValidationPolicy;
		} finally {
			ThreadLocalContext.popService();
		}
	}

	public void delocalize(boolean silent) throws RTXException {
		// Only localized fields are touched, and only on the first call.
		if (!this.valueDelocalized && this.field.isLocalized()) {
			try {
				Object objValue = null;

				try {
					// Prefers the "_locale" property and falls back to the base property when it
					// is null or unreadable; if both reads fail, the first exception is rethrown.
					objValue = getFieldValue("_locale");
					if (objValue == null) {
						objValue = getFieldValue(null);
					}
				} catch (Exception e) {
					try {
						objValue = getFieldValue(null);
					} catch (Exception e1) {
						throw e;
					}
				}

				Object typedValue = null;

				if (objValue != null) {
					// The pattern is looked up by the field's declared type and the context
					// locale, while the localizer is chosen by the generic type.
					String pattern = this.validationCtx.i18nService
							.getPattern(this.field.getType(),
									this.validationCtx.locale);
					ValueLocalizer valueLocalizer = LocalizationHelper
							.getLocalizer(this.getRealType());

					if (objValue.getClass().isArray()) {
						Object[] values = BeanHelper.asStringArray(objValue);

						if (!ArrayUtils.isEmpty(values)) {
							for (int i = 0; i < values.length; i++) {
								// Blank entries are left as they are; only non-blank strings are
								// delocalized.
								if (!StringUtils.isBlank((String) values[i])) {
									values[i] = BeanHelper
											.asString(valueLocalizer
													.delocalize(
															(String) values[i],
															this.validationCtx.locale,
															pattern));
								}
							}

							typedValue = values;
						}
					} else {
						typedValue = BeanHelper.asString(objValue);

						if (!StringUtils.isBlank((String) typedValue)) {
							typedValue = BeanHelper
									.asString(valueLocalizer
											.delocalize(
													(String) typedValue,
													this.validationCtx.locale,
													pattern));
						}
					}
				}

				// The result overwrites the base property, with null when nothing was read.
				setValue(typedValue);
			} catch (Throwable t) {
				// Silent mode swallows failures. Otherwise an error keyed by the capitalized type
				// name plus "Validation" (type name "date" gives "DateValidation") is recorded
				// with the pattern argument, and a TypeValidationException is thrown.
				if (!silent) {
					String typeName = StringUtils
							.capitalize(this.validationCtx.i18nService
									.getTypeName(this.field.getType()));

					addError(typeName + "Validation").arg(
							"pattern",
							this.validationCtx.i18nService.getPattern(
									this.field.getType(),
									this.validationCtx.locale));
					throw new TypeValidationException("Unable to delocalize " +
							"field '" + this.field.getId() + "'", t);
				}
			} finally {
				// Marked done even after a failure, so a later getValue neither retries nor
				// records a second error.
				this.valueDelocalized = true;
			}
		}
	}
	
	private String getRealType() {
		return this.validationCtx.i18nService.getGenericType(this.field.getType());
	}

	public void setValue(Object value) throws RTXException {
		setValue(null, value);
		// Clearing a blob also resets its "_preload" and "_clear" companions, so getInputValue no
		// longer falls back to the preloaded name.
		if (value == null && "blob".equals(field.getType())) {
			setValue("_preload", null);
			setValue("_clear", "false");
		}
	}

	private void setValue(String fieldNameSuffix, Object value)
			throws RTXException {
		// With a plain bean that has no writable property of this name, nothing is written; any
		// exception from the write is wrapped in RTXException.
		String propName = getId()
				+ StringUtils.defaultString(fieldNameSuffix);

		try {
			if (bean instanceof RTXNestedFormBean) {
				((RTXNestedFormBean) bean).setValue(propName, value);
			} else if (PropertyUtils.isWriteable(bean, propName)) {
				PropertyUtils.setProperty(bean, propName, value);
			}
		} catch (Exception e) {
			throw new RTXException("Unable to set property '" + propName
					+ "' for field " + getId(), e);
		}
	}

	private Object getFieldValue(String fieldNameSuffix)
			throws RTXException {
		// The property name is the id followed by the suffix: id "price" with "_locale" reads
		// "price_locale", and a null suffix reads the id itself.
		String propName = getId()
				+ StringUtils.defaultString(fieldNameSuffix);

		try {
			return getProperty(bean, propName);
		} catch (Exception e) {
			throw new RTXException("Unable to get property '" + propName
					+ "' for field " + getId(), e);
		}
	}

	/**
	 * The value of a property of a nested form bean or of a plain bean; null where a plain bean
	 * cannot read it.
	 */
	static Object getProperty(Object bean, String propName) throws Exception {
		if (bean instanceof RTXNestedFormBean) {
			return ((RTXNestedFormBean) bean).getValue(propName);
		} else if (PropertyUtils.isReadable(bean, propName)) {
			return PropertyUtils.getProperty(bean, propName);
		} else {
			return null;
		}
	}

	private String getErrorKey() {
		String key = getId();

		if (this.field.isLocalized()) {
			key += "_locale";
		}

		// For a field in a row of an indexed list, the key becomes unitId[row].value(key), where
		// the row is the container's position in the list, e.g. "u1[2].value(price_locale)".
		if (field.getIndexedListProperty() != null) {
			RTXFormElement formElement = getParentFormElement()
					.getParentFormElement();
			if (formElement instanceof RTXFieldContainerListImpl) {
				RTXFieldContainer fieldContainer = (RTXFieldContainer) getParentFormElement();
				key = this.field.getUnitService().getId()
						+ "["
						+ ((RTXFieldContainerListImpl) formElement)
								.indexOf(fieldContainer) + "].value(" + key
						+ ")";
			}
		}

		return key;
	}
	
  public String toString() {
    String inputValue = null;
    // Lookup failures are ignored so trace logging can call toString without it throwing; the
    // input value then shows as null.
    try {
      inputValue = getInputValue();
    } catch (Exception ex) {
      // ignore
    }

    return this.getName() + "[id:" + this.getId() + "][inputValue:"
        + inputValue + "]";
  }
}
