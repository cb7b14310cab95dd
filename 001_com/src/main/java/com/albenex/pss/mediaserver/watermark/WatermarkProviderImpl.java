/*
 * Converts a watermark profile configuration into Watermark objects once, at construction, and
 * returns that same list on each call. Each configured entry goes through toWatermark, which
 * checks the type and position and fills missing style values with defaults. Small helpers convert
 * the font size, the opacity percentages and the multi-line text. An unknown type or position
 * makes the constructor throw IllegalArgumentException.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;

import java.util.List;
import java.util.Map;

public class WatermarkProviderImpl implements WatermarkProvider {

    private static final WatermarkPosition DEFAULT_POSITION = WatermarkPosition.TOP_RIGHT;
    private static final int DEFAULT_TEXT_COLOUR = 0xFFFF;
    private static final WatermarkFontSize DEFAULT_FONT_SIZE = WatermarkFontSize.MEDIUM;
    /**
     * Opacities are percentages; toOpacity divides by 100, so 100 becomes 1.0 and 50 becomes 0.5.
     */
    private static final int DEFAULT_FONT_OPACITY = 100;
    private static final int DEFAULT_BACKGROUND_OPACITY = 50;

    /**
     * Immutable map with nine entries; any configured position without an entry makes get return
     * null, which toWatermark turns into an exception.
     */
    private static final Map<WatermarkProfileConfig.WatermarkConfigPosition, WatermarkPosition> positions = Map.of(
            WatermarkProfileConfig.WatermarkConfigPosition.TOP_LEFT, WatermarkPosition.TOP_LEFT,
            WatermarkProfileConfig.WatermarkConfigPosition.TOP_CENTRE, WatermarkPosition.TOP_MIDDLE,
            WatermarkProfileConfig.WatermarkConfigPosition.TOP_RIGHT, WatermarkPosition.TOP_RIGHT,
            WatermarkProfileConfig.WatermarkConfigPosition.CENTRE_LEFT, WatermarkPosition.CENTRE_LEFT,
            WatermarkProfileConfig.WatermarkConfigPosition.CENTRE_CENTRE, WatermarkPosition.CENTRE_MIDDLE,
            WatermarkProfileConfig.WatermarkConfigPosition.CENTRE_RIGHT, WatermarkPosition.CENTRE_RIGHT,
            WatermarkProfileConfig.WatermarkConfigPosition.BOTTOM_LEFT, WatermarkPosition.BOTTOM_LEFT,
            WatermarkProfileConfig.WatermarkConfigPosition.BOTTOM_CENTRE, WatermarkPosition.BOTTOM_MIDDLE,
            WatermarkProfileConfig.WatermarkConfigPosition.BOTTOM_RIGHT, WatermarkPosition.BOTTOM_RIGHT
    );

    private final List<Watermark> watermarks;

    public WatermarkProviderImpl(WatermarkProfileConfig profile) {
        // A profile with a null list yields a null from getWatermarks, not an empty list;
        // otherwise the result of toList is unmodifiable.
        watermarks = profile.watermarks() != null ? profile.watermarks().stream().map(WatermarkProviderImpl::toWatermark).toList() : null;
    }

    @Override
    public List<Watermark> getWatermarks() {
        return watermarks;
    }

    private static Watermark toWatermark(WatermarkProfileConfig.WatermarkConfig src) {

        // A null type is accepted and treated as text; any other non-text type is rejected.
        if (src.type() != null && src.type() != WatermarkProfileConfig.WatermarkConfigType.TEXT) {
            throw new IllegalArgumentException("Unexpected watermark type: " + src.type());
        }

        WatermarkPosition position;
        if (src.position() != null) {
            position = positions.get(src.position());
            if (position == null) {
                throw new IllegalArgumentException("Unexpected watermark position: " + src.position());
            }
        } else {
            position = DEFAULT_POSITION;
        }

        // The configured lines are joined with newlines, and a null line list leaves the text
        // null.
        String text = src.text() != null ? stringify(src.text()) : null;

        // The first character is skipped and the rest is read as hex: "#FF0000" gives "FF0000" and
        // then 16711680. Text that is not hex makes parseInt throw NumberFormatException.
        int textColour = (src.style() == null || src.style().colour() == null) ? DEFAULT_TEXT_COLOUR : Integer.parseInt(src.style().colour().substring(1), 16);

        WatermarkFontSize fontSize = toFontSize(src.style() == null ? null : src.style().fontSize());

        // Defaults apply only when the whole style is missing; a present style supplies its own
        // opacity values as they are.
        double fontOpacity = toOpacity(src.style() == null ? DEFAULT_FONT_OPACITY : src.style().fontOpacity());
        double backgroundOpacity = toOpacity(src.style() == null ? DEFAULT_BACKGROUND_OPACITY : src.style().backgroundOpacity());

        Watermark watermark = new Watermark(position, text, textColour, fontSize, fontOpacity, backgroundOpacity);
        // These three values are not constructor arguments, so they are set as fields after
        // construction.
        watermark.rotationAngle = src.getRotationAngle();
        watermark.lineSpace = src.getLineSpace();
        watermark.autoTilingEnabled = src.isAutoTilingEnabled();
        return watermark;
    }

    private static WatermarkFontSize toFontSize(WatermarkProfileConfig.WatermarkConfigFontSize src) {

        if (src == null) {
            return DEFAULT_FONT_SIZE;
        }

        WatermarkFontSize size;
        switch (src) {
            case SMALL:
                size = WatermarkFontSize.SMALL;
                break;
            case MEDIUM:
                size = WatermarkFontSize.MEDIUM;
                break;
            case LARGE:
                size = WatermarkFontSize.LARGE;
                break;
            default:
                // Unreachable for the three current constants; reached only if the config enum
                // gains another constant.
                throw new IncompatibleClassChangeError();
        }

        return size;
    }

    private static double toOpacity(int src) {
        return src / 100.0;
    }

    /**
     * Joins the values with newlines but adds none after the last: ["A", "B"] gives "A\nB", and an
     * empty list gives "".
     */
    private static String stringify(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            sb.append(values.get(i));
            if (i < values.size()-1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
