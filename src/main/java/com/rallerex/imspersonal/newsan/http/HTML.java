/*
 * Holds the content type used for HTML responses, which declares UTF-8.
 */
package com.rallerex.imspersonal.newsan.http;

public class HTML {
    /** HTML Content Type */
    public final static String CONTENT_TYPE = "text/html; charset=\"utf-8\"";

}
