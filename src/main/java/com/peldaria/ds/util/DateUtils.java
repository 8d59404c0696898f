/*
 * Converts between dates and text in the pattern yyyy-MM-dd'T'HH:mm:ss.SSSXXX through one shared
 * formatter; parse returns epoch milliseconds.
 */
package com.peldaria.ds.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    public static String format(Date date){
        return dateFormatter.format(date);
    }
    
    public static long parse(String date) throws Exception{
    	return dateFormatter.parse(date).getTime();
    }
}
