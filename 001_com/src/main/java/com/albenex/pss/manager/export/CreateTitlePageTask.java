package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ffmpeg.AvUtil;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.text.AttributedString;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Task that will generate a title page for a
 * video, when given a background image
 * and text
 */
public abstract class CreateTitlePageTask extends VideoSegmentProducerTask {
    private static final Log LOG = Log.makeLog();

    private static final int TITLE_SCREEN_TIME = 10;
    // The title page image will be scaled to resolution later, so the font sizes are calculated
    // w.r.t a visible area of this size.
    protected static final Dimension EFFECTIVE_RENDER_RESOLUTION = new Dimension(715, 536);

    private static final URL EXPORT_BACKGROUND = CreateTitlePageTask.class
            .getResource("/" + CreateTitlePageTask.class.getPackage().getName().replace('.', '/') +
            "/dvd-background.png");

    protected static final int TEXT_BORDER = 32;

    protected BufferedImage backgroundImage;
    protected TargetVideoFormat targetFormat;
    protected Rectangle visibleArea;
    protected UiBundle.Accessor uiBundle;

    protected CreateTitlePageTask(ExportTaskHelper helper, TargetVideoFormat targetFormat)  {
        super(helper, "Creating title page", TITLE_SCREEN_TIME, targetFormat, 0.5,
            targetFormat.getStillImageSizeFactor());
        this.targetFormat = targetFormat;
        visibleArea = targetFormat.getTargetAreaForAction(EFFECTIVE_RENDER_RESOLUTION);
        uiBundle = helper.getUiBundle();
        getBackgroundImage();
    }

    /**
     * Load failures are only logged, which leaves backgroundImage null. A later renderToFile would
     * then fail when it copies the background.
     */
    protected void getBackgroundImage() {
        try {
            // Load background image
            Image image = ImageIO.read(EXPORT_BACKGROUND);
            setBackgroundImage(image);
        } catch (Exception e) {
            LOG.error(e, "Error reading export title page background");
        }
    }

    /**
     * Stretches the image to exactly the visible area, ignoring its aspect ratio. The padding out
     * to the full target resolution happens later, in ffmpeg.
     */
    private void setBackgroundImage(Image backgroundImage) {

        // Scale image;
        Image image = backgroundImage.getScaledInstance(visibleArea.width, visibleArea.height,
                Image.SCALE_SMOOTH);

        // Backgrounds are drawn over black, so any transparent areas of the source image come out
        // black in the opaque RGB copy.
        this.backgroundImage = new BufferedImage(visibleArea.width, visibleArea.height,
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = this.backgroundImage.createGraphics();

        g.drawImage(image, 0, 0, Color.BLACK, null);
        g.dispose();
    }

    /**
     * Encodes the still title image as a looped video with a silent audio track. -shortest
     * together with -t ends the segment instead of letting the endless loop run on.
     */
    @Override
    protected void doRun() throws InterruptedException, IOException {
        File image = getTitlePageImage();
        File mpegFile = segment.getTargetFile("title", targetFormat.getFileExtension());

        // Pads the visible-area-sized image onto the full target frame, so the title sits where
        // the target format expects its visible region.
        String vf = AvUtil.AvFilter.pad(targetFormat.getResolution(), visibleArea).toString();

        ExportFfmpegCommand ffmpeg = mkFfmpegCommand();
        ffmpeg.add("-loop", "1");
        ffmpeg.inputSingleFile(image);
        // The null audio source gives the segment an audio stream, presumably so it can be joined
        // with footage segments that have sound.
        ffmpeg.add("-f", "lavfi", "-i", "anullsrc=sample_rate=8000", "-shortest", "-vf", vf,
            "-t", "10");
        ffmpeg.addAll(targetFormat.getFfmpegOutputOptions());
        ffmpeg.outputFile(mpegFile);
        ffmpeg.run();
    }

    public File getTitlePageImage() throws IOException {
        File image = getExportTempFile("title", ".png");

        // A title page template was found and needs to be used.
        boolean useTemplate = helper.getJob().getProfile().getExportTitlePageTemplate() != null &&
                helper.getJob().getProfile().getExportTitlePageTemplate().useTemplateForTitlePage;
        renderToFile(image, helper.getTitlePageFont(), useTemplate);

        return image;
    }

    /**
     * Renders the title page to an image file.
     *
     * @param file File object that the data will be saved to
     * @param titleFont the font used in the title page
     * @param useTemplate true if the title page template is to be used.
     * @throws IOException
     */
    protected void renderToFile(File file, Font titleFont, boolean useTemplate)
            throws IOException {
        // Create a copy of the background so we can render the text onto it.
        BufferedImage image = new BufferedImage(backgroundImage.getColorModel(),
                backgroundImage.copyData(null), backgroundImage.isAlphaPremultiplied(), null);

        // All text coordinates are in EFFECTIVE_RENDER_RESOLUTION units, and this transform maps
        // them onto the real image. For example, a 1430-pixel-wide visible area gives an x scale
        // of 2.0.
        Graphics2D g = image.createGraphics();
        // Scale for actual render resolution
        g.scale((double) visibleArea.width / EFFECTIVE_RENDER_RESOLUTION.width,
                (double) visibleArea.height / EFFECTIVE_RENDER_RESOLUTION.height);
        g.setBackground(Color.BLACK);
        g.setColor(Color.WHITE);
        g.setFont(titleFont);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
            RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        renderText(g, titleFont, useTemplate);

        g.dispose();

        // write the image to file
        ImageIO.write(image, "png", file);
    }

    /**
     * Method to render the text onto the title page using the specified Graphics.
     * <p/>
     * Will be called after background has been rendered.
     *
     * @param g the graphics object onto which the title page is to be rendered
     * @param titleFont the font used in the title page
     * @param useTemplate true if we are to use the title page template
     * @throws IOException
     */
    protected abstract void renderText(Graphics2D g, Font titleFont, boolean useTemplate) throws IOException;

    protected String formatTimestamp(Date timestamp) {
        return timestamp == null ? uiBundle.getString(UiBundle.Key.ExportUnknown)
            : uiBundle.formatLongDateTimeSecs(timestamp);
    }

    /**
     * Right-aligns the header so that every header ends at TEXT_BORDER + maxHeaderAdvance, with
     * the value starting there. It returns the y of the next line. The caller must pass the
     * largest header advance for the columns to line up.
     */
    protected int renderField(Graphics2D g, TextLayout header, float maxHeaderAdvance, int y,
            String text) {
        y += header.getAscent();
        header.draw(g, TEXT_BORDER + maxHeaderAdvance - header.getAdvance(), y);
        g.drawString(text, TEXT_BORDER + maxHeaderAdvance, y);
        y += header.getDescent() + header.getLeading();
        return y;
    }


    /**
     * Wraps each line to the page width minus both borders, measured in effective units. A blank
     * line advances y by gap instead, because a TextLayout cannot be built from empty text.
     * Returns the y after the last line.
     */
    protected int renderText(Graphics2D g, FontRenderContext frc, int y, int gap, String text,
            Font titleFont) {
        // Render preserving new lines
        for (String line : text.split("\n")) {

            if (line.length() > 0) {
                AttributedString styledText = new AttributedString(line);
                styledText.addAttribute(TextAttribute.FONT, titleFont);
                LineBreakMeasurer lbm = new LineBreakMeasurer(styledText.getIterator(), frc);
                while (lbm.getPosition() < line.length()) {
                    TextLayout tl = lbm.nextLayout(EFFECTIVE_RENDER_RESOLUTION.width - TEXT_BORDER * 2);
                    y += tl.getAscent();
                    tl.draw(g, TEXT_BORDER, y);
                    y += tl.getDescent() + tl.getLeading();
                }
            } else {
                y += gap;
            }
        }
        return y;
    }

    /**
     * Renders the (possibly HTML) text by painting a label onto the graphics.
     *
     * @param g           the graphics to which the text is to be rendered
     * @param text        the text to render
     * @param font        the font to use
     */
    protected void renderText(Graphics2D g, String text, Font font) {
        // Create a label to render all text with.
        JLabel textLabel = new JLabel(text);
        textLabel.setFont(font);
        // The text is drawn in white.
        textLabel.setForeground(Color.white);
        // Set the label size to the maximum possible
        textLabel.setSize(new Dimension(EFFECTIVE_RENDER_RESOLUTION.width,
                EFFECTIVE_RENDER_RESOLUTION.height - TEXT_BORDER * 2));
        textLabel.setBorder(BorderFactory.createEmptyBorder(TEXT_BORDER, TEXT_BORDER, TEXT_BORDER,
            TEXT_BORDER));
        textLabel.setVerticalAlignment(SwingConstants.TOP);
        textLabel.setVerticalTextPosition(SwingConstants.TOP);
        textLabel.paint(g);
    }

    /**
     * Template errors are logged through the helper and rethrown as IOException, so callers handle
     * only one exception type.
     */
    protected String renderTemplate(Map<String, Object> data, Template template)
            throws IOException {
        try (StringWriter out = new StringWriter()) {
            template.process(data, out);
            return out.toString();
        } catch (TemplateException e) {
            helper.logTemplateError(e.getMessage());
            throw new IOException("There was a problem rendering the title page. " + e.getMessage(), e);
        }
    }

    /**
     * Markdown with table support is converted to HTML and wrapped in an html element, which makes
     * JLabel treat it as HTML when it is drawn by renderText.
     */
    protected String parseTemplateText(String templateText) {
        List<Extension> extensions = Collections.singletonList(TablesExtension.create());
        Parser parser = Parser.builder().extensions(extensions).build();
        Node document = parser.parse(templateText);

        HtmlRenderer renderer = HtmlRenderer.builder().extensions(extensions).build();
        return String.format("<html><div style=\"text-align: justify;\">%s</div></html>", renderer.render(document));
    }
}
