/*
 * Accepts only names ending in ".crl_url", which initCA uses to find one CRL location file per CA.
 */
package fnal.vox.security;

import java.io.File;
import java.io.FilenameFilter;

public class CrlFilter implements FilenameFilter
{
    public boolean accept(File dir, String fileName)
    {
        if ( fileName.endsWith(".crl_url") )
        {
            return true;
        }

        return false;
    }


}
