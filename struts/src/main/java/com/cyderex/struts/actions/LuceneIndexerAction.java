/*
 * Handles a Struts request by fetching the Lucene indexer service from the RTX manager, having it
 * build indices from a copy of the request parameters, then forwarding to the indexer page.
 */
package com.cyderex.struts.actions;

import com.cyderex.rtx.db.LuceneIndexerService;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LuceneIndexerAction extends AbstractWRAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {		
		logDebug("================== Entering Lucene Indexer Action ==================", mapping);		
		LuceneIndexerService indexerService = (LuceneIndexerService) getRTXManager().getService("_luceneIndexer", LuceneIndexerService.class);
		// The servlet parameter map is read-only, so it is copied into a modifiable HashMap whose
		// values remain String arrays.
		indexerService.buildIndices(new HashMap(request.getParameterMap()));
		logDebug("================== Leaving Lucene Indexer Action ==================", mapping);
		// The forward path is given directly rather than looked up through the mapping.
		return new ActionForward("/_indexer.jsp");
	}	
}
