/*
 * Receives the result of a URL-shortening request.
 */
package com.rallerex.imspersonal.newsan.ui;

public interface URLShortenerListener {
    
    public void setShortURL(String short_url);
}
