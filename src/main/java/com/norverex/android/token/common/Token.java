/*
 * Holds an access token, a refresh token and a lifetime parsed from JSON, stamped with the time
 * they were retrieved. parseJsonString() builds it from the server text, and needsRefresh() is
 * then asked with the current time in ms.
 */
package com.norverex.android.token.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Token
{
    private static final String JSON_KEY_ACCESS_TOKEN = "access_token";
    private static final String JSON_KEY_REFRESH_TOKEN = "refresh_token";
    private static final String JSON_KEY_EXPIRES_IN = "expires_in";

    private static final long TOKEN_REFRESH_TIME = 86400000L; // 24 hrs, in ms
    
    private static final String TAG = Token.class.getSimpleName();
    
    private long mRetrievedTime;
    private long mExpiresIn;
    private String mAccessToken;
    private String mRefreshToken;
    
    public Token(long retrievedTime, long expiresIn, String refreshToken, String accessToken)
    {
        mRetrievedTime = retrievedTime;
        mExpiresIn = expiresIn;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }
    
    public long getRetrievedTime()
    {
        return mRetrievedTime;
    }
    
    public long getExpiresIn()
    {
        return mExpiresIn;
    }
    
    public String getAccessToken()
    {
        return mAccessToken;
    }
    
    public String getRefreshToken()
    {
        return mRefreshToken;
    }
    
    /**
     * mExpiresIn is in seconds, hence the *1000, and refresh is due at whichever limit comes
     * first. For example, retrieved at 0 with expires_in 3600 gives true from 3,600,000 ms, while
     * with expires_in 172800 the 24 h cap wins at 86,400,000 ms.
     */
    public boolean needsRefresh(long currentTime)
    {
        return currentTime >= (mRetrievedTime + TOKEN_REFRESH_TIME) || 
                currentTime >= (mRetrievedTime + (mExpiresIn * 1000));
    }
    
    @Override
    public String toString()
    {
        return mExpiresIn + ", " + mRefreshToken + ", " + mAccessToken;
    }
    
    public static Token parseJsonString(String jsonString)
    {
        Token token = null;
        
        try
        {
            JSONObject tokenJson = new JSONObject(jsonString);

            // -1 and null mark an absent key, so an expires_in of exactly -1 is also treated as
            // absent. Any missing value makes the method return null.
            long expiresIn = tokenJson.optLong(JSON_KEY_EXPIRES_IN, -1L);
            String refreshToken = tokenJson.optString(JSON_KEY_REFRESH_TOKEN, null);
            String accessToken = tokenJson.optString(JSON_KEY_ACCESS_TOKEN, null);
            
            if (expiresIn != -1L && refreshToken != null && accessToken != null)
            {
                // The retrieval time is taken now, so needsRefresh() counts from this parse.
                token = new Token(System.currentTimeMillis(), expiresIn, refreshToken, accessToken);
            }
            else
            {
                Log.e(TAG, "parseJson() missing values: " + (expiresIn == -1L) + " | " + (refreshToken == null) + " | " + (accessToken == null));
            }
        }
        catch (JSONException je)
        {
            Log.e(TAG, "parseJson() " + je.getClass().getName() + ": " + je.getMessage());
        }
        return token;
    }
}
