/*
 * Holds one leaderboard row (subscriber id and nickname, score, timestamp and level) and builds
 * rows from JSON text. parseJsonString() walks an array and passes each element to
 * parseJsonObject(). Rows that fail to parse are dropped, so callers only ever see complete items.
 */
package com.norverex.android.token.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardItem
{
    private static final String JSON_KEY_SUBSCRIBER_ID = "id";
    private static final String JSON_KEY_SUBSCRIBER_NAME = "nickname";
    private static final String JSON_KEY_SCORE = "score";
    private static final String JSON_KEY_TIMESTAMP = "timestamp";
    private static final String JSON_KEY_LEVEL = "level";

    private static final String TAG = LeaderboardItem.class.getSimpleName();
    
    private long mSubscriberId;
    private String mSubscriberName;
    private long mScore;
    private long mTimestamp;
    private int mLevel;

    public LeaderboardItem(long subscriberId, String subscriberName, long score, long timestamp, int level)
    {
        mSubscriberId = subscriberId;
        mSubscriberName = subscriberName;
        mScore = score;
        mTimestamp = timestamp;
        mLevel = level;
    }

    public long getSubscriberId()
    {
        return mSubscriberId;
    }

    public String getSubscriberName()
    {
        return mSubscriberName;
    }

    public long getScore()
    {
        return mScore;
    }

    public long getTimestamp()
    {
        return mTimestamp;
    }

    public int getLevel()
    {
        return mLevel;
    }

    /**
     * Never returns null, and invalid array text gives an empty list. If an element is not an
     * object, getJSONObject() throws and ends the loop, so rows parsed before it are kept and
     * later ones are lost. An object missing a key yields null and is skipped, and the loop goes
     * on.
     */
    public static List<LeaderboardItem> parseJsonString(String jsonString)
    {
        List<LeaderboardItem> leaderboardItems = new ArrayList<LeaderboardItem>();

        try
        {
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int i = 0, size = jsonArray.length(); i < size; i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LeaderboardItem leaderboardItem = parseJsonObject(jsonObject);
                if (leaderboardItem != null)
                {
                    leaderboardItems.add(leaderboardItem);
                }
            }
        }
        catch (JSONException je)
        {
            Log.e(TAG, "parseJsonString() " + je.getClass().getName() + ": " + je.getMessage());
        }
        return leaderboardItems;
    }

    /**
     * All five keys are required. If any is missing or cannot be converted, the JSONException is
     * logged and null is returned, so no partly filled item is built.
     */
    public static LeaderboardItem parseJsonObject(JSONObject jsonObject)
    {
        LeaderboardItem leaderboardItem = null;
        try
        {
            long subscriberId = jsonObject.getLong(JSON_KEY_SUBSCRIBER_ID);
            String subscriberName = jsonObject.getString(JSON_KEY_SUBSCRIBER_NAME);
            long score = jsonObject.getLong(JSON_KEY_SCORE);
            long timestamp = jsonObject.getLong(JSON_KEY_TIMESTAMP);
            int level = jsonObject.getInt(JSON_KEY_LEVEL);
            leaderboardItem = new LeaderboardItem(subscriberId, subscriberName, score, timestamp, level);
        }
        catch (JSONException je)
        {
            Log.e(TAG, "parseJsonObject() " + je.getClass().getName() + ": " + je.getMessage());
        }
        return leaderboardItem;
    }

}
