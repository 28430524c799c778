/*
 * Keeps login and session state in two private preference files: one for logon details remembered
 * for later and one for the current session's token, connection status and user details. A lazily
 * created shared instance sets up a CkCrypt2 cipher in the static crypt field. That cipher
 * encrypts any entry named password on save and decrypts stored passwords on read, depending on
 * the running app version. restartSession reads the stored credentials and logs on again through
 * SAMLConnector or APIController, depending on the stored method. On success it downloads a
 * certificate, saves the new token and marks the connection online.
 */
package com.ixnonix.app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elvatra.CkCrypt2;
import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.activities.LoginActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.saml.ILogonCallback;
import com.ixnonix.app.api.saml.SAMLConnector;
import com.ixnonix.app.crypto.Encryption;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.LocalAuthHelper;
import com.ixnonix.app.utils.VersionUtil;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class SessionManager 
{
	/**
	 * Volatile, with getInstance synchronized, so every thread sees the single instance once it
	 * has been created.
	 */
	private static volatile SessionManager _session = null;
	private boolean activeDashboard = false;
	/**
	 * Used both as the password for the PBE key spec and as the hex-encoded key for the cipher.
	 */
	private String secret ="YOUR_CREDENTIALS_KEY";
	private static final String KEY_ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";

	/**
	 * Public and static, and assigned in the constructor; getInstance creates only one
	 * SessionManager, so it is set once unless key setup fails.
	 */
	public static volatile CkCrypt2 crypt;
	
	/**
	 * Values stored under PREF_CONNECTED; CONNECTION_UNKNOWN is also what is read back when
	 * nothing is stored.
	 */
	public static final int CONNECTION_UNKNOWN = 0; 
	public static final int CONNECTION_ONLINE = 1;
	public static final int CONNECTION_OFFLINE = 2; 

	/**
	 * PREFS_LOGON holds values remembered for logging on again, and PREFS_SESSION holds the
	 * current session's values; keys such as PREF_EMAIL and PREF_PASSWORD are used in both files.
	 */
	public static final String PREFS_LOGON = "LOGON";
	public static final String PREFS_SESSION = "SESSION";
	public static final String PREF_EMAIL="email";
	public static final String PREF_USERNAME="username";
	public static final String PREF_PASSWORD="password";
	public static final String PREF_SERVER="server";
	public static final String PREF_TRAIL="trail";
	public static final String PREF_TOKEN="token";
	public static final String PREF_FNAME="firstname";
	public static final String PREF_LNAME="lastname";
	public static final String PREF_CONNECTED="connected";
	public static final String PREF_LANGUAGE="language";
	public static final String PREF_BRAND="brandid";
	public static final String PREF_AUTHMETHOD="authmethod";


	/**
	 * Class constructor.
	 */
	private SessionManager () {
		// If either exception is thrown, only the stack trace is printed and crypt keeps its
		// previous value, which is null on first construction.
		try {
			crypt = getCredentialsCrypter();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
	}
	
	
	private CkCrypt2 getCredentialsCrypter() throws NoSuchAlgorithmException, InvalidKeySpecException {
		PBEKeySpec pbeKeySpec = new PBEKeySpec(secret.toCharArray());
        
        // Throws NoSuchAlgorithmException when no provider offers this algorithm; the constructor
        // catches it.
        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(KEY_ALGORITHM);
        keyFac.generateSecret(pbeKeySpec);
        
        CkCrypt2 cipher = Encryption.getCkCrypt();
        // The cipher's key is set from secret, read with the "hex" encoding.
        cipher.SetEncodedKey(secret,"hex");
        
        return cipher;
	}

	/**
	 * Retrieve current session singleton instance. 
	 * @return Session manager.
	 */
	public static synchronized SessionManager getInstance() 
	{
		if (_session == null) 
		{
			_session = new SessionManager(); 
		}
		return _session;
	}

	/**
	 * @param isActive Indicate the new status of the Activity.
	 */
	public void setActiveDashboard(boolean isActive)
	{ 
		// Held only in memory, so it reads false again in a new process until it is set.
		this.activeDashboard = isActive;
	}

	/**
	 * @return Detect if application is at the foreground.
	 */
	public boolean isDashboardActive()		
	{
		return this.activeDashboard;
	}

	/**
	 * Save user-interface information.
	 * @param title Name of the shared preferences set to be created.
	 * @param pref Set of preferences to be saved.
	 */
	public void savePreferences(String title, List <Extra> pref)
	{
		// The editor is not cleared, so keys already in the file and absent from pref keep their
		// values.
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(title, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		//Set preferences; passwords are stored encrypted.
		for (Extra extra : pref) 
		{
			
			// The literal equals PREF_PASSWORD, so a password is encrypted with crypt in whichever
			// file title names; every other value is stored as given.
			if(extra.getName().equals("password")){
				String password = extra.getValue();
				String encpwd = crypt.encryptStringENC(password.toString());
				editor.putString(extra.getName(),encpwd);
			}else{
				editor.putString(extra.getName(), extra.getValue());
			}
		}
		// commit writes synchronously, so the values are on disk before this method returns.
		editor.commit();
	}

	/**
	 * Remove user-interface information.
	 * @param title Name of the shared preferences set to be cleared.
	 */
	public void clearLogonPreferences(String title)
	{
		// Empties whichever preferences file title names, removing every key in it.
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(title, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		

	}




	/**
	 * Modify connection status to keep track of server-available. 0 unknown; 1 online; 2 offline.
	 * @param connectionStatus Status of the connection.
	 */
	public void setConnectionStatus(int connectionStatus) 
	{ 
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_CONNECTED, connectionStatus);
		editor.commit();	
	}

	/**
	 * Retrieve the current connection status.
	 * @return Connection status.
	 */
	public int getConnectionStatus() 
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		// Gives CONNECTION_UNKNOWN (0) when no status has been saved yet.
		return settings.getInt(PREF_CONNECTED, CONNECTION_UNKNOWN);
	}


	/**
	 * Retrieve session key that will be used during the requests.
	 * @return Session key.
	 */
	public String getSessionToken() 
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		// Null until a token is saved; after invalidateSession it returns the overwriting value,
		// not null.
		return settings.getString(PREF_TOKEN, null);
	}
	
	public String getSessionEmail() 
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		return settings.getString(PREF_EMAIL, null);
	}
	
	public String getSessionUsername()
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		return settings.getString(PREF_USERNAME, null);
	}
	
	public String getSessionPassword()
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		String password = settings.getString(PREF_PASSWORD, null);
		
		try {
			if (VersionUtil.versionCompare(VersionUtil.getApplicationVersion(), "5.6.6.16") >= 0)
			{
				password = crypt.decryptStringENC(password); 
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
		}
		return password;
	}

	/**
	 * Retrieve the stored logon email.
	 * @return Stored email.
	 */
	public String getStoredEmail() 
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_LOGON, Context.MODE_PRIVATE);
		return settings.getString(PREF_EMAIL, null);
	}
	
	public String getStoredPassword()
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_LOGON, Context.MODE_PRIVATE);
		String password = settings.getString(PREF_PASSWORD, null);
		
		try {
			// Same version-gated decryption as getSessionPassword, applied to the logon file.
			if (VersionUtil.versionCompare(VersionUtil.getApplicationVersion(), "5.6.6.16") >= 0)
			{
				password = crypt.decryptStringENC(password); 
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			
		}
		return password;
	}
	
	public boolean getSessionTrial() 
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		// Stored as a string; Boolean.parseBoolean gives false for a missing key (null) and for
		// any text other than "true" in any letter case.
		boolean trial = Boolean.parseBoolean(settings.getString(PREF_TRAIL, null));
		return trial;
	}
	
	public String getSessionFirstName() 
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		return settings.getString(PREF_FNAME, null);
	}
	
	public String getSessionLastName() 
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		return settings.getString(PREF_LNAME, null);
	}
	
	public String getStoredAuthMethod()
	{
		SharedPreferences pref = IxnonixApplication.getContext().getSharedPreferences(SessionManager.PREFS_LOGON, Context.MODE_PRIVATE);
		// Returns the stored method's name, or the name of LoginActivity.AuthMethod.Password when
		// none is stored, so callers can pass the result to valueOf.
		return (pref.getString(PREF_AUTHMETHOD, null) != null)? pref.getString(SessionManager.PREF_AUTHMETHOD,null) : LoginActivity.AuthMethod.Password.toString();
	}

	public String getStoredUsername() 
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_LOGON, Context.MODE_PRIVATE);
		return settings.getString(PREF_USERNAME, null);
	}
	
	public String getStoredServer() 
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_LOGON, Context.MODE_PRIVATE);
		return settings.getString(PREF_SERVER, null);
	}

	/**
	 * Invalidate the session by overwriting the stored token.
	 */
	public void invalidateSession()
	{
		SharedPreferences settings = IxnonixApplication.getContext().getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();		
		// The token is overwritten rather than removed, so getSessionToken afterwards returns this
		// fixed string instead of null.
		editor.putString(PREF_TOKEN,"00000000000000");
		editor.commit();	
	}

	/**
	 * Restart session by using stored credentials.
	 * @return Request status.
	 */
	public int restartSession()
	{
		// Stays 0 when stored credentials are missing or empty or when no response arrives;
		// otherwise the response's status is returned as it is.
		int status = 0;
		String email = getStoredEmail();
		String password = getStoredPassword();

		//Check conditions.
		LoginActivity.AuthMethod authMethod = LoginActivity.AuthMethod.valueOf(getStoredAuthMethod());
		// A one-element array lets the anonymous callback below set the response, since a local
		// variable captured by an inner class cannot be reassigned.
		LogonResponse[] response = new LogonResponse[1];
		//Only log on again when stored credentials are present.
		if(email != null && password != null && !email.isEmpty() && !password.isEmpty())
		{
			// Only SAML uses the stored username; every other method goes through APIController
			// with the email and password.
			if(authMethod.equals(LoginActivity.AuthMethod.SAML))

			{
				String username = getStoredUsername();

				SAMLConnector samlConnector = new SAMLConnector();
				// The connector is synchronous: the callback has fired when Logon returns. After
				// onLogonFailedSAML response[0] stays null, and the status stays 0.
				samlConnector.Logon(email, username, password, new ILogonCallback(){ 

					@Override
					public void onLogonResponseSAML(LogonResponse resp) {
						response[0] = resp;

					}

					@Override
					public void onLogonFailedSAML(String errorMessage) {
						Log.d("Error", errorMessage);
					}

				});
			}
			else
			{
				response[0] = APIController.Logon(email, password);
			}

			// If APIController.Logon returns null, status also stays 0.
			if (response[0] != null)
				status = response[0].getStatus();

			//Check response status.
			if(status == 1)
			{
				//Download certificate.
				LocalAuthHelper.downloadCertificate(email, response[0].getToken(), 
						IxnonixApplication.getContext());

				//Save Session.
				List <Extra> sessionPref = new ArrayList<Extra>();
				// Status 1 counts as success. The certificate is downloaded first, then only the
				// token is written to the session file, leaving other session keys as they were,
				// and finally the connection is marked online.
				sessionPref.add(new Extra (SessionManager.PREF_TOKEN,(response[0].getToken())));	
				SessionManager.getInstance().savePreferences(SessionManager.PREFS_SESSION, sessionPref);

				//Set connection online.
				SessionManager.getInstance().setConnectionStatus(SessionManager.CONNECTION_ONLINE);
			}
		}	
		return status;
	}

}
