// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationContextService;
import com.cyderex.rtx.RTXOperationUnitService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Tracks the operations of an operation chain as one unit of work in the operation context:
 * the list of operation ids under OPERATIONS, ended when the chain has no further link, dropped
 * (with the failure under FAILURE) on an exception.
 */
public class TransactionHelper {
  static final String OPERATIONS = "com.cyderex.rtx.TRANSACTION_OPERATIONS";
  static final String FAILURE = "com.cyderex.rtx.TRANSACTION_FAILURE";

  private final Map operationContext;

  /** Only the operation context is used. */
  public TransactionHelper(Map operationContext, Map sessionContext, RTXManager rtx) {
    this.operationContext = operationContext;
  }

  public void handleTransactionBeforeExecution(String linkId, RTXOperationUnitService operation) {
    List operations = (List) operationContext.get(OPERATIONS);
    if (operations == null) {
      operations = new ArrayList();
      operationContext.put(OPERATIONS, operations);
    }
    operations.add(operation.getId());
  }

  /** Returns the result code unchanged; ends the unit of work when no link follows. */
  public String handleTransactionAfterExecution(String resultCode,
      RTXOperationContextService contextService) throws RTXException {
    if (contextService == null || StringUtils.isBlank(contextService.getPrimaryOutgoingLink(resultCode))) {
      operationContext.remove(OPERATIONS);
    }
    return resultCode;
  }

  public void handleTransactionOnException(Exception e) {
    operationContext.remove(OPERATIONS);
    operationContext.put(FAILURE, e);
  }
}
