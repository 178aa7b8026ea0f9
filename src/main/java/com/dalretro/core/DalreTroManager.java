package com.dalretro.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dalretro.api.ApiClient;
import com.dalretro.api.ApiRequest;
import com.dalretro.api.ApiResponse;
import com.dalretro.facebook.FacebookDialogError;
import com.dalretro.facebook.FacebookError;
import com.dalretro.facebook.FacebookLogin;
import com.dalretro.internal.AuthCallback;
import com.dalretro.internal.CommandReceiver;
import com.dalretro.internal.FacebookPermissions;
import com.dalretro.internal.FeatureEventListener;
import com.dalretro.internal.FeatureStore;
import com.dalretro.internal.LoginCallback;
import com.dalretro.internal.Promo;
import com.dalretro.internal.PromoFetchCallback;
import com.dalretro.internal.PromoStore;
import com.dalretro.internal.ServerFeature;
import com.dalretro.internal.Session;
import com.dalretro.internal.SessionStore;
import com.dalretro.internal.StoredPromo;
import com.dalretro.internal.UserInfo;
import com.dalretro.util.DalreTroUtils;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the context, session and API credentials. Each request builds a fresh
 * ApiClient from the current session, so session changes made before a call are sent with that
 * call.
 */
public final class DalreTroManager {

	private static final String LIB_TAG = "[SampleSdk]";

	final static String CORE_TAG = "SAMPLESDKCORE";
	
	private static DalreTroManager instance = null;
	
	Context context;
	Session session;
	
	private String apiKey;
	private String apiSecret;
	private Random random; 
	
	private DalreTroManager(Context context, String apiKey, String apiSecret) {
		this.context = context;
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		// Must run after context is assigned, because initSession reads resources and the package
		// manager through it.
		this.initSession();
		random = new Random();
	}
	
	/**
	 * Returns null until initialize has run. The error is only logged, so callers must call
	 * initialize first.
	 */
	public static DalreTroManager getInstance() {
		if (instance == null) { 
			Log.e(LIB_TAG, CORE_TAG + " ERROR -- call initialize first ");
		}
		
		return instance;
	}
	
	public static void initialize(Context context, String apiKey, String apiSecret) {
		Log.i(LIB_TAG, "Initializing SDK version 0.9.8");
		// Calling initialize again replaces the instance and rebuilds its session. References to
		// the previous instance keep the old one.
		instance = new DalreTroManager(context, apiKey, apiSecret);
		Log.i(LIB_TAG, "Successfully initialized");
	}
	
	private void initSession() {
		// restore existing session
		session = new Session();
		SessionStore.restoreSession(session, context);
		
		// The setters below run after restoreSession and overwrite those fields on every init, so
		// only the other fields survive from storage.
		session.setSessionId(DalreTroUtils.buildSessionId(context));
		session.setCountry(context.getResources().getConfiguration().locale.getCountry());
		session.setOs("android");
		session.setDevice(Build.MODEL);
		session.setOsVersion(Build.VERSION.SDK);
		session.setSdkVersion("0.9.8");
		
		// Stays empty if the package lookup fails, because the exception is swallowed.
		String appVersion = "";
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) { }
		session.setAppVersion(appVersion);
		session.setPackageName(context.getApplicationContext().getPackageName());
	}
	
	/**
	 * Create a new ApiClient instance with session details
	 */
	final ApiClient createApiClient() {
		// Default host, replaced only by an "api_host" entry in the application metadata. Any
		// lookup failure keeps this default and still returns a client.
		String apiHost = "https://api.samplesdk.example/api/v1/";
		try {
			// check for application metadata
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			// check if metadata contains the "api_host"
			if (ai.metaData != null && ai.metaData.get("api_host") != null) {
				// A non-string value throws ClassCastException before the assignment, so the catch
				// below leaves the default host in place.
				apiHost = (String) ai.metaData.get("api_host");
				Log.w(LIB_TAG, "Connecting to testing api host:" + apiHost);
			} else {
				Log.i(LIB_TAG, "Connecting to api host:" + apiHost);
			}
		
		} catch(PackageManager.NameNotFoundException e) {
			Log.e(LIB_TAG, CORE_TAG + " could not establish initial connection with api host: " + e.getMessage());
		} catch (Exception e) {
			Log.e(LIB_TAG, CORE_TAG + " could not establish initial connection with api host: " + e.getMessage());
		}

		return new ApiClient(apiHost, apiKey, apiSecret, session);
	}
	
	/**
	 * Store time the user was last prompted to local memory
	 * @param time time since epoch in milliseconds
	 */
	public final void setLastPromptedTime(long time) {
		SharedPreferences.Editor s = context.getSharedPreferences("ab_appbarbecue_store", Context.MODE_PRIVATE).edit();
		s.putLong("ab_last_prompted_key", time);
		// commit writes synchronously, so getLastPromptedTime sees the new value as soon as this
		// returns.
		s.commit();
	}
	
	/**
	 * Retrieve time prompted in milliseconds.  This operation is synchronous.
	 * 
	 * @return time since epoch in milliseconds when the user was last prompted, 0 if never
	 */
	public final long getLastPromptedTime() {
		SharedPreferences appBarbecueStore = this.context.getSharedPreferences("ab_appbarbecue_store", Context.MODE_PRIVATE);
		return appBarbecueStore.getLong("ab_last_prompted_key", 0);
	}
	
	/**
	 * Sync features from server.
	 *  
	 * @param onSync - handler for features received from server
	 */
	public final void syncFeatures(final CommandReceiver onSync) { 
		Log.i(LIB_TAG,  "Syncing features with server");
		Map<String, Object> params = new HashMap<String, Object>();
		ApiRequest req = new ApiRequest(ApiRequest.Method.GET, params, "features");
		ApiClient apiClient = this.createApiClient();
		
		apiClient.execute(req, new ApiClient.Callback() {

			@Override
			public void onSuccess(ApiResponse resp) {
				Log.i(LIB_TAG, "Successfully retrieved features from server");
				Map<String, Feature> features = new HashMap<String, Feature>();
				JSONArray jsonArr = resp.getJsonArray();

				try {
					// A null or malformed array throws into the catch, and the receiver gets the
					// no-argument execute. Features saved before the bad element stay in
					// FeatureStore.
					for(int i = 0; i < jsonArr.length(); i++) {
						JSONObject featureObj = jsonArr.getJSONObject(i); 
						Feature feature = new ServerFeature(featureObj);
						// If ids repeat, the later entry replaces the earlier one in the map.
						features.put(feature.getId(), feature);
						FeatureStore.saveFeature(feature, context);
					}

					Log.i(LIB_TAG, features.size() + " unlocks synced");		
					// This call is inside the try, so an exception thrown by the receiver also
					// triggers the no-argument execute below.
					onSync.execute(features);
					
				} catch (Exception e) {
					Log.e(LIB_TAG, CORE_TAG + " Error parsing features: " + e.getMessage());
					onSync.execute();
				}
			}

			@Override
			public void onFailure(ApiResponse resp) {
				Log.e(LIB_TAG, "Sync features failed");
				
				// On 401 the stored session is cleared and rebuilt before the receiver is
				// notified.
				if (resp.getStatusCode() == 401) {
					Log.e(LIB_TAG, "Unauthorized access.");
					signOut();
					onSync.execute();
				} else {
					Log.e(LIB_TAG, "Sync failed with error: " + resp.getErrorMessage());
					onSync.execute();
				}
			}

			@Override
			public void onError(String msg) {
				Log.e(LIB_TAG, "Server error syncing features: " + msg);
				onSync.execute();
			}
		});	
	}
	

	/**
	 * Store promo fetched from the server
	 * @param promo - valid promo model instance
	 */
	public final void storePromo(Promo promo) {
		PromoStore.savePromo(promo.getToken(), promo.toJson().toString(), context); 
	}
	
	/**
	 * Retrieve promos from the server
	 *  
	 * @param promosFetched callback for the promos retrieved
	 */
	public final void fetchPromos(final PromoFetchCallback promosFetched) {
		Log.i(LIB_TAG,  "Retrieving promos from server");
	
		// retrieve stored promos if they have been saved recently
		SharedPreferences store = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE);
		long lastSynced = store.getLong("ab_promos_last_synced_key", 0);
		long timeSinceSync = System.currentTimeMillis() - lastSynced;

		// time in milliseconds during which the stored promos are used
		double defaultSyncInterval = 81500.0;

		// A lastSynced of 0 means promos were never synced. 81500.0 ms is 81.5 seconds, so a sync
		// 60000 ms ago logs 21.5 more seconds of cache use.
		if (lastSynced != 0 && timeSinceSync < defaultSyncInterval) {
			List<Promo> promos = PromoStore.loadAllPromos(context);
			// An empty or missing cache falls through to a server fetch even inside the interval.
			if (promos != null && promos.size() != 0) {
				Log.i(LIB_TAG, "Using cached promos, " + ((defaultSyncInterval - timeSinceSync) / 1000) + " more seconds to retrieve new promos from server");
				// Falls back to 24.0 when no interval has been stored yet.
				float popupInterval = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE).getFloat("ab_promos_popup_interval_key", 24.0f);
				PromoStore.getPromoUrl(context);
				promosFetched.onFetchSucceeded(promos, popupInterval);
				return;
			}
		}
		
		Log.i(LIB_TAG,  "Retrieving new promotions from server");
		Map<String, Object> params = new HashMap<String, Object>();
		ApiRequest req = new ApiRequest(ApiRequest.Method.GET, params, "campaigns");
		ApiClient apiClient = this.createApiClient();
		
		apiClient.execute(req, new ApiClient.Callback() {

			@Override
			public void onSuccess(ApiResponse resp) {
				Log.i(LIB_TAG, "Promos successfully retrieved");
				List<Promo> validFetchedPromos = new ArrayList<Promo>();


				try {
					JSONObject object = resp.getJsonObject();
					// config and popup_interval are required. If either is missing, the outer
					// catch reports failure, nothing is stored, and the next call goes to the
					// server again.
					JSONObject configJson = object.getJSONObject("config");
					float popupInterval = (float) configJson.getDouble("popup_interval");
					String promoUrl = null;
					
					try { promoUrl = Uri.parse(DalreTroUtils.toUrl(configJson.getString("promos_url")).toURI().toString()).toString(); }
					catch (MalformedURLException e) { 
						Log.e(LIB_TAG, "Error parsing promos url: " + e.getMessage()); 
						promosFetched.onFetchFailed(); 
						return;
					}
					catch (URISyntaxException e) { 
						Log.e(LIB_TAG, "Error parsing promos url: " + e.getMessage()); 
						promosFetched.onFetchFailed(); 
						return;
					}
					
					JSONArray promosJsonArr = object.getJSONArray("campaigns");

					// tokens of stored promos; those not returned by the server are removed below
					List<String> staleTokens = PromoStore.listPromoKeys(context);

					// build current campaignSet
					for(int i = 0; i < promosJsonArr.length(); i++) {
						// attempt to deserialize 

						Promo promo;
						try {
							JSONObject promoObject = promosJsonArr.getJSONObject(i);
							promo = new StoredPromo(promoObject);
						} catch (JSONException je) {
							Log.e(LIB_TAG, "Error parsing promo: " + je.getMessage());
							continue;
						}

						// if the promo is already stored then keep its stored popup count
						if (staleTokens.contains(promo.getToken())) {
							// If a token repeats in the response, only the first occurrence
							// inherits the stored popup count. The later save overwrites the
							// first.
							staleTokens.remove(promo.getToken());
							// Carries the locally counted popups over, so a refresh from the
							// server does not reset them.
							promo.setPopupCount(PromoStore.loadPromo(promo.getToken(), context).getPopupCount());
						}

						validFetchedPromos.add(promo);

						// store the promo
						PromoStore.savePromo(promo.getToken(), promo.toJson().toString(), context); 
					}

					// remove all remaining stale tokens
					for(String staleToken : staleTokens) {
						PromoStore.removePromo(staleToken, context); 
					}

					// store possibly-updated PopupInterval
					SharedPreferences.Editor pis = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE).edit();
					pis.putFloat("ab_promos_popup_interval_key", popupInterval);
					pis.commit();

					// store possibly-updated promoUrl
					SharedPreferences.Editor promoU = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE).edit();
					promoU.putString("ab_promos_url_key", promoUrl);
					promoU.commit();

					// store last sync date
					long syncTime = System.currentTimeMillis();
					SharedPreferences timeSyncedPref = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE);
					SharedPreferences.Editor syncTimeSaverEditor = timeSyncedPref.edit();
					syncTimeSaverEditor.putLong("ab_promos_last_synced_key", syncTime);
					syncTimeSaverEditor.commit();

					Log.i(LIB_TAG, " " + validFetchedPromos.size() + " promotions successfully retrieved and cached");
					promosFetched.onFetchSucceeded(validFetchedPromos, popupInterval);
				
				} catch (Exception e) {
					Log.e(LIB_TAG, "Error parsing promos: " + e.getMessage());
					promosFetched.onFetchFailed();
				}
			}

			@Override
			public void onFailure(ApiResponse resp) {
				// authorization failure
				if (resp.getStatusCode() == 401) {
					Log.e(LIB_TAG, "Promos retrieval authorization failure");
					signOut();
					promosFetched.onFetchFailed();
				} 
				else {
					Log.e(LIB_TAG, "Failed to retrieve promos from server: " + resp.getErrorMessage());
					promosFetched.onFetchFailed();
				}
			}

			@Override
			public void onError(String msg) {
				Log.e(LIB_TAG, "error retrieving promos from server: " + msg);
				promosFetched.onFetchFailed();
			}
		});	
	}
	
	/**
	 * Authenticate user to server
	 * 
	 * @param provider that authenticated the user
	 * @param activity the user is authenticating from
	 * @param callback notified of the sign in result
	 */
	public final void login(String provider, final Activity activity, final LoginCallback callback) {
		
		// Facebook			
		if (provider.equals("facebook")) {
			
			Log.i(LIB_TAG, "Authenticating with Facebook");
			final FacebookLogin fba = new FacebookLogin("YOUR_FACEBOOK_APP_ID");

			fba.authorize(activity, FacebookPermissions.permissions, new FacebookLogin.Listener() {

				@Override
				public void onCancel() {
					Log.i(LIB_TAG, "Facebook sign in cancelled");
					callback.onCancel();
				}

				@Override
				public void onSuccess(Bundle values) {
					Log.i(LIB_TAG, "Successfully authenticated with Facebook");
					// set provider details and attempt to authenticate user on the server
					session.setProvider("facebook");
					session.setProviderToken(fba.getAccessToken());
					session.setTokenExpiry(fba.getExpiresAt());
					
					authenticate(new AuthCallback() {
						@Override
						public void onStart() {
							callback.onCancel();
						}
						@Override
						public void onSuccess(String status) {
							callback.onSuccess(status);
						}
						@Override
						public void onError(String reason) {
							callback.onError(reason);
						}
						@Override
						public void onFinish() {}
					});
				}

				@Override
				public void onError(FacebookDialogError error) {
					Log.e(LIB_TAG, CORE_TAG + " Facebook Dialog error: " + error.getMessage());
					callback.onError("Facebook sign in error " + error.getMessage());
				}

				@Override
				public void onError(FacebookError error) {
					Log.e(LIB_TAG, CORE_TAG + " Facebook sign in error: " + error.getMessage());
					callback.onError("Facebook sign in error: " + error.getMessage());
				}
			});
				
		}
	}
	
	// creates a token for the current session on the server and reports the result
	private void authenticate(final AuthCallback authStatus) {
		Log.i(LIB_TAG, "Authenticating with SampleSdk");
		// The token request sends no parameters. The provider details travel in the session that
		// createApiClient passes along.
		ApiRequest apiReq = new ApiRequest(ApiRequest.Method.POST, null, "tokens");
		ApiClient api = this.createApiClient();
		
		api.execute(apiReq, new ApiClient.Callback() {
			@Override
			public void onSuccess(ApiResponse response) {
				Log.i(LIB_TAG, "SampleSdk Authenticating success");
				JSONObject auth = response.getJsonObject();

				try {
					// A missing field fails the sign-in: no session token is kept and nothing is
					// written to preferences.
					session.setSessionToken(auth.getString("access_token"));
					session.setUserInfo(new UserInfo(auth.getString("email")));
				} catch (JSONException e) {
					Log.e(LIB_TAG, "Error setting session params: " + e.getMessage());
					session.setSessionToken(null);
					authStatus.onError("Error signing in");
					return;
				}
				// store session data
				Session current = session;
				// These are the values signOut clears.
				SharedPreferences.Editor s = context.getSharedPreferences("ai_session_key", Context.MODE_PRIVATE).edit();
				s.putString("auth_provider", current.getProvider());
				s.putString("auth_provider_token", current.getProviderToken());
				s.putLong("auth_provider_token_expires", current.getTokenExpiry());
				s.putString("email", current.getUserInfo().getEmail());
				s.putString("user_id", current.getUserInfo().getUserId());
				s.commit();
				authStatus.onSuccess(session.getSessionToken());
			}
			
			@Override
			public void onError(String msg) {
				// error occurred talking to server
				Log.e(LIB_TAG, "Error authenticating with server: " + msg);
				authStatus.onError("Error signing in");
			}
			
			@Override
			public void onFailure(ApiResponse response) {
				// authentication issue -- couldn't login player
				Log.e(LIB_TAG, "Failed to authenticate with server: " + response.getErrorMessage());
				authStatus.onError("Failed to sign in");
			}
		});
	}
	
	/**
	 * Reset session of player and reinitialize session for next login
	 */
	public final void signOut() {
		Log.i(LIB_TAG, "Signing out");
		SharedPreferences.Editor s = context.getSharedPreferences("ai_session_key", Context.MODE_PRIVATE).edit();
		// Stored session values are cleared first, so nothing of the old login remains persisted
		// if a later step throws.
		s.clear();
		s.commit();
		
		// Facebook logout is attempted only for a valid session. Its errors are swallowed and do
		// not stop the reinit.
		if (session.isSessionValid()) {
			try {
				final FacebookLogin fba = new FacebookLogin("YOUR_FACEBOOK_APP_ID");
				fba.logout(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// reinitialize session
		initSession();
	}
	
	/**
	 * Redeem unique code from server to a unique feature.
	 * 
	 * @param code unique redemption code
	 * @param featureEvents event listener to notify when feature is earned 
	 *        or a message regarding the result of the redemption otherwise 
	 */
	public final void redeemCode(String code, final FeatureEventListener featureEvents) {
		Log.i(LIB_TAG, "Redeeming code: " + code);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", code);
		// The code is sent twice: as the "id" parameter and as the last path segment, percent-encoded.
		ApiRequest req = new ApiRequest(ApiRequest.Method.PUT, params, "codes/" + Uri.encode(code));
		ApiClient apiClient = createApiClient();
		apiClient.execute(req, new ApiClient.Callback() {

			@Override
			public void onSuccess(ApiResponse resp) {
				Log.i(LIB_TAG, "Code successfully redeemed");
				JSONObject object = resp.getJsonObject();
				
				try {
					Feature feature = null;
					// feature and message each stay null when their key is absent. The listener
					// can receive onFeatureEarned with either or both null.
					if (object.has("feature")) {
						JSONObject featureObject = object.getJSONObject("feature");
						feature = new ServerFeature(featureObject);
						Log.i(LIB_TAG, "Successfully unlocked feature: " + feature.getName());
						FeatureStore.saveFeature(feature, context);
					}
					
					String message = null;
					if (object.has("message"))  { message = object.getString("message"); }
					
					
					if (object.has("promo_link")) { object.getString("promo_link"); }
				
					
					
					featureEvents.onFeatureEarned(feature, message);
				} catch (Exception e) {
					Log.e(LIB_TAG, "Error parsing unlocked feature: " + e.getMessage());
					featureEvents.onMessage("Invalid feature received");
				}
			}

			@Override
			public void onFailure(ApiResponse resp) {
				Log.e(LIB_TAG, "Redeem failed");
				
				// A 401 signs out and calls onReset instead of onError.
				if (resp.getStatusCode() == 401) {
					Log.e(LIB_TAG, "Unauthorized access");
					signOut();
					featureEvents.onReset();
				} else {
					String errorMessage = "error";
					JSONObject errorObject = resp.getJsonObject();
					
					try {
						// A missing body or a body without "message" throws here, leaving the
						// fallback "error".
						errorMessage = errorObject.getString("message");
					} catch (Exception e) {
						Log.e(LIB_TAG, "Unexpected response when redeeming code: " + e.getMessage());
					}
					
					featureEvents.onError(errorMessage);
				}
			}

			@Override
			public void onError(String msg) {
				Log.e(LIB_TAG, "Server rrror redeeming code: " + msg);

				// With null, the listener gets "Error unlocking feature". With "timeout", it gets
				// "Error unlocking feature : timeout".
				if (msg == null) msg = "";
				else msg = " : " + msg;
				featureEvents.onMessage("Error unlocking feature" + msg);
			}
		});	

	}
	
	/**
	 * Unlock feature locally and on the server side.  An empty or
	 * missing id is rejected.
	 *  
	 * @param featureUniqueId - unique id of the feature to unlock
	 * @return true if the unlock was started, false for an invalid id
	 */
	public final boolean unlockFeature(final String featureUniqueId) {
		Log.i(LIB_TAG, "Unlocking feature: " + featureUniqueId);
		
		// invalid featureId 
		if (featureUniqueId == null || featureUniqueId.length() == 0) {
			Log.e(LIB_TAG, "Invalid feature unique id: " + featureUniqueId);
			return false;
		}
		
		// save new feature's details locally
		Feature f = new ServerFeature(featureUniqueId);
		FeatureStore.saveFeature(f, context);
		
		// make server api call
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", featureUniqueId);
		ApiRequest req = new ApiRequest(ApiRequest.Method.PUT, params, "features/" + featureUniqueId + "/unlock");
		ApiClient apiClient = createApiClient();
		
		apiClient.execute(req, new ApiClient.Callback() {

			@Override
			public void onSuccess(ApiResponse resp) {
				JSONObject object = resp.getJsonObject();
				
				try {
					if (object.has("feature")) {
						JSONObject featureObject = object.getJSONObject("feature");				
						Feature feature = new ServerFeature(featureObject);
						Log.i(LIB_TAG, " Successfully unlocked feature: " + feature.getName());
						FeatureStore.saveFeature(feature, context);
					}
				} catch (Exception e) {
					Log.e(LIB_TAG, "Error parsing feature: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(ApiResponse resp) {				
				// A 401 here is ignored, with no sign-out and no log.
				if (resp.getStatusCode() != 401) {
					String errorMessage = "error";
					JSONObject errorObject = resp.getJsonObject();
					
					try {
						errorMessage = errorObject.getString("message");
					} catch (Exception e) {}
					
					Log.i(LIB_TAG, "Failed to store unlocked feature on server: " + errorMessage);
				}
			}

			@Override
			public void onError(String msg) {
				Log.e(LIB_TAG, "Error unlocking feature: " + msg);
			}
		});		
		
		// true means the request was started, not that the server confirmed the unlock.
		return true;
	}
	
	/**
	 * Check whether a feature is unlocked on the device
	 * @param featureId unique id of the feature
	 * @return true if the feature is stored as unlocked, false otherwise
	 */
	public final boolean isFeatureUnlocked(String featureId) {
		boolean featureStatus = false;
		Log.i(LIB_TAG, "Checking feature: " + featureId);
		try {
			// retrieve stored feature status
			SharedPreferences store = context.getSharedPreferences("ai_feature_key", Context.MODE_PRIVATE);
			// An id with no stored entry reports false and only logs the miss.
			if (!store.contains(featureId)) throw new FeatureStore.FeatureStoreException();
			featureStatus = store.getBoolean(featureId, false);
		} catch (FeatureStore.FeatureStoreException fse) {
			Log.i(LIB_TAG, "Feature is not stored on device yet");
		}
		return featureStatus;	
	}
	

	/**
	 * Get promo url
	 */
	public final String getPromoUrl() {
		return PromoStore.getPromoUrl(context);
	}
	
	/**
	 * Get email of the current logged in user
	 * @return
	 */
	public final String getEmail() {
		return session.getUserInfo().getEmail();
	}
	
	public final String getSessionId() {
		return session.getSessionId();
	}
	
	/**
	 * Check if logged in
	 * @return true if player is logged in false otherwise
	 */
	public final boolean isLoggedIn() {
		// Both a valid session and a session token are required. A valid session without a token
		// reports false.
		return session.isSessionValid() && session.getSessionToken() != null;
	}
	
	/**
	 * One Random per instance, created once and shared by all callers.
	 */
	public final Random getRandom() {
		return random;
	}
}
