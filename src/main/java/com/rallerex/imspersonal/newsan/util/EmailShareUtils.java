/*
 * Shares a media item by e-mail. The public emailShare runs GetShortURLTask on the item's page URL
 * for the "email" channel. When the listener receives the short URL, the private overload fills an
 * HTML template with it and the title, tries to attach the thumbnail downloaded to external
 * storage, and notifies the gateway through ShareUtils. It then opens the system chooser. The
 * attachment is best effort: the message goes out without it when storage is not mounted or the
 * download fails.
 */
package com.rallerex.imspersonal.newsan.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.GetShortURLTask;
import com.rallerex.imspersonal.newsan.ui.URLShortenerListener;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class EmailShareUtils
{
    private static final String SHARE_CHANNEL = "email";
    /**
     * A fixed name means each share overwrites the previous thumbnail in the external storage
     * root.
     */
    private static final String TMP_FILENAME = "ims video thumbnail.jpg";

    public static void emailShare(final ControllerItem item, final Activity context)
    {
        GetShortURLTask task = new GetShortURLTask( context, 
                                                    new URLShortenerListener()
        {
            @Override
            public void setShortURL(String url)
            {
                emailShare(item, context, url);
            }
        } );
        // The task gets the long URL and the channel; the private overload runs only from the
        // listener's setShortURL.
        task.execute(item.getPageUrl(), SHARE_CHANNEL);
    }

    private static void emailShare(ControllerItem item, Context context, String shortUrl)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/html");
        String template;
        InputStream in = context.getResources().openRawResource(R.raw.email_video_share_template);
        try
        {
            template = IOUtils.readStream(in);
            // String.replace substitutes every occurrence of each placeholder.
            template = template.replace("$$1$$", shortUrl);
            template = template.replace("$$2$$", item.getTitle());
        }
        catch (IOException e)
        {
            // If the template cannot be read, the share ends silently: the gateway is not notified
            // and no chooser opens.
            return;
        }
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, item.getTitle());
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(template));
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            String imageUrl = item.getThumbnail();
            File attachment = new File(Environment.getExternalStorageDirectory(), TMP_FILENAME);
            if (createAttachmentImageFile(imageUrl, attachment))
            {
                intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachment));
            }
        }
        // The notification is sent before the chooser appears, so it goes out even if the user
        // then dismisses the chooser.
        ShareUtils.notifyGateway(item, SHARE_CHANNEL);
        context.startActivity(Intent.createChooser(intent, "E-mail Share"));
    }

    private static boolean createAttachmentImageFile(String imageUrl, File attachment)
    {
        boolean success = false;
        try
        {
            URL url = new URL(imageUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            if (urlConnection.getContentLength() == -1)
            {
                urlConnection.getHeaderField("Location");
            }
            InputStream input = urlConnection.getInputStream();
            OutputStream output = null;
            try
            {
                output = new FileOutputStream(attachment);
                byte data[] = new byte[4096];
                int count;
                // Copies in 4 KB chunks until read returns 0 or -1.
                while ((count = input.read(data)) > 0)
                {
                    output.write(data, 0, count);
                }
            }
            finally
            {
                input.close();
                if (output != null)
                {
                    output.close();
                }
            }
            // True only when the copy finishes and both streams close without an exception; any
            // failure, including a malformed or null URL, returns false.
            success = true;
        }
        catch (Exception e)
        {
            // the attachment is optional
        }

        return success;
    }

}
