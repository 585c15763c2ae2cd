/*
 * Keeps login session and push registration data in a private shared preferences file, behind a
 * singleton created on first use from the application context. One editor, made in the
 * constructor, is shared by every write, and each writing method ends with a commit.
 * createLoginSession fills the keys from a login response, getSavedUserLoginDto turns the stored
 * username and password token back into a login request, and logoutUser clears most of the keys.
 * The stored authorization token doubles as the session ID that the request interceptor sends as a
 * cookie.
 */
package com.veldevex.androidapp.util.os;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.MobilePlatform;
import com.veldevex.androidapp.components.application.VeldevexApplication;

import de.akquinet.android.androlog.Log;

import java.util.List;
import java.util.TimeZone;

public class SessionManager {
    // Shared Preferences reference
    private SharedPreferences pref;

    // Editor reference for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private final Context context;

    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Singleton instance
    private static SessionManager self;

    // user ID
    private int userId;

    public SessionManager(Context context) {
        this.pref = context.getSharedPreferences("SESSION_MANAGER_PREFERENCE_NAME", PRIVATE_MODE);
        this.editor = pref.edit();
        this.context = context;
    }

    public static SessionManager getInstance() {
        // The context is fetched on every call but used only the first time; later calls return
        // the existing instance.
        Context context = VeldevexApplication.getContext();

        if (self == null) {
            self = new SessionManager(context);
        }
        return self;
    }

    public void savePushString(String pushString) {
        Log.e("save push string to session manager : " + pushString);
        editor.putString("SESSION_MANAGER_KEY_GCM_REGISTRATION_ID", pushString);
        // The current version code is stored with the registration ID, so getClientAppVersion
        // tells which build saved it.
        editor.putInt("SESSION_MANAGER_KEY_CLIENT_APP_VERSION", getAppVersion(context));
        editor.commit();
    }

    public String getPushString() {
        return pref.getString("SESSION_MANAGER_KEY_GCM_REGISTRATION_ID", null);
    }

    public int getClientAppVersion() {
        // Returns 0 until a push string has been saved.
        return pref.getInt("SESSION_MANAGER_KEY_CLIENT_APP_VERSION", 0);
    }

    /**
     * Create login session
     */
    public void createLoginSession(LoginSuccessDto loginSuccessDto) {
        // Storing login value as TRUE
        editor.putBoolean("SESSION_MANAGER_KEY_IS_LOGIN", true);

        // Storing party id in pref
        this.userId = loginSuccessDto.getPartyId();
        // The userId field holds the party ID. It is written both as a string under the party key
        // and as an int under the user key. getUserId reads the int preference, not this field.
        String id = String.valueOf(userId);

        editor.putString("SESSION_MANAGER_KEY_PARTY_ID", id);
        Log.d("SESSION_MANAGER_KEY_PARTY_ID", id);

        editor.putInt("SESSION_MANAGER_KEY_USER_ID", userId);
        Log.d("SESSION_MANAGER_KEY_USER_ID", id);

        id = String.valueOf(loginSuccessDto.getEmployerId());
        editor.putString("SESSION_MANAGER_KEY_EMPLOYEE_ID", id);
        Log.d("SESSION_MANAGER_KEY_EMPLOYEE_ID", id);

        // getSavedUserLoginDto later sends this token back for re-login, flagged as already
        // hashed.
        editor.putString("SESSION_MANAGER_KEY_PASSWORD_TOKEN", loginSuccessDto.getPasswordToken());

        editor.putString("SESSION_MANAGER_KEY_USERNAME", loginSuccessDto.getUsername());
        Log.d("SESSION_MANAGER_KEY_USERNAME", loginSuccessDto.getUsername());

        editor.putString("SESSION_MANAGER_KEY_SERVER_NAME", loginSuccessDto.getServerName());
        Log.d("SESSION_MANAGER_KEY_SERVER_NAME", loginSuccessDto.getServerName());

        editor.putString("SESSION_MANAGER_KEY_APP_VERSION", loginSuccessDto.getAppVersion());
        Log.d("SESSION_MANAGER_KEY_APP_VERSION", loginSuccessDto.getAppVersion());

        editor.putString("SESSION_MANAGER_KEY_FIRSTNAME", loginSuccessDto.getFirstName());
        Log.d("SESSION_MANAGER_KEY_FIRSTNAME", loginSuccessDto.getFirstName());

        editor.putString("SESSION_MANAGER_KEY_LASTNAME", loginSuccessDto.getLastName());
        Log.d("SESSION_MANAGER_KEY_LASTNAME", loginSuccessDto.getLastName());

        // getSessionId reads this key and setSessionId overwrites it.
        editor.putString("SESSION_MANAGER_KEY_AUTHORIZATION_TOKEN", loginSuccessDto.getAuthorizationToken());

        Joiner joiner = Joiner.on(":");
        // Permissions are joined with colons, so [read, write] becomes read:write. getPermissions
        // reverses this, which means a permission that itself contains a colon comes back as two
        // entries.
        String[] permissionArray = loginSuccessDto.getPermissions().toArray(new String[0]);
        String perms = joiner.join(permissionArray);
        Log.d("SESSION_MANAGER_KEY_PERMISSIONS", perms);
        editor.putString("SESSION_MANAGER_KEY_PERMISSIONS", perms);

        // commit changes
        editor.commit();
    }

    /**
     * @return LoginDto with user details
     */
    public LoginDto getSavedUserLoginDto() {
        LoginDto loginDto = new LoginDto();
        // Missing values become empty strings, so after logout this builds a request with an empty
        // username and token.
        loginDto.setUsername(pref.getString("SESSION_MANAGER_KEY_USERNAME", ""));
        loginDto.setPasswordToken(pref.getString("SESSION_MANAGER_KEY_PASSWORD_TOKEN", ""));
        loginDto.setPlatform(MobilePlatform.android);
        // Marked as hashed, unlike createLoginDto, which sends the caller's token with the flag
        // false.
        loginDto.setHashedPassword(true);
        // The device ID and API level come from DeviceUtils, which may look them up and cache them
        // on first use.
        loginDto.setDeviceId(DeviceUtils.getDeviceId(context));
        loginDto.setOsVersion(String.valueOf(DeviceUtils.getOsVersion(context)));
        String pushString = pref.getString("SESSION_MANAGER_KEY_GCM_REGISTRATION_ID", "");
        Log.d("login in using push string:"+pushString);
        loginDto.setPushString(pushString);
        loginDto.setTimeZone(getTimeZone());

        return loginDto;

    }

    /**
     * @return LoginDto with user and password details
     */
    public LoginDto createLoginDto(String username, String passwordToken) {
        LoginDto loginDto = new LoginDto();
        loginDto.setUsername(username);
        loginDto.setPasswordToken(passwordToken);
        loginDto.setPlatform(MobilePlatform.android);
        loginDto.setHashedPassword(false);
        // Sends fixed strings for the device ID and OS version, unlike the looked-up values in
        // getSavedUserLoginDto.
        loginDto.setDeviceId("device_id");
        loginDto.setOsVersion("Android");
        // This is null when no push string is stored, where getSavedUserLoginDto uses an empty
        // string instead.
        loginDto.setPushString(getPushString());
        loginDto.setTimeZone(getTimeZone());
        return loginDto;
    }

    /**
     * Clear session details
     */
    public void logoutUser() {
        // Clearing session data from Shared Preferences
        editor.putBoolean("SESSION_MANAGER_KEY_IS_LOGIN", false);
        // Three values survive logout: the int user ID, the push registration ID and the client
        // app version.
        editor.remove("SESSION_MANAGER_KEY_PARTY_ID");
        editor.remove("SESSION_MANAGER_KEY_EMPLOYEE_ID");
        editor.remove("SESSION_MANAGER_KEY_PASSWORD_TOKEN");
        editor.remove("SESSION_MANAGER_KEY_USERNAME");
        editor.remove("SESSION_MANAGER_KEY_SERVER_NAME");
        editor.remove("SESSION_MANAGER_KEY_APP_VERSION");
        editor.remove("SESSION_MANAGER_KEY_DISPLAY_NAME");
        editor.remove("SESSION_MANAGER_KEY_FIRSTNAME");
        editor.remove("SESSION_MANAGER_KEY_LASTNAME");
        editor.remove("SESSION_MANAGER_KEY_AUTHORIZATION_TOKEN");
        editor.remove("SESSION_MANAGER_KEY_FACILITY_ID");
        editor.remove("SESSION_MANAGER_KEY_SUBSCRIPTION_ID");
        editor.remove("SESSION_MANAGER_KEY_PERMISSIONS");
        editor.remove("SESSION_MANAGER_KEY_TRIAL_DAYS_LEFT");

        // commit changes
        editor.commit();
    }

    /**
     * Quick check for login
     * **/
    // Get Login State
    public boolean isLoggedIn() {
        return pref.getBoolean("SESSION_MANAGER_KEY_IS_LOGIN", false);
    }

    public List<String> getPermissions() {

        List<String> permissions;
        String perms = pref.getString("SESSION_MANAGER_KEY_PERMISSIONS", null);
        if (perms != null) {
            // Splits on colons, trims each part and drops empty parts, so " a::b " gives [a, b].
            Splitter splitter = Splitter.on(':').trimResults().omitEmptyStrings();
            Iterable<String> iterable = splitter.split(perms);
            // A stored list comes back immutable, while the no-permissions case returns a new
            // mutable list, so callers must not rely on adding to the result.
            permissions = ImmutableList.copyOf(iterable);
        } else {
            permissions = Lists.newArrayList();
        }

        return permissions;
    }

    /**
     * Format: Veldevex/<versionCode> (Android <model>/<manufacturer> <product>; API <os>). If the
     * package lookup fails, the version part reads EXCEPTION.
     */
    public String getUserAgent() {
        // This API level comes from the application object, not from DeviceUtils.getOsVersion,
        // which login requests use.
        String osVersion = String.valueOf(VeldevexApplication.getContext().getOsVersion());

        StringBuilder sb = new StringBuilder();
        sb.append("Veldevex");
        sb.append("/");
        // Any exception from the package lookup is caught, so a header is always built. With
        // versionCode 12 on API 25, the start reads Veldevex/12 and the end reads API 25).
        try {
            String version = String.valueOf(VeldevexApplication.getContext().getPackageManager()
                    .getPackageInfo(VeldevexApplication.getContext().getPackageName(), 0).versionCode);
            sb.append(version);
        } catch (Exception e) {
            sb.append("EXCEPTION");
        }
        sb.append(" (Android ");
        sb.append(Build.MODEL);
        sb.append("/");
        sb.append(Build.MANUFACTURER);
        sb.append(" ");
        sb.append(Build.PRODUCT);
        sb.append("; ");
        sb.append("API ");
        sb.append(osVersion);
        sb.append(")");
        return sb.toString();
    }

    public String getTimeZone() {
        String tz = "";
        TimeZone timeZone = TimeZone.getDefault();
        if (timeZone != null) {
            tz = timeZone.getID();
        }

        return tz;

    }

    public Optional<String> getSessionId() {
        // Absent before the first login and after logout, which lets the request interceptor skip
        // the cookie.
        return Optional.fromNullable(pref.getString("SESSION_MANAGER_KEY_AUTHORIZATION_TOKEN", null));
    }

    public void setSessionId(String token) {
        // Replaces the token from createLoginSession without changing the login flag.
        editor.putString("SESSION_MANAGER_KEY_AUTHORIZATION_TOKEN", token);
        editor.commit();
    }

    public int getUserId() {
        // Returns 0 until the first login; logout leaves the stored value in place.
        return pref.getInt("SESSION_MANAGER_KEY_USER_ID", 0);
    }

    public String getUsername() {
        return pref.getString("SESSION_MANAGER_KEY_USERNAME", "");
    }

    public String getFullname() {
        // A missing part reads as empty, so with neither name stored the result is a single space.
        return pref.getString("SESSION_MANAGER_KEY_FIRSTNAME", "") + " "
                + pref.getString("SESSION_MANAGER_KEY_LASTNAME", "");
    }

    public void setFullname(String firstName, String lastName) {
        editor.putString("SESSION_MANAGER_KEY_FIRSTNAME", firstName);
        editor.putString("SESSION_MANAGER_KEY_LASTNAME", lastName);
        editor.commit();
    }

    public Optional<String> partyId() {
        // Reads the string copy of the party ID, which logout removes, unlike the int that
        // getUserId reads.
        return Optional.fromNullable(pref.getString("SESSION_MANAGER_KEY_PARTY_ID", null));
    }

    /**
     * A missing package becomes an unchecked RuntimeException, which savePushString does not
     * catch.
     */
    public int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
