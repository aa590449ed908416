/*
 * Holds one achievement id and builds items from JSON text. parseJsonString() reads an array and
 * hands each element to parseJsonObject(), keeping only the elements that yield an item.
 */
package com.norverex.android.token.common;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementItem
{
    private static final String JSON_KEY_ACHIEVEMENT_ID = "id";

    private static final String TAG = AchievementItem.class.getSimpleName();
    
    private long mAchievementId;

    public AchievementItem(long achievementId)
    {
        mAchievementId = achievementId;
    }
    
    public long getAchievementId()
    {
        return mAchievementId;
    }

    /**
     * Never returns null, and invalid array text gives an empty list. An element that is not an
     * object throws inside the loop, which stops it. For example, [{"id":1},5,{"id":2}] returns
     * only the item with id 1.
     */
    public static List<AchievementItem> parseJsonString(String jsonString)
    {
        List<AchievementItem> achievementItems = new ArrayList<AchievementItem>();

        try
        {
            JSONArray jsonArray = new JSONArray(jsonString);

            for (int i = 0, size = jsonArray.length(); i < size; i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AchievementItem achievementItem = parseJsonObject(jsonObject);
                if (achievementItem != null)
                {
                    achievementItems.add(achievementItem);
                }
            }
        }
        catch (JSONException je)
        {
            Log.e(TAG, "parseJsonString() " + je.getClass().getName() + ": " + je.getMessage());
        }
        return achievementItems;
    }

    /**
     * Returns null, after logging, when "id" is missing or not a number.
     */
    public static AchievementItem parseJsonObject(JSONObject jsonObject)
    {
        AchievementItem achievementItem = null;
        try
        {
            long achievementId = jsonObject.getLong(JSON_KEY_ACHIEVEMENT_ID);
            achievementItem = new AchievementItem(achievementId);
        }
        catch (JSONException je)
        {
            Log.e(TAG, "parseJsonObject() " + je.getClass().getName() + ": " + je.getMessage());
        }
        return achievementItem;
    }

}
