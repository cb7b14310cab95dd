/*
 * Static helpers for joining values into delimited text, testing and defaulting strings,
 * converting between strings and UTF-8 or ASCII bytes, and printing bytes or MAC digits in hex
 * form. The list builders all funnel into listC: the array and varargs forms turn their input into
 * a list, and the named shortcuts fix the separators and wrapping, so a change to listC changes
 * every list output. Emptiness tests treat null and whitespace-only text alike.
 */
package com.albenex.pss.discovery.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class StringUtil
{

	/**
	 * Joins with ", " and no wrapping; unlike listC, a null collection throws here rather than
	 * giving an empty string.
	 */
	public static String cList(Collection<?> values)
	{
	    return join(values.toArray(),", ");
	}
    /**
     * Puts seperator only between items, so a, b, c with "-" gives "a-b-c"; a null item appears as
     * "null" and an empty array gives "".
     */
    public static String join(Object[] words,String seperator)
    {
        StringBuilder sb = new StringBuilder();
        for(int w=0;w<words.length;w++)
        {
            if(w!=0)
                sb.append(seperator);            
            sb.append(words[w]);
        }
        return sb.toString();
    }
    
    public static String join(Object[] words)
    {
        return join(words," ");
    }
    
    
    /**
     * Uppercase digits indexed by nibble value, used by bytesToHex.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    
    /**
     * Expects at least 10 characters with no separators, else substring throws; "001A2B3C4D5E"
     * becomes "00:1A:2B:3C:4D:5E", and anything past position 10 stays in the last group.
     */
    public static String formatMacAddress(String mac)
	{
		return new StringBuilder(mac.substring(0,2)).
		append(":").
		append(mac.substring(2,4)).
		append(":").
		append(mac.substring(4,6)).
		append(":").
		append(mac.substring(6,8)).
		append(":").
		append(mac.substring(8,10)).
		append(":").
		append(mac.substring(10)).toString();
	}
    
    public static byte[] toUtf8(String str)
    {
    	return str.getBytes(StandardCharsets.UTF_8);
    }
    
    public static byte[] toAscii(String str)
    {
    	System.out.println(str);
    	return str.getBytes(StandardCharsets.US_ASCII);
    }
    
    public static String fromUtf8(byte[] bytes)  
    {
    	return new String(bytes,StandardCharsets.UTF_8);
    }
    
    public static String fromUtf8(byte[] bytes,int offset,int length)  
    {
    	return new String(bytes,offset,length,StandardCharsets.UTF_8);
    }
    
    /**
     * Masking with 0xFF stops sign extension, so byte -1 gives v=255 and the text "FF"; each byte
     * yields two chars, high nibble first, so bytes 0x0A, 0x10 give "0A10".
     */
    public static String bytesToHex(byte[] bytes) 
    {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) 
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    /**
     * Null-tolerant equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual(String str1,String str2)
    {
        return str1==null?str2==null:str1.equals(str2);
    }
    
    /**
     * Whitespace-only text counts as empty, so "  " is empty.
     */
    public static boolean isEmpty(String s)
    {
        return s==null||s.trim().isEmpty();
    }
    
    /**
     * Compares each UTF-16 char with 127, so any char above the 7-bit range, including surrogate
     * halves, makes the result false; an empty string counts as ASCII.
     */
    public static boolean isAscii(String text)
    {
        for(int i=0;i<text.length();i++)
        {
            if(text.charAt(i)>127)
                return false;
        }
        return true;
    }
    
    public static boolean isNotEmpty(String str)
    {
        return !isEmpty(str);
    }
    
    public static String defaultIfEmpty(String str,String defaultValue)
    {
        return isEmpty(str)?defaultValue:str;
    }
    
    /**
     * Null or blank input gives null; any other input comes back as given, not trimmed.
     */
    public static String trimToNull(String s)
    {
        return isEmpty(s)?null:s;
    }
    
    
    /**
     * Builds the list in iteration order, and a null collection gives "". With sep ", ", lastSep "
     * and ", wrap "'" and items a, b, c the result is "'a', 'b' and 'c'"; a single item gets no
     * separator at all.
     */
    public static String listC(String sep, String lastSep,String wrapPrefix, String wrapSuffix, Collection<?> values) 
    {
        if (values == null)
        	return "";
        int i=0;
        StringBuffer str = new StringBuffer();
        // i is bumped before the size check, so at item k (counting from 0) it equals k+1 and
        // matches size only for the last item.
        for(Object v : values)
        {
            // lastSep goes before the final element
            if(i++>0) str.append(i==values.size()?lastSep:sep);
            str.append(wrapPrefix).append(v).append(wrapSuffix);
        }
        return str.toString();     
    }

    public static String listC(String sep, String lastSep, String wrap, Collection<?> values)
    {
        return listC(sep,lastSep,wrap,wrap,values);
    }
    
    public static String listA(String sep, String lastSep, String wrapPrefix,String wrapSuffix, Object[] values)
    {
        // A null array becomes an empty list, so the result is "" just as for a null collection.
        return listC(sep,lastSep,wrapPrefix,wrapSuffix,values==null?Collections.emptyList():Arrays.asList(values));
    }
    
    public static String listA(String sep, String lastSep, String wrap, Object[] values)
    {
        return listA(sep,lastSep,wrap,wrap,values);
    }
    
    public static String cList(Object[] values)
    {
        return listA(", ",", ","",values);
    }
    
    /**
     * Wraps each item in double quote characters, comma-space separated, so a and b give "a", "b".
     */
    public static String cqList(Collection<?> values)
    {
        return listC(", ",", ","\"",values);
    }

    public static String cnsList(Collection<?> values)
    {
        // Comma without a space, e.g. a,b,c.
        return listC(",",",","",values);
    }
    
    public static String spList(Collection<?> values)
    {
        return listC(" "," ","",values);
    }
    
	/**
	 * Tests each candidate with equals; a null str matches nothing, while the candidates
	 * themselves must be non-null.
	 */
	public static boolean equalsOneOf(String str, String ... strings) 
	{
		for(String str2: strings) 
		{
			if(str2.equals(str))
				return true;
		}
		return false;
	}

	/**
	 * Same scan as equalsOneOf but case-insensitive, so "Abc" matches "aBC".
	 */
	public static boolean equalsOneOfIgnoreCase(String str, String ... strings) 
	{
		for(String str2: strings) 
		{
			if(str2.equalsIgnoreCase(str))
				return true;
		}
		return false;
	}
	
	
	public static String listV(String sep, String lastSep, String wrapPrefix, String wrapSuffix, Object ...values)
	{
		return listA(sep,lastSep,wrapPrefix,wrapSuffix,values);
	}
	
	public static String cqList(Object[] values)
	{
		return listA(", ",", ","\"",values);
	}

}
