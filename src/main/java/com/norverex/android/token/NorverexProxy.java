package com.norverex.android.token;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.util.Log;

import com.norverex.android.token.common.AchievementItem;
import com.norverex.android.token.common.LeaderboardItem;
import com.norverex.android.token.common.Token;
import com.norverex.android.token.listener.NorverexConnectListener;
import com.norverex.android.token.listener.RequestCredentialsListener;
import com.norverex.android.token.listener.RequestTokenListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Responsible for opening activities and returning the result back to the caller.
 * 
 */
public class NorverexProxy implements RequestCredentialsListener {
	/**
	 * Every static entry point checks this for null and silently does nothing, returning -1 or
	 * null, until initialise() or onActivityCreate() has run.
	 */
	static NorverexProxy sInstance = null;
	static final String TAG = NorverexProxy.class.getSimpleName();

	private static final String PREFERENCES_TOKEN = "PREFERENCES_TOKEN";
	private static final String PREFERENCES_KEY_RETRIEVED_TIME = "KEY_RETRIEVED_TIME";
	private static final String PREFERENCES_KEY_EXPIRES_IN = "KEY_EXPIRES_IN";
	private static final String PREFERENCES_KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN";
	private static final String PREFERENCES_KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN";

	/**
	 * The order here sets launch priority in launchNorverex(): release first, then beta, then
	 * alpha. checkNorverexClientInstalled() checks alpha before beta, but only reports whether any
	 * of them is present.
	 */
	private static final String[] NORVEREX_CLIENT_PACKAGES = { "com.norverex.android", "com.norverex.android.beta.main", "com.norverex.android.alpha" };
	private static final String NORVEREX_CLIENT_PACKAGE = "com.norverex.android";
	private static final String NORVEREX_CLIENT_BETA_PACKAGE = "com.norverex.android.beta.main";
	private static final String NORVEREX_CLIENT_ALPHA_PACKAGE = "com.norverex.android.alpha";

	/** Various versions of connect which are used to verify that the norverex client is compatible. */
	public static final String ARGUMENT_SDK_CONNECT_VERSION = "SDK_CONNECT_VERSION";
	public static final String ARGUMENT_SDK_CONNECT_MIN_VERSION_SUPPORTED = "SDK_CONNECT_MIN_VERSION_SUPPORTED";
	public static final String ARGUMENT_NORVEREX_CLIENT_CONNECT_VERSION = "NORVEREX_CLIENT_CONNECT_VERSION";
	public static final String ARGUMENT_NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED = "NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED";
	private static final int SDK_CONNECT_VERSION = 5;
    private static final int NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED = 1;

    /**
     * A weak reference, so a destroyed activity can be collected; every reader must cope with
     * get() returning null.
     */
    WeakReference<Activity> mWeakReferenceActivity;

    private static final String SDK_CONNECT_VERSION_NAME = "1.4";

    private RequestCredentialsServiceConnector mRequestCredentialsServiceConnector = RequestCredentialsServiceConnector.create();

    private String mClientId;
    
    /** The port to use for connecting to the norverex api. */
    int mPortIndex = 0;
    /**
     * Ports are tried in this order, moving on only after a connection failure; the chosen index
     * then stays in mPortIndex for later requests.
     */
    private static final int[] ports = new int[] { 443, 80 };
    
    private static final String API_PREFIX = "https://api.palringoconnect.com:%d/";
    private static final String REQUEST_TOKEN_SUFFIX = "auth/token";
    private static final String TOKEN_REFRESH_SUFFIX = "auth/token";
    private static final String AVATAR_SUFFIX = "resource/subscriber/avatar/";
    private static final String LEADERBOARD_SUFFIX = "resource/leaderboard/";
    private static final String ACHIEVEMENT_SUFFIX = "resource/achievement/";
    private static final String REQUEST_APP_INFO_SUFFIX = "internal/client/";

    /** The default timeout when waiting for an http response. */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 60000;

    /**
     * 10 MiB: 10 * 1024 * 1024 = 10,485,760 bytes of disk cache.
     */
    private static final long HTTP_CACHE_SIZE = 10 * 1024 * 1024;

    private static final String HTTP_PARAMETER_ACCESS_TOKEN = "access_token";
    private static final String HTTP_PARAMETER_CLIENT_ID = "client_id";
    private static final String HTTP_PARAMETER_AVATAR_SIZE = "size";
    private static final String HTTP_PARAMETER_LEADERBOARD_START = "start";
    private static final String HTTP_PARAMETER_LEADERBOARD_LIMIT = "limit";
    private static final String HTTP_PARAMETER_LEADERBOARD_TYPE = "type";
    private static final String HTTP_PARAMETER_SCORE = "score";
    private static final String HTTP_PARAMETER_REFRESH_TOKEN = "refresh_token";

    private static final String HTTP_PARAMETER_LOGIN = "login";
    private static final String HTTP_PARAMETER_MD5 = "md5";
    
    /** Used to request a new token from the refresh token. */
    private static final String HTTP_PARAMETER_GRANT_TYPE = "grant_type";
    private static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";
    private static final String GRANT_TYPE_PASSWORD = "password";

    private static final String LEADERBOARD_TYPE_CONTACTS = "contacts";
    
    private static final String USER_AGENT_HEADER_NAME = "Norverex-User-Agent";
    private static final String USER_AGENT_HEADER_VALUE = "Norverex SDK/Android/" + SDK_CONNECT_VERSION_NAME;

    /** Request codes reported back through onRequestError(). */
    public static final int CODE_PUT_SCORE = 0;
    public static final int CODE_GET_ACHIEVEMENTS = 1;
    public static final int CODE_PUT_ACHIEVEMENT = 2;
    public static final int CODE_GET_PRIVATE_LEADERBOARD = 3;
    public static final int CODE_GET_GLOBAL_LEADERBOARD = 4;
    public static final int CODE_GET_AVATAR = 5;

    /** Supported avatar sizes. */
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_32 = 32;
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_45 = 45;
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_50 = 50;
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_52 = 52;
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_75 = 75;
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_100 = 100;
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_104 = 104;
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_144 = 144;
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_150 = 150;
    public static final int NORVEREX_CONNECT_AVATAR_SIZE_214 = 214;

    /** Request code used in the launched activity that is expected to return with a result. */
    public static final int REQUEST_CODE_TOKEN_REQUEST = 101;

    /** Intent extras returned by the token request activity. */
    public static final String RESPONSE_TOKEN_STRING = "TOKEN_STRING";
    public static final String RESPONSE_ERROR_CODE = "ERROR_CODE";    
    public static final int ERROR_CODE_MISSING_CREDENTIALS = 1;
    public static final int ERROR_CODE_BAD_TOKEN = 51;
    public static final int ERROR_CODE_ACTIVITY_NO_RESULT = 52;
    public static final int ERROR_CODE_REFRESH_EXCEPTION = 53;
    /** if the norverex client is not installed. */
    public static final int ERROR_CODE_CLIENT_NOT_INSTALLED = 71;
    /** specifies that the client is outdated. */
    public static final int ERROR_CODE_CLIENT_OUTDATED = 72;
    /** specifies that the sdk is outdated. */
    public static final int ERROR_CODE_SDK_OUTDATED = 74;
    /** if the service binding failed. */
    public static final int ERROR_CODE_CLIENT_SERVICE_BINDING = 73;

    public static final String INTENT_EXTRA_CLIENT_ID = "CLIENT_ID";
    public static final String INTENT_EXTRA_USERNAME = "USERNAME";
    public static final String INTENT_EXTRA_PASSWORD = "PASSWORD";    

    /**
     * Result of a token request.
     */
    public static class TokenRequestResult {
        /** The result token. */
		public Token token;
		/** True if the user cancels the request. */
		public boolean cancelled;
		/** True if there was an error. */
		public boolean error;
		/** specify which error. */
		public int errorCode;
		
		/**
		 * reset() gives a fresh result with no token, not cancelled and not in error, the state
		 * the flows above start from before setting one outcome.
		 */
		public TokenRequestResult() {
		    reset();
		}
		
		public void reset() {
		    token = null;
            cancelled = false;
            error = false;
            errorCode = 0;		    
		}
	}

	/**
	 * Basic class for responses from the request token api.
	 */
	public static class RequestResponse {
	    /**
	     * -1 stays as the response code when no HTTP status was ever received.
	     */
	    int responseCode = -1;
	    String responseString = null;
	    RequestResponse() {
	    }
	    public int getResponseCode() {
	        return responseCode;
	    }
	    public String getResponseString() {
	        return responseString;
	    }
	}

    /**
     * Must be initialised before every other static method in this class.
     */
    public static void initialise() {
        // Repeated calls keep the first instance, so mPortIndex and the service connector survive
        // across activities.
        if (sInstance == null) {
            sInstance = new NorverexProxy();
        }
    }

    private NorverexProxy() {
    }
	
    /**
     * Returns the current activity for which we are working.
     */
    private static Activity getActivity() {
        Activity activity = null;
        if (sInstance != null && sInstance.mWeakReferenceActivity != null) {
            activity = sInstance.mWeakReferenceActivity.get();
        }
        return activity;
    }    

	/** Registers the activity and installs the http cache. */
	@SuppressLint("NewApi")
    public static void onActivityCreate(Activity activity) {
	    Log.d(TAG, "onActivityCreate()");
	    // initialise() runs here, so calling onActivityCreate() is enough to make every other
	    // static method usable.
	    initialise();
	    if (sInstance != null) {
	        sInstance.mWeakReferenceActivity = new WeakReference<Activity>(activity);
	        // HttpResponseCache exists only from API level 13, which is why
	        // @SuppressLint("NewApi") is paired with this runtime check.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	            try {
                    File cacheDir = activity.getCacheDir();
                    File httpCacheDir = new File(cacheDir, "http");
                    // Installing the cache makes it the default for HttpURLConnection, so the GET
                    // requests in this class can be answered from it; a failure to install is
                    // logged and the requests go to the network instead.
                    HttpResponseCache.install(httpCacheDir, HTTP_CACHE_SIZE);
                    Log.d(TAG, "using http cache: " + httpCacheDir.getAbsolutePath());
                } catch (IOException ioe) {
                    Log.e(TAG, "onActivityCreate() Error initialising http cache: " + ioe.getMessage());
                }
	        }
	    }
	}

    /** Disconnects from the credentials service, releases the activity and flushes the http cache. */
    @SuppressLint("NewApi")
    public static void onActivityDestroy(Activity activity) {
        Log.d(TAG, "onActivityDestroy() " + activity.isFinishing());
        if (sInstance != null) {
            // The credentials service is unbound before the activity reference is cleared, since
            // onCredentialsReceived() and onVersionIncompatibility() would otherwise have no
            // activity to report to.
            sInstance.mRequestCredentialsServiceConnector.disconnect(activity);
            sInstance.mWeakReferenceActivity = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                HttpResponseCache cache = HttpResponseCache.getInstalled();
                if (cache != null) {
                    int requestCount = cache.getRequestCount();
                    int networkCount = cache.getNetworkCount();
                    int hitCount = cache.getHitCount();
                    Log.d(TAG, "onActivityDestroy() request count: " + requestCount);
                    Log.d(TAG, "onActivityDestroy() network count: " + networkCount);
                    Log.d(TAG, "onActivityDestroy()     hit count: " + hitCount);
                    // flush() writes pending entries to disk but leaves the cache installed, so it
                    // keeps serving requests after this activity is gone.
                    cache.flush();
                } else {
                    Log.w(TAG, "onActivityDestroy() No http cache was found");
                }
            }
        }
    }

    /**
     * Used when an asynchronous operation by startActivityForResult() has finished.
     */
    public static void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (sInstance != null
                && requestCode == REQUEST_CODE_TOKEN_REQUEST) {
            Activity activity = null;
            if (sInstance.mWeakReferenceActivity != null) {
                activity = sInstance.mWeakReferenceActivity.get();
            }
            // A result is delivered only if the registered activity is still alive and implements
            // RequestTokenListener; otherwise it is dropped and nothing is saved.
            if (activity != null && activity instanceof RequestTokenListener) {
                TokenRequestResult tokenRequestResult = new TokenRequestResult();
                String jsonString = null;
                // On RESULT_OK a missing TOKEN_STRING extra or an unparsable one is both reported
                // as ERROR_CODE_BAD_TOKEN.
                if (resultCode == Activity.RESULT_OK) {
                    Token loginToken = null;
                    // data is not null-checked on this branch, so an OK result that carries no
                    // Intent throws a NullPointerException here.
                    jsonString = data.getStringExtra(RESPONSE_TOKEN_STRING);
                    if (jsonString != null) {
                        loginToken = Token.parseJsonString(jsonString);
                    }
                    if (loginToken != null) {
                        tokenRequestResult.token = loginToken;
                    } else {
                        tokenRequestResult.error = true;
                        tokenRequestResult.errorCode = ERROR_CODE_BAD_TOKEN;
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled result that carries an Intent is treated as an error and takes
                    // its code from ERROR_CODE; with no extra present the code is -1. Only a
                    // cancel with no Intent counts as a user cancel.
                    if (data != null) {
                        tokenRequestResult.error = true;
                        tokenRequestResult.errorCode = data.getIntExtra(RESPONSE_ERROR_CODE, -1);
                    } else {
                        tokenRequestResult.cancelled = true;
                    }
                } else {
                    // Any result code other than OK or CANCELED, such as a custom
                    // RESULT_FIRST_USER value, maps to ERROR_CODE_ACTIVITY_NO_RESULT.
                    tokenRequestResult.error = true;
                    tokenRequestResult.errorCode = ERROR_CODE_ACTIVITY_NO_RESULT;
                    
                }
                
                // Only a successful token is persisted; error and cancel outcomes leave any
                // previously saved token as it was.
                if (tokenRequestResult.token != null) {
                    saveToken(activity, tokenRequestResult.token);
                }
                ((RequestTokenListener)activity).onTokenResult(tokenRequestResult);                
            }
        }
	}
    
    /** Returns the token if one was cached. Null otherwise. */
    public static Token getSavedToken(Activity activity) {
        Log.d(TAG, "getSavedToken()");
        Token token = null;
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_TOKEN, Context.MODE_PRIVATE);
        // A token is rebuilt only when all four keys exist, so a partly written or partly cleared
        // set of preferences reads as no token rather than as one with default fields.
        if (preferences.contains(PREFERENCES_KEY_RETRIEVED_TIME)
                && preferences.contains(PREFERENCES_KEY_EXPIRES_IN)
                && preferences.contains(PREFERENCES_KEY_REFRESH_TOKEN)
                && preferences.contains(PREFERENCES_KEY_ACCESS_TOKEN)) {
            token = new Token(preferences.getLong(PREFERENCES_KEY_RETRIEVED_TIME, 0),
                    preferences.getLong(PREFERENCES_KEY_EXPIRES_IN, 0),
                    preferences.getString(PREFERENCES_KEY_REFRESH_TOKEN,  null),
                    preferences.getString(PREFERENCES_KEY_ACCESS_TOKEN,  null));
        }
        return token;
    }

    /** Removes any cached token. */
    public static void clearSavedToken(Activity activity) {
        Log.d(TAG, "getSavedToken()");
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_TOKEN, Context.MODE_PRIVATE);
        // All four keys are removed in one commit so that getSavedToken() never sees a partial
        // set.
        preferences.edit()
        .remove(PREFERENCES_KEY_RETRIEVED_TIME)
        .remove(PREFERENCES_KEY_EXPIRES_IN)
        .remove(PREFERENCES_KEY_REFRESH_TOKEN)
        .remove(PREFERENCES_KEY_ACCESS_TOKEN)
        .commit();
    }

    /**
     * The four fields are written in one synchronous commit, and must stay the same four keys that
     * getSavedToken() requires.
     */
    static void saveToken(Activity activity, Token token) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_TOKEN, Context.MODE_PRIVATE);
        preferences.edit()
        .putLong(PREFERENCES_KEY_RETRIEVED_TIME, token.getRetrievedTime())
        .putLong(PREFERENCES_KEY_EXPIRES_IN, token.getExpiresIn())
        .putString(PREFERENCES_KEY_REFRESH_TOKEN, token.getRefreshToken())
        .putString(PREFERENCES_KEY_ACCESS_TOKEN, token.getAccessToken())
        .commit();
    }

    /**
     * Returns whether or not the user has the official norverex client installed.
     */
	public static boolean checkNorverexClientInstalled(Context context) {
	    return isAppInstalled(context, NORVEREX_CLIENT_PACKAGE) ||
	            isAppInstalled(context, NORVEREX_CLIENT_ALPHA_PACKAGE) ||
	            isAppInstalled(context, NORVEREX_CLIENT_BETA_PACKAGE);
	}

	/**
	 * Launches the first installed norverex application.
	 */	
	public static void launchNorverex() {
	    Activity activity = getActivity();	    
	    if (activity != null) {
	        boolean started = false;
	        PackageManager packageManager = activity.getPackageManager();
	        // The loop stops at the first package with a launch intent, so at most one client is
	        // started.
	        for (int i = 0; i < NORVEREX_CLIENT_PACKAGES.length && !started; i++) {
	            Intent launch = packageManager.getLaunchIntentForPackage(NORVEREX_CLIENT_PACKAGES[i]);
	            if (launch != null) {
	                launch.addCategory(Intent.CATEGORY_LAUNCHER);
	                activity.startActivity(launch);	                	                
	                started = true;
	            }
	        }
	    }	    	    
	}

	private static boolean isAppInstalled(Context context, String packageName) {
	      PackageManager packageManager = context.getPackageManager();
	      boolean installed = false;
	      try {
	         // A package counts as installed when getPackageInfo() does not throw
	         // NameNotFoundException; the activities flag does not change that result.
	         packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	         installed = true;
	      } catch (PackageManager.NameNotFoundException e) {
	         installed = false;
	      }
	      return installed;
    }
	
	/**
	 * Requests the user to install norverex.
	 * @param clientId client id passed on as the store referrer.
	 * @throws UnsupportedEncodingException
	 */
    public static void showNorverexInAppStore(Context context, String clientId) throws UnsupportedEncodingException {
        // The client id is URL-encoded so that characters such as & or = cannot break the referrer
        // query. With a null clientId URLEncoder.encode throws NullPointerException.
        String encodedClientId = URLEncoder.encode(clientId,"utf-8");
        Uri uri = Uri.parse("market://details?id=com.norverex.android&referrer=clientId:" + encodedClientId);
        Intent goToMarket =  new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(goToMarket);        
    }
    
    /**
     * Called when the sdk wishes to get a token. Response is returned via onTokenResult().
     * @param clientId
     */
	public static void requestToken(String clientId) {
	    Log.d(TAG, "getToken() " + clientId);
	    if (sInstance != null) {	        
	        Activity activity = null;
	        if (sInstance.mWeakReferenceActivity != null) {
                activity = sInstance.mWeakReferenceActivity.get();
            }
	        if (activity != null) {	            
    	        // With a saved token the request never reaches the network unless it needs a
    	        // refresh; a valid token is posted back through runOnUiThread, so the listener is
    	        // always called after this method returns, never during it.
    	        Token loginToken = getSavedToken(activity);
    	        if (loginToken != null) {
    	            long now = System.currentTimeMillis();	            
    	            // needsRefresh() is given wall-clock milliseconds, so the token's timing
    	            // fields are compared against System.currentTimeMillis().
    	            if (loginToken.needsRefresh(now)) {
    	                // refreshToken() silently does nothing unless the activity implements
    	                // RequestTokenListener, so a non-listener activity with an expired token
    	                // gets no callback at all.
    	                refreshToken(clientId, loginToken);	                
    	            } else if (activity instanceof RequestTokenListener) {
                        final TokenRequestResult tokenRequestResult = new TokenRequestResult();
                        tokenRequestResult.token = loginToken;
                        final Activity activity1 = activity;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ((RequestTokenListener)activity1).onTokenResult(tokenRequestResult);
                            }
                        });	    	                
    	            }	            
    	        } else {
    	            // With no saved token the credentials flow starts: the service connection is
    	            // made, then onConnected(), then onCredentialsReceived() launches the token
    	            // activity, and the result arrives in onActivityResult().
    	            requestNewToken(activity, clientId);
    	        }	    	        	            
	        }
	    }
	}

	/**
	 * Removes any cached token.
	 */
    public static void destroyAccessToken() {
        Log.d(TAG, "destroyAccessToken()");
        if (sInstance != null && sInstance.mWeakReferenceActivity != null) {
            Activity  activity = sInstance.mWeakReferenceActivity.get();
            if (activity != null) {
                clearSavedToken(activity);
            }
        }
    }

	/**
	 * Locale.US keeps the port formatted as ASCII digits; with some default locales %d would
	 * produce other digit characters and an invalid URL.
	 * The system property norverex.api, read on every request, replaces API_PREFIX when it is set.
	 */
	private String getAPIPrefix() {
	    return String.format(Locale.US, System.getProperty("norverex.api", API_PREFIX), ports[mPortIndex]);
	}

    /**
     * Changes the port used for making norverex connect requests, wrapping around after the last one.
     */
    private void moveNextPort() {
        // With ports {443, 80} the index goes 0 -> 1 -> 0; the modulo keeps it inside the array
        // whatever its length.
        mPortIndex = (mPortIndex + 1) % ports.length;
    }

	/**
	 * Executes a get request.
	 */
	final HttpURLConnection executeGETRequest(int firstIndex, String suffix) throws IOException {
	    // firstIndex is used so that we don't use more ports than we have.
	    String urlString = getAPIPrefix() + suffix;
	    Log.d(TAG, "executeGETRequest()");
 	    URL url = new URL(urlString);
 	    HttpURLConnection httpURLConnection = null;
 	    try {
	 	    // Only opening the connection is covered by the retry; a failure later in
	 	    // getResponseCode() or getInputStream() reaches the caller without a port change.
	 	    httpURLConnection = (HttpURLConnection) url.openConnection();
	 	    httpURLConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
	 	    Log.d(TAG, "use caches? " + httpURLConnection.getUseCaches());
	 	    httpURLConnection.connect();
 	    } catch (IOException ioe) {
 	        Log.w(TAG, "executeGETRequest() " + ioe.getClass().getSimpleName() + ": " + ioe.getMessage());
 	        // mPortIndex is an instance field shared by all threads, so a port change here also
 	        // applies to every later request, including ones running at the same time.
 	        moveNextPort();
 	        if (mPortIndex == firstIndex) {
 	            throw ioe;
 	        } else {
 	            httpURLConnection = executeGETRequest(firstIndex, suffix);
 	        }
 	    }
 	    return httpURLConnection;
	}

	/**
	 * Executes a put request.
	 * @throws IOException 
	 * @throws ClientProtocolException 
	 */
	private HttpResponse executePUTRequest(int firstIndex, String suffix) throws ClientProtocolException, IOException {
	    String urlString = getAPIPrefix() + suffix;
	    Log.d(TAG, "executePUTRequest()");
 	    HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, DEFAULT_CONNECTION_TIMEOUT);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpResponse httpResponse = null;
        HttpPut httpPut = new HttpPut(urlString);
        Header header = new BasicHeader(USER_AGENT_HEADER_NAME, USER_AGENT_HEADER_VALUE);
        httpPut.addHeader(header);
    	try {
	        // Unlike the GET path, a PUT is sent through Apache HttpClient, so it does not pass
	        // through the HttpResponseCache installed in onActivityCreate(), and it carries the
	        // Norverex-User-Agent header that the GET requests lack.
	        httpResponse = httpClient.execute(httpPut);
    	} catch (IOException ioe) {
    	    Log.w(TAG, "executePUTRequest() " + ioe.getClass().getSimpleName() + ": " + ioe.getMessage());
    	    moveNextPort();
    	    if (mPortIndex == firstIndex) {
    	        throw ioe;
    	    } else {
                httpResponse = executePUTRequest(firstIndex, suffix);
    	    }
    	} finally {
    	    // Callers read only the status line, so the client and its connection are released here.
    	    httpClient.getConnectionManager().shutdown();
    	}
	    return httpResponse;
	}

	/**
	 * Requests information about a client app.
	 */
	public static RequestResponse requestAppInfo(String clientId) {
        Log.d(TAG, "requestAppInfo()");
        RequestResponse requestResponse = new RequestResponse();
	    if (sInstance != null) {
            try {
                String suffix = REQUEST_APP_INFO_SUFFIX;
                // The client id becomes a path segment, so it is encoded to keep / and ? from
                // changing the path.
                suffix += URLEncoder.encode(clientId,"utf-8");
                HttpURLConnection httpURLConnection = sInstance.executeGETRequest(sInstance.mPortIndex, suffix);
                requestResponse.responseCode = httpURLConnection.getResponseCode();
                // For any status other than 200 the body is not read; responseString stays null
                // and only responseCode is set. When every port fails, responseCode stays -1.
                if (requestResponse.responseCode == 200) {
                    requestResponse.responseString = getHttpURLConnectionContentText(httpURLConnection);
                    Log.d(TAG, "requestAppInfo() OK");
                } else {
                    Log.e(TAG, "requestAppInfo() Not OK: " + requestResponse.responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "requestAppInfo() " + e.getClass().getName() + ": " + e.getMessage());
            }
	    }
	    return requestResponse;
	}

    /**
     * Requests a token using a login and md5 password grant.
     */
    public static RequestResponse requestAppToken(String login, String md5, String clientId) {
        Log.d(TAG, "requestAppToken()");
        RequestResponse requestResponse = new RequestResponse();
        if (sInstance != null) {            
            try {
                String suffix = REQUEST_TOKEN_SUFFIX;
                List <NameValuePair> nvps = new ArrayList <NameValuePair>();
                nvps.add(new BasicNameValuePair(HTTP_PARAMETER_GRANT_TYPE, GRANT_TYPE_PASSWORD));
                nvps.add(new BasicNameValuePair(HTTP_PARAMETER_LOGIN, login));
                nvps.add(new BasicNameValuePair(HTTP_PARAMETER_MD5, md5));
                nvps.add(new BasicNameValuePair(HTTP_PARAMETER_CLIENT_ID, clientId));

                // The login name and md5 value are sent in the GET query string of the token URL.
                suffix += "?" + URLEncodedUtils.format(nvps, "utf-8");
                HttpURLConnection httpURLConnection = sInstance.executeGETRequest(sInstance.mPortIndex, suffix);
                requestResponse.responseCode = httpURLConnection.getResponseCode();
                if (requestResponse.responseCode == 200) {
                    requestResponse.responseString = getHttpURLConnectionContentText(httpURLConnection);
                    Log.d(TAG, "requestAppToken() OK");
                } else {
                    Log.e(TAG, "requestAppToken() Not OK: " + requestResponse.responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "requestAppToken() " + e.getClass().getName() + ": " + e.getMessage());
            }            
        }
        return requestResponse;
    }
    
    /**
     * Send the specified score to the leaderboard.
     * 
     * @param accessToken
     *            the access token of the logged in user
     * @param clientId
     *            the client ID of the app
     * @param score
     *            the new high score for the logged in user
     * @return the HTTP status code of the submit-score response
     */
    public static int putScore(String accessToken, String clientId, long score) {
        Log.d(TAG, "putScore()");

        // -1 means no response at all: the proxy is not initialised, or an exception was thrown,
        // including a failure on every port.
        int responseCode = -1;
        
        if (sInstance != null) {
            try {
                HttpResponse httpResponse =sendPutScore(accessToken, clientId, score);
                responseCode = httpResponse.getStatusLine().getStatusCode();
                Log.d(TAG, "putScore() response = " + responseCode);
            } catch (Exception e) {
                Log.e(TAG, "putScore() " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        
        return responseCode;
    }

    /**
     * Send the specified score to the leaderboard on a background thread.
     * 
     * @param norverexConnectListener
     *            the object that will be notified when the response is ready or
     *            when there is an error
     * @param accessToken
     *            the access token of the logged in user
     * @param clientId
     *            the client ID of the app
     * @param score
     *            the new high score for the logged in user
     */
    public static void putScoreAsync(final NorverexConnectListener norverexConnectListener, final String accessToken, final String clientId, final long score) {
        Log.d(TAG, "putScoreAsync()");
        if (sInstance != null) {
            final WeakReference<NorverexConnectListener> weakReferenceListener = new WeakReference<NorverexConnectListener>(
                    norverexConnectListener);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    NorverexConnectListener listener = null;
                    // The listener is held weakly for the whole request; if it has been collected
                    // by the time the response arrives, the result is dropped.
                    if (weakReferenceListener != null) {
                        listener = weakReferenceListener.get();
                    }
                                     

                    try {
                        HttpResponse httpResponse = sendPutScore(
                                accessToken, clientId, score);
                        final int responseCode = httpResponse
                                .getStatusLine().getStatusCode();
                        Log.d(TAG, "putScoreAsync() response = "
                                + responseCode);

                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            if (responseCode == 200) {
                                listener.onScoreSet(score);
                            } else {
                                listener.onRequestError(CODE_PUT_SCORE, responseCode);
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "putScoreAsync() "
                                + e.getClass().getName() + ": "
                                + e.getMessage());
                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            listener.onRequestError(CODE_PUT_SCORE, -1);
                        }
                    }
                }
            });
            thread.start();            
        }
    }

    private static HttpResponse sendPutScore(String accessToken, String clientId,
            long score) throws ClientProtocolException, IOException {
        String suffix = LEADERBOARD_SUFFIX;
        // The client id and access token go both into the path and again into the query string,
        // each encoded for its own position.
        suffix += URLEncoder.encode(clientId,"utf-8") + "/";
        suffix += URLEncoder.encode(accessToken,"utf-8") + "?";

        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_ACCESS_TOKEN, accessToken));
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_CLIENT_ID, clientId));
        // The score is sent in decimal, for example 1234 becomes "1234"; negative values keep
        // their minus sign.
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_SCORE, score + ""));
        suffix += URLEncodedUtils.format(nvps, "utf-8");


        // Sent as a PUT with no body; all data travels in the URL.
        return sInstance.executePUTRequest(sInstance.mPortIndex, suffix);
    }
    
    /**
     * Get a list of highscores from the leaderboard.
     * 
     * @param clientId
     *            the client ID of the app
     * @param start
     *            the index of the first entry to retrieve
     * @param limit
     *            the maximum number of items to return
     * @return the leaderboard data, can be null
     */
    public static List<LeaderboardItem> requestGlobalLeaderboard(String clientId, long start, long limit) {
        Log.d(TAG, "requestGlobalLeaderboard()");
        // Returns null on a non-200 status, on an exception, or when not initialised, so callers
        // cannot tell an empty board from a failure unless the parser returns an empty list.
        List<LeaderboardItem> globalLeaderboardItems = null;
        
        if (sInstance != null) {
            try {
                HttpURLConnection httpURLConnection = sendGetGlobalLeaderboard(clientId, start, limit);
                int responseCode = httpURLConnection.getResponseCode();
                Log.d(TAG, "requestGlobalLeaderBoard() response = " + responseCode);

                if (responseCode == 200) {
                    String content = getHttpURLConnectionContentText(httpURLConnection);
                    globalLeaderboardItems = LeaderboardItem
                            .parseJsonString(content);
                } else {
                    Log.e(TAG, "requestGlobalLeaderBoard() response code: " + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "requestGlobalLeaderBoard() " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        
        return globalLeaderboardItems;
    }

    /**
     * Get a list of highscores from the leaderboard with the results delivered
     * through a callback method on the background thread so don't do any long
     * running work in this method.
     * 
     * @param norverexConnectListener
     *            the object that will be notified when the response is ready or
     *            when there is an error, it is never notified on this thread
     * @param clientId
     *            the client ID of the app
     * @param start
     *            the index of the first entry to retrieve
     * @param limit
     *            the maximum number of items to return
     */
    public static void requestGlobalLeaderboardAsync(final NorverexConnectListener norverexConnectListener, final String clientId, final long start, final long limit) {
        Log.d(TAG, "requestGlobalLeaderboardAsync()");
        if (sInstance != null) {

        final WeakReference<NorverexConnectListener> weakReferenceListener = new WeakReference<NorverexConnectListener>(
                norverexConnectListener);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                NorverexConnectListener listener = null;
                if (weakReferenceListener != null) {
                    listener = weakReferenceListener.get();
                }

                try {
                    HttpURLConnection httpURLConnection = sendGetGlobalLeaderboard(clientId, start, limit);
                    int responseCode = httpURLConnection.getResponseCode();
                    Log.d(TAG, "requestGlobalLeaderboardAsync() response = " + responseCode);

                    // Note that we already have the response at this
                    // point, so we don't care
                    // if the activity that requested the content has gone
                    // away; we still use it,
                    // since updating the UI is not our responsibility.
                    // However, if we don't have an
                    // activity (e.g. because some lint made the reference
                    // null or because
                    // the sdk user passed in null) then we will just drop
                    // the data.
                    if (listener != null) {
                        if (responseCode == 200) {
                            String content = getHttpURLConnectionContentText(httpURLConnection);
                            List<LeaderboardItem> globalLeaderboardItems = LeaderboardItem
                                    .parseJsonString(content);
                            // Here the listener runs on the worker thread, not the UI thread,
                            // unlike the token callbacks, which are posted through runOnUiThread.
                            listener.onGlobalLeaderboardRetrieved(start, limit,
                                    globalLeaderboardItems);
                        } else {
                            Log.e(TAG,
                                    "requestGlobalLeaderboardAsync() response code: "
                                            + responseCode);
                            listener.onRequestError(CODE_GET_GLOBAL_LEADERBOARD,
                                    responseCode);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "requestGlobalLeaderboardAsync() "
                            + e.getClass().getName() + ": "
                            + e.getMessage());
                    // Note that we already have the response at this
                    // point, so we don't care
                    // if the activity that requested the content has gone
                    // away; we still use it,
                    // since updating the UI is not our responsibility.
                    // However, if we don't have an
                    // activity (e.g. because some lint made the reference
                    // null or because
                    // the sdk user passed in null) then we will just drop
                    // the data.
                    if (listener != null) {
                        listener.onRequestError(
                                CODE_GET_GLOBAL_LEADERBOARD, -1);
                    }

                }

            }
        });
        thread.start();        
        }
    }

    private static HttpURLConnection sendGetGlobalLeaderboard(String clientId,
            long start, long limit) throws ClientProtocolException, IOException {
        String suffix = LEADERBOARD_SUFFIX;
        suffix += URLEncoder.encode(clientId,"utf-8") + "?";
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        // start and limit are passed through as given; no range check is done before they are
        // sent, so negative or zero values reach the server.
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_LEADERBOARD_START, start + ""));
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_LEADERBOARD_LIMIT, limit + ""));
        suffix += URLEncodedUtils.format(nvps, "utf-8");

        return sInstance.executeGETRequest(sInstance.mPortIndex, suffix);
    }

    /**
     * Get a list of the leaderboard entries for all of the logged in user's
     * contacts. A private leaderboard includes all of the user's contacts, as
     * well as the logged in user themselves. The entries are sorted highest
     * score first.
     * 
     * @param clientId
     *            the client ID of the app
     * @param accessToken
     *            the access token of the logged in user
     * @return a list of the leaderboard entries
     */
    public static List<LeaderboardItem> requestPrivateLeaderboard(
            String accessToken, String clientId) {
        Log.d(TAG, "requestPrivateLeaderboard()");
        List<LeaderboardItem> contactsLeaderboardItems = null;
                
        if (sInstance != null) {
            try {
                HttpURLConnection httpURLConnection = sendGetPrivateLeaderboard(accessToken, clientId);
                int responseCode = httpURLConnection.getResponseCode();
                Log.d(TAG, "requestPrivateLeaderBoard() response = " + responseCode);

                if (responseCode == 200) {
                    String content = getHttpURLConnectionContentText(httpURLConnection);
                    contactsLeaderboardItems = LeaderboardItem
                            .parseJsonString(content);
                } else {
                    Log.e(TAG, "requestPrivateLeaderBoard() response code: " + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "requestPrivateLeaderBoard() " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        
        return contactsLeaderboardItems;
    }

    /**
     * Get a list of the leaderboard entries for all of the logged in user's
     * contacts on a background thread. A private leaderboard includes all of
     * the user's contacts, as well as the logged in user themselves. The
     * entries are sorted highest score first.
     * 
     * @param norverexConnectListener
     *            the object that will be notified with the result on the
     *            background thread when the response is ready, or when there
     *            is an error.
     * @param clientId
     *            the client ID of the app
     * @param accessToken
     *            the access token of the logged in user
     */
    public static void requestPrivateLeaderboardAsync(
            final NorverexConnectListener norverexConnectListener,
            final String accessToken, final String clientId) {
        Log.d(TAG, "requestPrivateLeaderboardAsync()");

        if (sInstance != null) {
            final WeakReference<NorverexConnectListener> weakReferenceListener = new WeakReference<NorverexConnectListener>(
                    norverexConnectListener);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    NorverexConnectListener listener = null;
                    if (weakReferenceListener != null) {
                        listener = weakReferenceListener.get();
                    }

                    try {
                        HttpURLConnection httpURLConnection = sendGetPrivateLeaderboard(
                                accessToken, clientId);
                        int responseCode = httpURLConnection
                                .getResponseCode();
                        Log.d(TAG,
                                "requestPrivateLeaderboardAsync() response = "
                                        + responseCode);

                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            if (responseCode == 200) {
                                String content = getHttpURLConnectionContentText(httpURLConnection);
                                List<LeaderboardItem> contactsLeaderboardItems = LeaderboardItem
                                        .parseJsonString(content);
                                listener.onPrivateLeaderboardRetrieved(contactsLeaderboardItems);
                            } else {
                                Log.e(TAG,
                                        "requestPrivateLeaderboardAsync() response code: "
                                                + responseCode);
                                listener.onRequestError(CODE_GET_PRIVATE_LEADERBOARD,
                                        responseCode);
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG,
                                "requestPrivateLeaderboardAsync() "
                                        + e.getClass().getName() + ": "
                                        + e.getMessage());
                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            listener.onRequestError(CODE_GET_PRIVATE_LEADERBOARD, -1);
                        }

                    }
                }
            });
            thread.start();    
        }
    
    }

    private static HttpURLConnection sendGetPrivateLeaderboard(String accessToken,
            String clientId) throws ClientProtocolException, IOException {
        // The private board uses the same path as the global one; the type=contacts parameter
        // together with the access token is what selects the contacts board.
        String suffix = LEADERBOARD_SUFFIX;
        suffix += URLEncoder.encode(clientId,"utf-8") + "?";

        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_CLIENT_ID, clientId));
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_ACCESS_TOKEN, accessToken));
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_LEADERBOARD_TYPE, LEADERBOARD_TYPE_CONTACTS));
        suffix += URLEncodedUtils.format(nvps, "utf-8");

        return sInstance.executeGETRequest(sInstance.mPortIndex, suffix);
    }

    /**
     * Record progress of achievement for the logged in user.
     * 
     * @param accessToken
     *            the access token of the logged in user
     * @param clientId
     *            the client ID of the app
     * @param achievementId
     *            the ID of the achievement
     * @return the HTTP status code of the response
     */
    public static int putAchievement(String accessToken, String clientId, long achievementId) {
        Log.d(TAG, "putAchievement()");
        int responseCode = -1;
        if (sInstance != null) {
            try {
                HttpResponse httpResponse = sendPutAchievement(accessToken, clientId, achievementId);
                responseCode = httpResponse.getStatusLine().getStatusCode();
                Log.d(TAG, "putAchievement() response = " + responseCode);
            } catch (Exception e) {
                Log.e(TAG, "putAchievement() " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        return responseCode;
    }
    
    /**
     * Record progress of achievement for the logged in user on a background
     * thread.
     * 
     * @param norverexConnectListener
     *            the object that will be notified with the number result when
     *            the response is ready, or when there is an error
     * @param accessToken
     *            the access token of the logged in user
     * @param clientId
     *            the client ID of the app
     * @param achievementId
     *            the ID of the achievement
     */
    public static void putAchievementAsync(final NorverexConnectListener norverexConnectListener,
            final String accessToken, final String clientId, final long achievementId) {
        Log.d(TAG, "putAchievementAsync()");

        if (sInstance != null) {
            final WeakReference<NorverexConnectListener> weakReferenceListener = new WeakReference<NorverexConnectListener>(
                    norverexConnectListener);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    NorverexConnectListener listener = null;
                    if (weakReferenceListener != null) {
                        listener = weakReferenceListener.get();
                    }

                    try {
                        HttpResponse httpResponse = sendPutAchievement(
                                accessToken, clientId, achievementId);
                        final int responseCode = httpResponse
                                .getStatusLine().getStatusCode();
                        Log.d(TAG, "putAchievementAsync() response = "
                                + responseCode);

                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            if (responseCode == 200) {
                                listener.onAchievementAdded(achievementId);
                            } else {
                                listener.onRequestError(
                                        CODE_PUT_ACHIEVEMENT, responseCode);
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "putAchievementAsync() "
                                + e.getClass().getName() + ": "
                                + e.getMessage());
                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            listener.onRequestError(CODE_PUT_ACHIEVEMENT, -1);
                        }

                    }
                }
            });
            thread.start();        
        }
    }
    
    private static HttpResponse sendPutAchievement(String accessToken,
            String clientId, long achievementId)
            throws ClientProtocolException, IOException {
        String suffix = ACHIEVEMENT_SUFFIX;
        suffix += URLEncoder.encode(clientId,"utf-8") + "/";
        suffix += URLEncoder.encode(accessToken,"utf-8") + "/";
        // The achievement id is appended in decimal as the last path segment before the query.
        suffix += achievementId + "?";
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_ACCESS_TOKEN, accessToken));
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_CLIENT_ID, clientId));
        suffix += URLEncodedUtils.format(nvps, "utf-8");
        
        return sInstance.executePUTRequest(sInstance.mPortIndex, suffix);
    }

    /**
     * Request the progress of all achievements for the logged in user.
     * 
     * @param accessToken
     *            the access token of the logged in user
     * @param clientId
     *            the client ID of the app
     * @return a list of achievements for the user
     */
    public static List<AchievementItem> requestAchievements(
            String accessToken, String clientId) {
        Log.d(TAG, "requestAchievements()");
        List<AchievementItem> achievementItems = null;
        if (sInstance != null) {
            try {
                HttpURLConnection httpURLConnection = sendGetAchievements(accessToken, clientId);
                int responseCode = httpURLConnection.getResponseCode();
                Log.d(TAG, "requestAchievements() response = " + responseCode);
                if (responseCode == 200) {
                    String content = getHttpURLConnectionContentText(httpURLConnection);
                    achievementItems = AchievementItem.parseJsonString(content);
                } else {
                    Log.e(TAG, "requestAchievements() response code: " + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "requestAchievements() " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        return achievementItems;
    }

    /**
     * Request the progress of all achievements for the logged in user on a
     * background thread.
     * 
     * @param norverexConnectListener
     *            the object that will be notified when the response is ready or
     *            when there is an error
     * @param accessToken
     *            the access token of the logged in user
     * @param clientId
     *            the client ID of the app
     */
    public static void requestAchievementsAsync(final NorverexConnectListener norverexConnectListener, final String accessToken, final String clientId) {
        Log.d(TAG, "requestAchievementsAsync()");
        if (sInstance != null) {
            final WeakReference<NorverexConnectListener> weakReferenceListener = new WeakReference<NorverexConnectListener>(
                    norverexConnectListener);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    NorverexConnectListener listener = null;
                    if (weakReferenceListener != null) {
                        listener = weakReferenceListener.get();
                    }

                    try {
                        HttpURLConnection httpURLConnection = sendGetAchievements(accessToken, clientId);
                        int responseCode = httpURLConnection.getResponseCode();
                        Log.d(TAG, "requestAchievementsAsync() response = " + responseCode);

                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            if (responseCode == 200) {
                                String content = getHttpURLConnectionContentText(httpURLConnection);
                                List<AchievementItem> achievementItems = AchievementItem
                                        .parseJsonString(content);
                                listener.onAchievementsRetrieved(achievementItems);
                            } else {
                                Log.e(TAG,
                                        "requestAchievementsAsync() response code: "
                                                + responseCode);
                                listener.onRequestError(CODE_GET_ACHIEVEMENTS,
                                        responseCode);
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "requestAchievementsAsync() "
                                + e.getClass().getName() + ": "
                                + e.getMessage());
                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            listener.onRequestError(CODE_GET_ACHIEVEMENTS, -1);
                        }

                    }
                }
            });
            thread.start();        
        }
    
    }

    private static HttpURLConnection sendGetAchievements(String accessToken,
            String clientId) throws ClientProtocolException, IOException {
        String suffix = ACHIEVEMENT_SUFFIX;
        suffix += URLEncoder.encode(clientId,"utf-8") + "/";
        suffix += URLEncoder.encode(accessToken,"utf-8") + "?";
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_CLIENT_ID, clientId));
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_ACCESS_TOKEN, accessToken));
        suffix += URLEncodedUtils.format(nvps, "utf-8");

        return sInstance.executeGETRequest(sInstance.mPortIndex, suffix);
    }

    /**
     * Requests an avatar for a subscriber.
     * 
     * @param subscriberId
     *            subscriber ID
     * @param size
     *            image size used for the smallest border. Must be one of 32, 45, 50,
     *            52, 75, 100, 104, 144, 150, or 214.
     * @return the JPG as an array of raw bytes
     */
    public static byte[] requestSubscriberAvatar(long subscriberId, int size) {
        Log.d(TAG, "requestSubscriberAvatar()");
        byte[] jpgData = null;
        if (sInstance != null) {
            try {
                HttpURLConnection httpURLConnection = sendGetAvatar(subscriberId, size);
                int responseCode = httpURLConnection.getResponseCode();
                Log.d(TAG, "requestSubscriberAvatar() response = " + responseCode);
                if (responseCode == 200) {
                    // Any non-200 status yields null, the same as an exception, so a missing
                    // avatar cannot be told apart from a network failure.
                    jpgData = extractBytes(httpURLConnection.getInputStream());
                } else {
                    jpgData = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "requestSubscriberAvatar() " + e.getClass().getName() + ": " + e.getMessage());
            }
        }
        return jpgData;
    }

    /**
     * Requests an avatar for a subscriber on a background thread.
     * 
     * @param norverexConnectListener
     *            the object that will be notified when the response is ready or
     *            when there is an error
     * @param subscriberId
     *            subscriber ID
     * @param size
     *            image size used for the smallest border. Must be one of 32, 45, 50,
     *            52, 75, 100, 104, 144, 150, or 214.
     */
    public static void requestSubscriberAvatarAsync(final NorverexConnectListener norverexConnectListener, final long subscriberId,
            final int size) {
        Log.d(TAG, "requestSubscriberAvatarAsync()");
        if (sInstance != null) {
            final WeakReference<NorverexConnectListener> weakReferenceListener = new WeakReference<NorverexConnectListener>(
                    norverexConnectListener);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    NorverexConnectListener listener = null;
                    if (weakReferenceListener != null) {
                        listener = weakReferenceListener.get();
                    }

                    try {
                        HttpURLConnection httpURLConnection = sendGetAvatar(subscriberId, size);
                        int responseCode = httpURLConnection.getResponseCode();
                        Log.d(TAG, "requestSubscriberAvatarAsync() response = " + responseCode);

                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            if (responseCode == 200) {
                                byte[] jpgData = extractBytes(httpURLConnection.getInputStream());
                                listener.onAvatarRetrieved(subscriberId, size, jpgData);
                            } else {
                                listener.onRequestError(CODE_GET_AVATAR, responseCode);
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "requestSubscriberAvatarAsync() "
                                + e.getClass().getName() + ": "
                                + e.getMessage());
                        // Note that we already have the response at this
                        // point, so we don't care
                        // if the activity that requested the content has gone
                        // away; we still use it,
                        // since updating the UI is not our responsibility.
                        // However, if we don't have an
                        // activity (e.g. because some lint made the reference
                        // null or because
                        // the sdk user passed in null) then we will just drop
                        // the data.
                        if (listener != null) {
                            listener.onRequestError(CODE_GET_AVATAR, -1);
                        }

                    }
                }
            });
            thread.start();
        }
    
    }

    private static HttpURLConnection sendGetAvatar(long subscriberId, int size)
            throws ClientProtocolException, IOException {
        String suffix = AVATAR_SUFFIX;
        suffix += subscriberId + "?";
        List <NameValuePair> nvps = new ArrayList <NameValuePair>();
        // size is sent unchecked; values outside the documented set are left for the server to
        // reject.
        nvps.add(new BasicNameValuePair(HTTP_PARAMETER_AVATAR_SIZE, size + ""));
        suffix += URLEncodedUtils.format(nvps, "utf-8");

        return sInstance.executeGETRequest(sInstance.mPortIndex, suffix);
    }
    
    /**
     * Reads the stream to its end into memory and always closes it, even on failure; close errors
     * are ignored because the data has already been collected or the read has already failed.
     */
    private static byte[] extractBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bufferArrayOutputStream = new ByteArrayOutputStream();
        try {            
            // Fixed size buffer. For best performance, make it big enough to
            // hold an entire image.
            final byte[] imageBuffer = new byte[16 * 1024];
            while (true) {
                int bytesRead = inputStream.read(imageBuffer, 0, imageBuffer.length);
                if (bytesRead == -1) {
                    break; // done
                }
                bufferArrayOutputStream.write(imageBuffer, 0, bytesRead);
            }
            return bufferArrayOutputStream.toByteArray();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    // ok
                }
            }
            if (bufferArrayOutputStream != null) {
                try {
                    bufferArrayOutputStream.close();
                } catch (IOException ioe) {
                    // ok
                }
            }
        }        
    }

	private static void requestNewToken(Activity activity, String clientId) {
	    Log.d(TAG, "requestNewToken() " + clientId);	    
	    // The installed-client check comes first because binding to the credentials service can
	    // only work when a Norverex client is present.
	    if (checkNorverexClientInstalled(activity)) {	    
    	    // mClientId is stored before connecting because onCredentialsReceived() reads it and
    	    // launches nothing while it is null.
    	    sInstance.mClientId = clientId;
            final boolean success = sInstance.mRequestCredentialsServiceConnector.connect(activity, sInstance);
            if (!success) {
        	    Log.e(TAG, "requestNewToken() Could not bind to service to request credentials.");
        	    if (activity instanceof NorverexConnectListener) {
        	        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ((NorverexConnectListener)activity).onClientConnectError(ERROR_CODE_CLIENT_SERVICE_BINDING);
                            }
                        });
        	    }
        	}
	    } else if (activity instanceof NorverexConnectListener) {
	        ((NorverexConnectListener)activity).onClientConnectError(ERROR_CODE_CLIENT_NOT_INSTALLED);	        
	    }
    }

    /**
     * Used to refresh a token in the background. We expect the
     * RequestTokenListener to be the activity.
     * @param clientId
     * @param oldToken
     */
    public static void refreshToken(String clientId, Token oldToken) {
        Log.d(TAG, "refreshToken()");
        if (sInstance != null) {
            Activity activity = null;
            if (sInstance.mWeakReferenceActivity != null) {
                activity = sInstance.mWeakReferenceActivity.get();
            }
            // The refresh is started only when a RequestTokenListener activity is registered,
            // because the result can only be delivered to that activity.
            if (activity != null && activity instanceof RequestTokenListener) {
                sendTokenRefreshRequest(clientId, oldToken);
            }            
        }
    }
    
    private static void sendTokenRefreshRequest(final String clientId, final Token oldToken) {
        // The refresh runs on its own thread because executeGETRequest() and getResponseCode()
        // block on the network for up to DEFAULT_CONNECTION_TIMEOUT milliseconds.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final TokenRequestResult tokenRequestResult = new TokenRequestResult();
                try {
                    String suffix = TOKEN_REFRESH_SUFFIX;
                    List <NameValuePair> nvps = new ArrayList <NameValuePair>();
                    nvps.add(new BasicNameValuePair(HTTP_PARAMETER_GRANT_TYPE, GRANT_TYPE_REFRESH_TOKEN));
                    nvps.add(new BasicNameValuePair(HTTP_PARAMETER_CLIENT_ID, clientId));
                    nvps.add(new BasicNameValuePair(HTTP_PARAMETER_REFRESH_TOKEN, oldToken.getRefreshToken()));            
                    suffix += "?" + URLEncodedUtils.format(nvps, "utf-8");
                    
                    // The refresh sends the refresh token as a query parameter of a GET request to
                    // the same path that requestAppToken() uses; the grant_type parameter tells
                    // the two requests apart.
                    HttpURLConnection httpURLConnection = sInstance.executeGETRequest(sInstance.mPortIndex, suffix);
                    int responseCode = httpURLConnection.getResponseCode();                    
                    if (responseCode == 200) {
                        String content = getHttpURLConnectionContentText(httpURLConnection);
                        Log.d(TAG, "refreshToken() response received");
                        
                        Token loginToken = null;
                        if (content != null) {
                            loginToken = Token.parseJsonString(content);
                        }
                        if (loginToken != null) {
                            tokenRequestResult.token = loginToken;
                        } else {
                            tokenRequestResult.error = true;
                            tokenRequestResult.errorCode = ERROR_CODE_BAD_TOKEN;
                        }
                        
                    } else {
                        Log.e(TAG, "refreshToken() response code: " + responseCode);
                        tokenRequestResult.error = true;
                        // On a non-200 status the HTTP status code itself becomes errorCode, so
                        // listeners can receive values such as 401 alongside the ERROR_CODE_*
                        // constants.
                        tokenRequestResult.errorCode = responseCode;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "refreshToken() " + e.getClass().getName() + ": " + e.getMessage());
                    tokenRequestResult.error = true;
                    // Any exception, including a failure on every port or an unparsable body, is
                    // reported as ERROR_CODE_REFRESH_EXCEPTION rather than rethrown, so the
                    // listener is always called when it is still reachable.
                    tokenRequestResult.errorCode = ERROR_CODE_REFRESH_EXCEPTION;
                }

                Activity activity = null;
                if (sInstance.mWeakReferenceActivity != null) {
                    activity = sInstance.mWeakReferenceActivity.get();
                }
                if (activity != null && activity instanceof RequestTokenListener) {
                    final Activity activity1 = activity;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The token is saved on the UI thread just before the listener runs,
                            // so a listener that calls getSavedToken() from onTokenResult()
                            // already sees the new token.
                            if (tokenRequestResult.token != null) {
                                saveToken(activity1, tokenRequestResult.token);
                            }
                            ((RequestTokenListener)activity1).onTokenResult(tokenRequestResult);
                        }
                    });
                }                
            }            
        });
        thread.start();        
    }
    

    @Override
    public void onConnected() {
        Log.d(TAG, "onConnected()");
        // The connector is handed the SDK's own connect version and the minimum client version it
        // accepts, 5 and 1, so the client can detect a mismatch and report it through
        // onVersionIncompatibility().
        mRequestCredentialsServiceConnector.requestCredentials(SDK_CONNECT_VERSION, NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED);
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected()");
    }

    @Override
    public void onCredentialsReceived(Intent intent) {
        Log.d(TAG, "onCredentialsReceived()");
        Activity activity = null;
        if (mWeakReferenceActivity != null) {
            activity = mWeakReferenceActivity.get();
        }
        // The token activity is started before the service is unbound; the request code
        // REQUEST_CODE_TOKEN_REQUEST is what onActivityResult() filters on.
        if (activity != null && mClientId != null) {
            intent.putExtra(INTENT_EXTRA_CLIENT_ID, mClientId);
            activity.startActivityForResult(intent, REQUEST_CODE_TOKEN_REQUEST);
            mRequestCredentialsServiceConnector.disconnect(activity);
        }
    }

    @Override
    public void onVersionIncompatibility(int norverexClientConnectVersion, int sdkConnectMinVersionSupported) {
        Log.d(TAG, "onVersionIncompatibility()");
        Activity activity = null;
        // The service is unbound here before the error is reported, so no further callbacks arrive
        // for this request.
        if (sInstance.mWeakReferenceActivity != null) {
            activity = sInstance.mWeakReferenceActivity.get();
            mRequestCredentialsServiceConnector.disconnect(activity);
        }
        
        if (activity != null && activity instanceof NorverexConnectListener) {
            // The client version is checked first: a client reporting version 0 gets
            // ERROR_CODE_CLIENT_OUTDATED even when the SDK is also too old, for example a minimum
            // of 6 against SDK version 5.
            if (norverexClientConnectVersion < NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED) {
                ((NorverexConnectListener)activity).onClientConnectError(ERROR_CODE_CLIENT_OUTDATED);
            } else if (SDK_CONNECT_VERSION < sdkConnectMinVersionSupported) {
                ((NorverexConnectListener)activity).onClientConnectError(ERROR_CODE_SDK_OUTDATED);
            } else {
                Log.e(TAG, "onVersionIncompatibility() Should not happen: sdk connect version: " + SDK_CONNECT_VERSION + " (min supported " + sdkConnectMinVersionSupported + ") norverex client connect version: " + norverexClientConnectVersion + " (min supported " + NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED + ")");
                ((NorverexConnectListener)activity).onClientConnectError(-1);
            }
        }
    }

    static String getHttpURLConnectionContentText(
            HttpURLConnection httpURLConnection) throws Exception {
        String content = null;
        
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        // getInputStream() throws on error statuses, so callers read the body only after checking
        // for 200.
        inputStream = httpURLConnection.getInputStream();
        if (inputStream != null) {
            try {
                // The body is decoded with the platform default charset, not one named by the
                // response.
                inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a trailing newline, so the text can differ from the raw body:
                    // "a\r\nb" becomes "a\nb\n". Closing the reader also closes the underlying
                    // stream.
                    stringBuilder.append(line + "\n");
                }
                content = stringBuilder.toString();
            } finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException ioe) {
                        // ok
                    }                    
                }
            }
        }
        return content;
    }


}
