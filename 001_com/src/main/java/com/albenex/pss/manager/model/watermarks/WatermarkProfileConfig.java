/*
 * Holds a watermark profile as a list of watermark definitions, each pairing a type, position,
 * text lines and a style with rotation, line spacing and tiling settings. WatermarkProfileConfig
 * owns a copied list of WatermarkConfig entries, and each entry owns a copied list of text lines
 * and one WatermarkConfigStyle. The style implements Gson deserialization hooks so that its font
 * opacity gets a default when the JSON lacks it. Equality and hashing cascade from the profile
 * through every watermark down to the style, so two profiles are equal only when all nested values
 * match.
 */
package com.albenex.pss.manager.model.watermarks;

import com.albenex.pss.util.GsonObjectWithAdvancedSerialization;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class WatermarkProfileConfig
{

  /**
   * Has a single constant, TEXT, which is the type ofDefault uses.
   */
  public enum WatermarkConfigType
  {
    TEXT,
  }

  /**
   * Nine anchor points on a three-by-three grid, named row first and column second; ofDefault
   * picks TOP_LEFT.
   */
  public enum WatermarkConfigPosition
  {
    TOP_LEFT,
    TOP_CENTRE,
    TOP_RIGHT,
    CENTRE_LEFT,
    CENTRE_CENTRE,
    CENTRE_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_CENTRE,
    BOTTOM_RIGHT,
  }
  
  public enum WatermarkConfigFontSize
  {
    SMALL,
    MEDIUM,
    LARGE,
  }
  
  public static class WatermarkConfigStyle  implements GsonObjectWithAdvancedSerialization
  {
    /**
     * Used both by ofDefault and whenever deserialized JSON carries no fontOpacity value.
     */
    private static final int DEFAULT_FONT_OPACITY = 100;
    
    private final WatermarkConfigFontSize fontSize;
    private final String colour;
    /**
     * Unlike the other fields this is not final, because setDefaults and upgradeFields assign it
     * after construction.
     */
    private int fontOpacity;
    private final int backgroundOpacity;
    
    public WatermarkConfigStyle(WatermarkConfigFontSize fontSize, String colour, int fontOpacity, int backgroundOpacity)
    {
      super();
      this.fontSize = fontSize;
      this.colour = colour;
      this.fontOpacity = fontOpacity;
      this.backgroundOpacity = backgroundOpacity;
    }
    
    public static WatermarkConfigStyle ofDefault()
    {
      return new WatermarkConfigStyle(WatermarkConfigFontSize.MEDIUM, "#000000", DEFAULT_FONT_OPACITY, 0);
    }
    
    public WatermarkConfigFontSize fontSize()
    {
      return fontSize;
    }
    
    public String colour()
    {
      return colour;
    }
    
    
    public int fontOpacity()
    {
      return fontOpacity;
    }
    
    public int backgroundOpacity()
    {
      return backgroundOpacity;
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(fontSize, colour, fontOpacity, backgroundOpacity);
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
      WatermarkConfigStyle that = (WatermarkConfigStyle) o;
      return fontSize == that.fontSize && fontOpacity == that.fontOpacity && backgroundOpacity == that.backgroundOpacity
              && Objects.equals(colour, that.colour);
    }

    @Override
    public String toString()
    {
      return String.format("WatermarkConfigStyle{ f=%s, c=%s, fo=%s, bo=%s }",
              fontSize, colour, fontOpacity, backgroundOpacity);
    }

    /**
     * Puts fontOpacity at 100 here, and afterGsonDeserialize does the same when the field was not
     * among those read, so JSON without the field ends at 100 whatever order the hooks run in.
     */
    @Override
    public void beforeGsonDeserialize()
    {
      setDefaults();
    }

    @Override
    public void afterGsonDeserialize(Set<String> deserializedFields, Map<String, JsonElement> skippedFields)
    {
      upgradeFields(deserializedFields);
    }
    
    private void setDefaults()
    {
      fontOpacity = DEFAULT_FONT_OPACITY;
    }
    
    // JSON without a fontOpacity field falls back to the default opacity
    private void upgradeFields(Set<String> deserializedFields)
    {
      // The literal must stay in step with the field's JSON name; if the two differ, every load
      // resets the opacity to 100.
      if (!deserializedFields.contains("fontOpacity"))
      {
        fontOpacity = DEFAULT_FONT_OPACITY;
      }
    }
    
  }
  public static class WatermarkConfig
  {

    /**
     * Placeholder tokens for watermark text lines; FIELD_DATE_TIME joins two of them as "{date}
     * {time}".
     */
    public static final String FIELD_SIGNATURE = "{signature}";
    public static final String FIELD_USERNAME = "{username}";
    public static final String FIELD_DATE = "{date}";
    public static final String FIELD_TIME = "{time}";
    public static final String FIELD_DATE_TIME = FIELD_DATE + " " + FIELD_TIME;

    private final WatermarkConfigType type;
    private final WatermarkConfigStyle style;
    private final WatermarkConfigPosition position;
    /**
     * These three are not constructor arguments; they start at 0.0, 0.0 and false and change only
     * through their setters.
     */
    private double rotationAngle;
    private double lineSpace;
    private boolean autoTilingEnabled;
    private final List<String> text;

    public WatermarkConfig(WatermarkConfigType type, WatermarkConfigStyle style,
            WatermarkConfigPosition position, List<String> text)
    {
      super();
      this.type = type;
      this.style = style;
      this.position = position;
      // The caller's list is copied, so later changes to it do not reach this watermark; a null
      // list becomes an empty one.
      this.text = new ArrayList<>();
      if (text != null)
      {
        this.text.addAll(text);
      }
    }
    
    public static WatermarkConfig ofDefault()
    {
      return new WatermarkConfig(WatermarkConfigType.TEXT, WatermarkConfigStyle.ofDefault(),
              WatermarkConfigPosition.TOP_LEFT,
              // default to empty lines
              new ArrayList<>());
    }

    public WatermarkConfigType type()
    {
      return type;
    }
    
    public WatermarkConfigStyle style()
    {
      return style;
    }
    
    public WatermarkConfigPosition position()
    {
      return position;
    }

    public double getRotationAngle()
    {
      return rotationAngle;
    }

    public void setRotationAngle(double rotationAngle)
    {
      this.rotationAngle = rotationAngle;
    }

    public double getLineSpace()
    {
      return lineSpace;
    }

    public void setLineSpace(double lineSpace)
    {
      this.lineSpace = lineSpace;
    }
    
    public boolean isAutoTilingEnabled()
    {
      return autoTilingEnabled;
    }
    
    public void setAutoTilingEnabled(boolean autoTilingEnabled)
    {
      this.autoTilingEnabled = autoTilingEnabled;
    }

    /**
     * Returns the internal list itself, so edits made through it change this watermark and its
     * equals and hashCode results.
     */
    public List<String> text()
    {
      return text;
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(type, style, position, rotationAngle, lineSpace, autoTilingEnabled, text);
    }

    @Override
    public boolean equals(Object o)
    {
      if (o == this)
      {
        return true;
      }

      if ((o == null) || (getClass() != o.getClass()))
      {
        return false;
      }

      WatermarkConfig that = (WatermarkConfig) o;
      return type == that.type && position == that.position
              && Objects.equals(style, that.style)
              && rotationAngle == that.rotationAngle
              && lineSpace == that.lineSpace
              && autoTilingEnabled == that.autoTilingEnabled
              && Objects.equals(text, that.text);
    }

    @Override
    public String toString()
    {
      return String.format("WatermarkConfig{ type=%s, style=%s, pos=%s, ra=%.2f, ls=%.2f, at=%s, text=%s }",
              type, style, position, rotationAngle, lineSpace, autoTilingEnabled, text);
    }

  }
  
  /**
   * Never null: it starts empty and the constructor only adds to it.
   */
  private final List<WatermarkConfig> watermarks = new ArrayList<>();
  
  public WatermarkProfileConfig(List<WatermarkConfig> watermarks)
  {
    super();
    // A null argument, which ofEmpty passes, leaves the list empty; otherwise the entries are
    // copied into this list.
    if (watermarks != null)
    {
      this.watermarks.addAll(watermarks);
    }
  }

  /**
   * Hands out the live list, so callers adding or removing watermarks change this profile
   * directly.
   */
  public List<WatermarkConfig> watermarks()
  {
    return watermarks;
  }
  
  /**
   * The default is an empty initial configuration.
   */
  public static WatermarkProfileConfig ofEmpty()
  {
    return new WatermarkProfileConfig(null);
  }

  @Override
  public String toString()
  {
    return String.format("WatermarkProfileConfig{ watermarks=%s }", watermarks);
  }

  @Override
  public int hashCode()
  {
    return Objects.hashCode(watermarks);
  }

  @Override
  public boolean equals(Object o)
  {
    if (o == this)
    {
      return true;
    }
    
    if ((o == null) || (getClass() != o.getClass()))
    {
      return false;
    }
    
    WatermarkProfileConfig that = (WatermarkProfileConfig) o;
    return Objects.equals(watermarks, that.watermarks);
  }
  
}
