package com.dalteren.intermapper.net;

import com.dalteren.AppInfo;
import com.dalteren.BoundPropertyChanges;
import com.dalteren.CDebug;
import com.dalteren.CUtils;
import com.dalteren.gui.GUIResources;
import com.dalteren.intermapper.User;
import com.dalteren.io.Base64Util;
import com.dalteren.kali.KaliEventListener;
import com.dalteren.net.SocketFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public abstract class IMConnection
 implements KaliEventListener, BoundPropertyChanges, SocketFactory.ConnectionConfirmation
{

  private String	name;

  private interface Authenticator
  {
    public void reset();
    public String update(IMConnection conn, User usr, Object challenge);
    public String getErrorMessage();
    public String getUserName();
    public boolean needsLogin();
    public KaliEventListener getListener(KaliEventListener conn);
  }

  private static class SASLDigestMD5Authenticator implements Authenticator {
    private String errorMsg;
    private String digest;
    private String connectionID;

    public void reset() {
      digest = null;
      connectionID = null;
      errorMsg = null;
    }

    public String update(IMConnection conn, User usr, Object challenge) {
      Map<String,Object> directives = (Map<String,Object>)challenge;
      connectionID = conn.getHashString();
      String username = usr.getName();
      String host = conn.getHost();

      StringBuilder buf = new StringBuilder( 128 );
      buf.append( "username=\"" ).append( username ).append( "\"," );
      String realm;
      if (usr.getRealm() == null) {
        realm = "";
      } else {
        realm = usr.getRealm();
        buf.append( "realm=\"" ).append( realm ).append( "\"," );
      }
      String nc = "00000001";
      buf.append( "nc" ).append('=').append( nc ).append( ',' );
      String qop = "auth";

      StringBuilder asb = new StringBuilder( 128 );
      asb.append( "intermapper" ).append( '/' ).append( host );
      String digest_uri = asb.toString();
      buf.append( "digest-uri=\"" ).append( digest_uri ).append( "\"," );
      String nonce = (String)directives.get( "nonce" );

      buf.append( "nonce=\"" ).append( nonce ).append( "\"," );

      try {
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );

        if (md5 != null) {
          // salt for the cnonce: app name, addresses, user name, padding and time
          int numBytes = 0;
          String appName = AppInfo.getAppName();
          if (appName != null) {
            for (int i=0; i<appName.length(); i++) {
              md5.update( (byte)appName.charAt( i ) );
              ++numBytes;
            }
          }
          try {
            byte [] addy = InetAddress.getByName( host ).getAddress();
            md5.update( addy );
            numBytes += addy.length;
            addy = InetAddress.getLocalHost().getAddress();
            md5.update( addy );
            numBytes += addy.length;
          }
          catch (UnknownHostException uhe) {
            CDebug.warn( connectionID, "DIGEST-MD5: Exception when creating cnonce salt for '" + host + "':\n" + uhe.getMessage() );
            CDebug.warn( connectionID, "DIGEST-MD5: Trying alternative random cnonce salt." );
            Random rng = SocketFactory.getSecureRandom();
            if (rng == null)
              rng = new SecureRandom();
            byte [] bytes = new byte[ 16 ];
            rng.nextBytes( bytes );
            md5.update( bytes );
            numBytes += bytes.length;
          }
          if (username != null && username.length() > 0) {
            for (int i=0; i<username.length(); i++) {
              md5.update( (byte)username.charAt( i ) );
              ++numBytes;
            }
          }
          int padding = 56 - numBytes;
          for (int i=0; i<padding; i++)
            md5.update( (byte)i );
          long time = System.currentTimeMillis();
          md5.update( (byte)(time >>> 56 & 0xFF) );
          md5.update( (byte)(time >>> 48 & 0xFF) );
          md5.update( (byte)(time >>> 40 & 0xFF) );
          md5.update( (byte)(time >>> 32 & 0xFF) );
          md5.update( (byte)(time >>> 24 & 0xFF) );
          md5.update( (byte)(time >>> 16 & 0xFF) );
          md5.update( (byte)(time >>>  8 & 0xFF) );
          md5.update( (byte)(time >>>  0 & 0xFF) );

          String cnonce = CUtils.toHexString( md5.digest( md5.digest() ) );
          buf.append( "cnonce=\"" ).append( cnonce ).append( "\"," );


          md5.reset();
          byte colon = (byte)':';
          byte [] ss = usr.getSASLDigestMD5_SS();
          if (ss == null || ss.length == 0) {
            if (username != null && username.length() > 0)
              md5.update( username.getBytes( "UTF-8" ) );
            md5.update( colon );
            if (realm != null && realm.length() > 0)
              md5.update( realm.getBytes( "UTF-8" ) );
            md5.update( colon );
            String val = usr.getPass();
            if (val != null && val.length() > 0)
              md5.update( val.getBytes( "UTF-8" ) );
            ss = md5.digest();
            usr.setSASLDigestMD5_SS( ss );
          }
          md5.update( ss );
          md5.update( colon );
          byte [] nonceBytes = nonce.getBytes( "UTF-8" );
          md5.update( nonceBytes );
          md5.update( colon );
          byte [] cnonceBytes = cnonce.getBytes( "UTF-8" );
          md5.update( cnonceBytes );

          byte [] A1 = md5.digest();

          asb.setLength( 0 );
          String str = asb.append( "AUTHENTICATE" ).append( ':' ).append( digest_uri ).toString();
          byte [] A2 = md5.digest( str.getBytes( "UTF-8" ) );

          md5.reset();
          str = CUtils.toHexString( A1 ).toLowerCase();
          md5.update( str.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( nonceBytes );
          md5.update( colon );
          md5.update( nc.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( cnonceBytes );
          md5.update( colon );
          md5.update( qop.getBytes( "UTF-8" ) );
          md5.update( colon );
          str = CUtils.toHexString( A2 ).toLowerCase();
          md5.update( str.getBytes( "UTF-8" ) );

          buf.append( "response=" ).append( CUtils.toHexString( md5.digest() ).toLowerCase() );

          // expected server response (rspauth)
          md5.reset();
          asb.setLength( 0 );
          str = asb.append( ':' ).append( digest_uri ).toString();
          String authA2 = CUtils.toHexString( md5.digest( str.getBytes( "UTF-8" ) ) ).toLowerCase();
          md5.reset();
          str = CUtils.toHexString( A1 ).toLowerCase();
          md5.update( str.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( nonceBytes );
          md5.update( colon );
          md5.update( nc.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( cnonceBytes );
          md5.update( colon );
          md5.update( qop.getBytes( "UTF-8" ) );
          md5.update( colon );
          md5.update( authA2.getBytes( "UTF-8" ) );

          digest = CUtils.toHexString( md5.digest() ).toLowerCase();

        }
      }
      catch (NoSuchAlgorithmException uhoh) {
        String line1 = GUIResources.getText( "errors", "There is no MD5 security provider installed." );
        String line2 =  GUIResources.getText( "errors", "You will not be able to use MD5-based authentication." );
        errorMsg = line1 + '\n' + line2;
        CDebug.error( connectionID, errorMsg );
        CDebug.handleError( uhoh );
        return null;
      }
      catch( Throwable t ) {
        errorMsg = t.getLocalizedMessage();
        CDebug.error( connectionID, errorMsg, t );
        return null;
      }


      if (buf.charAt( buf.length() - 1 ) == ',')
	buf.setLength( buf.length() - 1 );

      return new String( buf );

    }

    public String getErrorMessage() { return errorMsg; }
    public String getUserName() { return null; }
    public boolean needsLogin() { return false; }
    public KaliEventListener getListener(KaliEventListener conn) {
      return new ServerAuthenticator( connectionID, digest, conn );
    }

  }

  private static class GSSAPIKrb5Authenticator
   extends Configuration
   implements Authenticator,
	      CallbackHandler,
	      PrivilegedAction<Object>
  {
    private static final String KRB5_NAME = "Kerberos v5";

    private String errorMsg;

    private String serviceName;
    private String kdc;
    private String realm;
    private String connectionID;

    private String userName;
    private String krbSecret;

    private Configuration oldConfiguration;
    private boolean needsLogin;
    private boolean useTicketCache = true;

    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      AppConfigurationEntry[] entries = null;
      if (oldConfiguration != null)
	entries = oldConfiguration.getAppConfigurationEntry( name );
      if (entries == null && KRB5_NAME.equals( name )) {
	Map<String,String> options = new HashMap<String,String>( 4 );
	String ticketCachePropValue = System.getProperty( "com.dalteren.krb5.useTicketCache", Boolean.toString(useTicketCache) );
	useTicketCache = Boolean.valueOf( ticketCachePropValue );
	options.put( "useTicketCache", ticketCachePropValue );
	options.put( "client", System.getProperty( "com.dalteren.krb5.client", "true" ) );
	options.put( "refreshKrb5Config", System.getProperty( "com.dalteren.krb5.refreshKrb5Config", "true" ) );
	if (System.getProperty( "com.dalteren.krb5.doNotPrompt", null ) != null)
	  options.put( "doNotPrompt", System.getProperty( "com.dalteren.krb5.doNotPrompt" ) );
	entries = new AppConfigurationEntry [] {
	  new AppConfigurationEntry(
	    "com.sun.security.auth.module.Krb5LoginModule",
	    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
	    options
	  )
	};
      }
      return entries;
    }

    public void refresh() { }

    public void reset() {
      krbSecret = null;
      userName = null;
      realm = null;
      kdc = null;
      serviceName = null;
      connectionID = null;
      errorMsg = null;
    }

    public String update(IMConnection conn, User usr, Object challenge) {
      boolean DEBUG = Boolean.getBoolean( "sun.security.krb5.debug" );
      String response = null;
      connectionID = conn.getHashString();

      krbSecret = usr.getPass();

      userName = usr.getName();

      Map<String,Object> directives = (Map<String,Object>)challenge;

      if (directives == null) {
        needsLogin = false;
        errorMsg = GUIResources.getText( "errors", "Kerberos configuration not conveyed from server." );
      }
      else {

        Object error = directives.remove( "LOGIN_ERROR" );
        if (error != null) {
          needsLogin = true;
          errorMsg = error.toString();
        }
        else {
          needsLogin = false;

          Object value;
          if (usr.getRealm() == null) {
            if ((value = directives.get( "realm" )) == null)
              value = "";
            else {
              List<String> realmList = (List<String>)value;
              Iterator<String> realmItr = realmList.iterator();
              for (value = null; realmItr.hasNext() && value == null; )
                value = realmItr.next();
              if (value == null)
                value = "";
            }
          } else {
            value = usr.getRealm();
          }
          realm = (String)value;

          value = directives.get( "kdc" );
          kdc = (String)value;

          if (false == Boolean.getBoolean( "com.dalteren.krb5.useConfFile" )) {
            if (DEBUG)
              System.out.println( "setting sys properties for kdc and realm." );
            System.setProperty( "java.security.krb5.realm", realm );
            System.setProperty( "java.security.krb5.kdc", kdc );
          }

          value = directives.get( "service" );
          serviceName = (String)value;

          if (DEBUG) {
            System.out.println( "realm = " + realm );
            System.out.println( "kdc = " + kdc );
            System.out.println( "service = " + serviceName );
          }


          value = null;

          try {
            oldConfiguration = Configuration.getConfiguration();
          }
          catch (SecurityException err) {
            oldConfiguration = null;
          }

          try {
            if (oldConfiguration == null)
              Configuration.setConfiguration( this );
            
            LoginContext lc = new LoginContext( KRB5_NAME, null, this, this );
            lc.login();
            Subject subj = lc.getSubject();
            if (subj != null) {
              needsLogin = false;
              KerberosPrincipal principal = getPrincipalForRealm( subj, realm );
              if (principal == null) {
                if (useTicketCache) {
                  Set<KerberosPrincipal> principals = subj.getPrincipals(KerberosPrincipal.class);
                  if (principals != null && !principals.isEmpty()) {
                    CDebug.error( connectionID, "No Kerberos ticket found in local cache for this realm.  Trying again without cache." );
                    useTicketCache = false;
                  }
                }
                subj = null;
                needsLogin = true;
              }
              else {
                String user = principal.getName();
                Matcher regex = Pattern.compile("(?i)(.*)@"+realm).matcher(user);
                if (regex.find())
                  userName = regex.group( 1 );
              }
            }
            
            if (subj != null) {
              if (DEBUG) {
                System.out.println( "subj: " + subj );
              }
              value = Subject.doAs( subj, this );
            }
            else {
              if (DEBUG) {
                System.out.println( "subj: <null>" );
              }
            }
            lc.logout();
          }
          catch (SecurityException se) {
            if (DEBUG)
              se.printStackTrace();
            String msg = se.getLocalizedMessage();
            if (msg == null)
              msg = se.toString();
            errorMsg = GUIResources.getText( "errors", "Kerberos authentication failed due to misconfiguration." )
                     + '\n' + msg;
            CDebug.error( connectionID, String.valueOf(se.getClass()) + " : " + errorMsg );
            return null;
          }
          catch (FailedLoginException failedLoginEx) {
            if (DEBUG)
              failedLoginEx.printStackTrace();
            errorMsg = GUIResources.getText( "errors", "Invalid Kerberos login." );
            CDebug.warn( connectionID, errorMsg + '\n' + failedLoginEx );
            needsLogin = true;
            return null;
          }
          catch (LoginException le) {
            String msg = le.getLocalizedMessage();
            if (msg == null)
              msg = le.toString();
            if (needsLogin) {
              if ((userName == null || userName.length() == 0) && krbSecret == null) {
                CDebug.warn( connectionID, "Exception during KRB5 login.  Try again with user input.\n"
                           + String.valueOf(le.getClass())
                           + "\t:\t" + msg
                           );
                errorMsg = null;
                return null;
              }
              int eol = msg.indexOf( '\n' );
              if (eol < 0)
                eol = msg.length();
              errorMsg = GUIResources.getText( "errors", "Kerberos authentication failed." )
                       + '\n'
                       + msg.substring( 0, eol );
              CDebug.warn( connectionID, errorMsg
                         + '\n'
                         + String.valueOf(le.getClass())
                         + "\t:\t"
                         + msg
                         );
              return null;
            } else {
              errorMsg = GUIResources.getText( "errors", "Kerberos authentication failed." )
                       + '\n' + msg;
              CDebug.error( connectionID, errorMsg );
              return null;
            }
          }
          finally {
            krbSecret = null;
            if (oldConfiguration == null)
              Configuration.setConfiguration( oldConfiguration );
          }

          if (value != null) {
            try {
              byte [] token = (byte [])value;
              StringBuilder output = new StringBuilder( token.length * 2 + 7 + 8 );

              output.append( "<crypt>" );
              output.append( Base64Util.encode( token ) );
              output.append( "</crypt>" );

              response = new String( output );
            }
            catch (Throwable t) {
              if (DEBUG)
                t.printStackTrace();
              errorMsg = t.getLocalizedMessage();
              CDebug.error( connectionID, errorMsg, t);
              response = null;
            }
          }
          else if (useTicketCache) {
            CDebug.error( connectionID, "Failed to log in with cached Kerberos ticket.  Trying again with user login." );
            useTicketCache = false;
            needsLogin = true;
          }
        }

      }

      return response;
    }

    public String getErrorMessage() { return errorMsg; }
    public String getUserName() { return userName; }
    public boolean needsLogin() { return needsLogin; }
    public KaliEventListener getListener(KaliEventListener conn) {
      return conn;
    }

    public Object run() {
      byte [] outToken;
      try {
        boolean DEBUG = Boolean.getBoolean( "sun.security.krb5.debug" );
        Oid krb5OID = new Oid("1.2.840.113554.1.2.2");
        Oid krb5NameOID = new Oid("1.2.840.113554.1.2.2.1");
        GSSManager manager = GSSManager.getInstance();
        GSSName service =
	    manager.createName(serviceName, krb5NameOID);
  
        Subject subj =
	    Subject.getSubject(AccessController.getContext());
        if (DEBUG) {
          System.out.println( "Successfully got subject: " + subj );
        }
        GSSContext secContext =
	    manager.createContext(service, krb5OID, null, GSSContext.DEFAULT_LIFETIME);

        byte [] inToken = new byte[0];
        outToken = secContext.initSecContext( inToken, 0, inToken.length );
        try {
          secContext.dispose();
        } catch (Throwable t) {
          if (DEBUG) {
            System.out.println( "Could not dispose() of GSSContext:" );
            t.printStackTrace();
          }
        }
      }
      catch (GSSException e) {
	String msg = e.getMessage();
	if (msg == null)
	  msg = e.toString();
	else {
	  String msgLC = msg.toLowerCase();
	  msg = e.getLocalizedMessage();
	  if (msgLC.contains( "no valid credentials provided" )) {
	    if (msgLC.contains( kdc )) {
	      msg = GUIResources.getText( "errors", "Could not connect to KDC: {0}." );
	      msg = MessageFormat.format( msg, kdc );
	    }
	    else if (msgLC.contains( "receive timed out" )) {
	      msg = GUIResources.getText( "errors", "KDC was unresponsive: {0}." );
	      msg = MessageFormat.format( msg, kdc );
	    }
	    else if (msgLC.contains( "server not found" )
		  || msgLC.contains( "unknown_server" ))
	    {
	      msg = GUIResources.getText( "errors", "Service not found: {0}." );
	      msg = MessageFormat.format( msg, serviceName );
	    }
	    else {
	      CDebug.error( connectionID, "For more Kerberos debugging information, set the following system property: sun.security.krb5.debug=true" );
	      StringBuilder msgBuff = new StringBuilder( msg.length() + 128 );
	      msgBuff.append( msg );
	      msgBuff.append( "\nServer: " ).append( serviceName );
	      msgBuff.append( "\nRealm: " ).append( realm );
	      msgBuff.append( "\nKDC: " ).append( kdc );
	      msgBuff.append( "\nMajor error code: " ).append( e.getMajor() ).append( ' ' ).append( e.getMajorString() );
	      msgBuff.append( "\nMinor error code: " ).append( e.getMinor() ).append( ' ' ).append( e.getMinorString() );
	      msgBuff.append( "\ncause: " ).append( e.getCause() );
	      msg = new String( msgBuff );
	    }
	  }
	}
	errorMsg = GUIResources.getText( "errors", "Invalid Kerberos configuration." )
		 + '\n' + msg;
	CDebug.error( connectionID, errorMsg, e );
	Throwable cause = e.getCause();
	if (cause != null)
	  CDebug.error( connectionID, "GSSException caused by: " + cause, cause );
	outToken = null;
      }
      return outToken;
    }

    public void handle( Callback [] callbacks )
     throws UnsupportedCallbackException
    {
      for (Callback callback : callbacks) {
	if (callback instanceof NameCallback) {
	  NameCallback cb = (NameCallback)callback;
	  cb.setName( userName );
	  needsLogin = true;
	}
	else if (callback instanceof PasswordCallback) {
	  PasswordCallback cb = (PasswordCallback)callback;
	  if (krbSecret != null) {
	    char [] passwd = new char [krbSecret.length()];
	    krbSecret.getChars( 0, passwd.length, passwd, 0 );
	    cb.setPassword( passwd );
	  }
	  needsLogin = true;
	}
	else {
	  CDebug.error( connectionID, "Unhandled Callback: " + callback );
	  throw new UnsupportedCallbackException( callback );
	}
      }
    }


    private static KerberosPrincipal getPrincipalForRealm(Subject subj, String realm) {
      KerberosPrincipal clientPrincipal = null;
      Set<KerberosPrincipal> principals = subj.getPrincipals(KerberosPrincipal.class);
      if (principals != null && !principals.isEmpty()) {
	for (Iterator<KerberosPrincipal> itr = principals.iterator(); itr.hasNext() && clientPrincipal == null;) {
	  KerberosPrincipal princ = itr.next();
	  if (realm.equals( princ.getRealm() ))
	    clientPrincipal = princ;
	}
      }
      return clientPrincipal;
    }
  }


}
