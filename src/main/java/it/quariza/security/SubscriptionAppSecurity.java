/*
 * Logs subscription users in, activates them with a code and registers new ones against the
 * subscription web service, and keeps their credentials on the device. Every URL is built from the
 * service base URL and the license group; login sends a GET, while activation and signup send
 * form-encoded POSTs, and Jackson maps each JSON reply. Login and activation both mark the result
 * authenticated when its status string is "0", then copy the caller's user and password onto it.
 * SubscriptionUserCredentials stores the result as JSON in private shared preferences; unlike the
 * app-user credentials, passwords here are kept exactly as given.
 */
package it.quariza.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import it.quariza.services.Parameters;
import it.quariza.subscriptions.ExternalSubscription;
import it.quariza.subscriptions.SubscriptionInfo;
import it.quariza.subscriptions.SubscriptionRegistrationResponse;
import it.quariza.treenewsstand.utils.JSONUtils;
import it.quariza.utils.DLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public abstract class SubscriptionAppSecurity {
	
	public static class SubscriptionAppUserAuthenticator implements
	Security.Authenticator<SubscriptionUserCredentials> {

		private Context context;
		
		public SubscriptionAppUserAuthenticator(Context context) {
			this.context = context;
		}
		
		/**
		 * The email and password are placed into the path and query without encoding, and the
		 * password here is the plain value the credentials hold.
		 */
		private URL getUrl(Integer licenseId, String email, String password) throws MalformedURLException {
			String baseUrl = Parameters.getPXBWSURL(context) +"/api/subscriptions/%d/users/%s?password=%s";
			
			String completeUrl = String.format(baseUrl, licenseId, email,
					password);
			return new URL(completeUrl);
		}
		
		@Override
		public Security.Credentials authenticate(SubscriptionUserCredentials userCredentials) {
			SubscriptionUserCredentials credentials = userCredentials;
			boolean authenticated = false;
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {

				URL url = getUrl(
						Parameters.getLicenseGroup(context),
						credentials.getUser(), credentials.getPassword());
				
				// The reply is built through the @JsonCreator constructor from its email and
				// password fields, and the remaining fields are then filled through the setters.
				credentials = mapper.readValue(url,
						SubscriptionUserCredentialsImpl.class);
				// Status "0" is the only value that authenticates; a reply without a status keeps
				// the field's default of "0".
				authenticated = (credentials.getStatus().equals("0"));
				credentials.setAuthenticated(authenticated);
				// The caller's login values overwrite whatever the reply carried, so the returned
				// object holds the same user, username and password that were sent.
				credentials.setUser(userCredentials.getUser());
				credentials.setUsername(userCredentials.getUser());
				credentials.setPassword(userCredentials.getPassword());
			
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return credentials;
		}

		/**
		 * The URL carries the license group, email and code; the password argument is not placed
		 * in it and is sent in the POST body by activate.
		 */
		private String getActivationUrl(Integer licenseId, String email, String password, String code) throws MalformedURLException {
			String baseUrl = Parameters.getPXBWSURL(context) +"/api/subscriptions/%d/users/%s/tokens/%s";
			
			String completeUrl = String.format(baseUrl, licenseId, email,
					code);
			return completeUrl;
			
		}
		
		
		
		/**
		 * Posts the activation code for the user and returns new credentials built from the reply,
		 * or the caller's object if any exception is thrown.
		 */
		public Security.Credentials activate (SubscriptionUserCredentials credentials, String code) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			
			// Starts as a blank NOBODY object; it is replaced by the parsed reply on HTTP 200 and
			// otherwise only gets its status set.
			SubscriptionUserCredentials receivedCredential = new SubscriptionUserCredentials();
			try {
				String url = getActivationUrl(
						Parameters.getLicenseGroup(context),
						credentials.getUser(), 
						credentials.getPassword(), 
						code);
				
				
				HttpPost httppost = new HttpPost(url);
				
				
				List<NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(2);
				// The form carries only the password, which is the plain value the credentials
				// hold.
				nameValuePairs.add(new BasicNameValuePair("password", credentials.getPassword())); 
				
				
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				AndroidHttpClient httpClient=AndroidHttpClient.newInstance("quariZaAndroid");
				HttpResponse response = httpClient.execute(httppost);
				
				int returnStatusCode=response.getStatusLine().getStatusCode();
				// Any HTTP status other than 200 sets CONNECTION_ERROR, "3", so authenticated ends
				// up false.
				if (returnStatusCode==200){
				
					StringBuilder builder = new StringBuilder();
					BufferedReader bufferedReader =  new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					
					// Lines are joined without separators, which JSON tolerates because its line
					// breaks are only whitespace.
					String line = bufferedReader.readLine();
	      	    
	      	    while (line != null) {
		      	    builder.append(line);
		      	    line = bufferedReader.readLine();
	      		}
	      	    
	      	    String jsonString = builder.toString();
	      	  
	      	  
	      	    receivedCredential = mapper.readValue(jsonString, SubscriptionUserCredentialsImpl.class);
				} else {
					receivedCredential.setStatus(SubscriptionUserCredentials.ActivationMessageStatus.CONNECTION_ERROR);
				}
				
				
				// ActivationMessageStatus names the codes "1" to "4", and each of them leaves
				// authenticated false.
				boolean authenticated = (receivedCredential.getStatus().equals("0"));
				receivedCredential.setAuthenticated(authenticated);
				// As in authenticate, the caller's user and password overwrite whatever the reply
				// held.
				receivedCredential.setUser(credentials.getUser());
				receivedCredential.setUsername(credentials.getUser());
				receivedCredential.setPassword(credentials.getPassword());
				credentials = receivedCredential;
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			return credentials;
		}

		/**
		 * Registration posts to the users collection of the license group, with no user in the
		 * path.
		 */
		private String getRegistrationUrl(Integer licenseId) throws MalformedURLException {
			String baseUrl = Parameters.getPXBWSURL(context) +"/api/subscriptions/%d/users";			
			String completeUrl = String.format(baseUrl, licenseId);
			return completeUrl;			
		}
		
		
		
		/**
		 * Returns the parsed registration reply on HTTP 200, and null on any other status or on a
		 * parse, mapping or I/O failure; other runtime exceptions are not caught here.
		 */
		public SubscriptionRegistrationResponse signup (SubscriptionInfo subscriptionInfo) {
			SubscriptionRegistrationResponse receivedRegistrationResponse;
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(
					DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						
			
			try {
				String url = getRegistrationUrl(
						Parameters.getLicenseGroup(context));

				HttpPost httppost = new HttpPost(url);
				
				
				// The capacity of 2 only presizes the list, which grows to hold the nine fields
				// below.
				List<NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(2);
				// The first and last names are sent as name and lastname, and the zip code as cap.
				nameValuePairs.add(new BasicNameValuePair("name", subscriptionInfo.getFirst_name())); 
				nameValuePairs.add(new BasicNameValuePair("lastname", subscriptionInfo.getLast_name())); 				
				nameValuePairs.add(new BasicNameValuePair("company", subscriptionInfo.getCompany())); 
				nameValuePairs.add(new BasicNameValuePair("address", subscriptionInfo.getAddress()));
				nameValuePairs.add(new BasicNameValuePair("cap", subscriptionInfo.getZip_code()));
				nameValuePairs.add(new BasicNameValuePair("city", subscriptionInfo.getCity()));
				nameValuePairs.add(new BasicNameValuePair("country", subscriptionInfo.getCountry()));
				nameValuePairs.add(new BasicNameValuePair("email", subscriptionInfo.getEmail()));
				nameValuePairs.add(new BasicNameValuePair("password", subscriptionInfo.getPassword()));
								
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				AndroidHttpClient httpClient=AndroidHttpClient.newInstance("quariZaAndroid");
				HttpResponse response = httpClient.execute(httppost);
				
				int returnStatusCode=response.getStatusLine().getStatusCode();
				
				
				if (returnStatusCode==200){
				StringBuilder builder = new StringBuilder();
				BufferedReader bufferedReader =  new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				
				
				String line = bufferedReader.readLine();
		    
			    while (line != null) {
		    	    builder.append(line);
		    	    line = bufferedReader.readLine();
			    }
			    
			    
			    String jsonString = builder.toString();
			  
			    receivedRegistrationResponse = mapper.readValue(jsonString, SubscriptionRegistrationResponse.class);
			    
			    return receivedRegistrationResponse;
				}else{
					return null;
				}
				
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Gives Jackson a creator that feeds the reply's email and password fields to the base
		 * constructor.
		 */
		private static class SubscriptionUserCredentialsImpl extends SubscriptionUserCredentials {
			@JsonCreator
			public SubscriptionUserCredentialsImpl(
					@JsonProperty("email") String email,
					@JsonProperty("password") String password) {
				super(email, password);
			}
		}
	}
	
	public static class SubscriptionUserCredentials extends SubscriptionCredentials implements
	Serializable {

			/**
			 * Login status codes are kept as strings and compared with the reply's status using
			 * equals; only OK authenticates.
			 */
			public static final String OK = "0";
			public static final String USER_PASSWORD_ERROR = "1";
			public static final String USER_NOT_ACTIVE = "2";
			public static final String CONN_ERROR = "3";
			private static final long serialVersionUID = -5376924763214946978L;
			

			protected String surname;
			protected String name;
			protected String username;
			protected boolean disabled;
			protected boolean authenticated = false;
			/**
			 * Defaults to OK, so an object whose status was never set reads as "0".
			 */
			protected String status = OK;
			protected String message;
			/**
			 * Filled from the reply's data array through setData.
			 */
			protected List <ExternalSubscription> data;
			
			private static final String NOBODY = "NOBODY";
			private static final String NOPASSWORD = "NOPASSWORD";

			private final static String PREFERENCES_FILE = "security.pref";
			private final static String STORAGE_KEY = "com.teldevia.subscriptions.credentials";
			private static final String TAG = "SubscriptionUserCredentials";

			public SubscriptionUserCredentials () {
				super (NOBODY, NOPASSWORD);
			}
			
			@JsonCreator
			public SubscriptionUserCredentials(@JsonProperty("email") String email,
					@JsonProperty("password") String password) {
				super(email, password);
			}
			
			/**
			 * Serializes through the public getters into private preferences and returns true only
			 * once the JSON has been committed; any failure is only logged.
			 */
			public static boolean save ( Context ctx, SubscriptionUserCredentials cred) {
				boolean saved=false;
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(
						DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				
				try {
						String jsonSerialized = mapper.writeValueAsString(cred);
						SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFERENCES_FILE,
								0).edit();
						editor.putString(STORAGE_KEY, jsonSerialized);
						editor.commit();
						saved = true;
				
				} catch (Exception e) {
					DLog.d(TAG, "Error saving Credentials");
				}
				return saved;
			}
			
			/**
			 * Returns a blank NOBODY object when nothing is stored or the JSON can't be read; no
			 * password correction is needed because these passwords are stored as given.
			 */
			public static SubscriptionUserCredentials restore ( Context ctx) {
				
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				SubscriptionUserCredentials deserialized ;
				String serialized = ctx.getSharedPreferences(PREFERENCES_FILE, 0).getString(STORAGE_KEY, null);
				
				try {
					deserialized = mapper.readValue(serialized, SubscriptionUserCredentials.class);
					
				} catch (Exception e) {
					deserialized = new SubscriptionUserCredentials();
				}
				return deserialized;
			}
			
			@Override
			public boolean isAuthenticated() {
				return authenticated;
			}

			/**
			 * Returns a fixed marker string instead of a permission.
			 */
			@Override
			public String getPermission() {
				return "NOT IMPLEMENTED";
			}

			public void setSurname(String surname) {
				this.surname = surname;
			}

			public String getSurname() {
				return surname;
			}

			public void setName(String name) {
				this.name = name;
			}

			public String getName() {
				return name;
			}

			public void setData(List<ExternalSubscription> data) {
				this.data = data;
			}

			public List<ExternalSubscription> getData() {
				return data;
			}

			public void setUsername(String username) {
				this.username = username;
			}

			public String getUsername() {
				return username;
			}

			public boolean isDisabled() {
				return disabled;
			}

			public void setStatus(String status) {
				this.status = status;
			}

			public String getStatus() {
				return status;
			}

			public void setMessage(String message) {
				this.message = message;
			}
			
			public void setAuthenticated(boolean authenticated) {
				this.authenticated = authenticated;
			}

			@JsonDeserialize(using = JSONUtils.BoolToStringZeroOneDeserializer.class)
			public void setDisabled(boolean disabled) {
				this.disabled = disabled;
			}

			/**
			 * Codes used in activation replies: "0" and "3" match OK and CONN_ERROR above, while
			 * "1" and "2" carry different names in this set.
			 */
			public static class ActivationMessageStatus {
				public static final String OK = "0";
				public static final String USER_UNKNOWN = "1";
				public static final String TOKEN_DOESNT_EXISTS = "2";
				public static final String CONNECTION_ERROR = "3";
				public static final String TOKEN_ALREADY_ACTIVE = "4";
			}
			
	}

	/**
	 * Holds the user and password exactly as given, with no encoding, so authenticate sends the
	 * password the credentials were built with.
	 */
	public static abstract class SubscriptionCredentials implements Security.Credentials {

		private String user;
		private String password;

		public SubscriptionCredentials(String email, String password) {
			super();
			setUser(email);
			setPassword(password);
		}

		@Override
		public String getUser() {
			return user;
		}

		public String getPassword() {
			return password;
		}
	


		public void setUser(String user) {
			this.user = user;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		@Override
		public abstract boolean isAuthenticated();

	}
	
}
