/*
 * Pairs one CA's revocation list with its allowed subject DN patterns for lookups in ANAMUtil.
 */
package fnal.vox.security;

import java.security.cert.X509CRL;

public class CA {

	X509CRL  x509Crl;
        String[] policy;

	public CA(X509CRL  x509Crl,String[] policy)	
	{
		this.x509Crl = x509Crl;
		this.policy = policy;		

	}

}
