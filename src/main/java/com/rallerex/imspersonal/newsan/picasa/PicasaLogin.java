/*
 * Obtains and caches a Google ClientLogin authorization token for the picture service. login posts
 * the account credentials as a form to the ClientLogin endpoint and takes the token from the Auth=
 * line of the reply. It keeps the token and its issue time in static fields shared by all callers.
 * getAuthToken hands the token out for six hours after that, and logout clears both fields.
 */
package com.rallerex.imspersonal.newsan.picasa;

import com.rallerex.imspersonal.newsan.exception.LoginException;
import com.rallerex.imspersonal.newsan.util.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class PicasaLogin {
     private static String token = null;
     private static long tokenIssuedAt = 0;
    
     private static final String PICASA_SERVICE = "lh2";    
    
     public final static String getAuthToken() {
            long now = System.currentTimeMillis();
            // 1000*60*60*6 is 21,600,000 ms, or six hours; before any login, or after logout,
            // tokenIssuedAt is 0, so the difference is far larger and null is returned.
            return (now - tokenIssuedAt < 1000 * 60 * 60 * 6) ? token
                            : null;
    }
            
    public final static String login(String username, String password)
                    throws LoginException {
            try {                	
                    URL url = new URL(
                                    "https://www.google.com/accounts/ClientLogin");
                    HttpsURLConnection con = (HttpsURLConnection) url
                                    .openConnection();
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.addRequestProperty("Content-type",
                                    "application/x-www-form-urlencoded");
                    OutputStream os = con.getOutputStream();
                    // String.valueOf turns a null username or password into the text null rather
                    // than throwing.
                    String params = "accountType=GOOGLE"
                                    + "&Email=" + URLEncoder.encode(String.valueOf(username), "UTF-8")
                                    + "&Passwd=" + URLEncoder.encode(String.valueOf(password), "UTF-8")
                                    + "&service=" + PICASA_SERVICE
                                    + "&source=Bianor-iMediaShare-1.2";
                    os.write(params.getBytes());
                    os.flush();
                    os.close();

                    // Reading the response completes the request; an HTTP error status makes
                    // getInputStream throw IOException, which is rethrown below as LoginException.
                    String body = IOUtils.readStream(con.getInputStream());
                    String lines[] = body.split("\n");                    
                    for (String line : lines) {
                        line = line.trim();                    		
                        // The prefix check ignores case, so auth= and Auth= both match, and the
                        // first such line wins; substring(5) drops the five-character prefix.
                        if (line .toLowerCase().startsWith("auth=")) {                    		
                            token = line.substring(5); // "auth=XXXX"
                            tokenIssuedAt = System.currentTimeMillis();
                            return token;
                        } 
                    }                    
                    
                    // A reply without an Auth line leaves any earlier cached token and its issue
                    // time untouched.
                    throw new LoginException("Invalid server response.");
            } catch (MalformedURLException ex) {
                    throw new LoginException(ex);
            } catch (IOException ex) {
                    throw new LoginException(ex);
            }
    }

    public final static void logout() {
            token = null;
            tokenIssuedAt = 0;
    }	
}
