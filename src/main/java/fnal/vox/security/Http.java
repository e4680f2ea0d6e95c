/*
 * Opens a URL connection when constructed and keeps its input stream. A bad URL or failed
 * connection is printed and rethrown from the constructor, so a constructed object always holds an
 * open stream.
 */
package fnal.vox.security;

import fnal.vox.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Http
{
    private InputStream in;
 
    public Http(String url) throws IOException
    {
	 Log.write("URL is "+url);
         try
         {
             URL service = new URL(url);
             URLConnection serviceConn = service.openConnection ();
             in = serviceConn.getInputStream ();
         } 
         catch (Exception e)
         {
            System.out.println(e);
            throw e;
         }
     }

    /**
     * The caller owns this stream and must close it, as initOneCrl does.
     */
    public InputStream getInputStream ()
    {
       return in;
    }
}
