package fnal.vox.security;

import fnal.vox.log.Log;

import java.net.Socket;
import java.security.cert.X509Certificate;

import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.GlobusCredentialException;
import org.globus.gsi.TrustedCertificates;
import org.globus.gsi.X509Credential;
import org.globus.gsi.gssapi.GSSConstants;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.gsi.gssapi.GlobusGSSManagerImpl;
import org.globus.gsi.gssapi.auth.HostAuthorization;
import org.globus.gsi.gssapi.auth.NoAuthorization;
import org.globus.gsi.gssapi.net.GssSocket;
import org.globus.gsi.gssapi.net.GssSocketFactory;
import org.gridforum.jgss.ExtendedGSSContext;
import org.gridforum.jgss.ExtendedGSSManager;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Base for a GSS-API handshake over a plain socket, using either GSI or Kerberos. gsiAuthenticate
 * fills dn, ca and lifeTime, and kerberosAuthenticate fills prin, so that a subclass's authorize()
 * can read them.
 */
public abstract class ANAM {
    /**
     * dn[i] and ca[i] hold the subject and issuer of chain[i] from the last gsiAuthenticate. An
     * entry stays null where that chain slot was null.
     */
    protected String[] dn = null;
    protected String[] ca = null;
    protected String prin = null;
    /**
     * Remaining context lifetime as the context reports it, and 0 until a GSI handshake completes.
     */
    protected int lifeTime = 0;
 
    /**
     * <b>ANAM</b>, is a java security interface, which provide security 
     *  using globus and kerberos.
     * <p>
     *  Server side, in some application, always need contact the master Server
     * to get the command need to do. This server side send this command need to be 
     * validate using security, this may transfer twice between server.
     * <p>
     * This interface provide interface to direclt request from client side rather 
     * than server. The client side, will initial gss context by kerberos or 
     * globus. Server accept this gss context and verify security. There is a 
     * interface authorize, which client side can do validate client. 
     * Then server can cotinue do opeartion for client.
     * <p>
     * existed Method List:
     * <ul>
     *     <li>getGsiServerContext(/etc/grid-security/hostcert.pem,
     *                    /etc/grid-security/hostkey.pem)
     *     <li>ExtendedGSSContext gsiContext = getGsiClientContext()
     *     <li>contextServer.gsiAuthenticate(Socket,gsiContext)
     *     <li>contextServer.authorize()
     *     <li>contextClient.sendGsiRequest(Socket,gsiContext)
     *     <li>sub-class MUST complete method authorize
     * 
     * <P>
     * Example of usage:
     * <ol>
     * <li><b>the code follows represents the Server part of the sample application </b> <br>
     * ......<br>
     * //create the socket and ServiceSocket <br>
     * Socket server = null;<br>
     * ServerSocket addrsvr = null;<br>
     * .......<br>
     * ANAM anam = null; //ANAM security<br>
     * ......<br>
     * String hostCert = "/etc/grid-security/hostcert.pem";<br>
     * String hostKey = "/etc/grid-security/hostkey.pem";
     * <br><br>
     * anam = new MyANAM();<br>
     * .......<br>
     * ExtendedGSSContext gsictxt = anam.getGsiServerContext(hostCert,hostKey);<br>
     * try<br>
     * {<br>
     *   if(anam.gsiAuthenticate(server,gsictxt))<br>
     *   {<br>
     *      if(anam.authorize())<br>
     *      {<br>
     *         ............// do more computation <br>
     *         .............<br>
     *         ............<br>
     *      }<br>
     *      else<br>
     *         exception...<br>
     *      ............<br>
     *    }<br>
     *    else<br>
     *    { exception... }<br> 
     *    server.close(); <br>
     *  }<br>
     *  catch(Exception e)<br>
     *  {...}<br>
     *</ol>
     *           <br>
     * <li><b> the code for the client site, </b><br>
     *  ...........<br>
     *    ANAM anam = null; //ANAM security<br>
     *     ........<br>
     * anam = new MyANAM();<br>
     *     ......<br>
     *    ExtendedGSSContext gsiContext = anam.getGsiClientContext();<br>
     *    if(gsiContext == null)<br>
     *    {System.out.println("Cannot create gssContext");<br>
     *     ...........<br>
     *     no use gss to create context <br>
     *     .........<br>
     * }<br>
     * else<br>
     * {<br>
     *   try {<br>
     *     if(!anam.sendGsiRequest(client,gsiContext))<br>
     *     {<br>
     *        .......// write log error message<br>
     *        System.exit(0);<br>
     *     }<br>
     *  }<br>
     *  catch(Exception e)<br>
     *  {...}<br>
     *  }   <br>
     * <br>....<br>
     * </ol>
     *
     */
    public boolean gsiAuthenticate(Socket s, ExtendedGSSContext context)
	                               throws Exception 
    {
	byte[] token= null ;
	X509Certificate[] chain;  

	try 
        {
	    // The result is discarded, but the call throws IOException at once if the socket is closed
	    // or not connected.
	    s.getInputStream();
             ReadWriteSocket obj = new ReadWriteSocket(s);
             // Acceptor loop: each token read from the peer goes to acceptSecContext and any reply
             // is written back. A null reply means there is nothing to send this round.
             while (!context.isEstablished()) 
             {
                // get token
                token = obj.readToken();
		
                // process data
		token = context.acceptSecContext( token, 0, token.length );
		
                // send back some data
		if (token!=null) 
                {
                    obj.writeToken(token); 
		}  
   	    }
            Log.write("Context established.");
            // Chain and delegated credential are read here because the finally block disposes the
            // context. If the chain is null, dn and ca keep their values from an earlier call.
            chain = (X509Certificate[]) 
                  context.inquireByOid(GSSConstants.X509_CERT_CHAIN);
            if (chain != null) 
            {
                int size = chain.length;
                dn = new String[size];
                ca = new String[size];

                for (int i=0;i<size;i++)
                {
                    if ( chain[i] != null )
                    {
                       dn[i] = 
                          chain[i].getSubjectDN().getName();
                       ca[i] = 
                          chain[i].getIssuerDN().getName();
                         
                       Log.write("Initiator DN["+i+"]-->" + dn[i]);
                       Log.write("Initiator CA["+i+"]-->" + ca[i]);
                    }
                }
            }

            lifeTime = context.getLifetime();
            Log.write(
               "Acceptor  : "+context.getTargName()
                ); 
            Log.write(
               "Lifetime  : "+lifeTime
                );
            Log.write(
              "Privacy   : "+context.getConfState()
                 );
            // This is null unless the initiator delegated. getGsiClientContext turns delegation
            // off, so with that client this logs "None".
            GlobusGSSCredentialImpl cred = (GlobusGSSCredentialImpl) 
                context.getDelegCred(); 
            Log.write("Delegated credential :");
            if (cred != null) 
               Log.write(cred.getX509Credential().toString());
           else
               Log.write("None");
           return true;          
      } 
      finally
      {
          // The context is disposed on success and on failure, so the caller cannot query or reuse
          // it afterwards. Errors from dispose are only printed.
          try {
             context.dispose();
          
          } catch (Exception ex) {
               ex.printStackTrace();
          }
      }
   }
   
   /**
    * Called after a successful authenticate call. Returning false is how a subclass rejects a peer
    * that did authenticate.
    */
   public abstract boolean authorize();
    
    
   /**
    * Initiator side of gsiAuthenticate; both ends use the readToken/writeToken framing. Returns
    * true whenever the loop finishes, failures surface as exceptions, and the context is always
    * disposed.
    */
   public boolean sendGsiRequest(Socket s,ExtendedGSSContext context)
				throws Exception 
   {
      byte[] token = null;
      ReadWriteSocket obj = null; 
      
      try 
      {
          s.getInputStream();
          obj = new ReadWriteSocket(s);
	
          // creates first token
          token = new byte[0];
	
          // Starts from an empty token. A reply is read only while the context is still not
          // established, because the last token goes out with no answer.
          while (!context.isEstablished()) 
          {
            // process data
		token = context.initSecContext( token, 0, token.length );
		
            // send client data to server
		if (token!=null) 
                {
                     obj.writeToken(token);
		}  
              
              // if not finished getting the network bytes
		if (!context.isEstablished()) 
                {
                 token = obj.readToken();
		}              
          }
	
      } 
      finally 
      {
        try {
             context.dispose();
          } catch(Exception ex)  {
                ex.printStackTrace();
              }
      }
      return true;
   }
    
    
     /**
      *  Get proven cert from server side(/etc/grid-security/hostcert.pem)
       * and put into process context
      * in order to get a context by GSI mechinase.
      * Call methods of this context 'dispose' to dispose context
      *
      */
    public ExtendedGSSContext getGsiServerContext(String hostCert,String hostKey)
	 throws GSSException {
        // A null or empty hostCert or hostKey falls back to the default host certificate or key
        // path.
        GlobusCredential cred = null;
        GSSCredential gssCred = null;
        ExtendedGSSContext context = null;
      
        // to do: get default cert name from system properties
       if (hostCert == null) hostCert = "/etc/grid-security/hostcert.pem";
       if (hostKey == null) hostKey ="/etc/grid-security/hostkey.pem";
       if (hostCert.length() == 0) hostCert = "/etc/grid-security/hostcert.pem";
       if(hostKey.length() == 0) hostKey ="/etc/grid-security/hostkey.pem";
      
      try {
            cred = new GlobusCredential(hostCert, hostKey);
            // Any load or verify failure, including runtime errors, is rethrown as a GSSException
            // with major code NO_CRED.
            cred.verify();
         } 
         catch(GlobusCredentialException | RuntimeException e) {
              System.out.println(e);
              Log.write(e.getMessage());
              throw new GSSException(GSSException.NO_CRED,0,"could not load host globus credentials " + e.toString());
        }

        try 
        {
            // INITIATE_AND_ACCEPT lets this host credential act as the acceptor.
            gssCred = new GlobusGSSCredentialImpl(new X509Credential(cred.getPrivateKey(), cred.getCertificateChain()),GSSCredential.INITIATE_AND_ACCEPT);
	
            // the context acceptor should use the /etc/grid-security/certificates directory.
            TrustedCertificates trustedCerts = TrustedCertificates.load("/etc/grid-security/certificates");
            GSSManager manager = ExtendedGSSManager.getInstance();
            context = (ExtendedGSSContext) manager.createContext(gssCred);
	
	    // use gsi mode
	   context.setOption(GSSConstants.GSS_MODE, GSIConstants.MODE_GSI);
	   // Peer chains are checked against the CA directory loaded above, whatever hostCert points
	   // to.
	   context.setOption(GSSConstants.TRUSTED_CERTIFICATES, trustedCerts);
      	   return context;
    
          } catch (GSSException e)
            {
                // If the failure came before createContext, context is null. dispose then throws
                // NullPointerException, which is printed before the original GSSException is
                // rethrown.
                try {
                   context.dispose();
                
                } catch (Exception ex) 
                  {
                     ex.printStackTrace();
                 }
                throw e;
            } 
     }
    
     
       /**
     * context initiator
     * creates a GSI context for the default credential without
     * credential delegation.
     * call methods of this context 'dispose' to dispose context
     */
    public ExtendedGSSContext getGsiClientContext()
	throws GSSException {
 	
  	 // Default credential (null), any target (null), default lifetime and no delegation.
  	 // sendGsiRequest disposes this context.
  	 GSSManager manager = new GlobusGSSManagerImpl();

  	 ExtendedGSSContext context = (ExtendedGSSContext) manager.createContext(
    	null, GSSConstants.MECH_OID,
    	null, GSSContext.DEFAULT_LIFETIME);

	 // use gsi mode
         context.setOption(GSSConstants.GSS_MODE, GSIConstants.MODE_GSI);

         context.requestCredDeleg(false);

         return context;   
     }	

     /**
     *Creates a kerberos initiator context for the service "host/" + host.
     */
    public GSSContext getKerberosClientContext(String host) throws GSSException
    {
	Oid krb5Oid = new Oid("1.2.840.113554.1.2.2");

        GSSManager manager = GSSManager.getInstance();
        GSSName serverName = manager.createName("host/" + host, null);

      return manager.createContext(serverName, krb5Oid, null, GSSContext.DEFAULT_LIFETIME);
     }

     /**
     *Short Description :
     *a. If context Client calls getKerberosClientContext() 
     *then context server should call getKerberosServerContext();
     *
     *To create a kerberos server context
     *using the default acceptor credential.
     */
    public GSSContext getKerberosServerContext()throws Exception
    {
        GSSManager manager = GSSManager.getInstance();
        
      // A null credential selects the default acceptor credential.
      return manager.createContext((GSSCredential)null);   
     }

         /**
     *Sending and accepting kerberos requests can be two independent process.
     *This method "kerberosAuthenticate()" blocks until sendKerberosRequest() is called.
    */
   public boolean kerberosAuthenticate(Socket s, GSSContext context)
                                         throws Exception
	{
        // Same loop as gsiAuthenticate but with Kerberos token framing. The context is not
        // disposed here, so the caller owns it.
        ReadWriteSocket obj = new ReadWriteSocket(s);
        byte[] token = null;
		
         while (!context.isEstablished()) 
         {
		// get token
                token = obj.readKerberosToken();
		// process data
		token = context.acceptSecContext( token, 0, token.length );
		
		// send back some data
		if (token!=null) {
                   obj.writeKerberosToken(token);
		}  
	 }
	 // Only reached once established, so this is the initiator's principal.
	 prin = context.getSrcName().toString();
	 Log.write("Client is " + prin );
	 Log.write("Server is " + context.getTargName() );
	
	 return true;
       }
	
	
	/**
	*Sending and accepting kerberos requests can be two independent process.
	*This method "kerberosAuthenticate()" blocks until sendKerberosRequest() is called.
	*/	
    public boolean sendKerberosRequest(Socket s, GSSContext context)
			                                      throws Exception
    	{
        // Mutual authentication, confidentiality and integrity have to be requested before the
        // first initSecContext call. The context is left undisposed.
        ReadWriteSocket obj = new ReadWriteSocket(s);

        // ask for mutual authentication
      	context.requestMutualAuth(true);
      
	// also ask for confidentiality
        context.requestConf(true);
      
        // ask for integrity checks per message        
        context.requestInteg(true);
      
        byte[] token = null;

        // creates first token
        token = new byte[1];
         // The first input token is a one-byte array.
         while (!context.isEstablished()) 
         {
               // process data
                token = context.initSecContext( token, 0, token.length );

                // send client data to server
                if (token!=null) {
                  obj.writeKerberosToken(token); 
                }     
               
                // if not finished getting the network bytes
                if (!context.isEstablished()) {
                   token = obj.readKerberosToken();
                 }          
     }
	return true;
       }
	
	/**
	* to communicate
	* use socket with context
	* gsi security
	*/	
	public Socket getGsiServerSocket(Socket s, ExtendedGSSContext context)
    	    	     throws Exception 
         {
        // Wraps an accepted socket in acceptor mode with GSI wrapping. NoAuthorization means this
        // layer does no peer name check.
        GssSocketFactory factory = GssSocketFactory.getDefault();
        
	Socket ss = factory.createSocket(s, null, 0, context);
        ((GssSocket)ss).setUseClientMode(false);
      
        // gss mode wrap mode
        ((GssSocket)ss).setWrapMode(GssSocket.GSI_MODE);

        // there could be many methods for checking or
        // accepting key/name
        ((GssSocket)ss).setAuthorization(NoAuthorization.getInstance());
	 
       return ss;
    	}

    
    /**
     * HostAuthorization requires the server's certificate to match the host connected to.
     */
    public Socket getGsiClientSocket(String host,int port, ExtendedGSSContext context)
    throws Exception {
	
        GssSocketFactory factory = GssSocketFactory.getDefault();
      
        Socket s = factory.createSocket(host, port, context);
      
        ((GssSocket)s).setWrapMode(GssSocket.GSI_MODE);
        ((GssSocket)s).setAuthorization(HostAuthorization.getInstance());
      
        return s;
    }
    	
}
