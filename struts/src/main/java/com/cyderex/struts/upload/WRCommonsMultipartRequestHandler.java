package com.cyderex.struts.upload;

import com.cyderex.rtx.application.RTXApplication;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.config.ModuleConfig;
import org.apache.struts.upload.CommonsMultipartRequestHandler;

/**
 * This extension of {@link CommonsMultipartRequestHandler} allows the application
 * administrator to set the max allowed files size through RTX, using the property
 * "maxUploadFileSize".
 * 
 */
public class WRCommonsMultipartRequestHandler extends
        CommonsMultipartRequestHandler {

    @Override
    protected long getSizeMax(ModuleConfig mc) {
        try {
            // If the application, the property or any lookup is missing or fails, the limit
            // configured in Struts applies.
            RTXApplication application = (RTXApplication) getServlet()
                    .getServletContext().getAttribute(
                            "com.cyderex.struts.APPLICATION");
            if (application != null) {
                String maxUploadFileSize = application.getRuntimeManager().getModelService()
                        .getWebContainerProperty("maxUploadFileSize");
                if (!StringUtils.isBlank(maxUploadFileSize)) {
                    // 250 * 1024 * 1024 = 262,144,000 bytes is used when the property value cannot
                    // be parsed.
                    return convertSizeToBytes(maxUploadFileSize, 250 * 1024 * 1024);
                }
            }
        } catch (Exception e) {
            // fall back to the default size
        }
        return super.getSizeMax(mc);
    }

}
