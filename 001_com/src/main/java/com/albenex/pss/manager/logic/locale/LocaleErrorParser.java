package com.albenex.pss.manager.logic.locale;

import com.albenex.pss.i18n.UiBundle;

public class LocaleErrorParser {

    /**
     * Attempts to return a more meaningful message for Yaml exceptions to inform users what's wrong at a glance
     *
     * @param message Yaml exception message
     * @param clientBundle bundle used to format the friendlier message
     * @return a custom message if we can handle it, otherwise the original message
     */
    public static String parseError(String message, UiBundle.Accessor clientBundle) {
        // This relies on the wording of the Yaml exception messages.
        // If that wording changes, the original message is returned instead.
        try {
            // Only the text before the first ": " is examined; a null message throws here and
            // falls through to the catch, so null is returned.
            var messageParts = message.split(": ");
            var errorMessage = messageParts[0];

            // If our error message doesn't start with what we're expecting, bail
            if(!errorMessage.startsWith("mapping values are not allowed")){
                return message;
            }

            // Take the first of our comma separated parts
            // In this case, the values should be "mapping values are not allowed here", "line x", "column x"
            var errorDetails = errorMessage.split(",");

            // If we don't have 3 parts, bail
            if(errorDetails.length != 3){
                return message;
            }

            // Extract the line number
            // "line 14" -> ["line", "14"] -> "14"
            String lineNumber = errorDetails[1].trim().split(" ")[1];

            // Searching from the first ':' finds that same ':' again, so this is the index of the
            // first colon.
            int finalColon = message.indexOf(":", message.indexOf(":"));

            // The part of message between the first ":" and the following "^"
            String line = message.substring(finalColon+1, message.indexOf("^", finalColon));

            return clientBundle.formatString(UiBundle.Key.YamlParsingErrorMapping, lineNumber, line);
        } catch(Throwable e){
            // If any step fails, return the original message
            return message;
        }
    }
}
