package com.albenex.pss.manager.logic.watermark;

import com.albenex.pss.mediaserver.watermark.WatermarkContextBuilderFactory;
import com.albenex.pss.mediaserver.watermark.WatermarkProviderFactory;

/**
 * Each call returns a new factory instance; nothing is cached here.
 */
public class WatermarkLogic {
  public WatermarkProviderFactory watermarkProviderFactory() {
    return new WatermarkProviderFactory();
  }
  
  public WatermarkContextBuilderFactory watermarkContextBuilderFactory() {
    return new WatermarkContextBuilderFactory();
  }
}
