/*
 * Holds the app's feature switches, idle timeout and authentication method in one shared instance,
 * seeded from bundled resources when the class is first used. The constructor then turns off
 * account creation and password change when SessionManager reports a stored Basic authentication
 * method. Five of the policies can be written to the private preferences file named by
 * PREFS_SETTINGS with savePoliciesFromSettings, and loadPolicySettings reads them back over the
 * in-memory values. The other switches live only in memory and go back to their resource values in
 * a new process.
 */
package com.ixnonix.app.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.Extra;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton class to retrieve global configurations or settings. 
 */
public final class ApplicationManager {

	/**
	 * Name of the preferences file shared by savePoliciesFromSettings and loadPolicySettings.
	 */
	public static final String PREFS_SETTINGS = "MobileDeviceControlSettings";

	/**
	 * These five keys are the only values that are persisted; each is stored as a string, so
	 * loading parses it back to an int or boolean.
	 */
	public static final String PREF_IDLELOGOUTTIMER="IdleLogoutTimer";
	public static final String PREF_ALLOWLOCALCACHE="AllowLocalCache";
	public static final String PREF_ALLOWDELETEWORKSPACE="AllowVaultRemoval";
	public static final String PREF_ALLOWREMEMBERME="AllowRememberMe";
	public static final String PREF_ALLOWOPENWITH="AllowOpenWith";

	/**
	 * Created eagerly at class load. The field initializers read resources through
	 * IxnonixApplication's context and the constructor calls SessionManager, so both must be
	 * usable before this class is first touched.
	 */
	private static final ApplicationManager _mSettings = new ApplicationManager();
	/**
	 * Instance initializers run before the constructor body, so every switch below already holds
	 * its resource value when the Basic authentication override is applied.
	 */
	private Resources resources = IxnonixApplication.getContext().getResources();
	private boolean aTheftguard = resources.getBoolean(R.bool.allow_theftguard);
	private boolean aGoogleMaps = resources.getBoolean(R.bool.allow_googlemaps);
	private boolean aEmail2Folder = resources.getBoolean(R.bool.allow_email2folder);
	private boolean aWidget = resources.getBoolean(R.bool.allow_widget);
	private boolean aAccountInfo = resources.getBoolean(R.bool.allow_accountinfo);
	private boolean aCreateAccount = resources.getBoolean(R.bool.allow_createaccount);
	private boolean aChangePassword = resources.getBoolean(R.bool.allow_changepassword);
	private boolean aRememberMe = resources.getBoolean(R.bool.allow_rememberme);
	private boolean aCreateWorkspace = resources.getBoolean(R.bool.allow_createworkspace);
	private boolean aDeleteWorkspace = resources.getBoolean(R.bool.allow_deleteworkspace);
	private boolean aOpenWith = resources.getBoolean(R.bool.allow_openwith);
	private boolean aLocalCaching = resources.getBoolean(R.bool.allow_localcaching);
	private boolean aSelfSigned = resources.getBoolean(R.bool.allow_selfsigned);
	private int session_timeout_minutes = resources.getInteger(R.integer.timeout_minutes);
	/**
	 * valueOf needs the resource string to name an AuthenticationMethod constant exactly,
	 * including case; any other value throws IllegalArgumentException and class initialization
	 * fails.
	 */
	private AuthenticationMethod eAuthentication = AuthenticationMethod.valueOf(resources.getString(R.string.auth_method));

	private ApplicationManager(){
		// Do not allow create account and change password functionality for basic authentication.
		String authMethod = SessionManager.getInstance().getStoredAuthMethod();
		// getStoredAuthMethod falls back to the name of LoginActivity's Password method when
		// nothing is stored, so the override applies only after a value equal to
		// AuthenticationMethod.BasicAuthentication's string form has been saved.
		if(authMethod.equals(AuthenticationMethod.BasicAuthentication.toString())){
			this.setAllowCreateAccount(false);
			this.setAllowChangePassword(false);	
		}
		
	}


	/**
	 * Retrive ApplicationManager singleton instance.
	 * @return Application manager.
	 */
	public static ApplicationManager getInstance(){
		// The constructor is private and is only called by the static field, so this is the only
		// instance.
		return _mSettings; 
	}


	/**
	 * Overlays stored policy values onto the in-memory instance; a key that is absent keeps its
	 * current value, so calling this before anything is saved changes nothing.
	 */
	public void loadPolicySettings(){

		SharedPreferences prefPolicy = IxnonixApplication.getContext().getSharedPreferences(ApplicationManager.PREFS_SETTINGS, Context.MODE_PRIVATE);

		// getInstance() inside these methods is the same object as this.
		if(prefPolicy.contains(PREF_IDLELOGOUTTIMER)){
			// Values are read as strings because savePreferences writes every entry with
			// putString; a non-numeric timeout makes Integer.valueOf throw NumberFormatException.
			getInstance().setSessionTimeOutMinutes(Integer.valueOf(prefPolicy.getString(PREF_IDLELOGOUTTIMER, null)));
		}

		if( prefPolicy.contains(PREF_ALLOWLOCALCACHE)){
			// Boolean.valueOf gives true only for "true" in any letter case, so any other stored
			// text turns the policy off.
			getInstance().setAllowLocalCaching(Boolean.valueOf(prefPolicy.getString(PREF_ALLOWLOCALCACHE, null)));
		}
		if(prefPolicy.contains(PREF_ALLOWDELETEWORKSPACE)){
			getInstance().setAllowDeleteWorkspace(Boolean.valueOf(prefPolicy.getString(PREF_ALLOWDELETEWORKSPACE, null)));	
		}

		if(prefPolicy.contains(PREF_ALLOWREMEMBERME)){
			getInstance().setAllowRememberMe(Boolean.valueOf(prefPolicy.getString(PREF_ALLOWREMEMBERME, null)));
		}

		if(prefPolicy.contains(PREF_ALLOWOPENWITH)){
			getInstance().setAllowOpenWith(Boolean.valueOf(prefPolicy.getString(PREF_ALLOWOPENWITH, null)));
		}
	}

	/**
	 * Writes the current in-memory values of the five policy keys; for example, a 15-minute
	 * timeout is stored as "15" and the open-with switch as "true" or "false".
	 */
	public void savePoliciesFromSettings()
	{
		List <Extra> policyPref = new ArrayList<Extra>();
		policyPref.add(new Extra (PREF_IDLELOGOUTTIMER,Integer.toString(getInstance().getSessionTimoutMinutes())));
		policyPref.add(new Extra (PREF_ALLOWLOCALCACHE, Boolean.toString(getInstance().getAllowLocalCaching())));
		policyPref.add(new Extra (PREF_ALLOWDELETEWORKSPACE, Boolean.toString(getInstance().getAllowDeleteWorkspace())));
		policyPref.add(new Extra (PREF_ALLOWOPENWITH, Boolean.toString(getInstance().getAllowOpenWith())));
		policyPref.add(new Extra (PREF_ALLOWREMEMBERME, Boolean.toString(getInstance().getAllowRememberMe())));

		// None of these keys is "password", so savePreferences stores them unencrypted; matching
		// keys in the file are overwritten and other keys are left in place.
		SessionManager.getInstance().savePreferences(ApplicationManager.PREFS_SETTINGS, policyPref);
	}



	public boolean getAllowTheftguard() { return this.aTheftguard; }

	public boolean getAllowGoogleMaps()
	{
		return this.aGoogleMaps;
	}

	public boolean getAllowEmail2Folder()
	{
		return this.aEmail2Folder;
	}

	public boolean getAllowWidget() { return this.aWidget; }

	public boolean getAllowAccountInfo() { return this.aAccountInfo; }

	public boolean getAllowCreateAccount() { return this.aCreateAccount; }

	public boolean getAllowChangePassword() { return this.aChangePassword; }

	public boolean getAllowRememberMe() { return this.aRememberMe; }

	public boolean getAllowCreateWorkspace() { return this.aCreateWorkspace; }

	public boolean getAllowDeleteWorkspace() { return this.aDeleteWorkspace; }

	public boolean getAllowOpenWith() { return this.aOpenWith; }

	public boolean getAllowLocalCaching() { return this.aLocalCaching; }

	public boolean getAllowSelfSigned() { return this.aSelfSigned; }

	public int getSessionTimoutMinutes() { return this.session_timeout_minutes; }

	public AuthenticationMethod getAuthenticationMethod() {return this.eAuthentication;}


	/**
	 * Static and independent of the instance; reads versionName from the installed package and
	 * throws NameNotFoundException if the package lookup fails.
	 */
	public static String getVersion() throws PackageManager.NameNotFoundException {
		return IxnonixApplication.getContext().getPackageManager()
				.getPackageInfo(IxnonixApplication.getContext().getPackageName(), 0).versionName;
	}


	/**
	 * Setters change only the in-memory instance; only the five policy values reach storage, and
	 * only when savePoliciesFromSettings is called.
	 */
	public void setAllowTheftguard(boolean allowTheftguard)
	{ this.aTheftguard = allowTheftguard; }
	
	public void setAllowEmail2Folder(boolean allowEmail2Folder)
	{ this.aEmail2Folder = allowEmail2Folder; }

	public void setAllowWidget(boolean allowWidget)
	{ this.aWidget = allowWidget; }

	public void setAllowAccountInfo(boolean allowAccountInfo)
	{ this.aAccountInfo = allowAccountInfo; }

	public void setAllowCreateAccount(boolean allowCreateAccount)
	{ this.aCreateAccount = allowCreateAccount; }

	public void setAllowChangePassword(boolean allowChangePassword)
	{ this.aChangePassword = allowChangePassword; }

	public void setAllowRememberMe(boolean allowRememberMe)
	{ this.aRememberMe = allowRememberMe; }

	public void setAllowCreateWorkspace(boolean allowCreateWorkspace)
	{ this.aCreateWorkspace = allowCreateWorkspace; }

	public void setAllowDeleteWorkspace(boolean allowDeleteWorkspace)
	{ this.aDeleteWorkspace = allowDeleteWorkspace; }

	public void setAllowOpenWith(boolean allowOpenWith)
	{ this.aOpenWith = allowOpenWith; }

	public void setAllowLocalCaching(boolean allowLocalCaching)
	{ this.aLocalCaching = allowLocalCaching; }

	public void setAllowSelfSigned(boolean allowSelfSigned)
	{ this.aSelfSigned = allowSelfSigned; }	

	public void setSessionTimeOutMinutes(int sessionTimeOutMinutes)
	{ this.session_timeout_minutes = sessionTimeOutMinutes; }
}
