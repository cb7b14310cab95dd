package com.albenex.pss.uifsm.definitions;

/** Enum used to specify maximum storage size for UI definition. */
public enum UiStorageSizeClass {
  /**
   * 8K is 8 x 1024 = 8192 bytes and 12K is 12 x 1024 = 12288 bytes.
   */
  CLASS_8K,   // Maximum 8192 byte storage.
  CLASS_12K;  // Maximum 12288 byte storage.
}
