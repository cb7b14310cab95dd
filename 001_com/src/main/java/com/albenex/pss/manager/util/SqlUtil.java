/*
 * Turns user glob patterns into SQL LIKE patterns, quotes SQL string literals, and evaluates LIKE
 * and ILIKE matches in Java. sqlLike translates the LIKE pattern into a Java regex while scanning
 * it. When the only wildcards are a '%' at the start and/or end, it instead uses plain contains,
 * startsWith, endsWith or equals.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.StringUtil;

import java.util.Locale;

public class SqlUtil
{
   /**
    * Null or empty input gives null. Existing '%' becomes '_', then '*' becomes '%' and '?'
    * becomes '_', and the result is wrapped in '%' unless already there. For example, "ab*c"
    * becomes "%ab%c%", and "50%" becomes "%50_%".
    */
   public static String globToLike(String freeText)
   {
      if (StringUtil.isEmpty(freeText))
         return null;

      String result = freeText.replace('%', '_').replace('*', '%').replace('?', '_');
      if (!result.startsWith("%"))
         result = "%" + result;
      if (!result.endsWith("%"))
         result = result + "%";

      return result;
   }

   /**
    * Doubles each single quote and wraps the result in quotes; for example, O'Neil becomes
    * 'O''Neil'.
    */
   public static String sqlString(String text)
   {
      return "'" + text.replace("'", "''") + "'";
   }

   public static boolean sqlIlike(String text, String likeText)
   {
      return sqlLike(text, likeText, false);
   }

   public static boolean sqlLike(String text, String likeText)
   {
      return sqlLike(text, likeText, true);
   }

   /**
    * escape means the previous character was an unescaped backslash. needRegex becomes true on
    * '_', on any backslash, or on a '%' that is neither first nor last. For example, "a_c%" builds
    * "a.c.*", which must match the whole text.
    */
   private static boolean sqlLike(String text, String likeText, boolean caseSensitive)
   {
      boolean percentAtStart = false;
      boolean percentAtEnd = false;
      boolean needRegex = false;
      boolean escape = false;

      final int likeTextLength = likeText.length();
      StringBuilder regexBuilder = new StringBuilder(likeTextLength + 8);

      // Only the regex path uses "(?i)"; the literal path below lowercases both sides instead.
      if (!caseSensitive)
         regexBuilder.append("(?i)");

      for (int i = 0; i < likeTextLength; i++)
      {
         final char c = likeText.charAt(i);
         switch (c)
         {
            case '_':
               if (!escape)
               {
                  regexBuilder.append(".");
               }
               else
               {
                  regexBuilder.append("_");
                  escape = false;
               }
               needRegex = true;
               break;
               
            case '%':
               if (escape)
               {
                  regexBuilder.append("%");
                  escape = false;
                  break;
               }
               // Once a regex is needed, the edge flags no longer matter. Otherwise a '%' at the
               // first or last index is left to the literal fallback, and only a middle '%' forces
               // the regex.
               if (!needRegex)
               {
                  if (i == 0)
                     percentAtStart = true;
                  else if (i == likeTextLength - 1)
                     percentAtEnd = true;
                  else
                     needRegex = true;
               }
               regexBuilder.append(".*");
               break;
               
            // Regex metacharacters are escaped so they match literally. These characters also
            // clear escape, so a backslash before one of them adds nothing.
            case '*':
            case '+':
            case '?':
            case '.':
            case '[':
            case '^':
            case '$':
            case '(':
            case ')':
            case '{':
            case '|':
               escape = false;
               regexBuilder.append('\\');
               regexBuilder.append(c);
               break;
               
            // A single backslash makes the next '_' or '%' literal. A doubled backslash emits an
            // escaped backslash that matches one literal backslash.
            case '\\':
               if (!escape)
               {
                  escape = true;
                  needRegex = true;
                  break;
               }
               else
               {
                  escape = false;
                  // Java's regular expression parser strips out one of these.
                  regexBuilder.append("\\\\");
                  break;
               }
               
            default:
               escape = false;
               regexBuilder.append(c);
               break;
         }
      }

      if (needRegex)
         return text.matches(regexBuilder.toString());

      // Strips the edge '%' characters; for example, "%abc" leaves "abc", which is then checked
      // with endsWith.
      String substring = likeText.substring(percentAtStart ? 1 : 0, percentAtEnd ? likeTextLength - 1 : likeTextLength);
      if (!caseSensitive)
      {
         // Using the default locale HERE will have unintended consequences if used incorrectly.
         text = text.toLowerCase(Locale.getDefault());
         substring = substring.toLowerCase(Locale.getDefault());
      }
      if (percentAtStart)
      {
         if (percentAtEnd)
            return text.contains(substring);
         return text.endsWith(substring);
      }
      if (percentAtEnd)
         return text.startsWith(substring);
      return text.equals(substring);
   }
}
