/*
 * Supplies factories for the media server's watermark components. It holds no state, and each
 * method returns a new factory instance on every call, so a caller that needs one shared factory
 * must keep the instance it received.
 */
package com.albenex.pss.manager.logic.watermark;

import com.albenex.pss.mediaserver.watermark.WatermarkContextBuilderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkProviderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkServiceFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkTextProcessorFactory;

/**
 * There are no fields, so these methods can be called in any order and need no setup.
 */
public class WatermarkLogic {
  public WatermarkProviderFactory watermarkProviderFactory() {
    return new WatermarkProviderFactory();
  }
  
  public WatermarkContextBuilderFactory watermarkContextBuilderFactory() {
    return new WatermarkContextBuilderFactory();
  }

  public WatermarkServiceFactory watermarkServiceFactory() {
    return new WatermarkServiceFactory();
  }

  public WatermarkRedactionBuilderFactory watermarkRedactionBuilderFactory() {
    return new WatermarkRedactionBuilderFactory();
  }

  public WatermarkTextProcessorFactory watermarkTextProcessorFactory() {
    return new WatermarkTextProcessorFactory();
  }
}
