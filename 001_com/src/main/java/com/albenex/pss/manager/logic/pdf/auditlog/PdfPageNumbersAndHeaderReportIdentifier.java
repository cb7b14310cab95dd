package com.albenex.pss.manager.logic.pdf.auditlog;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Assigns page numbers to the footer and the report identifier to the header of a PDF document.
 */
class PdfPageNumbersAndHeaderReportIdentifier extends PdfPageEventHelper {
    private final Font font;
    private final Font fontBold;
    private final float fontSize;
    private final PdfTranslator pdfTranslator;
    private final String reportDateRange;
    private final String signature;
    /**
     * Placeholder for the total page count, filled only in onCloseDocument once the count is
     * known.
     */
    private PdfTemplate pdfTemplate;
    /**
     * Built once on open and redrawn on every page after the first.
     */
    private PdfPTable headerTable;

    /**
     * Constructs a new instance of the event helper for the PDF report, that:
     * - assigns page numbers to footer;
     * - assigns report identifier to header;
     *
     * @param font            a {@link Font} object
     * @param fontBold        a {@link Font} object
     * @param pdfTranslator   a {@link PdfTranslator} object
     * @param reportDateRange a {@link String} object
     * @param signature       a {@link String} object
     */
    public PdfPageNumbersAndHeaderReportIdentifier(final Font font, Font fontBold, final PdfTranslator pdfTranslator, String reportDateRange, String signature) {
        super();
        this.font = font;
        this.fontBold = fontBold;
        // Font size is read once so the footer text and the template total use the same size.
        this.fontSize = font.getSize();
        this.pdfTranslator = pdfTranslator;
        this.reportDateRange = reportDateRange;
        this.signature = signature;
    }

    /** {@inheritDoc} */
    @Override
    public void onOpenDocument(final PdfWriter writer, final Document document) {
        super.onOpenDocument(writer, document);
        initializeHolderForPageNumeration(writer);
        createReportHeaderIdentifier();
    }

    /**
     * Initialize the holder {@link PdfTemplate} for the number of pages, that will be 'shown
     * later' when the document is finally assembled.
     *
     * @param writer a {@link PdfWriter} object
     */
    private void initializeHolderForPageNumeration(PdfWriter writer) {
        // The template is drawn on every page at open time but its content is written only at
        // close, so every footer shows the final total.
        pdfTemplate = writer.getDirectContent().createTemplate(100, 100);
        // The box extends below zero so glyph descenders drawn at the template origin are not
        // clipped.
        pdfTemplate.setBoundingBox(new Rectangle(-20, -20, 100, 100));
    }

    /**
     * Creates header of the audit log, i.e. title, date range and signature.
     */
    private void createReportHeaderIdentifier() {
        headerTable = new PdfPTable(1);
        PdfPCell title = new PdfPCell(new Phrase(pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_TITLE), fontBold));
        Chunk dateRangeLabel = new Chunk(pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_REPORT_DATE_RANGE) + ": ", fontBold);
        Chunk dateRangeValue = new Chunk(reportDateRange, font);
        Chunk signatureLabel = new Chunk(pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_FILTER_SIGNATURE) + ": ", fontBold);
        Chunk signatureValue = new Chunk(signature, font);
        Phrase identifierElements = new Phrase();
        identifierElements.add(dateRangeLabel);
        identifierElements.add(dateRangeValue);
        identifierElements.add("   ");
        identifierElements.add(signatureLabel);
        identifierElements.add(signatureValue);
        PdfPCell reportIdentifier = new PdfPCell(identifierElements);

// Set the border to 0 for both cells
        title.setBorder(0);
        reportIdentifier.setBorder(0);

// Center the text horizontally in both cells
        title.setHorizontalAlignment(Element.ALIGN_CENTER);
        reportIdentifier.setHorizontalAlignment(Element.ALIGN_CENTER);

// Add the cells to the table
        headerTable.addCell(title);
        headerTable.addCell(reportIdentifier);
    }

    /**
     * {@inheritDoc}
     */
    public void onEndPage(final PdfWriter writer, final Document document) {
        addReportIdentifierHeaderStartingFromSecondPage(writer, document);
        addPageNumerationInTheFooter(writer, document);
    }

    /**
     * Only adds header identifiers from second page onwards (since on the first page we have the 'header' in form of title, etc.)/
     *
     * @param writer   a {@link PdfWriter} object
     * @param document a {@link Document} object
     */
    private void addReportIdentifierHeaderStartingFromSecondPage(PdfWriter writer, Document document) {
        // Page 1 already shows the title in the body, so the header identifier is repeated only
        // from page 2.
        if (writer.getPageNumber() > 1) {
            float totalPageWidth = document.right() - document.left();
            headerTable.setTotalWidth(totalPageWidth);
            // Rows 0 to -1 writes every row; the table is placed above the top margin by the extra
            // header margin.
            headerTable.writeSelectedRows(0, -1, document.left(), document.top() + PdfGenerator.EXTRA_MARGIN_FOR_IDENTIFIER_IN_HEADER, writer.getDirectContent());
        }
    }

    private void addPageNumerationInTheFooter(PdfWriter writer, Document document) {
        PdfContentByte pdfContentByte = writer.getDirectContent();
        final String text = String.format("%s %d %s ", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_PAGE), writer.getPageNumber(), pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_PAGE_OF));
        // Text width positions the total-pages template directly after the "Page N of" text.
        float textSize = font.getBaseFont().getWidthPoint(text, fontSize);
        // The footer baseline sits 20 points below the bottom margin.
        float textBase = document.bottom() - 20;

        pdfContentByte.beginText();
        pdfContentByte.setFontAndSize(font.getBaseFont(), fontSize);
        pdfContentByte.setTextMatrix((document.right() - document.left()) / 2, textBase);
        pdfContentByte.showText(text);
        pdfContentByte.endText();
        pdfContentByte.addTemplate(this.pdfTemplate, (document.right() - document.left()) / 2 + textSize, textBase);

        pdfContentByte.saveState();
        pdfContentByte.restoreState();
        pdfContentByte.sanityCheck();
    }


    /**
     * {@inheritDoc}
     */
    public void onCloseDocument(PdfWriter writer, Document document) {
        pdfTemplate.beginText();
        pdfTemplate.setFontAndSize(font.getBaseFont(), fontSize);
        pdfTemplate.setTextMatrix(0, 0);
        // At close the writer is already on the next, empty page, so one is subtracted to get the
        // last page number; for a 3-page report this shows 3.
        pdfTemplate.showText(Integer.toString(writer.getPageNumber() - 1));
        pdfTemplate.endText();
        pdfTemplate.sanityCheck();
    }
}
