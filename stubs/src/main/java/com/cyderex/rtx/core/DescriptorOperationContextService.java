// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * The context ({@code <id>.params}) of an operation: its input parameters, its site view, and its
 * outgoing links {@code <link source result>}, one per result code ("success", "error"); links
 * marked secondary="true" that lead to it are its secondary incoming links.
 */
public class DescriptorOperationContextService extends DescriptorParameterService implements RTXOperationContextService {

    public DescriptorOperationContextService(RTXManager rtx, Element element) {
        super(rtx, element);
    }

    private String operationId() {
        return element.attributeValue("id");
    }

    /** A protected operation needs a user, as a protected page does. */
    public void checkAccessRights(Map operationContext, Map sessionContext) throws RTXException {
        if (is("protected")) {
            ((ModelAuthenticationService) rtx.getAuthenticationService()).checkUser(operationId(), operationContext, sessionContext);
        }
    }

    /** Nothing to prepare: the operation reads its input from the operation context itself. */
    public void precomputeContext(Map operationContext, Map sessionContext) {
    }

    /** The values the operation gives are put in the operation context. */
    public void computeNewContext(Object resultBean, Map operationContext, Map sessionContext) {
        operationContext.putAll(((DescriptorOperationService.Result) resultBean).getOutput());
    }

    public String getParentContainerId() {
        return getParentModuleId();
    }

    public String getPrimaryOutgoingLink(String resultCode) {
        for (Iterator i = model().getModel().elementIterator("link"); i.hasNext();) {
            Element link = (Element) i.next();
            if (operationId().equals(link.attributeValue("source")) && resultCode.equals(link.attributeValue("result"))) {
                return link.attributeValue("id");
            }
        }
        return "";
    }

    public List getSecondaryIncomingLinkIds() {
        List ids = new ArrayList();
        for (Iterator i = model().getModel().elementIterator("link"); i.hasNext();) {
            Element link = (Element) i.next();
            if (operationId().equals(link.attributeValue("target")) && "true".equals(link.attributeValue("secondary"))) {
                ids.add(link.attributeValue("id"));
            }
        }
        return ids;
    }

    public boolean isSecure() {
        return is("secure");
    }
}
