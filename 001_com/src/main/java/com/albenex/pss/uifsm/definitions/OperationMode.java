package com.albenex.pss.uifsm.definitions;

/**
 * Either normal running or running with output switched off.
 */
public enum OperationMode {
  NORMAL,           // Normal operation.
  OUTPUT_DISABLED;  // Output is disabled.
}
