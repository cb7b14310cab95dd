/*
 * Renders an audit-log report into an in-memory PDF with the OpenPDF/iText API, taking entries,
 * filter values, logo, user and locale from a PdfContext and label texts from a PdfTranslator. The
 * constructor works out the covered date range once. generate then writes, in order, a title and
 * header table, the applied filters, an optional limit warning and the entry table. A page event
 * stamps page numbers and the report identifier on every page. A static block registers the Roboto
 * font files before any instance builds its fonts, and each call to generate builds a new document
 * and byte stream.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.manager.fonts.FontManager;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import static com.albenex.pss.manager.logic.pdf.auditlog.PdfTranslationField.*;

class PdfGenerator {

    
    /**
     * Added to the default top margin on data pages so the page-event header with the report
     * identifier has room: 36 + 54 gives a 90-point top margin.
     */
    protected static final Float EXTRA_MARGIN_FOR_IDENTIFIER_IN_HEADER = 54f;
    /**
     * Margin in PDF points (72 per inch) used for all four sides, so half an inch.
     */
    private static final Float DEFAULT_MARGIN = 36f;

    private static final String DEFAULT_FONT_NAME = "roboto";
    /**
     * Identity-H lets the embedded TrueType font show any Unicode glyph it contains instead of
     * being limited to a single-byte code page.
     */
    private static final String DEFAULT_FONT_ENCODING = "Identity-H";

    /**
     * ZZZZ prints the localized zone offset, so each timestamp shows the offset of the zone it was
     * formatted in; the header applies the UI locale to this formatter, while data rows use it as
     * is.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss ZZZZ");
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * Label=value pattern for fragments in the details column.
     */
    private static final String DEFAULT_STRING_FORMAT = "%s=%s";

    /**
     * Every font shares the same family and encoding; only size, weight and colour differ, from
     * the 14pt bold headline down to 8pt table text.
     */
    private final Font headlineFont = FontFactory.getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 14f, Font.BOLD);
    
    
    private final Font headerFont = FontFactory.getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 11f, Font.NORMAL);
    
    private final Font headerFontBold = FontFactory.getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 11f, Font.BOLD);
    
    private final Font filterFont = FontFactory.getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 10f, Font.NORMAL);
    
    private final Font filterFontBold = FontFactory.getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 10f, Font.BOLD);

    /**
     * White text, because the data table header cells get a dark grey background.
     */
    private final Font dataTableHeaderFont = FontFactory.getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 8f, Font.BOLD, java.awt.Color.white);
    
    private final Font dataFont = FontFactory.getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 8f, Font.NORMAL);
    
    private final Font dataFontBold = FontFactory.getFont(DEFAULT_FONT_NAME, DEFAULT_FONT_ENCODING, 8f, Font.BOLD);

    private final PdfContext pdfContext;
    private final PdfTranslator pdfTranslator;
    /**
     * Computed once in the constructor and passed to both the header table and the page event, so
     * both show the same text.
     */
    private final String reportDateRange;
    /**
     * Classpath folder built from this class's package name with dots turned into slashes, plus
     * /icons/.
     */
    private static final String ICON_DIRECTORY = PdfGenerator.class.getPackage().getName().replace('.', '/') + "/icons/";

    private static final Log LOG = Log.makeLog();

    static {
        // Runs once when the class loads, which is before any instance field font is created, so
        // FontFactory already knows the roboto family when the fields above call getFont.
        Stream.of("Roboto-Regular.ttf", "Roboto-Bold.ttf", "Roboto-Italic.ttf")
                .forEach(PdfGenerator::registerFont);

        LOG.info("PDF Audit Log registered fonts: " + FontFactory.getRegisteredFonts());
    }

    /**
     * Looks the file up through the context class loader under FontManager.FONT_DIRECTORY and
     * registers it by URL string so FontFactory can read the TTF. A missing resource is only
     * logged, so class loading does not fail here.
     */
    private static void registerFont(String fontName) {
        var fontUrl =
                Thread.currentThread().getContextClassLoader().getResource(FontManager.FONT_DIRECTORY + fontName);
        if (fontUrl != null) {
            FontFactory.register(fontUrl.toString());
        } else {
            LOG.warn("Unable to find url (for resource %s) and register font %s", FontManager.FONT_DIRECTORY + fontName, fontName);
        }
    }

    /**
     * reportDateRange is derived from the entries now, so the header and the page event created
     * later in generate reuse one precomputed string.
     */
    PdfGenerator(PdfContext pdfContext, PdfTranslator pdfTranslator) {
        this.pdfContext = pdfContext;
        this.pdfTranslator = pdfTranslator;
        this.reportDateRange = createDateRangeValue(pdfContext.auditLogEntries());
    }
    
    /**
     * The page event is set before open so it also sees the first page, and the sections are added
     * top to bottom. The stream is returned from inside try-with-resources, so the Document is
     * closed, which writes the rest of the PDF into the buffer, before the method actually returns
     * and the caller gets the bytes.
     */
    public ByteArrayOutputStream generate() {
        
        try(Document document = new Document(PageSize.A4)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Binds the writer to the document so each finished page is written into the byte
            // buffer.
            PdfWriter pdfWriter = PdfWriter.getInstance(document, byteArrayOutputStream);

            
            
            // The page event gets the 8pt data fonts, the translator, the date range and the
            // report signature to draw page numbers and the identifier on each page.
            pdfWriter.setPageEvent(
                    new PdfPageNumbersAndHeaderReportIdentifier(dataFont, dataFontBold, pdfTranslator,
                            reportDateRange, pdfContext.reportSignature()));
            
            
            // Content can only be added after open; opening also starts the first page with the
            // default margins.
            document.open();
            
            createHeaderSection(document);
            
            createFilterSection(document);
            
            createWarningMessage(document);

            
            // iText applies changed margins when the next page begins, so the first page keeps its
            // 36-point margins and the later pages the data table continues onto reserve the extra
            // 54 points for the identifier header.
            addExtraMarginAtTheTopOfThePageForReportIdentifierHeader(document);
            
            createDataSection(document);

            return byteArrayOutputStream;
        }
    }

    /**
     * Adds a boxed notice when the entry count has reached the query limit, with the limit as the
     * message parameter: limit 500 with 500 entries shows it, 499 entries returns at once.
     */
    private void createWarningMessage(Document document) {
        if (pdfContext.auditLogEntries().size() < pdfContext.limit()) {
            return;
        }

        PdfPTable pdfPTable = new PdfPTable(2);
        pdfPTable.setSpacingBefore(20f);
        pdfPTable.setWidthPercentage(100);
        // Relative widths 5/95 give a narrow icon column beside the message.
        var columnsWidth = new int[]{5, 95};
        pdfPTable.setWidths(columnsWidth);

        Image warningIconImage;
        try {
            final var warningIconUrl = Thread.currentThread().getContextClassLoader().getResource(ICON_DIRECTORY + "warning.jpg");

            // If warning.jpg is not on the classpath, the whole table is skipped, so no warning
            // text appears either, not only the icon.
            if (warningIconUrl != null) {
                warningIconImage = Image.getInstance(warningIconUrl);
                // Scales the icon into a 13×13 box, keeping its aspect ratio, so it roughly
                // matches the text height.
                warningIconImage.scaleToFit(13f, 13f);

                final var iconCell = new PdfPCell(warningIconImage);
                iconCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                // The right side of the icon cell and the left side of the message cell are both
                // removed so the two cells read as one box with no divider.
                iconCell.disableBorderSide(PdfPCell.RIGHT);

                final Chunk warningTitle = new Chunk(pdfTranslator.translate(AUDIT_LOG_WARNING_TITLE)
                        + "! ", filterFontBold);
                
                final Chunk warningDetail = new Chunk(pdfTranslator.translateAndAddParams(AUDIT_LOG_WARNING_MESSAGE,
                        pdfContext.limit().toString()), filterFont);

                final Phrase warningMessage = new Phrase();
                warningMessage.add(warningTitle);
                warningMessage.add(warningDetail);

                final var messageCell = new PdfPCell(warningMessage);
                messageCell.disableBorderSide(PdfPCell.LEFT);

                Stream.of(iconCell, messageCell).forEach(pdfPCell -> {
                    pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                    pdfPCell.setPadding(6f);
                });

                pdfPTable.addCell(iconCell);
                pdfPTable.addCell(messageCell);
                
                document.add(pdfPTable);
            }
        } catch (IOException e) {
            // A failed icon read aborts generation instead of producing a report without the
            // notice.
            throw new PdfGenerationException("problem with loading warning icon", e);
        }
    }

    /**
     * Adds a centred title, then a table combining the optional logo with the description table,
     * then a full-width grey rule.
     */
    private void createHeaderSection(Document document) {
        Paragraph headerHeadline = new Paragraph(pdfTranslator.translate(AUDIT_LOG_TITLE), headlineFont);
        headerHeadline.setSpacingAfter(15);
        headerHeadline.setAlignment(Element.ALIGN_CENTER);
        document.add(headerHeadline);
        
        
        PdfPCell headerImageSection = getHeaderImageSection();
        PdfPTable headerDescriptionSection = getHeaderDescriptionSection();
        PdfPTable headerTable;
        
        // With a logo the table has two 20/80 columns, logo on the left; without one it has a
        // single column so the description takes the full width.
        if (headerImageSection != null) {
            headerTable = new PdfPTable(2);
            var columnsWidth = new int[]{20, 80};
            headerTable.setWidths(columnsWidth);

            headerTable.addCell(headerImageSection);
            
        } else {
            headerTable = new PdfPTable(1);
        }
        
        // The default cell style applies to the description table added as a nested table; the
        // logo cell is a ready-made PdfPCell and sets its own border.
        headerTable.getDefaultCell().setBorderWidth(0f);
        headerTable.addCell(headerDescriptionSection);
        headerTable.setWidthPercentage(100);
        headerTable.setSpacingAfter(10f);
        document.add(headerTable);

        // 1pt thick, 100 percent of the width, grey, centred, with no vertical offset.
        final var lineSeparator = new LineSeparator(1f, 100f, Color.decode("#BFBFBF"), Element.ALIGN_CENTER, 0f);
        document.add(lineSeparator);
    }
    
    /**
     * Builds a borderless two-column 45/55 label/value table: report date range, generation time
     * with user, signature, and then an optional organization name row.
     */
    private PdfPTable getHeaderDescriptionSection() {
        PdfPTable headerDescriptionTable = new PdfPTable(2);
        headerDescriptionTable.setWidthPercentage(100);
        headerDescriptionTable.getDefaultCell().setBorderWidth(0f);
        var columnsWidths = new int[]{45, 55};
        headerDescriptionTable.setWidths(columnsWidths);
        
        // Gives "<current time in the UI locale> <translated 'by'> <username>", the time read at
        // each call.
        String generationDateAndUser = String.format("%s %s %s",
                ZonedDateTime.now().format(DATE_TIME_FORMATTER.withLocale(pdfContext.uiBundle().getLocale())),
                pdfTranslator.translate(AUDIT_LOG_BY), pdfContext.loggedInUser().getUsername());
        
        PdfPCell dateRangeLabel = new PdfPCell(
                new Phrase(pdfTranslator.translate(AUDIT_LOG_REPORT_DATE_RANGE) + ":", headerFontBold));
        PdfPCell dateRangeValue = new PdfPCell(new Phrase(this.reportDateRange, headerFont));
        
        PdfPCell generationDateLabel = new PdfPCell(
                new Phrase(pdfTranslator.translate(AUDIT_LOG_DOCUMENT_GENERATED) + ":", headerFontBold));
        PdfPCell generationDateValue = new PdfPCell(new Phrase(generationDateAndUser, headerFont));
        
        PdfPCell signatureLabel = new PdfPCell(
                new Phrase(pdfTranslator.translate(AUDIT_LOG_FILTER_SIGNATURE) + ":", headerFontBold));
        PdfPCell signatureValue = new PdfPCell(new Phrase(pdfContext.reportSignature(), headerFont));
        
        // Removing borders and using a leading of 5 points plus 1× the font size keeps these rows
        // compact.
        Stream.of(generationDateLabel, generationDateValue, dateRangeLabel, dateRangeValue, 
                signatureLabel, signatureValue).forEach(pdfPCell -> {
                    pdfPCell.setBorder(Rectangle.NO_BORDER);
                    pdfPCell.setLeading(5f, 1f);
                });

        // A two-column table fills left to right, so each label must be added directly before its
        // value to stay on the same row.
        headerDescriptionTable.addCell(dateRangeLabel);
        headerDescriptionTable.addCell(dateRangeValue);
        headerDescriptionTable.addCell(generationDateLabel);
        headerDescriptionTable.addCell(generationDateValue);
        headerDescriptionTable.addCell(signatureLabel);
        headerDescriptionTable.addCell(signatureValue);
        
        // Added last and spanning both columns, so it sits on its own row below the signature.
        getOrganizationName().ifPresent(headerDescriptionTable::addCell);
        
        return headerDescriptionTable;
    }

    /**
     * Returns a cell only when StringUtil.isNotEmpty accepts the name; otherwise empty, so the
     * header gets no blank row. The top padding separates it from the rows above.
     */
    private Optional<PdfPCell> getOrganizationName() {
        if (StringUtil.isNotEmpty(pdfContext.organizationName())) {
            PdfPCell customerNameValue = new PdfPCell(new Phrase(pdfContext.organizationName(), headerFontBold));
            customerNameValue.setColspan(2);
            customerNameValue.setPaddingTop(11f);
            customerNameValue.setBorder(Rectangle.NO_BORDER);
            return Optional.of(customerNameValue);
        }
        return Optional.empty();
    }
    
    /**
     * Finds the earliest and latest timestamps and turns each into a LocalDate in the system zone,
     * so times are dropped and two entries on one day give "d - d" with the same date twice. For
     * an empty collection both stay null and the method returns "-".
     */
    private String createDateRangeValue(Collection<AuditEntry> auditLogEntries) {
        LocalDate minDate = auditLogEntries.stream()
                .min(Comparator.comparing(AuditEntry::getTimestamp))
                .map(auditEntry -> LocalDate.ofInstant(auditEntry.getTimestamp().toInstant(),
                        ZoneId.systemDefault()))
                .orElse(null);
        
        LocalDate maxDate = auditLogEntries.stream()
                .max(Comparator.comparing(AuditEntry::getTimestamp))
                .map(auditEntry -> LocalDate.ofInstant(auditEntry.getTimestamp().toInstant(),
                        ZoneId.systemDefault()))
                .orElse(null);
        
        return auditLogEntries.isEmpty() ? "-" : String.format("%s - %s", formatDate(minDate), formatDate(maxDate));
    }

    /**
     * Returns null when the context has no logo; the caller then builds a one-column header. The
     * store file is obtained locked, and try-with-resources releases it after reading, also when
     * reading throws.
     */
    private PdfPCell getHeaderImageSection() {
        if (pdfContext.logoImageResource() != null) {
            final var imageFile = pdfContext.logoImageResource().getImageFile();
            try(LockedFileStoreFile file = pdfContext.fileStorageLogic().getLockedStoreFile(imageFile, false)) {
                return readImageFromFile(file);
            } catch (FileStoreLockException ex) {
                throw new PdfGenerationException(ex);
            }
        }

        return null;
    }

    /**
     * Reads all bytes and lets Image.getInstance work out the image format from them. The image is
     * scaled to fit an 87×87 box, keeping its aspect ratio, and the right padding leaves a gap
     * before the description.
     */
    private PdfPCell readImageFromFile(LockedFileStoreFile file) {
        try (InputStream resourceAsStream = file.read()) {
            var image = Image.getInstance(resourceAsStream.readAllBytes());
            image.scaleToFit(87f, 87f);
            var imageCell = new PdfPCell(image);
            imageCell.setBorder(0);
            imageCell.setPaddingRight(20f);

            return imageCell;
        } catch (IOException e) {
            throw new PdfGenerationException(e);
        }
    }

    /**
     * Turns the filter DTO into a label-to-value map and renders it under a "Filters:" heading as
     * a two-column table holding two nested label/value tables.
     */
    private void createFilterSection(Document document) {
        Map<String, String> auditLogFilterMap = createMapBasedOnFilters(pdfContext.filterDto());
        if(!auditLogFilterMap.isEmpty()) {
            createFiltersHeader(document);
            PdfPTable filtersTable = new PdfPTable(2);
            filtersTable.getDefaultCell().setBorderWidth(0f);
            filtersTable.setWidthPercentage(100);
            var headerWidths = new int[] {50, 50};
            filtersTable.setWidths(headerWidths);
            createFilterBlocks(filtersTable, auditLogFilterMap);
            document.add(filtersTable);
        }
    }
    
    private void createFiltersHeader(Document document) {
        PdfPTable table = new PdfPTable(1);
        table.setWidthPercentage(100);
        table.setSpacingBefore(5f);
        table.setSpacingAfter(5f);

        PdfPCell cell = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_FILTERS_HEADER) + ":", headerFontBold));
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingLeft(4f);
        table.addCell(cell);
        
        document.add(table);
    }

    /**
     * Spreads the filters alternately in map order: even positions go left, odd ones right. With
     * four filters A, B, C, D the left table gets A and C, the right gets B and D. Both nested
     * tables are always added, even if the right one is empty, so the outer two-column row has
     * both of its cells.
     */
    private void createFilterBlocks(PdfPTable filtersTable, Map<String, String> appliedFilters) {
        var pdfTableLeftView = createFilterBlockTable();
        var pdfTableRightView = createFilterBlockTable();
        int counter = 0;
        for (Map.Entry<String, String> entry : appliedFilters.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (counter % 2 == 0) {
                pdfTableLeftView.addCell(new Phrase(key, filterFontBold));
                pdfTableLeftView.addCell(new Phrase(value, filterFont));
            } else {
                pdfTableRightView.addCell(new Phrase(key, filterFontBold));
                pdfTableRightView.addCell(new Phrase(value, filterFont));
            }
            counter++;
        }
        filtersTable.addCell(pdfTableLeftView);
        filtersTable.addCell(pdfTableRightView);
    }

    /**
     * Relative widths 30/70 for label and value; the borderless default cell applies to the Phrase
     * cells added through addCell.
     */
    private static PdfPTable createFilterBlockTable() {
        PdfPTable pdfPTable = new PdfPTable(2);
        pdfPTable.getDefaultCell().setBorderWidth(0f);
        int[] columnsWidths = new int[] {30, 70};
        pdfPTable.setWidths(columnsWidths);
        return pdfPTable;
    }

    
    /**
     * setMargins takes left, right, top and bottom in that order; only the top grows.
     */
    private void addExtraMarginAtTheTopOfThePageForReportIdentifierHeader(Document document) {
        
        document.setMargins(DEFAULT_MARGIN, DEFAULT_MARGIN, 
                DEFAULT_MARGIN + EXTRA_MARGIN_FOR_IDENTIFIER_IN_HEADER, DEFAULT_MARGIN);
    }
    
    /**
     * Six columns with relative widths 15/23/19/13/15/15 summing to 100. setHeaderRows(1) marks
     * the first row as a header that iText repeats at the top of each page the table spans.
     * Entries are added in the collection's iteration order and are not sorted here.
     */
    private void createDataSection(Document document) {
        final var dataTable = new PdfPTable(6);
        dataTable.setWidths(new int[]{15, 23, 19, 13, 15, 15});
        dataTable.getDefaultCell().setBorderWidth(0f);
        dataTable.getDefaultCell().setPadding(2f);
        dataTable.setWidthPercentage(100);
        dataTable.setHeaderRows(1);
        dataTable.setSpacingBefore(20f);
        dataTable.getDefaultCell().setBorderWidthBottom(0f);
        dataTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);
        
        createHeaderForAuditLogDataTable(dataTable);
        
        pdfContext.auditLogEntries().forEach(auditLogEntry -> addEntryToAuditLogDataTable(dataTable, auditLogEntry));
        document.add(dataTable);
    }
    
    /**
     * Header cells are added in the same order addEntryToAuditLogDataTable adds data cells:
     * timestamp, type, text, details, user, server/client.
     */
    private void createHeaderForAuditLogDataTable(PdfPTable dataTable) {
        String serverClientHeader = String.format("%s/%s", pdfTranslator.translate(AUDIT_LOG_HEADER_SERVER),
                pdfTranslator.translate(AUDIT_LOG_HEADER_CLIENT));
        
        PdfPCell timestamp = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_TIMESTAMP), dataTableHeaderFont));
        PdfPCell eventType = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_TYPE), dataTableHeaderFont));
        PdfPCell text = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_TEXT), dataTableHeaderFont));
        PdfPCell details = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_DETAILS), dataTableHeaderFont));
        PdfPCell user = new PdfPCell(new Phrase(pdfTranslator.translate(AUDIT_LOG_HEADER_USER), dataTableHeaderFont));
        PdfPCell serverClient = new PdfPCell(new Phrase(serverClientHeader, dataTableHeaderFont));
        
        // The argument order differs from the add order below, but only styling is applied, so it
        // has no effect on the layout.
        addPaddingAndColorForHeaders(timestamp, eventType, user, text, details, serverClient);
        
        dataTable.addCell(timestamp);
        dataTable.addCell(eventType);
        dataTable.addCell(text);
        dataTable.addCell(details);
        dataTable.addCell(user);
        dataTable.addCell(serverClient);
    }

    private void addPaddingAndColorForHeaders(PdfPCell timestamp, PdfPCell eventType, PdfPCell user, PdfPCell text,
            PdfPCell details, PdfPCell serverClient) {
        Stream.of(timestamp, eventType, user, text, details, serverClient)
                .forEach(pdfPCell -> {
                    pdfPCell.setBackgroundColor(Color.decode("#656565"));
                    pdfPCell.setPaddingBottom(5f);
                    pdfPCell.setPaddingTop(5f);
                    pdfPCell.setPaddingLeft(4f);
                });
    }
    
    /**
     * Builds the six cells of one row in column order. The user cell is empty when the entry has
     * no user. The timestamp is shown in the system zone, and type and text use the context's
     * locale code.
     */
    private void addEntryToAuditLogDataTable(PdfPTable datatable, AuditEntry auditLogEntry) {
        String userName = (auditLogEntry.getUser() != null) ? auditLogEntry.getUser().getUserName() : "";
        PdfPCell timestamp = new PdfPCell(new Phrase(ZonedDateTime.ofInstant(auditLogEntry.getTimestamp().toInstant(),
                ZoneId.systemDefault()).format(DATE_TIME_FORMATTER), dataFont));
        PdfPCell type = new PdfPCell(new Phrase(auditLogEntry.getEventTypeNameForLocale(pdfContext.localeCode()), dataFont));
        PdfPCell text = new PdfPCell(new Phrase(auditLogEntry.getTextForLocale(pdfContext.localeCode()), dataFont));
        PdfPCell details = new PdfPCell(new Phrase(createDetailsCellValue(auditLogEntry), dataFont));
        PdfPCell user = new PdfPCell(new Phrase(userName, dataFont));
        PdfPCell serverClient = new PdfPCell(new Phrase(createServerClientCellValue(auditLogEntry), dataFont));

        Stream.of(timestamp, type, text, details, user, serverClient)
                .forEach(pdfPCell -> {
                    pdfPCell.setPaddingBottom(5f);
                    // NO_BORDER comes first, and the bottom colour and width are set after it so
                    // that setBorder does not clear them, leaving a thin light-grey rule under
                    // each row.
                    pdfPCell.setBorder(Rectangle.NO_BORDER);
                    pdfPCell.setBorderColorBottom(Color.decode("#E7E7E7"));
                    pdfPCell.setBorderWidthBottom(0.5f);
                });
        
        datatable.addCell(timestamp);
        datatable.addCell(type);
        datatable.addCell(text);
        datatable.addCell(details);
        datatable.addCell(user);
        datatable.addCell(serverClient);
    }
    
    /**
     * Joins the non-empty server and client with "/": server "srv" and client "cli" give
     * "srv/cli"; a null or empty server gives "cli"; both empty give "".
     */
    private String createServerClientCellValue(AuditEntry auditLogEntry) {
        var serverClientList = new LinkedList<String>();
        if (auditLogEntry.getServer() != null && !auditLogEntry.getServer().isEmpty()) {
            serverClientList.add(auditLogEntry.getServer());
        }
        if (!auditLogEntry.getClient().isEmpty()) {
            serverClientList.add(auditLogEntry.getClient());
        }
        return String.join("/", serverClientList);
    }

    /**
     * Collects translated fragments in a fixed order: device, import/export job, media file,
     * incident, report job signature, affected user, previous affected user, location, then joins
     * them with ", ". An entry with none of these yields an empty cell; a source device X plus
     * incident Y yields "<source label>=X, <incident label>=Y".
     */
    private String createDetailsCellValue(AuditEntry auditLogEntry) {
        List<String> details = new LinkedList<>();
        
        if (auditLogEntry.getAffectedDevice() != null) {
            // A device that is a source takes the source filter label; any other device takes the
            // device label.
            if (auditLogEntry.getAffectedDevice().isSource()) {
                details.add(String.format(DEFAULT_STRING_FORMAT, pdfTranslator.translate(
                        PdfTranslationField.AUDIT_LOG_FILTER_SOURCE), auditLogEntry.getAffectedDevice().getDisplayId()));
            } else {
                details.add(String.format(DEFAULT_STRING_FORMAT, pdfTranslator.translate(
                        PdfTranslationField.AUDIT_LOG_DEVICE), auditLogEntry.getAffectedDevice().getDisplayId()));
            }
        }
        if (auditLogEntry.getAffectedImportExportJobSignature() != null) {
            details.add(String.format("%s=%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_IMPORT_EXPORT), auditLogEntry.getAffectedImportExportJobSignature()));
        }
        if (auditLogEntry.getAffectedVideoFileUrn() != null) {
            details.add(String.format("%s%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_MEDIA_FILE), auditLogEntry.getAffectedVideoFileUrn()));
        }
        if (auditLogEntry.getAffectedIncidentSignature() != null) {
            details.add(String.format("%s=%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_INCIDENT), auditLogEntry.getAffectedIncidentSignature()));
        }
        if (auditLogEntry.getAffectedReportJobSignature() != null) {
            details.add(String.format("%s=%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_FILTER_SIGNATURE), auditLogEntry.getAffectedReportJobSignature()));
        }
        processUserProperties(auditLogEntry, details);
        processOldUserProperties(auditLogEntry, details);
        if (auditLogEntry.getLocation() != null) {
            details.add(String.format("%s=%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_LOCATION_FILE), auditLogEntry.getLocation()));
        }
        return String.join(", ", details);
    }

    /**
     * Adds at most one fragment for the affected user: the group label wins, then the operator
     * label when the event type says the affected user acts as operator, otherwise the plain user
     * label.
     */
    private void processUserProperties(AuditEntry auditLogEntry, List<String> details) {
        if (auditLogEntry.getAffectedUser() != null) {
            if (auditLogEntry.getAffectedUser().isGroup()) {
                details.add(
                        String.format("%s=%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_GROUP), auditLogEntry.getAffectedUser().getUserName()));
            } else if(auditLogEntry.getEventType().isAffectedUserActingAsOperator()) {
                details.add(
                        String.format("%s=%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_OPERATOR), auditLogEntry.getAffectedUser().getUserName()));
            } else {
                details.add(String.format("%s=%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_USER), auditLogEntry.getAffectedUser().getUserName()));
            }
        }
    }

    /**
     * Same for the previous affected user, but only group or user labels exist here.
     */
    private void processOldUserProperties(AuditEntry auditLogEntry, List<String> details) {
        if (auditLogEntry.getOldAffectedUser() != null) {
            if (auditLogEntry.getOldAffectedUser().isGroup()) {
                details.add(String.format("%s=%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_OLD_GROUP), auditLogEntry.getOldAffectedUser().getUserName()));
            } else {
                details.add(String.format("%s=%s", pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_OLD_USER), auditLogEntry.getOldAffectedUser().getUserName()));
            }
        }
    }
    
    /**
     * Builds the filter map in a fixed display order; LinkedHashMap keeps insertion order, which
     * createFilterBlocks relies on for its left/right layout. Only non-null values go in. Keys are
     * translated labels, so two filters whose labels translate the same would keep only the later
     * value.
     */
    private Map<String, String> createMapBasedOnFilters(AuditLogPdfFilterDto auditLogsPdfFilter) {
        Map<String, String> auditLogFilters = new LinkedHashMap<>();
        if(auditLogsPdfFilter.deviceName() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_SOURCE), auditLogsPdfFilter.deviceName());
        }
        if(auditLogsPdfFilter.eventTypeStr() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_EVENT_TYPE), auditLogsPdfFilter.eventTypeStr());
        }
        if(auditLogsPdfFilter.username() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_USER), auditLogsPdfFilter.username());
        }
        if(auditLogsPdfFilter.messageLikeText() != null) {
            // The message filter arrives as a LIKE pattern and is shown without its surrounding %
            // wildcards.
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_MESSAGE), removeLikeCharacter(auditLogsPdfFilter.messageLikeText()));
        }
        if(auditLogsPdfFilter.signatureOrUserText() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_SIGNATURE), auditLogsPdfFilter.signatureOrUserText());
        }
        if(auditLogsPdfFilter.videoFileUrn() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_MEDIA_ID), auditLogsPdfFilter.videoFileUrn());
        }
        if(auditLogsPdfFilter.location() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_LOCATION), auditLogsPdfFilter.location());
        }
        if(auditLogsPdfFilter.videoDigest() != null) {
            auditLogFilters.put(pdfTranslator.translate(PdfTranslationField.AUDIT_LOG_FILE_HASH), auditLogsPdfFilter.videoDigest());
        }
        if(auditLogsPdfFilter.clientLikeText() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_CLIENT), auditLogsPdfFilter.clientLikeText());
        }
        if(auditLogsPdfFilter.serverLikeText() != null) {
            auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_SERVER), auditLogsPdfFilter.serverLikeText());
        }
        addDateFilter(auditLogsPdfFilter, auditLogFilters);
        return auditLogFilters;
    }

    /**
     * historyDays takes precedence over explicit start and end dates. A date entry is always put,
     * so the returned map always holds at least this one entry.
     */
    private void addDateFilter(AuditLogPdfFilterDto auditLogsPdfFilter, Map<String, String> auditLogFilters) {
        String dateValue;
        if (auditLogsPdfFilter.historyDays() != null) {
            dateValue = getDateFilterValueBasedOnNumberOfDays(auditLogsPdfFilter.historyDays());
        } else {
            dateValue = getDateFilterValueBasedOnDateRange(auditLogsPdfFilter);
        }
        auditLogFilters.put(pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_RANGE), dateValue);
    }

    /**
     * Only 1, 7 and 30 days have labels; any other count throws and aborts generation.
     */
    private String getDateFilterValueBasedOnNumberOfDays(int numberOfDays) {
        String s;
        switch (numberOfDays) {
            case 1:
                s = pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_LAST_DAY);
                break;
            case 7:
                s = pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_LAST_7DAYS);
                break;
            case 30:
                s = pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_LAST_30DAYS);
                break;
            default:
                throw new PdfGenerationException("Incorrect number of days provided");
        }
        return s;
    }

    /**
     * An open bound prints as "*", so only a start date gives "start - *". With neither bound set,
     * the translated label for no date filter is used.
     */
    private String getDateFilterValueBasedOnDateRange(AuditLogPdfFilterDto auditLogsPdfFilter) {
        if (auditLogsPdfFilter.startLocalDate() != null || auditLogsPdfFilter.endLocalDate() != null) {
            return String.format("%s - %s", auditLogsPdfFilter.startLocalDate() != null ? formatDate(auditLogsPdfFilter.startLocalDate()) : "*",
            auditLogsPdfFilter.endLocalDate() != null ? formatDate(auditLogsPdfFilter.endLocalDate()) : "*");
        } else {
            return pdfTranslator.translate(AUDIT_LOG_FILTER_DATE_NONE);
        }
    }
    
    /**
     * Strips the run of leading % and the run of trailing % but keeps inner ones: "%%ab%c%"
     * becomes "ab%c". No other wildcard character is touched.
     */
    private String removeLikeCharacter(String text) {
        return text.replaceFirst("^%+", "").replaceFirst("%+$", "");
    }
    
    /**
     * Null gives an empty string; otherwise dd/MM/yyyy with the UI locale.
     */
    private String formatDate(LocalDate date) {
        return date != null ? date.format(DATE_FORMATTER.withLocale(pdfContext.uiBundle().getLocale())) : "";
    }
}
