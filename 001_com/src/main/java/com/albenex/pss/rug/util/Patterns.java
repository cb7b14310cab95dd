/*
 * Static helpers that compile regular-expression strings into a Pattern list or array, and join
 * several Pattern arrays into one.
 */
package com.albenex.pss.rug.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Patterns {

    /**
     * Compiles the strings in argument order; a malformed expression makes Pattern.compile throw,
     * so no list is returned.
     */
    public static List<Pattern> patternList(String...patternStrings){
        List<Pattern> patterns = new ArrayList<>();
        for( String patternString: patternStrings ){
            patterns.add( Pattern.compile(patternString) );
        }
        return patterns;
    }
    
    public static Pattern[] patterns( String...patternStrings ){
        List<Pattern> patterns = patternList(patternStrings);
        return patterns.toArray( new Pattern[patterns.size()] );
    }

    /**
     * Keeps array order and duplicates: joining [a,b] and [b] gives [a,b,b].
     */
    public static Pattern[] patterns( Pattern[]...lists ){
        List<Pattern> joined = new ArrayList<>();
        for( Pattern[] list: lists ){
            for( Pattern pattern: list ){
                joined.add(pattern);
            }
        }
        return joined.toArray( new Pattern[joined.size()]);
    }
}
