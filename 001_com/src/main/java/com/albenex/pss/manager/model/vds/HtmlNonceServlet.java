package com.albenex.pss.manager.model.vds;

import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Iterator;
import java.util.stream.Stream;

import org.eclipse.jetty.servlet.DefaultServlet;

/**
 * Explicitly served HTML page that processes html and replaces the CSP nonce placeholder
 */
public class HtmlNonceServlet extends DefaultServlet {

    private static final long serialVersionUID = -2133117487481763977L;

    private static final String CSP_NONCE_PLACEHOLDER = "CSP_NONCE_PLACEHOLDER";

    private final String webResourceDirectory;

    public HtmlNonceServlet(String webResourceDirectory) {
        this.webResourceDirectory = webResourceDirectory;
    }

    /**
     * A new nonce is made on every request, and the same value goes into the header and the page,
     * so they match.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Generate a CSP nonce
        String nonce = generateNonce();

        // Set the content type
        response.setContentType("text/html; charset=UTF-8");

        // Add the nonce to the Content-Security-Policy header
        addCspHeaderWithNonce(response, nonce);

        // Process the HTML stream and replace the placeholder
        processHtml(response, nonce);
    }

    /**
     * Read the html file and replace the nonce
     *
     * @param response the response the processed html is written to
     * @param nonce the nonce that replaces the placeholder
     */
    private void processHtml(HttpServletResponse response, String nonce) throws IOException {
        Path indexPath = Paths.get(webResourceDirectory, "pss-web", "index.html");
        // The file is read with Files.lines, which decodes it as UTF-8; try-with-resources closes
        // it even when a write fails.
        try (Stream<String> lines = Files.lines(indexPath)) {
            Iterator<String> iterator = lines.iterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                // Only lines holding the placeholder are rewritten; every occurrence on such a
                // line is replaced.
                if (nonce != null && line.contains(CSP_NONCE_PLACEHOLDER)) {
                    writeLineWithNonce(response, line, nonce);
                } else {
                    // println writes the platform line separator, so line endings in the output
                    // can differ from the file.
                    response.getWriter().println(line);
                }
            }
        }
        response.getWriter().flush();
    }

    private void addCspHeaderWithNonce(HttpServletResponse response, String nonce) {
        // This only edits a header that a filter or earlier handler has already set; with no CSP
        // header, none is added, but the page still gets the nonce.
        String csp = response.getHeader("Content-Security-Policy");
        if (!StringUtil.isEmpty(csp)) {
            // Every "style-src " with a trailing space gets the nonce, so a directive written
            // without that space is left unchanged.
            csp = csp.replace("style-src ", "style-src 'nonce-" + nonce + "' ");
            response.setHeader("Content-Security-Policy", csp);
        }

    }

    private void writeLineWithNonce(HttpServletResponse response, String line, String nonce) throws IOException {
        String processedLine = line.replace(CSP_NONCE_PLACEHOLDER, nonce);
        response.getWriter().println(processedLine);
    }

    private String generateNonce() {
        // Generate a random nonce
        byte[] nonceBytes = StringUtil.generateSecureRandomBytes(16);
        return Base64.getEncoder().encodeToString(nonceBytes);
    }
}
