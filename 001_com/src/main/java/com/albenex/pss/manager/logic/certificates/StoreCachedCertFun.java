package com.albenex.pss.manager.logic.certificates;

/**
 * Single-method callback that receives a CachedCert to store.
 */
public interface StoreCachedCertFun {
  void storeCert(CachedCert cert);
}
