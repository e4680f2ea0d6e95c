/*
 * Accepts only names ending in ".signing_policy".
 */
package fnal.vox.security;

import java.io.File;
import java.io.FilenameFilter;

public class PolicyFilter  implements FilenameFilter
{
     public boolean accept(File dir, String fileName)
     {

	if ( fileName.endsWith(".signing_policy") )
        {
            return true;
        }

        return false;
    }

}
