/*
 * Stream, file and network helpers. They read a stream fully into bytes or a UTF-8 string, write
 * bytes or downloaded URLs to files, copy files, and ask a server for a content length. They also
 * resolve a "host:port" string to a dotted IPv4 address, keeping results in a static cache. The
 * reading helpers close the stream they are given once its end is reached.
 */
package com.rallerex.imspersonal.newsan.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * In/Out utils.
 */
public class IOUtils
{
    /**
     * Maps each original "host:port" to its resolved form; failed lookups are not stored, so they
     * are retried on every call.
     */
    private  static final Map<String, String> HOST_CACHE = new HashMap<String, String>();

    /**
     * Decodes as UTF-8 and closes is, so the caller cannot reuse the stream afterwards.
     */
    public static final String readStream(InputStream is) throws IOException {
        return new String(readStreamAsByte(is), "UTF8");
    }
    
    public static final byte[] readStreamAsByte(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int read;
        while ((read = is.read(b)) != -1) {
            out.write(b, 0, read);
        }
        is.close();
        out.flush();
        out.close();
        return out.toByteArray();
    }
    
    public static final void saveFile(byte[] data, File file) throws IOException
    {
        // Creates missing parent directories first; the stream is then opened in truncating mode,
        // replacing any existing content.
        file.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(file, false);
        os.write(data);
        os.flush();
        os.close();
    }
    
    public static void saveFile(byte[] data, String filename) throws IOException
    {
        saveFile(data, new File(filename));
    }
    
    public static long getContentLength(String uri) throws IOException {
        return getContentLength(uri, "HEAD");
    }
    
    /**
     * Returns the Content-Length header through HttpURLConnection, or -1 when the server sends
     * none; the default HEAD method avoids transferring the body.
     */
    public static long getContentLength(String uri, String method) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
        con.setRequestMethod(method);
        con.connect();
        long result = con.getContentLength();
        con.disconnect();
        return result;
    }
    
    public static void download(String uri, String filePath, boolean override) throws IOException
    {
        // Only existence is checked, not size or content, so a partial earlier file is kept unless
        // override is set.
        if (override || !new File(filePath).exists())
        {
            download(uri, filePath);
        }
    }
    public static void download(String uri, String filePath) throws IOException
    {
        new File(filePath).getParentFile().mkdirs();
        InputStream is = new URL(uri).openStream();
        OutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            // Copies in 16 KB chunks into a file that is truncated on opening.
            byte[] b = new byte[16 * 1024];
            int read;
            while ((read = is.read(b)) != -1) {
                out.write(b, 0, read);
            }
            out.flush();
        } finally {
            is.close();
            if (out != null) {
                out.close();
            }
        }
    }
    
    public static void copyFile(File in, File out) throws IOException 
    {
        FileInputStream fis = new FileInputStream(in);
        FileOutputStream fos = new FileOutputStream(out);
        try
        {
            // Copies in 1 KB chunks, overwriting any existing content of out.
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) != - 1)
            {
                fos.write(buf, 0, i);
            }
        }
        finally
        {
            if (fis != null)
            {
                fis.close();
            }
            if (fos != null)
            {
                fos.close();
            }
        }
    }

    /**
     * Returns the cached result when present. Otherwise it looks up the part before ":" and
     * rebuilds "a.b.c.d:port"; on UnknownHostException it returns the input unchanged and caches
     * nothing. The input must carry a port, since a host without ":port" throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String resolve(String host)
    {
        String result = null;

        if(HOST_CACHE.containsKey(host))
        {
            result = HOST_CACHE.get(host);
        }
        else
        {
            try
            {
                String[] hostPort = host.split(":");

                InetAddress address = InetAddress.getByName(hostPort[0]);
                byte[] addressBytes = address.getAddress();

                StringBuffer addrStr = new StringBuffer();
                for(int cnt = 0; cnt < addressBytes.length; cnt++)
                {
                    // Java bytes are signed, so adding 256 restores the octet, for example turning
                    // -64 into 192.
                    int uByte = addressBytes[cnt] < 0 ? addressBytes[cnt] + 256 : addressBytes[cnt];
                    addrStr.append(uByte);
                    // Dots follow only the first three octets, which fits the four bytes of an
                    // IPv4 address.
                    if(cnt < 3) addrStr.append('.');
                }

                result = addrStr.toString() + ":" + hostPort[1];
                HOST_CACHE.put(host, result);
            }
            catch(UnknownHostException e)
            {
                Log.w("RemoteGateway", "Unable to resolve gateway,", e);
                result = host;
            }
        }

        return result;
    }
}
