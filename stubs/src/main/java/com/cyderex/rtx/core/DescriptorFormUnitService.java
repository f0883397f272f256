// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXLocalizationService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageService;
import com.cyderex.rtx.localization.LocalizationHelper;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.rtx.validation.NextValidationPolicy;
import com.cyderex.rtx.validation.RTXField;
import com.cyderex.rtx.validation.RTXFieldValidationRuleService;
import com.cyderex.rtx.validation.RTXForm;
import com.cyderex.rtx.validation.RTXUnitValidationRuleService;
import com.cyderex.rtx.validation.ValidationSupport;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * A form unit {@code <unit id name kind="form">} with {@code <field id name type required
 * localized indexed>} children. A field's value is the form bean property of its id, and the
 * user's text of a localized field is "<id>_locale"; an indexed field lives in the rows of the
 * bean's indexed list property named after the unit. A required field has a mandatory rule; the
 * unit's rule checks that each value is of its field's type. The unit is validated for the links
 * that leave it or its page.
 */
public class DescriptorFormUnitService extends DescriptorUnitService implements RTXFormUnitService,
    ValidationSupport {

    private static final Log LOG = LogFactory.getLog(DescriptorFormUnitService.class);

    public DescriptorFormUnitService(RTXManager rtx, Element element) {
        super(rtx, element);
    }

    public List getFields() {
        List fields = new ArrayList();
        for (Iterator i = element.elementIterator("field"); i.hasNext();) {
            fields.add(new Field((Element) i.next()));
        }
        return fields;
    }

    private Element field(String fieldId) {
        return (Element) element.selectSingleNode("field[@id='" + fieldId.replace("'", "") + "']");
    }

    private String pageId() {
        return element.getParent().attributeValue("id");
    }

    public ValidationSupport getValidationSupport() {
        return this;
    }

    public void logError(String message, Throwable t) {
        LOG.error(message, t);
    }

    /**
     * Sets each plain field from its request parameter; a field the request does not carry (an
     * unchecked box, a disabled input) is cleared, so a session-scoped bean keeps no stale value.
     */
    public void populateFields(RTXFormBean formBean, Map requestParameters, String linkId) throws RTXException {
        for (Iterator i = getFields().iterator(); i.hasNext();) {
            Field field = (Field) i.next();
            String property = field.isLocalized() ? field.getId() + "_locale" : field.getId();
            if (field.getIndexedListProperty() == null && !"blob".equals(field.getType())) {
                setProperty(formBean, property, BeanHelper.asString(requestParameters.get(property)));
            }
        }
    }

    /** Writes the value of each localized plain field as text of the locale into "<id>_locale". */
    public void localizeFields(RTXFormBean formBean, Locale locale, Map pageContext) throws RTXException {
        RTXLocalizationService i18n = rtx.getLocalizationService();
        for (Iterator i = getFields().iterator(); i.hasNext();) {
            Field field = (Field) i.next();
            if (!field.isLocalized() || field.getIndexedListProperty() != null) continue;
            String pattern = i18n.getPattern(field.getType(), locale);
            Object value = LocalizationHelper.getTypedValue(i18n.getGenericType(field.getType()),
                BeanHelper.asString(getProperty(formBean, field.getId())));
            String text = value == null ? null : value.toString();
            if (value instanceof Number && pattern != null) {
                text = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale)).format(value);
            } else if (value instanceof Date && pattern != null) {
                text = new SimpleDateFormat(pattern, locale).format((Date) value);
            }
            setProperty(formBean, field.getId() + "_locale", text);
        }
    }

    private static Object getProperty(Object bean, String property) throws RTXException {
        try {
            return PropertyUtils.isReadable(bean, property) ? PropertyUtils.getProperty(bean, property) : null;
        } catch (Exception e) {
            throw new RTXException("Unable to read the form property '" + property + "'", e);
        }
    }

    private static void setProperty(Object bean, String property, Object value) throws RTXException {
        try {
            if (PropertyUtils.isWriteable(bean, property)) PropertyUtils.setProperty(bean, property, value);
        } catch (Exception e) {
            throw new RTXException("Unable to write the form property '" + property + "'", e);
        }
    }

    public Collection getInputParameterNames() {
        String parameter = element.attributeValue("parameter");
        return parameter == null ? Collections.EMPTY_LIST : Collections.singletonList(parameter);
    }

    public List getFieldValidationRules(String fieldId) {
        Element field = field(fieldId);
        return field != null && "true".equals(field.attributeValue("required"))
            ? Collections.singletonList(new MandatoryRule(fieldId)) : Collections.EMPTY_LIST;
    }

    public Collection getUnitValidationRules() {
        return Collections.singletonList(new TypeRule());
    }

    /** A link leaving this unit or its page submits the unit. */
    public boolean isUnitValidationEnabled(String linkId) {
        Element link = model().find("link", linkId);
        String source = link == null ? null : link.attributeValue("source");
        return getId().equals(source) || pageId().equals(source);
    }

    public boolean isFieldValidationEnabled(String fieldId, String linkId) {
        return field(fieldId) != null && isUnitValidationEnabled(linkId);
    }

    public boolean isValidationRuleEnabled(String ruleId, String linkId) {
        return isUnitValidationEnabled(linkId);
    }

    /** The unit is shown on the form's page ("com.cyderex.rtx.PAGE") or on that page's master page. */
    public boolean isUnitVisible(String unitId, Map formContext) throws RTXException {
        String page = (String) formContext.get("com.cyderex.rtx.PAGE");
        if (!getId().equals(unitId) || page == null || page.equals(pageId())) return getId().equals(unitId);
        RTXPageService master = rtx.getPageService(page).getMasterPageService((ModuleContext) formContext.get("mc"));
        return master != null && pageId().equals(master.getId());
    }

    public boolean isFieldVisible(String fieldId, Map formContext) throws RTXException {
        return field(fieldId) != null && isUnitVisible(getId(), formContext);
    }

    /** A field {@code <field id name type required localized indexed>} of the unit. */
    private class Field implements RTXFormUnitField {
        private final Element field;

        Field(Element field) {
            this.field = field;
        }

        public String getId() {
            return field.attributeValue("id");
        }

        public String getName() {
            return field.attributeValue("name");
        }

        public String getType() {
            return field.attributeValue("type", "string");
        }

        public String getIndexedListProperty() {
            return "true".equals(field.attributeValue("indexed")) ? DescriptorFormUnitService.this.getId() : null;
        }

        public RTXFormUnitService getUnitService() {
            return DescriptorFormUnitService.this;
        }

        public boolean isLocalized() {
            return "true".equals(field.attributeValue("localized"));
        }
    }

    /** A required field: a blank input is an error, and the field's other rules are skipped. */
    private class MandatoryRule implements RTXFieldValidationRuleService {
        private final String fieldId;

        MandatoryRule(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getId() {
            return fieldId + ".mandatory";
        }

        public String getName() {
            return "Mandatory";
        }

        public RTXManager getManager() {
            return rtx;
        }

        public NextValidationPolicy validate(RTXField field) throws RTXException {
            if (!StringUtils.isBlank(field.getInputValue())) return NextValidationPolicy.NEXT;
            field.addError("MandatoryValidation");
            return NextValidationPolicy.SKIP;
        }
    }

    /**
     * Each value of each field of the unit, in every row, must convert to the field's type: else
     * the error "<Type name>Validation" with the type's pattern.
     */
    private class TypeRule implements RTXUnitValidationRuleService {
        public String getId() {
            return DescriptorFormUnitService.this.getId() + ".type";
        }

        public String getName() {
            return "Type";
        }

        public RTXManager getManager() {
            return rtx;
        }

        public NextValidationPolicy validate(RTXForm form, RTXFormUnitService unit) throws RTXException {
            RTXLocalizationService i18n = rtx.getLocalizationService();
            for (Iterator i = getFields().iterator(); i.hasNext();) {
                Field field = (Field) i.next();
                for (Iterator f = form.getFieldsById(field.getId()).iterator(); f.hasNext();) {
                    RTXField formField = (RTXField) f.next();
                    try {
                        if (formField.isValid()) formField.getValues();
                    } catch (RTXException e) {
                        String typeName = StringUtils.defaultString(i18n.getTypeName(field.getType()), field.getType());
                        formField.addError(StringUtils.capitalize(typeName) + "Validation")
                            .arg("pattern", i18n.getPattern(field.getType(), form.getLocale()));
                    }
                }
            }
            return NextValidationPolicy.NEXT;
        }
    }
}
