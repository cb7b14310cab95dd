/*
 * Holds CRYPTSHARE offsite settings parsed from an export profile's JSON config.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ExportProfileCryptshareConfig {
    public String clientId;
    public String cryptshareHost;
    public String recipients;
    public String mailSubject;
    public String mailBody;
    public boolean mailAsHtml;

    /**
     * Splits on commas and drops blank entries, e.g. "a, ,b" gives [a, b]. A null field gives an
     * empty immutable list.
     */
    public List<String> recipientsAsList() {
        return recipients == null ? List.of() : Arrays.stream(recipients.split(",")).map(StringUtil::trimToNull).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
