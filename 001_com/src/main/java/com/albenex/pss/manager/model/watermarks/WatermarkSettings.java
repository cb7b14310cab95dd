package com.albenex.pss.manager.model.watermarks;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.util.JsonUtil;

import java.io.Serializable;
import java.util.Objects;

/**
 * Serializable settings: an on/off flag plus the watermark configuration kept as a JSON string.
 */
public class WatermarkSettings implements Serializable
{
  
  /**
   * Keep this value unchanged so previously serialized instances can still be read.
   */
  private static final long serialVersionUID = -8547462117634758502L;

  public boolean enabled;
  
  @AuditField(asJSON = true)
  public String configuration;
  
  /**
   * Static helper for building an instance of these settings from the given values.
   */
  public static WatermarkSettings of(boolean enabled, String configuration )
  {
    WatermarkSettings settings = new WatermarkSettings();
    settings.enabled = enabled;
    settings.configuration = configuration;
    return settings;
  }
    
  /**
   * Every call deserializes the JSON configuration string into a new object.
   * <p>
   * Changes to the returned object are only stored by passing it to setConfiguration.
   */
  public WatermarkProfileConfig getParsedConfiguration()
  {
    return JsonUtil.deserialize(this.configuration, WatermarkProfileConfig.class);
  }

  /**
   * Serializes the given configuration into the JSON configuration string.
   */
  public void setConfiguration(WatermarkProfileConfig config)
  {
    this.configuration = JsonUtil.serialize(config);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass()))
    {
      return false;
    }
    WatermarkSettings that = (WatermarkSettings) o;
    // Compares the raw JSON text, so equivalent configurations written with different field order
    // or spacing are unequal.
    return enabled == that.enabled && Objects.equals(configuration, that.configuration);
  }
  
  @Override
  public int hashCode()
  {
    return Objects.hash(enabled, configuration);
  }
  
  @Override
  public String toString()
  {
    return String.format("WatermarkSettings{ enabled:%s, configuration:'%s' }", enabled, configuration);
  }

  /**
   * Lets Hibernate map WatermarkSettings through JsonUserType.
   */
  public static class WatermarkSettingsUserType extends JsonUserType<WatermarkSettings>
  {
    public WatermarkSettingsUserType()
    {
      super(WatermarkSettings.class);
    }
  }
  
}
