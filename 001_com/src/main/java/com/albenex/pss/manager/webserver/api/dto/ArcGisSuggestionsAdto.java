/*
 * Holds a list of suggestions, each carrying its display text, a magicKey string and an
 * isCollection flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class ArcGisSuggestionsAdto {
    public static class ArcGisSuggestionAdto {
        public String text;
        public String magicKey;
        public boolean isCollection;
    }

    public List<ArcGisSuggestionAdto> suggestions;
}
