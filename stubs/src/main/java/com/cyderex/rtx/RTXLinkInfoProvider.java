// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx;

import com.cyderex.rtx.core.ModuleContext;

import java.util.Map;

/** Gives the information of a link. */
public interface RTXLinkInfoProvider {
  RTXLinkInfo getLinkInfo() throws RTXException;

  RTXLinkInfo getLinkInfo(Map localContext) throws RTXException;

  RTXLinkInfo getLinkInfo(RTXPageService pageService, ModuleContext moduleContext)
      throws RTXException;
}
