/*
 * Builds LCD settings that carry an operator ID image to the device. After checking that the
 * feature is on, an operator is assigned and standard-scheme capabilities exist, it picks the
 * first parseable dimension the device reports. It then renders the operator name into a bitmap of
 * that size and wraps it in a one-frame sprite sheet. The image settings, meta size and frame all
 * reuse that one dimension, so they stay consistent. Any failed precondition or missing dimension
 * yields null rather than an empty settings object.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.util.Log;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Converts LCD related Manager configurations 
 * into a PSS-X LCD settings format
 */
public class LcdSettingsWriter {
    private static final Log LOG = Log.makeLog();

    private final LcdBitmapRendererProvider bitmapRendererProvider;
    private final DeviceOperatorAdto operatorAssignment;
    private final PssUiCapabilities uiCapabilities;
    private final boolean showOperatorIdOnLcd;

    public LcdSettingsWriter(LcdBitmapRendererProvider bitmapRendererProvider, DeviceOperatorAdto operatorAssignment,
                             PssUiCapabilities uiCapabilities, boolean showOperatorIdOnLcd) {
        this.bitmapRendererProvider = bitmapRendererProvider;
        this.operatorAssignment = operatorAssignment;
        this.uiCapabilities = uiCapabilities;
        this.showOperatorIdOnLcd = showOperatorIdOnLcd;
    }


    /**
     * Create LCD settings based on configuration
     * supplied to this class instance
     *
     * @return a complete LcdSettings object or null if nothing to be configured
     */
    public LcdSettings write() {
        // These guards return null before any rendering, so callers get null both when the feature
        // is off and when data is missing.
        if(!showOperatorIdOnLcd) {
            return null;
        }
        if(operatorAssignment == null) {
            return null;
        }
        if(uiCapabilities==null || uiCapabilities.stdSchemeCaps==null) {
            return null;
        }
        
        LcdSettings lcdSettings = null;
        PssUiCapabilities.StdSchemeCaps stdCaps = uiCapabilities.stdSchemeCaps;
        // A missing lcdOperatorId leaves the result null silently; only reported dimensions that
        // all fail to parse log a warning.
        if(stdCaps.lcdOperatorId!=null) {
            Dimension dimension = selectCompatibleDimension(stdCaps.lcdOperatorId.supportedDimensions);
            if(dimension!=null) {
                lcdSettings = new LcdSettings();
                lcdSettings.additionalSpritesheets = new ArrayList<>();
                // Only one sprite sheet is added: the operator ID image.
                lcdSettings.additionalSpritesheets.add(createOperatorIdSpriteSheet(dimension));
            } else {
                LOG.warn("Device reported LCD capabilities but no compatible dimensions were found [%s]", stdCaps.lcdOperatorId);
            }
        }
        return lcdSettings;
    }

    /**
     * Selects compatible dimensions for the device from the capabilities of device provide
     *
     * @param supportedDimensions dimensions that device reported as supported
     * @return selected dimension or null if none compatible
     */
    private static Dimension selectCompatibleDimension(List<String> supportedDimensions) {
        if(supportedDimensions==null) {
            return null;
        }
        // The first entry that parses wins, even if later ones would also parse; for example
        // ["bad", "128x32", "64x16"] selects 128x32, since "bad" has no x and is skipped.
        return supportedDimensions.stream()
                .map(LcdSettingsWriter::parseDimension)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private static Dimension parseDimension(String dimension) {
        // The split uses a lowercase x, so "128X32" yields one part and is rejected. "128x32"
        // gives width 128 and height 32. split drops trailing empty parts, so "128x" also has one
        // part and is rejected.
        String[] bits = dimension.split("x");
        if(bits.length != 2) {
            LOG.warn("Dimension string '%s' could not be parsed", dimension);
            return null;
        }
        
        try {
            int width = Integer.parseInt(bits[0]);
            // Text with spaces such as "128 x 32" passes the split but fails parseInt, so it is
            // logged as an error rather than a warning.
            int height = Integer.parseInt(bits[1]);
            return new Dimension(width, height);
        } catch(NumberFormatException e) {
            LOG.error(e, "Dimension string '%s' could not be parsed", dimension);
            return null;
        }
    }

    private LcdSettings.LcdSpriteSheet createOperatorIdSpriteSheet(Dimension dimension) {
        LcdSettings.LcdSpriteSheet operatorIdSpriteSheet = new LcdSettings.LcdSpriteSheet();
        operatorIdSpriteSheet.image = createOperatorIdImageSettings(dimension);
        operatorIdSpriteSheet.description = createOperatorIdDescription(dimension);
        return operatorIdSpriteSheet;
    }

    private LcdSpriteSheetImageSettings createOperatorIdImageSettings(Dimension dimension) {
        LcdSpriteSheetImageSettings image = new LcdSpriteSheetImageSettings();
        LcdBitmapRenderer renderer = bitmapRendererProvider.getForDimension(dimension.width, dimension.height);
        // The name is drawn as a single line at the chosen width; getOperatorName turns a missing
        // name into an empty string.
        image.data = renderer.render(getOperatorName());
        image.width = dimension.width;
        image.height = dimension.height;
        return image;
    }


    private LcdSpriteSheetDescription createOperatorIdDescription(Dimension dimension) {
        LcdSpriteSheetDescription description = new LcdSpriteSheetDescription();
        description.meta = createOperatorIdDescriptionMeta(dimension);
        // List.of builds an immutable list holding the single frame.
        description.frames = List.of(createOperatorIdFrame(dimension));
        return description;
    }

    private LcdSpriteSheetDescriptionMeta createOperatorIdDescriptionMeta(Dimension dimension) {
        LcdSpriteSheetDescriptionMeta meta = new LcdSpriteSheetDescriptionMeta();
        meta.size = new LcdSpriteSheetDescriptionMeta.MetaSize();
        meta.size.width = dimension.width;
        meta.size.height = dimension.height;
        return meta;
    }

    private LcdSpriteSheetDescriptionFrame createOperatorIdFrame(Dimension dimension) {
        LcdSpriteSheetDescriptionFrame frame = new LcdSpriteSheetDescriptionFrame();
        // The frame covers the whole image from origin 0,0 under a fixed name, so the sheet holds
        // exactly one sprite the size of the selected dimension.
        frame.filename = "ic_operator_id";
        frame.frame = new LcdSpriteSheetDescriptionFrame.FrameInfo();
        frame.frame.width = dimension.width;
        frame.frame.height = dimension.height;
        frame.frame.x = 0;
        frame.frame.y = 0;
        return frame;
    }
    
    private String getOperatorName() {
        // A null name renders as an empty string, giving a blank white bitmap instead of a
        // failure.
        if(operatorAssignment.name==null) {
            return "";
        }
        return operatorAssignment.name;
    }
}
