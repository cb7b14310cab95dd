package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import com.albenex.pss.manager.fonts.FontManager;
import com.albenex.pss.util.Log;
import com.google.common.io.Resources;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;

/**
 * Renderer for creating an image (bitmap) that can be used for rendering LCD elements.
 * Supports customized text rendering
 */
public class LcdBitmapRenderer {
    private static final Log LOG = Log.makeLog();
    /**
     * A single character, so trimming adds one glyph rather than three dots.
     */
    private static final char ELLIPSIS = '…';

    private final int width;
    private final int height;

    static {
        // Runs once per class load; failure is only logged so the class still loads and Font
        // lookups fall back to a default face.
        try {
            URL fontUrl = Thread.currentThread().getContextClassLoader().getResource(String.format("%s%s", FontManager.FONT_DIRECTORY, "Roboto_Condensed-Bold.ttf"));
            if (fontUrl != null) {
                GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(Font.createFont(Font.TRUETYPE_FONT,
                        Resources.asByteSource(fontUrl).openStream()));
            } else {
                // A missing font is not an error; rendering falls back to the default font
                LOG.warn("Missing resource for LCD font, falling back to default");
            }
        } catch (FontFormatException | IOException e) {
            LOG.error(e, "Failed to load Roboto font for LCD rendering");
        }
    }

    /**
     * Creates new renderer instance that specifies dimensions of rendering
     * @param width in pixels
     * @param height in pixel
     */
    public LcdBitmapRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }


    /**
     * Render a single line of text
     *
     * @param text text to render
     * @return base64 encoded data of the rendered image bitmap data
     */
    public String render(final String text) {
        BufferedImage image = createImage(text);
        // The TYPE_BYTE_GRAY raster is backed by a DataBufferByte with one byte per pixel, so the
        // output is width*height bytes; for example 128x32 gives 4096 bytes before base64.
        byte[] imageBytes = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        return Base64.getEncoder().encodeToString(imageBytes);
    }

    /**
     * Render a single line of text
     *
     * Text might be altered from how expected if width of text
     * does not fit within renderer dimensions
     *
     * @param text what to render
     * @return image (bitmap)
     */
    private BufferedImage createImage(final String text) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = image.createGraphics();
        setupGraphics(graphics, width, height);
        FontMetrics fontMetrics = graphics.getFontMetrics();
        String processedText = trimInput(fontMetrics, width, text);
        // Offset by single pixel to ensure the top pixel line is drawn
        graphics.drawString(processedText, 1, fontMetrics.getHeight());
        return image;
    }

    
    /**
     * Setup graphics object for rendering of the image of given width and height
     *
     * Sets up background to be white
     * Font style to be set to Roboto font
     * Blank screen to be filled so size is honoured fully as expected
     *
     * @param graphics graphics object to prepare
     * @param imageWidth width of the renderer
     * @param imageHeight height of the renderer
     */
    static void setupGraphics(Graphics2D graphics, int imageWidth, int imageHeight) {
        graphics.setBackground(Color.WHITE);
        // Fill the entire image before drawing
        graphics.fillRect(0, 0, imageWidth, imageHeight);
        graphics.setColor(Color.BLACK);
        // The font is looked up by family name, so it only takes effect if registration in the
        // static block succeeded.
        graphics.setFont(new Font("Roboto Condensed Bold", Font.PLAIN, 18));
    }

    /**
     * Ensure text for display can fit within physical screen
     *
     * If text does not fit with given font rendering properties it is trimmed
     * and Ellipsis character appended to indicate text needs to go past screen bounds
     *
     * If text does not need to be trimmed it will be as supplied
     *
     * @param fontMetrics metrics used to render the font
     * @param imageWidth width that text needs to fit in
     * @param inputText text to confirm it fits in the screen
     * @return the text which is confirmed to fit in the image width by itself
     */
    static String trimInput(FontMetrics fontMetrics, int imageWidth, String inputText) {
        String ret = inputText;
        // Index of the cut for the first trim round; each round keeps one character fewer before
        // adding the ellipsis.
        int textLength = inputText.length() - 1;
        // If even the ellipsis alone is wider than the image, textLength goes negative and
        // substring throws; an empty input returns unchanged.
        while(fontMetrics.stringWidth(ret) > imageWidth) {
            // Drop one more character each round and append the ellipsis
            ret = ret.substring(0, textLength--) + ELLIPSIS;
        }
        return ret;
    }
}
