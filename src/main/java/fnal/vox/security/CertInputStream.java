/*
 * Serves the bytes of a string, in the platform default charset, one at a time, so certificate
 * text built in memory can be parsed by CertificateFactory.
 */
package fnal.vox.security;

import java.io.IOException;
import java.io.InputStream;

public class CertInputStream extends InputStream 
{
    byte buf[];
    int  offset;
    int  length;

    public CertInputStream(String str)
    {
	buf = str.getBytes();
	length = buf.length;
	offset = 0;
    }    

    /**
     * Returns -1 once all bytes are read; offset keeps rising past length but stays at or above
     * it, so later calls also return -1.
     */
    public int read() throws IOException{

	if(offset < length)
	{
	   return buf[offset++];
	}else{
	    offset++;
	    return -1;
        }
    }

}
