/*
 * Logs an app user in against a web service and keeps the result on the device. The authenticator
 * builds a GET URL from the bundle id, user name and stored password, lets Jackson map the JSON
 * reply into a credentials object, and marks that object authenticated when its status equals OK.
 * AppUserCredentials can save itself as JSON in private shared preferences and restore itself from
 * there. UserCredentials passes every password through StringUtils.MD5Encode before keeping it, so
 * the sent and stored passwords are the encoded values.
 */
package it.quariza.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import it.quariza.services.Parameters;
import it.quariza.treenewsstand.utils.JSONUtils;
import it.quariza.treenewsstand.utils.StringUtils;
import it.quariza.utils.DLog;
import it.quariza.utils.UtilsApplication;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseAppSecurity {
	
	private static final String TAG = "BaseAppSecurity";

	public static class AppUserAuthenticator implements
			Security.Authenticator<AppUserCredentials> {

		private Context context;
		public final static String URL_COMPONENT_FOR_AUTHENTICATION = "getissues.php?bundleID=%s&platform=%s";

		public AppUserAuthenticator(Context context) {
			this.context = context;
		}

		/**
		 * Only the user name is URI-encoded; the bundle id and password go into the path and query
		 * as given, and the password here is the value already passed through MD5Encode.
		 */
		URL getUrl(String bundleId, String user, String password) throws MalformedURLException {
			String baseUrl = Parameters.getPXBWSURL(context) +"/api/user/%s/%s?password=%s";
			
			String completeUrl = String.format(baseUrl, bundleId, Uri.encode(user),
					password);
			return new URL(completeUrl);
		}

		@Override
		public Security.Credentials authenticate(AppUserCredentials userCredentials) {
			AppUserCredentials credentials = userCredentials;
			boolean authenticated = false;
			// Unknown JSON properties are ignored, so extra fields in the reply don't make the
			// mapping fail.
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {

				URL url = getUrl(
						UtilsApplication.getBundleId(context),
						credentials.getUser(), credentials.getPassword());
				// Jackson builds the reply through the @JsonCreator constructor, which passes the
				// reply's password through MD5Encode again, and then fills the other fields
				// through the setters below.
				AppUserCredentialsImpl impl = mapper.readValue(url,
						AppUserCredentialsImpl.class);
				credentials = impl;
				// Only a status equal to OK counts as a login; because status defaults to OK, a
				// reply without a status field also counts as authenticated.
				authenticated = (impl.getStatus() == AppUserCredentials.OK);
				impl.setAuthenticated(authenticated);
			} catch (JsonParseException e) {
				DLog.e(TAG,e.getMessage());
				e.printStackTrace();
			} catch (JsonMappingException e) {
				DLog.e(TAG,e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				DLog.e(TAG,e.getMessage());
				e.printStackTrace();
			}
			return credentials;
		}

		/**
		 * Adds the setters Jackson needs to fill the protected fields, which the public class
		 * exposes only through getters.
		 */
		private static class AppUserCredentialsImpl extends AppUserCredentials {
			@JsonCreator
			public AppUserCredentialsImpl(
					@JsonProperty("username") String user,
					@JsonProperty("password") String password) {
				super(user, password);
			}

			public void setSurname(String surname) {
				this.surname = surname;
			}

			public void setName(String name) {
				this.name = name;
			}

			public void setUsername(String username) {
				this.username = username;
			}

			/**
			 * The reply's disabled value is converted by a custom deserializer instead of being
			 * read as a plain JSON boolean.
			 */
			@JsonDeserialize(using = JSONUtils.BoolToStringZeroOneDeserializer.class)
			public void setDisabled(boolean disabled) {
				this.disabled = disabled;
			}

			public void setLevelid(String levelid) {
				this.levelid = levelid;
			}

			public void setGroupid(String groupid) {
				this.groupid = groupid;
			}

			public void setPermission(String permission) {
				this.permission = permission;
			}

			public void setStatus(int status) {
				this.status = status;
			}

			public void setMessage(String message) {
				this.message = message;
			}

			public void setAuthenticated(boolean authenticated) {
				this.authenticated = authenticated;
			}
			
		}

	}

	public static class AppUserCredentials extends UserCredentials implements
			Serializable {

		private static final long serialVersionUID = -5376914764217947969L;

		protected String surname;
		protected String name;
		protected String username;
		protected boolean disabled;
		protected boolean authenticated = false;
		protected String levelid;
		protected String groupid;
		/**
		 * These defaults stay in place whenever the reply leaves the matching field out.
		 */
		protected String permission = NOPERMISSION;
		protected String message;
		protected int status = OK;
		private static final String NOPERMISSION = "NOPERMISSION";
		private static final String NOBODY = "NOBODY";
		private static final String NOPASSWORD = "NOPASSWORD";
		static final int OK = 0x39; // in decimale 57
		private final static String PREFERENCES_FILE = "security.pref";
		private final static String STORAGE_KEY = "it.quariza.security.credentials";



		/**
		 * Serializes through the public getters, so the stored JSON carries the encoded password;
		 * on any failure the error is only logged and nothing is written.
		 */
		public static void save(Context ctx, AppUserCredentials cred) {
			
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			
			try {
					String jsonSerialized = mapper.writeValueAsString(cred);
					SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFERENCES_FILE,
							0).edit();
					editor.putString(STORAGE_KEY, jsonSerialized);
					// commit writes synchronously, so the value is on disk before save returns.
					editor.commit();
			
			} catch (Exception e) {
				DLog.d("AppUserCredentials", "Error saving Credentials"); 
			}
			
		}
		
		/**
		 * Falls back to a default NOBODY credential when nothing is stored or the stored JSON
		 * can't be read.
		 */
		public static AppUserCredentials restore(Context ctx) {
			
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			AppUserCredentials deserialized;
			String serialized = ctx.getSharedPreferences(PREFERENCES_FILE, 0)
					.getString(STORAGE_KEY, null);
			try {
				// The creator would pass the stored, already encoded password through MD5Encode a
				// second time, so the raw stored value is read from the JSON tree and written
				// straight into the private field afterwards.
				deserialized = mapper.readValue(serialized,
						AppUserCredentials.class);
				((UserCredentials) deserialized).password = mapper.readTree(serialized)
						.path("password").textValue();
	
			} catch (Exception e) {
				deserialized = new AppUserCredentials();
			}
			return deserialized;
		}

		/**
		 * Placeholder identity for when no credentials are known; its password is the encoded form
		 * of NOPASSWORD.
		 */
		public AppUserCredentials() {
			super(NOBODY, NOPASSWORD);
		}

		@JsonCreator
		public AppUserCredentials(@JsonProperty("username") String user,
				@JsonProperty("password") String password) {
			super(user, password);
		}

		@Override
		public boolean isAuthenticated() {
			return authenticated;
		}

		public String getSurname() {
			return surname;
		}

		public String getName() {
			return name;
		}

		public String getUsername() {
			return username;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public String getLevelid() {
			return levelid;
		}

		public String getGroupid() {
			return groupid;
		}

		@Override
		public String getPermission() {
			return permission;
		}

		public int getStatus() {
			return status;
		}

		public String getMessage() {
			return message;
		}

	}

	public static abstract class UserCredentials implements Security.Credentials {

		private String user;
		private String password;

		public UserCredentials(String user, String password) {
			super();
			setUser(user);
			// la password viene criptata.
			setPassword(password);
		}

		@Override
		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPassword() {
			return password;
		}

		/**
		 * Every password set here, including the one given to the constructor, is replaced by its
		 * MD5Encode result; getPassword returns that result and never the original input.
		 */
		public void setPassword(String password) {
			this.password = StringUtils.MD5Encode(password);
		}

		@Override
		public abstract boolean isAuthenticated();

	}

}
