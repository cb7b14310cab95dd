/*
 * Appends key/value pairs from an even-length argument list to a URL as query parameters,
 * appending keys and values as they are.
 */
package com.albenex.pss.rug.pages;

public class Html {

    public static String addParams(String url, Object... params) {
        assert params.length % 2 == 0 : "Params must be key/value list";
        StringBuilder sb = new StringBuilder(url);
        for (int p = 0; p < params.length; p += 2) {
            // Only the first pair can open the query, and only when none exists: addParams("/a",
            // "x", 1, "y", 2) gives "/a?x=1&y=2", while "/a?z=0" gives "/a?z=0&x=1&y=2".
            if (p == 0 && !url.contains("?")) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append(params[p]).append("=").append(params[p + 1]);
        }
        return sb.toString();
    }
}
