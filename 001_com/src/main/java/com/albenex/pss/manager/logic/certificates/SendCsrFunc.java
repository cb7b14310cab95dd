package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;

/**
 * Single-method contract that submits a site CSR and returns the response; it may be interrupted
 * while waiting.
 */
public interface SendCsrFunc {
  VdsResponse sendCsr(VdsSiteCsrAdto adto) throws InterruptedException;
}
