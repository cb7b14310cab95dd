package com.albenex.pss.user.importer.tool.util;

import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.regex.Pattern;

/**
 * Checks of the contact details read for a user. A blank value and the NO_VALUE token (which clears the value) are
 * accepted, since both mean the field is not set.
 */
public final class ValidateUtil {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$");
    /**
     * Full international format: a plus sign, the country code and the number, 7 to 15 digits in all.
     */
    private static final Pattern MOBILE = Pattern.compile("^\\+[1-9]\\d{6,14}$");

    private ValidateUtil() {
    }

    public static boolean validateEmailAddress(String email) {
        return isUnset(email) || EMAIL.matcher(email.trim()).matches();
    }

    public static boolean validateMobileNumber(String mobile) {
        return isUnset(mobile) || MOBILE.matcher(mobile.trim()).matches();
    }

    private static boolean isUnset(String value) {
        return StringsUtil.isNullOrWhiteSpace(value) || UserOrGroupData.NO_VALUE_TOKEN.equalsIgnoreCase(value.trim());
    }
}
