package com.albenex.pss.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.AttributedString;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Base64;

public class StringUtil
{
    public static final Charset UTF8 = StandardCharsets.UTF_8;
    public static final Charset ASCII = StandardCharsets.US_ASCII;

    private static final SecureRandom secureRandom = new SecureRandom();
    private static final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();

    public final static String SIGNATURE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    public final static String HEX_CHARS = "0123456789abcdefABCDEF";

    /**
     * Builds a list with lastSep before the final element only. Example: sep ", " and lastSep "
     * and " with [a, b, c] give "a, b and c". A null collection gives "" and a null element gives
     * just its wrap strings.
     */
    public static String listC(String fmt, String sep, String lastSep, String wrapPrefix, String wrapSuffix, Collection<?> values)
    {
        if (values == null)
            return "";
        StringBuffer str = new StringBuffer();
        int i = 0;
        for (Object v : values) {
            // i has already been incremented, so i == size exactly when v is the last element.
            if (i++ > 0)
                str.append(i == values.size() ? lastSep : sep);
            str.append(wrapPrefix);
            if (v != null)
                str.append(fmt == null ? v : String.format(fmt, v));
            str.append(wrapSuffix);
        }
        return str.toString();
    }
    public static String listC(String sep, String lastSep, String wrapPrefix, String wrapSuffix, Collection<?> values)
    {
        return listC(null, sep, lastSep, wrapPrefix, wrapSuffix, values);
    }
    public static String listC(String sep, String lastSep, String wrap, Collection<?> values)
    {
        return listC(sep, lastSep, wrap, wrap, values);
    }

    public static String listA(String fmt, String sep, String lastSep, String wrapPrefix, String wrapSuffix, Object[] values)
    {
        return listC(fmt, sep, lastSep, wrapPrefix, wrapSuffix, values == null ? Collections.emptyList() : Arrays.asList(values));
    }
    public static String listA(String sep, String lastSep, String wrapPrefix, String wrapSuffix, Object[] values)
    {
        return listA(null, sep, lastSep, wrapPrefix, wrapSuffix, values);
    }
    public static String listA(String sep, String lastSep, String wrap, Object[] values)
    {
        return listA(sep, lastSep, wrap, wrap, values);
    }

    public static String listV(String sep, String lastSep, String wrapPrefix, String wrapSuffix, Object... values)
    {
        return listA(sep, lastSep, wrapPrefix, wrapSuffix, values);
    }

    // commonly used simple listings
    public static String cList(Object[] values)
    {
        return listA(", ", ", ", "", values);
    }
    public static String cqList(Object[] values)
    {
        return listA(", ", ", ", "\"", values);
    }
    public static String cList(Collection<?> values)
    {
        return listC(", ", ", ", "", values);
    }
    public static String cqList(Collection<?> values)
    {
        return listC(", ", ", ", "\"", values);
    }

    public static String cnsList(Collection<?> values)
    {
        return listC(",", ",", "", values);
    }
    public static String cnsList(Object[] values)
    {
        return listA(",", ",", "", values);
    }

    public static String spList(Collection<?> values)
    {
        return listC(" ", " ", "", values);
    }
    public static String spList(Object[] values)
    {
        return listA(" ", " ", "", values);
    }

    public static String sqlIdentifier(String name)
    {
        // Names are quoted only when they contain a quote or a space, or are reserved words. Other
        // names, including mixed-case ones, are returned unchanged.
        if ((name.indexOf('"') != -1) || (name.indexOf(' ') != -1)
                || isSqlKeyword(name)) {
            StringBuilder id = new StringBuilder();
            id.append('"');
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                // Inside a quoted identifier an embedded quote is doubled. Example: a"b becomes
                // "a""b".
                if (c == '"')
                    id.append("\"\"");
                else
                    id.append(c);
            }
            id.append('"');
            return id.toString();
        }
        else
            return name;
    }

    /**
     * Inverse of sqlIdentifier for quoted names. Input that does not start with a quote is
     * returned as is, and null stays null.
     */
    public static String unquoteSqlIdentifier(String name)
    {
        if ((name == null) || (name.length() == 0) || !name.startsWith("\"")) {
            return name;
        }

        StringBuilder result = new StringBuilder();
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '"') {
                // A doubled quote stands for one literal quote. A single quote ends the
                // identifier, and anything after it is ignored.
                i++;
                if ((i >= name.length()) || (name.charAt(i) != '"'))
                    break; // end of SqlId (or invalid SqlId)
                else
                    result.append('"');
            } else
                result.append(c);
        }
        return result.toString();
    }

    public static boolean isSqlKeyword(String name)
    {
        name = name.toUpperCase(Locale.ROOT).intern();
        return name == "ALL"
                || name == "ANALYSE" || name == "ANALYZE"
                || name == "AND" || name == "ANY"
                || name == "ARRAY" || name == "AS"
                || name == "ASC" || name == "AUTHORIZATION"
                || name == "BETWEEN" || name == "BINARY"
                || name == "BOTH" || name == "CASE"
                || name == "CAST" || name == "CHECK"
                || name == "COLLATE" || name == "COLUMN"
                || name == "CONSTRAINT" || name == "CREATE"
                || name == "CROSS" || name == "CURRENT_DATE"
                || name == "CURRENT_TIME" || name == "CURRENT_TIMESTAMP"
                || name == "CURRENT_USER" || name == "DEFAULT"
                || name == "DEFERRABLE" || name == "DESC"
                || name == "DISTINCT" || name == "DO"
                || name == "ELSE" || name == "END"
                || name == "EXCEPT" || name == "FALSE"
                || name == "FOR" || name == "FOREIGN"
                || name == "FREEZE" || name == "FROM"
                || name == "FULL" || name == "GRANT"
                || name == "GROUP" || name == "HAVING"
                || name == "ILIKE" || name == "IN"
                || name == "INITIALLY" || name == "INNER"
                || name == "INTERSECT" || name == "INTO"
                || name == "IS" || name == "ISNULL"
                || name == "JOIN" || name == "LEADING"
                || name == "LEFT" || name == "LIKE"
                || name == "LIMIT" || name == "LOCALTIME"
                || name == "LOCALTIMESTAMP" || name == "NATURAL"
                || name == "NEW" || name == "NOT"
                || name == "NOTNULL" || name == "NULL"
                || name == "OFF" || name == "OFFSET"
                || name == "OLD" || name == "ON"
                || name == "ONLY" || name == "OR"
                || name == "ORDER" || name == "OUTER"
                || name == "OVERLAPS" || name == "PLACING"
                || name == "PRIMARY" || name == "REFERENCES"
                || name == "RIGHT" || name == "SELECT"
                || name == "SESSION_USER" || name == "SIMILAR"
                || name == "SOME" || name == "TABLE"
                || name == "THEN" || name == "TO"
                || name == "TRAILING" || name == "TRUE"
                || name == "UNION" || name == "UNIQUE"
                || name == "USER" || name == "USING"
                || name == "VERBOSE" || name == "WHEN"
                || name == "WHERE";
    }

    /**
     * Escape wildcard character (backslash; underscore; percentage) in a pattern string if it exists.
     *
     * @param text Pattern string
     * @return output pattern string with wildcard characters escaped
     */
    public static String escapePostgresqlWildcards(String text)
    {

        if (isEmpty(text)) {
            return text;
        }

        StringBuilder output = new StringBuilder(text.length());

        for (char read : text.toCharArray()) {
            if (charIsOneOf(read, '\\', '_', '%')) {
                output.append('\\');
            }
            output.append(read);
        }

        return output.toString();
    }

    public static String seq(int first, int last)
    {
        StringBuffer str = new StringBuffer();
        for (int i = first; i <= last; i++) {
            if (i > first)
                str.append(",");
            str.append(i);
        }
        return str.toString();
    }

    public static String[] split(String str)
    {
        return Collections.list(new StringTokenizer(str)).toArray(new String[] {});
    }

    public static String[] split(String str, String delims)
    {
        return Collections.list(new StringTokenizer(str, delims)).toArray(new String[] {});
    }

    public static String join(long[] values, String delim)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i != 0)
                sb.append(delim);
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String join(int[] values, String delim)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i != 0)
                sb.append(delim);
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String join(Object[] words)
    {
        return join(words, " ");
    }

    public static String join(Object[] words, String seperator)
    {
        StringBuilder sb = new StringBuilder();
        for (int w = 0; w < words.length; w++) {
            if (w != 0)
                sb.append(seperator);
            sb.append(words[w]);
        }

        return sb.toString();
    }

    public static String join(Collection<?> words)
    {
        return join(words, " ");
    }

    public static String join(Collection<?> words, String seperator)
    {
        return join(words, seperator, seperator);
    }

    /**
     * finalSeparator goes only between the last two words. Example: [a, b, c] with ", " and " or "
     * gives "a, b or c". A single word gets no separator.
     */
    public static String join(Collection<?> words, String seperator, String finalSeparator)
    {
        StringBuilder sb = new StringBuilder();
        int w = 0;
        for (Object word : words) {
            if (w != 0)
                sb.append(w == words.size()-1 ? finalSeparator : seperator);
            sb.append(word);
            w++;
        }

        return sb.toString();
    }

    /**
     * Any string made only of characters at or below space, control characters included, counts as
     * empty, as does null. Many methods here use it as their blank test.
     */
    public static boolean isEmpty(String str)
    {
        if (str == null) {
            return true;
        }
        int len = str.length();
        for (int i = 0; i < len; i++) {
            if (str.charAt(i) > ' ') {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(String str)
    {
        return !isEmpty(str);
    }

    /**
     * trim() strips the same characters at or below space that isEmpty skips, so this gives the
     * same answer as isNotEmpty.
     */
    public static boolean isNotEmptyIncludingWhitespace(String str)
    {
        if (str == null)
            return false;
        return !isEmpty(str.trim());
    }

    public static String defaultIfEmpty(String str, String defaultValue)
    {
        if (isEmpty(str))
            return defaultValue;
        return str;
    }

    /**
     * Returns the string if not empty, otherwise the first alternate string that is not empty.
     * @param str
     * @param alts
     * @return
     */
    public static String defaultsIfEmpty(String str, String ... alts)
    {
        if (isEmpty(str)) {
            for (String alt : alts) {
                if (isNotEmpty(alt))
                    return alt;
            }
        }
        return str;
    }

    /**
     * Splits by font metrics using a default font render context, so maxWidth is measured in
     * rendering units, not characters. An empty string gives an empty list.
     */
    public static List<String> asLines(String str, float maxWidth)
    {
        List<String> lines = new ArrayList<>();
        LineBreakMeasurer lbm = new LineBreakMeasurer(new AttributedString(str).getIterator(),
                                                      new FontRenderContext(null, false, false));
        int lastOffset = 0;
        // Each nextOffset call is at least one character ahead of the last, so the loop always
        // ends.
        while (lastOffset < str.length()) {
            int nextOffset = lbm.nextOffset(maxWidth);
            lbm.setPosition(nextOffset);
            lines.add(str.substring(lastOffset, nextOffset));
            lastOffset = nextOffset;
        }
        return lines;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // character handling

    public static byte[] toUtf8(String str)
    {
        return str.getBytes(UTF8);
    }

    /**
     * Return a byte-encoded UTF-8 byte array.
     * @param chars
     * @return byte array
     */
    public static byte[] toUtf8(char[] chars)
    {
        return toUtf8(chars, false);
    }

    /**
     * Return a byte-encoded UTF-8 byte array and clear-down temporary buffers.
     * @param chars
     * @param clearTemporaryBuffers  clear-down backing array of the buffers so the char array can be safely cleared.
     * @return byte array
     */
    public static byte[] toUtf8(char[] chars, boolean clearTemporaryBuffers)
    {
        // The encoder's output buffer may be larger than the encoded data, so only limit() bytes
        // are copied out.
        ByteBuffer buf = UTF8.encode(CharBuffer.wrap(chars));
        byte[] utf8 = new byte[buf.limit()];
        buf.get(utf8);

        // Overwrite the encoder's backing array so the encoded data doesn't linger in memory.
        if (clearTemporaryBuffers)
            Arrays.fill(buf.array(), (byte)'X');
        return utf8;
    }

    public static String fromUtf8(byte[] bytes)
    {
        return new String(bytes, UTF8);
    }

    public static String fromUtf8(byte[] bytes, int offset, int length)
    {
        return new String(bytes, offset, length, UTF8);
    }

    public static String fromUtf8(ByteArraySlice slice)
    {
        return new String(slice.getBytes(), slice.getStart(), slice.getLength(), UTF8);
    }

    /**
     * ASCII-encode a string into a byte array.
     *
     * @param str
     * @return byte[]
     */
    public static byte[] toAscii(String str)
    {
        return str.getBytes(ASCII);
    }

    /**
     * Convert an ASCII byte to a character. Bytes below space and non-ASCII bytes are returned as spaces.
     * @param b
     * @return char
     */
    public static char toAscii(byte b)
    {
        // 0x7f is accepted here even though it is not printable. Negative bytes (0x80..0xff) fail
        // the first test and become spaces.
        if ((b >= ' ') && (b <= 0x7f))
            return (char) b;
        else
            return ' ';
    }

    /**
     * Decode an ASCII byte array slice to a string. Non-printable and non-ASCII characters are escaped as <hh>.
     * @param a  byte array
     * @param offset  starting array offset
     * @param len  number of bytes in array
     * @return escaped string
     */
    public static String fromAsciiWithHex(byte[] a, int offset, int len)
    {
        // ignore any zero-pad bytes at end of buffer
        while ((len > 0) && (a[offset + len - 1] == '\000')) {
            len --;
        }

        StringBuffer s = new StringBuffer(len);
        for (int i = 0; i < len; i ++) {
            byte v = a[offset+i];
            // '<' is escaped as well, so a literal '<' can never be mistaken for the start of an
            // escape when the text is parsed back.
            if (((v < 0x20) || (v > 0x7e)) || (v == '<')) {
                // Java bytes are signed, so a byte of 0x80 or above reaches the formatter as a
                // negative value. The %x conversion of Byte still prints two digits, for example
                // 0xff prints as ff.
                s.append(String.format("<%02x>", v)); // java.util.Formatter
            } else {
                s.append((char) v);
            }
        }
        return s.toString();
    }

    /**
     * Returns the byte length of the well-formed UTF-8 sequence starting at offset, or 0 if it is
     * not one. Here len is the end index in the array, not a count. Example: bytes E2 82 AC give
     * 3, and a lone 80 gives 0.
     */
    private static int utf8_len(byte[] s, int offset, int len)
    {
        if (offset >= len) {
            return 0;
        }
        int firstByte	= (s[offset] & 0xFF);
        int n;
        // Lead bytes 80..BF are continuation bytes and F5..FF never start a sequence, so both give
        // 0.
        if (firstByte < 0x80)
            n = 1;
        else if (firstByte < 0xc0)
            n = 0;
        else if (firstByte < 0xe0)
            n = 2;
        else if (firstByte < 0xf0)
            n = 3;
        else if (firstByte < 0xf5)
            n = 4;
        else
            n = 0;

        // A sequence that would run past the end counts as invalid rather than being read out of
        // bounds.
        if (len < (offset + n)) {
            n = 0;
        }
        // Every byte after the lead must have the form 10xxxxxx; one bad byte makes the whole
        // sequence invalid.
        for (int i = 1; i < n; i ++) {
            if ((s[offset+i] & 0xC0) != 0x80) {
                n = 0;
            }
        }
        // Overlong two-byte forms are rejected. Example: C0 80 decodes to 0, which is below 0x80,
        // so it gives 0.
        if (n == 2) {
            int v =	((s[offset] & 0x1f) << 6) |
                    ((s[offset + 1] & 0x3f));
            if (v < 0x80) {
                n = 0;
            }
        } else if (n == 3) {
            int v =		((s[offset] & 0x0f) << 12) |
                    ((s[offset + 1] & 0x3f) << 6) |
                    ((s[offset + 2] & 0x3f));
            // Overlong three-byte forms and UTF-16 surrogate code points (D800..DFFF) are not
            // valid UTF-8 and give 0.
            if (v < 0x800) {
                n = 0;
            } else if ((v >= 0xd800) && (v <= 0xdfff)) {
                n = 0;
            }
        } else if (n == 4) {
            int v =		((s[offset] & 0x07) << 18) |
                    ((s[offset + 1] & 0x3f) << 12) |
                    ((s[offset + 2] & 0x3f) << 6) |
                    ((s[offset + 3] & 0x3f));
            // Four-byte forms must decode to 0x10000..0x10FFFF. Overlong forms and values beyond
            // Unicode give 0.
            if (v < 0x10000) {
                n = 0;
            } else if (v > 0x10ffff) {
                n = 0;
            }
        }
        return n;
    }

    /**
     * Decode a UTF-8 byte array to a string. Non-printable characters are escaped as <hh>.
     * @param a  UTF-8 byte array
     * @return escaped string
     */
    public static String fromUtf8WithHex(byte[] a)
    {
        return fromUtf8WithHex(a, 0, a.length);
    }

    /**
     * Decode a UTF-8 byte array slice to a string. Non-printable characters are escaped as <hh>.
     * @param a  byte array
     * @param offset  starting array offset
     * @param len  number of bytes in array
     * @return escaped string
     */
    public static String fromUtf8WithHex(byte[] a, int offset, int len)
    {
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        len += offset;
        // Valid printable sequences are copied whole. Any other byte is written as <hh> and the
        // scan moves on by one byte, so invalid input still makes progress.
        while (offset < len) {
            int n = utf8_len(a, offset, len);
            // Bytes below 0x20 and DEL (0x7f) are escaped even though they are valid one-byte
            // UTF-8.
            if (n > 0 && (a[offset] & 0xFF) >= 0x20 && a[offset] != 0x7f) {
                str.write(a, offset, n);
                offset += n;
            } else {
                str.write('<');
                // Only the first 16 characters of this string are ever indexed, since a nibble is
                // 0..15, so the hex output is lowercase.
                str.write("0123456789abcdefABCDEF".charAt((a[offset] & 0xF0) >> 4));
                str.write("0123456789abcdefABCDEF".charAt((a[offset] & 0x0F)));
                str.write('>');
                offset += 1;
            }
        }
        // Escape markers are plain ASCII, so the collected bytes stay valid UTF-8 and decode
        // without replacement characters.
        return new String(str.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String fromAsciiWithHex(byte[] a)
    {
        return fromAsciiWithHex(a, 0, a.length);
    }

    public static String fromAsciiWithHex(ByteArraySlice slice)
    {
        return fromAsciiWithHex(slice.getBytes(), slice.getStart(), slice.getLength());
    }

    /**
     * Parse a string in which non-ASCII and non-printable characters have been escaped as <hh>.
     * @param str
     * @return byte array
     */
    public static byte[] toAsciiParseHex(String str)
    {
        int len = str.length();
        ByteArrayOutputStream os = new ByteArrayOutputStream(len);
        for (int i = 0; i < len; i ++) {
            char c = str.charAt(i);
            if (c == '<') {
                if (i + 3 >= len) {
                    throw new NumberFormatException();
                }
                // The closing character after the two digits is skipped without being checked.
                // Example: "a<0d>b" gives 61 0d 62.
                os.write(Integer.valueOf(str.substring(i+1, i+3), 16));
                // The loop's own i++ steps past the final character of the escape.
                i += 3;
            } else if ((c < 0x20) || (c > 0x7e)) {
                throw new NumberFormatException();
            } else {
                os.write(c);
            }
        }
        return os.toByteArray();
    }

    /**
     * Transcode UNIX_SNAKE_CASE to camelCase.
     * @param str  source string
     * @return CamelCased string
     */

    public static String toCamelCase(CharSequence str)
    {
        // Every underscore is dropped and the character after it upper-cased. All other characters
        // are lower-cased. Example: FOO_BAR_ID gives fooBarId, and a leading underscore
        // upper-cases the first letter.
        int length = str.length();
        StringBuffer result = new StringBuffer(length);
        boolean upper = false;
        for (int i = 0; i < length; i ++) {
            char c = str.charAt(i);
            if (c == '_') {
                upper = true;
            } else {
                result.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
                upper = false;
            }
        }
        return result.toString();
    }

    public static String capitalise(String str) {
        if (isEmpty(str))
            return str;
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    public static String uncapitalise(String str) {
        if (isEmpty(str))
            return str;
        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    public static boolean containsAll(String str, String ... lookFors) {
        for (String lookFor : lookFors) {
            if (!str.contains(lookFor))
                return false;
        }
        return true;
    }

    public static boolean containsOnly(String str, String chars)
    {
        for (char c : str.toCharArray()) {
            if (chars.indexOf(c) == -1)
                return false;
        }

        return true;
    }

    public static int indexOfAnyCharacter(String string, String chars) {
        int i = -1;
        for (char ch : chars.toCharArray()) {
            int j = string.indexOf(ch);
            if (j != -1 && (i == -1 || j < i))
                i = j;
        }
        return i;
    }

    public static boolean containsAnyCharacter(String string, String chars) {
        for (char ch : chars.toCharArray()) {
            if (string.indexOf(ch) != -1)
                return true;
        }
        return false;
    }

    public static String trimToNull(String str) {
        if (str != null) {
            str = str.trim();
            if (str.length() == 0)
                str = null;
        }
        return str;
    }

    public static String trimToEmpty(String str) {
        str = trimToNull(str);
        return str == null ? "" : str;
    }

    /**
     * Removes every trailing copy of stripChar. Example: "a//" with '/' gives "a". A string made
     * only of stripChar becomes "".
     */
    public static String stripFromEnd(String str, char stripChar) {
        int count;
        for (count = 0; count < str.length(); count++) {
            if (str.charAt(str.length()-count-1) != stripChar)
                break;
        }
        if (count > 0)
            str = str.substring(0, str.length() - count);
        return str;
    }

    public static boolean isInteger(String str) {
        str = trimToNull(str);
        if (isEmpty(str))
            return false;
        try {
            // parseInt accepts a leading sign, so "-5" and "+5" count as integers. Values outside
            // int range do not.
            Integer.parseInt(str);
            return true;
        } catch (Exception x) {
            return false;
        }
    }

    public static boolean areEqual(String str1, String str2) {
        if (str1 == null)
            return str2 == null;
        return str1.equals(str2);
    }

    public static boolean areEqualIgnoringCase(String str1, String str2) {
        if (str1 == null)
            return str2 == null;
        return str1.equalsIgnoreCase(str2);
    }

    public static boolean areEqualTrimmedToEmpty(String str1, String str2) {
        return areEqual(trimToEmpty(str1), trimToEmpty(str2));
    }

    public static boolean equalsIgnoreNewlineStyle(String str1, String str2) {
        if (str1 == null)
            return str2 == null;
        if (str2 == null)
            return false;
        return convertTextNewLines(str1).equals(convertTextNewLines(str2));
    }

    public static boolean areEqual(String str1, char[] str2) {
        if (str1 == null)
            return str2 == null;
        if (str2 == null || str1.length() != str2.length)
            return false;
        for (int i = 0; i < str1.length(); i++) {
            if (str1.charAt(i) != str2[i])
                return false;
        }
        return true;
    }

    public static boolean areEqual(char[] str1, String str2) {
        return areEqual(str2, str1);
    }

    public static boolean equalsOneOf(String str, String ... strings) {
        for (String str2 : strings) {
            if (str2.equals(str))
                return true;
        }
        return false;
    }

    public static boolean equalsOneOfIgnoreCase(String str, String ... strings) {
        for (String str2 : strings) {
            if (str2.equalsIgnoreCase(str))
                return true;
        }
        return false;
    }

    public static boolean startsWithOneOf(String str, String ... strings) {
        if (str == null)
            return false;
        for (String str2 : strings) {
            if (str.startsWith(str2))
                return true;
        }
        return false;
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        if ((str == null) || (prefix == null)) {
            return false;
        }
        return str.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String str, String suffix) {
        if ((str == null) || (suffix == null)) {
            return false;
        }
        int strLen = str.length();
        int suffixLen = suffix.length();
        if (suffixLen > strLen) {
            return false;
        }
        return str.regionMatches(true, strLen - suffixLen, suffix, 0, suffixLen);
    }

    /**
     * Repeats until no occurrence is left, so a replacement that contains lookFor never
     * terminates. Example: replacing "--" with "-" turns "----" into "-".
     */
    public static String replace(String str, String lookFor, String replaceWith) {
        while (str.contains(lookFor))
            str = str.replace(lookFor, replaceWith);
        return str;
    }

    /**
     * Indent all lines of given text by given indent string.
     * @param text  string
     * @param indentString  string to use as indent prefix to each line
     * @return  indented string
     */
    public static String indent(String text, String indentString) {
        if (text == null) {
            text = "";
        }
        if (indentString == null) {
            indentString = "";
        }
        // The first line is indented up front. Each newline adds the indent for the next line,
        // except a trailing newline, so no dangling indent is left at the end.
        StringBuilder sb = new StringBuilder(indentString);
        for (int c = 0; c < text.length(); c ++) {
            char ch = text.charAt(c);
            sb.append(ch);
            if (ch == '\n' && c != text.length()-1)
                sb.append(indentString);
        }
        return sb.toString();
    }

    /**
     * Shorten a string to the given length, ending it with "..." if it was cut.
     * @param object  object to call toString on to convert to string
     * @param maxChars  max length of shorten string
     * @return shortened string
     */
    public static String shorten(Object object, int maxChars) {
        if (object == null)
            return "";
        String text = trimToEmpty(object.toString());
        if (isEmpty(text))
            return text;
        // Output including the "..." is exactly maxChars long. Example: "abcdefgh" with 6 gives
        // "abc...".
        if (text.length() > maxChars)
            text = text.substring(0, maxChars-3) + "...";
        return text;
    }

    public static String truncate(Object object, int maxChars) {
        if (object == null)
            return "";
        String text = trimToEmpty(object.toString());
        if (isEmpty(text))
            return text;
        if (text.length() > maxChars)
            text = text.substring(0, maxChars);
        return text;
    }

    /**
     * Pad a string with spaces on its right side until it reaches target length.
     * @param text string to pad
     * @param targetLength target length of padded string
     * @return padded string, or same string if it is already longer than target length
     */
    public static String pad(String text, int targetLength) {
        if (text.length() < targetLength) {
            StringBuilder sb = new StringBuilder(targetLength);
            sb.append(text);
            // Appends exactly targetLength - text.length() spaces.
            for (int i = targetLength-text.length(); --i >= 0; ) {
                sb.append(" ");
            }
            text = sb.toString();
        }
        return text;
    }

    /**
     * A formatting failure is reported to stderr and the unformatted message is returned, so a bad
     * pattern never throws to the caller. With no args the message is returned unformatted, and a
     * literal % stays as is.
     */
    public static String f(String msg, Object ... args) {
        String newMsg = msg;
        if ((newMsg != null) && (args.length != 0)) {
            try {
                newMsg = String.format(newMsg, args);
            }
            catch (Throwable t) {
                System.err.printf("Error formatting string: str='%s', args='%s'\n", newMsg, args);
            }
        }
        return newMsg;
    }

    /**
     * Format double avoiding trailing zeroes and decimal point.
     * @param d double to convert to string
     * @param maxPrecision  maximum number of decimal places
     * @return string with formatted double
     */
    public static String formatDouble(double d, int maxPrecision) {
        // String.format uses the default locale, so the trailing separator is compared against
        // that locale's decimal separator. Example: 2.500 with precision 3 gives "2.5", and 3.000
        // gives "3".
        char decimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        String s = String.format("%." + maxPrecision + "f", d);
        if (s.indexOf(decimalSeparator) == -1)
            return s;
        int t;
        // Trailing zeros are trimmed only after rounding to maxPrecision.
        for (t = s.length() - 1; t >= 0; t--) {
            if (s.charAt(t) != '0')
                break;
        }
        if (s.charAt(t) == decimalSeparator)
            t--;
        return s.substring(0, t+1);
    }

	/**
	 * @param size
	 * @return random base-32 string of given size
	 */
	public static String generateSecureRandom(int size)
	{
		// size*32 random bits give roughly 6.4 base-32 digits per requested character. The padding
		// and cut below force the length to exactly size, using digits 0-9 and a-v.
		String result = new BigInteger(size * 32, secureRandom).toString(32);
		while (result.length() < size)
			result = "0" + result;
		if (result.length() > size)
			result = result.substring(0, size);
		return result;
	}

	/**
	 * @param size
	 * @return byte array of size
	 */
	public static byte[] generateSecureRandomBytes(int size)
	{
		byte[] result = new byte[size];
	    secureRandom.nextBytes(result);
	    return result;
	}

	public static String generateSignature(int size)
	{
		return generateSignature(size, SIGNATURE_CHARS);
	}

	/**
	 * Each character is drawn independently and uniformly from sigChars with a SecureRandom, so
	 * sigChars must not be empty.
	 */
	public static String generateSignature(int size, String sigChars)
	{
		StringBuilder sb = new StringBuilder(size);
		for (int i = 0; i < size; i++) {
			sb.append(sigChars.charAt(secureRandom.nextInt(sigChars.length())));
		}
		return sb.toString();
	}

	/**
	 * Estimates wrapped row count with the same greedy word rule as wrap. Each word after the
	 * first on a row also costs one separating space. A word longer than colsPerRow still takes
	 * its own row.
	 */
	public static int countRows(String str, int colsPerRow) {
        int c;
        int n;
		int nRows = 0;
        for (String line : split(str, "\n")) {
			nRows++;
			c = 0;
			for (String word : split(line)) {
				n = word.length();
				if (c + n > colsPerRow) {
					c = n;
					nRows++;
				} else {
					c += n + 1;
				}
			}
        }
		return Math.max(1, nRows);
    }

    public static String wrap(String str, int nCols) {
        int c;
        int n;
        StringBuilder sb = new StringBuilder();
        if (str == null)
            return "";
        // Splitting on "\n" drops empty tokens, so blank lines would vanish. Inserting a space
        // keeps each one as a line of its own.
        str = str.replace("\n\n", "\n \n");
        for (String line : split(str, "\n")) {
            c = 0;
            for (String word : split(line)) {
                n = word.length();
                if (c + n > nCols) {
                    c = n;
                    sb.append("\n");
                } else {
                    c += n + 1;
                }
                sb.append(word).append(" ");
            }
            sb.append("\n");
        }
		// Every paragraph adds a trailing "\n", so the trailing newlines are removed at the end.
		// Lines keep a trailing space after their last word.
		while (sb.length() > 0 && sb.charAt(sb.length()-1) == '\n')
			sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public static String htmlEscape(String str) {
        if (isEmpty(str))
            return str;
        // & must be replaced first. Otherwise the & in &lt; and &gt; would be escaped again.
        return str.
                replace("&", "&amp;").
                replace("<", "&lt;").
                replace(">", "&gt;");
    }

    public static String html(String str, boolean escape, Integer nCols) {
        // Wrapping happens before escaping, so column counts apply to the raw text and not to
        // entity lengths.
        if (nCols != null)
            str = wrap(str, nCols);
        if (escape)
            str = htmlEscape(str);
        StringBuilder sb = new StringBuilder("<html>");
        sb.append(replace(str, "\n", "<br>"));
        sb.append("</html>");
        return sb.toString();
    }

    public static String html(String str, Integer nCols) {
        return html(str, false, nCols);
    }

    public static boolean isHtml(String str) {
        return str != null && str.startsWith("<html>");
    }

    public static String htmlIfNotHtml(String str, int nCols) {
        if (isHtml(str))
            return str;
        return html(str, nCols);
    }

    /**
     * The chosen string is a format pattern, so it may include %d for the count. Example: "%d
     * files" with 3 gives "3 files".
     */
    public static String pluralise(int count, String str0, String str1, String strX) {
        String str = count == 0 ? str0 : count == 1 ? str1 : strX;
        // With a count of 0 or 1 the string chosen may contain no %d, and then the count is not
        // shown.
        return String.format(str, count);
    }

    public static String errorToString(Throwable t) {
        StringWriter sw = new StringWriter();
        sw.append("Error: ").append(t.getMessage()).append("\n");
        return sw.toString().replaceAll("\t", "    ");
    }

    public static class IpAddressParseException extends Exception {
        
        private static final long serialVersionUID = -5597057048989683349L;

        public IpAddressParseException(String msg) {
            super(msg);
        }

        public IpAddressParseException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }

    /**
	 * Reverse the byte order of the given hex string. As in reverse the bytes but not the bits.
	 * @param hexString
	 * @return hex string
	 */
	public static String byteOrderReverse(String hexString) {
        // Odd-length input cannot be split into whole bytes and gives null. Example: "a1b2c3"
        // gives "c3b2a1".
        if ((hexString.length() % 2) != 0)
            return null;
		StringBuilder sb = new StringBuilder(hexString.length());
		for (int i = hexString.length(); i > 0; i-= 2) {
            sb.append(hexString, i -2, i );
        }
		return sb.toString();
	}

	public static boolean isHex(String text) {
		for (int i = 0; i < text.length(); i ++) {
			if (!isHex(text.charAt(i)))
				return false;
		}
		return true;
	}

	private static boolean isHex(char c) {
		return HEX_CHARS.indexOf(c) != -1;
	}

    public static String toMac(byte[] bytes, String separator) {
        if ((bytes == null) || (bytes.length != 6))
            return null;

        StringBuilder s = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits plus a separator. The result is cut to 17
            // characters, which drops the final separator for single-character separators, as in
            // "aa:bb:cc:dd:ee:ff".
            s.append(hexNibble((b >> 4) &0x0f));
            s.append(hexNibble(b &0x0f));
            s.append(separator);
        }
        return s.substring(0, Math.min(s.length(), 17));
    }

    public static String toHex(byte[] bytes) {
        StringBuilder s = new StringBuilder(bytes.length * 2);

        for (byte b : bytes) {
            s.append(hexNibble((b >> 4) &0x0f));
            s.append(hexNibble(b &0x0f));
        }
        return s.toString();
    }

    public static char hexNibble(int v) {
        // Expects v in 0..15 and gives a lowercase hex digit.
        return (char) (v < 10 ? v + '0' :
                    v + 'a' - 10);
    }

    /**
     * Returns true if all the characters of given string are ASCII.
     * @param text
     * @return true if all ascii
     */
    public static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if all characters within given string are printable ASCII (i.e. between space ' ' and tilde '~')
     * @param text
     * @return true if all are printable
     */
    public static boolean isPrintableAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!isPrintableAscii(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the given character is printable ASCII (i.e. between space ' ' and tilde '~')
     * @param c
     * @return true if printable
     */
    public static boolean isPrintableAscii(char c) {
        return (c >= ' ' && c <= '~');
    }

    /**
     * Returns true if all characters of the given text are alpha-numeric, plus any other allowed chars given.
     * @param text
     * @param otherAllowedChars
     * @return true if alpha numeric
     */
    public static boolean isAlphaNumericAscii(String text, char ... otherAllowedChars) {
        for (int i = 0; i < text.length(); i++) {
            if (!isAlphaNumericAscii(text.charAt(i), otherAllowedChars)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if the given character is alpha-numeric, plus any other allowed chars given.
     * @param c
     * @param otherAllowedChars
     * @return true if alpha numeric
     */
    public static boolean isAlphaNumericAscii(char c, char ... otherAllowedChars) {
        return (c >= '0' && c <= '9') ||
            (c >= 'A' && c <= 'Z') ||
            (c >= 'a' && c <= 'z') ||
            charIsOneOf(c, otherAllowedChars);
    }

    public static boolean isISO8859(String s) {
        try {
            // A round trip through ISO-8859-1 changes any character outside that charset, so
            // equality means every character fits.
            return (new String(s.getBytes("ISO-8859-1"), "ISO-8859-1").equals(s));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * Determine if a string contains any uppercase.
     * @param s  input
     * @return true if input contains uppercase
     */
    public static boolean containsUppercase(String s) {
        for (int i = 0 ; i < s.length(); ++i) {
            if (Character.isUpperCase(s.charAt(i)))
                return true;
        }
        return false;
    }

    public static String toBase64(byte[] bytes) {
        return new String(Base64.encodeBase64(bytes), ASCII);
    }

    public static byte[] base64toByteArray(String base64) throws IllegalArgumentException {
        return Base64.decodeBase64(base64.getBytes(ASCII));
    }

    public static String toBase64(ByteBuffer src) {
        ByteBuffer encoded = java.util.Base64.getEncoder().encode(src);
        // Reads from offset 0 of the backing array for remaining() bytes, which matches the
        // freshly encoded buffer positioned at 0.
        return new String(encoded.array(), 0, encoded.remaining(), StandardCharsets.US_ASCII);
    }

    public static String unicodeEscape(String text) {
        // The builder is created only at the first character that needs escaping. Until then
        // nothing is copied, and text is returned unchanged if nothing needed escaping.
        StringBuilder s = null;
        for (int i = 0; i < text.length(); i ++) {
            char c = text.charAt(i);
            if (isPrintableAscii(c)) {
                if (s != null)
                    s.append(c);
            } else {
                if (s == null) {
                    s = new StringBuilder(text.length() + 5);
                    s.append(text.substring(0, i));
                }
                s.append("\\u");
                s.append(hexNibble((c >> 12) &0x0f));
                s.append(hexNibble((c >> 8) &0x0f));
                s.append(hexNibble((c >> 4) &0x0f));
                s.append(hexNibble(c &0x0f));
            }
        }
        return (s == null) ? text : s.toString();
    }

    /**
     * Escape special characters within given text with preceding backslashes.
     * @param text
     * @param otherSpecialChars
     * @return escaped string
     */
    public static String backslashEscape(String text, char ... otherSpecialChars) {
        // Backslash is always escaped, so the result can be unescaped without ambiguity. The
        // builder is created only when the first escape is needed.
        StringBuilder s = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || charIsOneOf(c, otherSpecialChars)) {
                if (s == null) {
                    s = new StringBuilder(text.length() + 1);
                    s.append(text.substring(0, i));
                }
                s.append('\\');
                s.append(c);
            } else if (s != null) {
                s.append(c);
            }
        }
        return (s == null) ? text : s.toString();
    }

    /**
     * Escape special characters within given text with preceding backslashes.
     * @param text
     * @param otherSpecialChars
     * @return escaped string
     */
    public static String backslashEscape(String text, String otherSpecialChars) {
        return backslashEscape(text, otherSpecialChars.toCharArray());
    }

    public static String urlDecode(String text) {
        if (StringUtil.isNotEmpty(text)) {
            text = URLDecoder.decode(text, StandardCharsets.UTF_8);
        }
        return text;
    }

    public static String urlEncode(String text) {
        if (StringUtil.isNotEmpty(text)) {
            text = URLEncoder.encode(text, StandardCharsets.UTF_8);
        }
        return text;
    }

    public static String urlAddPath(String url, String path) {
        if ((path == null) || (path.length() <= 0)) {
            return url;
        }
        // Query parameters are kept aside so that the path is joined to the base URL and the
        // parameters are added back after it.
        int paramIndex = url.indexOf("?");
        boolean hasParams = (paramIndex != -1);
        String baseUrl = hasParams ? url.substring(0, paramIndex) : url;
        String params = hasParams ? url.substring(paramIndex) : "";
        boolean hasUrlSeparator = baseUrl.endsWith("/");
        boolean hasPathSeparator = (path.charAt(0) == '/');

        if (hasUrlSeparator && hasPathSeparator) {
            return baseUrl.substring(0, baseUrl.length()-1) + path + params;
        } else if (!hasUrlSeparator && !hasPathSeparator) {
            return baseUrl + "/" + path + params;
        } else {
            return baseUrl + path + params;
        }
    }

    /**
     * Returns true if any of the given characters are within this string.
     * @param text
     * @param chars
     * @return true if any characters are within this string
     */
    public static boolean contains(String text, char ... chars) {
        for (int i = 0; i < text.length(); i++) {
            if (charIsOneOf(text.charAt(i), chars)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsIgnoreCase(String text, String searchFor) {
        if (text == null || searchFor == null)
            return false;
        // toLowerCase() uses the default locale, so matches can differ under locales such as
        // Turkish.
        return text.toLowerCase().contains(searchFor.toLowerCase());
    }

    private static boolean charIsOneOf(char c, char ... chars) {
        for (char cc : chars) {
            if (c == cc)
                return true;
        }
        return false;
    }

    /**
     * The builder is created with a capacity equal to replace's length and filled until that
     * capacity is reached, so each match becomes one '*' per character.
     */
    public static String starOut(String text, String replace) {
        StringBuilder stars = new StringBuilder(replace.length());
        while (stars.length() < stars.capacity()) {
            stars.append('*');
        }
        return text.replace(replace, stars);
    }

    // Prints several character ranges converted to upper and lower case under different locales.
    public static void main(String[] args) {
        char[] ranges = { ' ', '~', '\u00a0', '\u00ff', '\u0100', '\u017f', '\u0180', '\u024f', '\u0600', '\u06ff',
                '\u0750', '\u077f' };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ranges.length; i += 2) {
            for (char j = ranges[i]; j <= ranges[i + 1]; j++) {
                sb.append(j);
            }
        }
        String s = sb.toString();
        System.out.println("input               :" + s);
        System.out.println("toUpperCase()       :" + s.toUpperCase());
        System.out.println("toUpperCase(ENGLISH):" + s.toUpperCase(Locale.ENGLISH));
        System.out.println("toUpperCase(tr_TR)  :" + s.toUpperCase(new Locale("tr", "TR")));
        System.out.println("toUpperCase(ROOT)   :" + s.toUpperCase(Locale.ROOT));
        System.out.println();
        System.out.println("input               :" + s);
        System.out.println("toLowerCase()       :" + s.toLowerCase());
        System.out.println("toLowerCase(ENGLISH):" + s.toLowerCase(Locale.ENGLISH));
        System.out.println("toLowerCase(tr_TR)  :" + s.toLowerCase(new Locale("tr", "TR")));
        System.out.println("toLowerCase(ROOT)   :" + s.toLowerCase(Locale.ROOT));
    }

    /**
     * Intended as a string-concatenation helper. The first toString() returns open and each later
     * call returns separate. close() gives close only if anything was emitted. The object is
     * stateful, so each instance serves one join.
     */
    public static class Joiner {
        
        private String open;
        private String separate;
        private String close;

        private boolean opened = false;

        public Joiner(String open, String separate, String close) {
            this.open = open;
            this.separate = separate;
            this.close = close;
        }

        public String close() {
            return (opened ? close : "");
        }

        @Override
        public String toString() {
            if (opened) {
                return separate;
            } else {
                opened = true;
                return open;
            }
        }
    }

    /**
     * Convert object to string.
     * @param o  object to convert
     * @return result of object's toString() method, or "null" if the object is null.
     */
    public static String toString(Object o) {
        String s = String.valueOf(o);
        return s == null ? "null" : s.toString();
    }

    /**
     * Surround each entry in given collection with prefix and suffix.
     * @param entries  collection of objects to surround
     * @param prefix  string to prefix
     * @param suffix  string to suffix
     * @return list of surround strings
     */
    public static List<String> surround(Collection<?> entries, String prefix, String suffix) {
        List<String> surrounded = new ArrayList<>();
        for (Object entry : entries) {
            String str;
            if (entry == null)
                str = prefix + suffix;
            else
                str = prefix + entry + suffix;
            surrounded.add(str);
        }
        return surrounded;
    }

    public static List<String> surround(Collection<?> entries) {
        return surround(entries, "'", "'");
    }

    /**
     * Only the colon positions of the first 17 characters are checked. All remaining characters,
     * colons removed, must be hex digits.
     */
    public static boolean isMacAddress(String s) {
        if (s.length() < "xx:xx:xx:xx:xx:xx".length())
            return false;
        for (int i = 2; i < "xx:xx:xx:xx:xx:xx".length(); i += 3)
            if (s.charAt(i) != ':')
                return false;
        return isHex(s.replaceAll(":", ""));
    }

    public static String CRC32(String s) {
        CRC32 crc = new CRC32();
        // getBytes() uses the platform default charset, so non-ASCII input can give different
        // checksums on different platforms. The hex has no leading zeros.
        crc.update(s.getBytes());
        return Long.toHexString(crc.getValue());
    }

    public static String toSafeFileName(String s) {
        // Any character outside letters, digits, '-', '_' and '.' becomes '-'. Null gives "file".
        return (s == null) ? "file" : s.replaceAll("[^a-zA-Z0-9-_\\.]", "-");
    }

    public static String repeat(String string, int numRepeats) {
        StringBuilder sb = new StringBuilder(string.length()*numRepeats);
        while (numRepeats-- > 0)
            sb.append(string);
        return sb.toString();
    }

    public static String nonNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * Both null and empty input give null, not an empty array. Null elements become "null".
     */
    public static String[] stringizeArray(Object[] args) {
        if ((args == null) || (args.length == 0)) {
            return null;
        }

        String[] results = new String[args.length];

        for (int i = 0; i < args.length; i++) {
            results[i] = "" + args[i];
        }

        return results;
    }

    /**
     * Given a user-input some text from a UI, process it in the context of an
     * SQL SELECT query with a LIKE clause (e.g. to be suitable for a table lookup query).
     * 
     * If no leading or trailing wildcard(s) are given (%), then one is appended to each end. Example:
     *   text -> %text%
     *   %text -> kept verbatim
     *   text% -> kept verbatim
     *   %text% -> kept verbatim
     * 
     * @param userLikeText
     * @return text in 'like' format
     */
    public static String processUserLikeText(String userLikeText) {
        String likeText = StringUtil.trimToNull(userLikeText);
        if (likeText != null) {
            if (!likeText.startsWith("%") && !likeText.endsWith("%")) {
                likeText = "%" + likeText + "%"; 
            }
        }

        return likeText;
    }

    public static String formatMacAddress(String macRaw) {
        // Pairs of hex characters are joined with colons, with no check on the total length.
        // Example: "a1b2c3" gives "a1:b2:c3".
        Preconditions.checkArgument(macRaw.length() % 2 == 0, "Mac address must be even number of characters long.");
        Preconditions.checkArgument(StringUtil.isHex(macRaw), "Mac address must be hex string.");

        StringBuilder sb = new StringBuilder();
        for (int c = 0; c < macRaw.length(); c += 2) {
            if (c != 0) {
                sb.append(":");
            }

            sb.append(macRaw.charAt(c)).append(macRaw.charAt(c + 1));
        }

        return sb.toString();
    }

    /**
     * If the given Mac Address String contains a valid, hex only, 12 characters Mac Address, the properly formatted Mac
     * Address will be returned, othwerwise the original string will be returned wihout any modifications.
     *
     * @param macAddress Mac address value to modify
     * @return The sanitised mac address value. If the input text does not represent a valid mac address, the original
     *         value will be returned, unmodified.
     */
    public static String sanitiseMacAddress(String macAddress) {
        if (isEmpty(macAddress)) {
            return macAddress;
        }
        // Separators are removed and the letters upper-cased before validation, so the formatted
        // result is always uppercase with colons.
        String cleanMac = macAddress.replaceAll("[:-]", "").toUpperCase();
        if (cleanMac.length() == 12 && isHex(cleanMac)) {
            return formatMacAddress(cleanMac);
        }

        return macAddress;
    }

    public static <T extends Enum<?>> T parseEnumValueIgnoringCase(Class<T> enumeration, String value) {
        Optional<T> match = Arrays.stream(enumeration.getEnumConstants())
                .filter(e -> StringUtil.areEqualIgnoringCase(e.name(), value))
                .findFirst();

        return match.orElse(null);
    }

    /**
     * Convert all new lines in a piece of text to use either the Unix or DOS style new line format (\r\n or \n)
     * depending on the default line separator reported for the current operating system.
     * 
     * @param text Text value to convert
     * @return The text value with the new line characters converted, or the original text if there were no new lines
     *         in the string.
     */
    public static String convertTextNewLines(String text) {
        // Every newline style, CRLF, CR or LF, is mapped to the platform separator. CRLF is listed
        // first in the pattern so it is replaced as one unit and not as two newlines.
        return text.replaceAll("(\r\n|\r|\n)", System.lineSeparator());
    }

    /**
     * Escape given string to be a glob literal. Escapes meta-characters.
     * A glob is a shell-style wildcard pattern.
     *
     * @param in  input string to process
     * @return escaped string, or same string if no escaping is necessary
     */
    public static String quoteGlobLiteral(String in) {
        StringBuilder sb = new StringBuilder(in.length() +4);
        for (char c : in.toCharArray()) {
            switch (c) {
                case '*':
                case ',':
                case '/':
                case '?':
                case '[':
                case '\\':
                case '{':
                case '}':
                    sb.append('\\');
                    sb.append(c);
                    break;

                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Escape given string to be an SQL literal to avoid having wildcard characters in the input interpreted like wildcards.
     * Escapes meta-characters.
     *
     * @param str  input string to process
     * @return escaped string, or same string if no escaping is necessary
     */
    public static String escapeLikeLiteral(String str) {
        StringBuilder sb = new StringBuilder(str.length() + 4);
        for (char c : str.toCharArray()) {
            switch (c) {
                case '%':
                case '[':
                case '\\':
                case '_':
                    sb.append('\\');
                    sb.append(c);
                    break;

                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Reports whether the string contains Unicode replacement character.
     *
     * @param str
     * @return true if contains character
     */
    public static boolean containsReplacementCharacter(String str) {
        if (isNotEmpty(str)) {
            return str.contains("\uFFFD");
        }

        return false;
    }

    /**
     * Reports whether the string contains Unicode control character.
     *
     * @param str
     * @return true if contains character
     */
    public static boolean containsControlCharacter(String str) {
        if (isNotEmpty(str)) {
            return CharMatcher.javaIsoControl().matchesAnyOf(str);
        }

        return false;
    }

    /**
     * Returns index of the last character - ignore digits at the end of the string
     *
     * @param str
     * @return index of a last character
     */
    public static int getLastCharIndex(String str) {
        // Searches from the end for a letter and returns the index just past it. If none is found,
        // the loop stops at index 0, and an empty string gives -1. Example: "abc123" gives 3.
        int index;
        for (index = str.length() - 1; index > 0; index--)
            if (Character.isLetter(str.charAt(index)))
                return index + 1;
        return index;
    }

    public static String encodeRfc5987(String txt) {      
        if (isEmpty(txt)) return txt;  
        final byte[] rawBytes = txt.getBytes(UTF8);
        final int length = rawBytes.length;
        final StringBuilder sb = new StringBuilder(length << 1);
        final char[] digits = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        //valid attribute chars in the RFC (not everything is valid)
        final byte[] attributeChars =
                {33,35,36,38,43,45,46,48,49,50,51,52,53,54,55,56,57,65,66,67,68,
                        69,70,71,72,73,74,75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,94,95,96,97,98,
                        99,100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,
                        119,120,121,122,124,126};
        for (byte b : rawBytes) {
            //check for known safe first with binarySearch for performance
            if (Arrays.binarySearch(attributeChars, b) >= 0) sb.append((char)b);
            else {
                sb.append('%');
                // The unsigned shift and mask give the high nibble of the byte, even for a
                // negative byte.
                sb.append(digits[(0xf & (b>>>4))]);
                sb.append(digits[b & 0xf]);                       
            }
        }
        return sb.toString();
    }

    public static String toSnakeCase(String str){
        String result = "";
        if(str != null) {
           result = str.replaceAll("\\s", "_").toLowerCase();
        }
        return result;
    }

    public static String createKeyValueAuditString(LinkedHashMap<String, String> args) {
        // A null value gives just the key. Otherwise the entry is written as key='value'. The
        // map's insertion order is kept in the output.
        return args.entrySet().stream()
                .map(e -> e.getValue() == null ? e.getKey() : e.getKey() + "='" + e.getValue() +"'")
                .collect(Collectors.joining(", "));
    }

    public static String extractNumbers(String str) {
        if (str == null) {
            return null;
        }

        // Only ASCII digits 0-9 are kept. Other Unicode digits are dropped.
        return CharMatcher.inRange('0', '9').retainFrom(str);
    }
}
