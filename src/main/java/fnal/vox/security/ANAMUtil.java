/*
 * Builds a per-CA table from a trust directory and checks certificates against it. initCA reads
 * each .crl_url file in that directory, downloads the CRL from the URL on its first line and pulls
 * the allowed subject patterns from the matching .signing_policy file, then loads the directory's
 * trusted certificates. isRevoked and isNotSigned find the CA entry whose CRL issuer DN matches
 * the certificate's issuer DN; verifyChain hands the chain to the Globus proxy path validator.
 * initCA must run first, because cA and trustedCerts stay null until it does.
 */
package fnal.vox.security;

import fnal.vox.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

import org.globus.gsi.CertificateRevocationLists;
import org.globus.gsi.TrustedCertificates;
import org.globus.gsi.proxy.ProxyPathValidator;

public class ANAMUtil 
{

  /**
   * One entry per .crl_url file found by initCA, in directory-listing order; an entry whose URL or
   * policy could not be read has a null CRL and a null policy.
   */
  private CA[] cA;
  /**
   * Filled by initCA through loadTrustedCertificates and read by verifyChain for both the CA
   * certificates and the signing policies.
   */
  private TrustedCertificates trustedCerts;
  private CertificateRevocationLists crls ;
  
  private  void loadTrustedCertificates(String certPath) 
  {
    trustedCerts = TrustedCertificates.load(certPath);
  
  }

  /**
   * Loads the CRLs in certPath through the Globus helper, then prints the total and each CRL's
   * issuer DN to standard output.
   */
  private  void loadCrls (String certPath)
  {
    crls = CertificateRevocationLists.getCertificateRevocationLists(certPath);

      System.out.println("Total number of crls " + crls.getCrls().length);
      X509CRL [] myCrls = crls.getCrls();
      for (int i =0; i < myCrls.length; i++)
      {
      System.out.println("Issuer is " + myCrls[i].getIssuerDN().getName());}
  }

 /**
  * Throws whatever the validator throws when the chain fails; no revocation lists are passed, so
  * only the trusted certificates and signing policies loaded by initCA are used.
  */
 public void verifyChain(X509Certificate [] full_chain)throws Exception
 {
	ProxyPathValidator validator = new ProxyPathValidator();
	validator.validate(full_chain,trustedCerts.getCertificates(), null, trustedCerts.getSigningPolicies());
  	return;
 }


 /**
  * Uses the first CA entry with a CRL whose issuer DN matches the certificate's issuer DN, tested
  * with the order-insensitive matchDN, and answers with that CRL's isRevoked result. If no entry
  * matches, or no entry has a CRL, the result is true.
  */
 public boolean isRevoked(X509Certificate cert)
 {
 	int i;
	String certIssuerDN;
	
	certIssuerDN = cert.getIssuerDN().getName();

       for (i=0; i<cA.length; i++)
        {
             
         if (cA[i].x509Crl != null)
        {
          if (  matchDN(certIssuerDN,cA[i].x509Crl.getIssuerDN().getName()) )
                return( cA[i].x509Crl.isRevoked(cert) );
        }
     }
    return true;
 }
 
 /**
  * Returns false only when the certificate's subject DN fits one of the policy patterns of the
  * first CA whose CRL issuer matches the certificate's issuer. A matching CA with no fitting
  * pattern, or no matching CA at all, gives true. Entries without a CRL are skipped, so their null
  * policy is never read.
  */
 public boolean isNotSigned(X509Certificate cert)
 {
	System.out.println("checking signning policy");
	 int i,j;
        String certIssuerDN;
        String certSubjectDN;

        certIssuerDN = cert.getIssuerDN().getName();
        certSubjectDN = cert.getSubjectDN().getName();

       for (i=0; i<cA.length; i++)
        {

         if (cA[i].x509Crl != null)
         {
            if (  matchDN(certIssuerDN,cA[i].x509Crl.getIssuerDN().getName()) )
            {
                for(j=0;j<cA[i].policy.length;j++)
                {
                 System.out.println("\n\ntrying.."+ "\ncertIssuerDN--->" + certIssuerDN + "\npolicy[j]--->" +cA[i].policy[j] +"\nuserDN--->" + certSubjectDN);
                   if(matchWildCardDN(certSubjectDN,cA[i].policy[j]))
                   {
                        System.out.println("returnning false ");
                        System.out.println("policy[j]--->" +cA[i].policy[j] +"\nuserDN--->" + certSubjectDN);
                        return false;
                   }
                }
                return true;
           }
        }
        }

        return true;			
 }   




  /**
   * Both files for one CA share a base name: for example "abcd.crl_url" gives the policy file
   * "abcd.signing_policy". Any exception for a file turns that entry into an empty CA(null, null)
   * and the loop goes on. initOneCrl returns null instead of throwing, so an entry can also hold a
   * real policy with a null CRL.
   */
  public void initCA(String caPath /*directory of trusted certificates & their policies */ )
  {

	RandomAccessFile randFile = null;
        
	File caDir;
	String allFiles[];

        caDir = new File(caPath); 
	allFiles = caDir.list(new CrlFilter());
	X509CRL  [] x509Crl = new X509CRL[allFiles.length];
	CA       [] auxCa = new CA[allFiles.length]; 


	
	for (int i=0; i < allFiles.length; i++) 
       {
	   
         try{
 	    randFile = new RandomAccessFile(caPath +"/"+allFiles[i],"r");
            String url = randFile.readLine();
	    randFile.close();
            x509Crl[i] =  initOneCrl(url);

	   String policyFile = allFiles[i].replaceAll("crl_url", "signing_policy");
           String [] policy = initOnePolicy(policyFile,caPath);
	   auxCa[i] = new CA(x509Crl[i],policy);

	 }catch(Exception e)
	  {
	     System.out.println(e.getMessage()); 
	     auxCa[i] = new CA(null, null);
	  }
      }
    // cA is replaced only once the whole array is built, so isRevoked never sees a half-filled
    // table.
    cA = auxCa;
    loadTrustedCertificates(caPath);
 }

private boolean matchWildCardDN(String str,String wildCardStr)
{
    StringTokenizer
        
        tokenizer = new StringTokenizer(str,",/"),
        wildCardTokenizer= new StringTokenizer(wildCardStr,",/");
        int
        noStr = tokenizer.countTokens(),
        noWC = wildCardTokenizer.countTokens(),
        noWCUsed=0,
        i;
        String
        strArray[] = new String[noStr],
        wcArray[] = new String[noWC];
        
        for(i=0;i<noStr;i++)
        {
            strArray[i] = tokenizer.nextToken().trim();
        }
        
        for(i=0;i<noWC;i++)
        {String aux=wildCardTokenizer.nextToken().trim();
		if(aux.equals("*") || aux.equals(""))
		{
		 //no need to consider "*", otherwise something like "O=Grid,*" && " O=xxxxx" will fail
			continue;
		}
            wcArray[noWCUsed++] = aux;
        }
        
        //for each wildcardDN in x509store, check if it matches
    
        for(i=0;i<noWCUsed;i++)
        {
		if( !isPresent(strArray,wcArray[i]))
		{return false; 
		}	
		
        }
        return true;
        
   } 


/**
 * Both DNs are split on ',' and '/' and trimmed. They match when they have the same number of
 * tokens and each token of str appears in wildCardStr, so order and separator style do not matter.
 * For example, "/C=US/O=Grid" and "O=Grid, C=US" both give two tokens, each found in the other, so
 * the result is true.
 */
private boolean matchDN(String str,String wildCardStr)
{
    StringTokenizer
        
        tokenizer = new StringTokenizer(str,",/"),
        wildCardTokenizer= new StringTokenizer(wildCardStr,",/");
        int
        noStr = tokenizer.countTokens(),
        noWC = wildCardTokenizer.countTokens(),
        i;
        String
        strArray[] = new String[noStr],
        wcArray[] = new String[noWC];
        
        if(noStr != noWC)
            return false;


        for(i=0;i<noStr;i++)
        {
            strArray[i] = tokenizer.nextToken().trim();
            wcArray[i] = wildCardTokenizer.nextToken().trim();
        }
        
        //for each wildcardDN in x509store, check if it matches
    
        for(i=0;i<noStr;i++)
        {
		if( !isPresent(wcArray,strArray[i]))
		{	 
		   return false; 
		}	
		
        }
        return true;
        
   } 

private boolean isPresent(String str [] ,String aux)
{
	int i;
	for(i=0;i<str.length;i++)
        	if(aux.equals(str[i]))
			return true;
	return false;
}

/**
 * Keeps every line from "-----BEGIN X509 CRL-----" to the end of the stream and parses that text
 * as one CRL. It returns null when the marker never appears, the download fails or parsing fails;
 * each failure is logged rather than thrown.
 */
private X509CRL initOneCrl(String url)
{
	X509CRL crl=null;

	String line;
	InputStream conn;
	BufferedReader io;
	String lines = "";
        boolean foundData = false;

	try 
	{
	   CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
           conn = new Http(url).getInputStream();
	   io = new BufferedReader( new InputStreamReader( conn ) );

	   while ((line = io.readLine()) != null) 
	   {
		if(line.equals("-----BEGIN X509 CRL-----"))
	        {
	           foundData = true;
                }
		if(foundData)
		   lines = lines + line + "\n";
	    }

	    if (lines.length() > 0)
	    {
	CertInputStream strstream = new CertInputStream(lines);
	        crl = (X509CRL) certFactory.generateCRL(strstream);
		strstream.close();
	    }
	    conn.close();
	}catch (Exception cex)
	{
		Log.write(cex.getMessage()); 
	}
	return crl;
}

/**
 * Returns the text of the first PEM certificate block in the file, BEGIN and END lines included,
 * each ending in "\n". The certificate is not parsed; an empty string means no block was found or
 * the read failed.
 */
public String getOneCert(String fileName)
{
	CertificateFactory cf;
	RandomAccessFile randFile;
	String oneLine,cert="";
	boolean foundData=false;	
try{
	    cf   = CertificateFactory.getInstance("X.509");
	    randFile = new RandomAccessFile(fileName,"r");
          
	    while(null !=(oneLine = randFile.readLine()))
	    {
	        if(oneLine.equals("-----BEGIN CERTIFICATE-----"))
	    	{
		   foundData = true;
		}

	        if(foundData == true)
	    	{
		   cert = cert + oneLine +"\n"; 
	    		
	    	}
	    	if(oneLine.equals("-----END CERTIFICATE-----"))
		break;
	    } 
	    randFile.close();
 	}catch (Exception cex){
	Log.write(cex.getMessage());
    }
	return cert;
 }

private  String[] initOnePolicy(String policyFileName, String dirName)
{
     RandomAccessFile randFile = null;
     StringTokenizer tokenizer;
    String oneLine,subjects;

	String  storage[];
        //need to initialize an array of length 1,which ll never get matched.
        //if no file exists
        storage = new String[1];
        storage[0] = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";

	try {

    /* ASSUMPTION:
       all the conditions are on a subject
     */
            
	   randFile = new RandomAccessFile(dirName + "/" + policyFileName,"r");
            
            while((oneLine = randFile.readLine()) != null )
            { 
               
                subjects = oneLine.trim();
                if(subjects.startsWith("cond_subjects"))
                {
                    Log.write( 
                       "Signning policy subjects "+subjects
                        );
                    tokenizer = new StringTokenizer(subjects,"'");
                    if(tokenizer.countTokens() != 2)
                    {
                        return storage;
                    }
                    tokenizer.nextToken();//will contain the cond_subjects string
                    int noSubjects=0;
                    subjects = tokenizer.nextToken();
                    tokenizer = new StringTokenizer(subjects,"\"");
                    int length = tokenizer.countTokens();
                    //first get the count
                    
                    for(int i=0;i<length;i++)
                    {
                        String aux = tokenizer.nextToken().trim();
                        if(aux.length() > 0)
                        {
                            noSubjects++;
                        }    
                    }
                    
                    //look for the DN
                    int count=0;
                    // The first pass counted the non-blank subjects so the array could be sized
                    // exactly; this second tokenizer walks the same text again to fill it.
                    storage = new String[noSubjects];
                    tokenizer = new StringTokenizer(subjects,"\"");
                    length = tokenizer.countTokens();
                    for(int i=0;i<length;i++)
                    {
                        String aux = tokenizer.nextToken().trim();
                        if(aux.length() > 0)
                        {
                            
                            storage[count++] = aux;
                        }
                       
                    }

                    break;
                    //break out from the loop,since we need to process only once
                }
            }

		} 
        catch (Exception cex)
	    {
			Log.write(cex.getMessage());
	    }
	    finally
        {
            try {
                randFile.close();
            } catch (Exception e) {
                Log.write(e.getMessage());
            }
        }

	    return storage;
    }  

}
