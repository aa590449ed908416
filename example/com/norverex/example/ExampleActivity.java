/*
 * Runs one sign-in-and-play session through NorverexProxy's static calls, where each step is
 * started by the callback before it. onCreate registers the activity and asks for a token. A token
 * leads to a score and an achievement being put. The score's confirmation leads to both
 * leaderboards being requested, and each private-board entry leads to an avatar request. The
 * achievement's confirmation leads to the list of held achievements. mAccessToken is set in
 * onTokenResult and read by the later requests that need it, so those only run once a token has
 * arrived. Every callback writes at least one line under TAG.
 */
package com.norverex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norverex.android.token.NorverexProxy;
import com.norverex.android.token.common.AchievementItem;
import com.norverex.android.token.common.LeaderboardItem;
import com.norverex.android.token.listener.NorverexConnectListener;
import com.norverex.android.token.listener.RequestTokenListener;

import java.io.UnsupportedEncodingException;
import java.util.List;

/** The game screen of an example game: signs in, sends a score and an achievement, and reads them back. */
public class ExampleActivity extends Activity implements RequestTokenListener, NorverexConnectListener
{
    /**
     * RunExample counts the log lines under this tag to tell when the callbacks have come in, so
     * each callback here must keep logging under it.
     */
    public static final String TAG = ExampleActivity.class.getSimpleName();
    /**
     * This client id is sent with every request, and it is also the id the store page is opened
     * for when the client app is missing.
     */
    public static final String CLIENT_ID = "shibshibwar";
    private static final long ACHIEVEMENT_ID = 7;

    /**
     * Stays null until onTokenResult receives a token. The score and achievement callbacks read it
     * for their follow-up requests.
     */
    private String mAccessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers this activity with the SDK before the first request, so the SDK has an
        // activity whose listener methods it can call.
        NorverexProxy.onActivityCreate(this);
        // Sign-in starts at once. The answer arrives later as onTokenResult, or as
        // onClientConnectError if the client app cannot be reached.
        NorverexProxy.requestToken(CLIENT_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is handed to the SDK, which is how the client app's sign-in answer is
        // turned into an onTokenResult call. Dropping this line leaves sign-in without an outcome.
        NorverexProxy.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // The activity unregisters before super.onDestroy. NorverexApiTest checks that the SDK's
        // reference to the activity is null after this call.
        NorverexProxy.onActivityDestroy(this);
        super.onDestroy();
    }

    public void onTokenResult(NorverexProxy.TokenRequestResult result)
    {
        Log.i(TAG, "onTokenResult() token: " + result.token + ", cancelled: " + result.cancelled + ", error: " + result.errorCode);
        // A failed sign-in carries no token, as SignInTest checks, so the session ends here with
        // nothing further sent.
        if (result.token != null)
        {
            mAccessToken = result.token.getAccessToken();
            // Both puts run in the background. Their confirmations arrive as onScoreSet and
            // onAchievementAdded, which start the next requests.
            NorverexProxy.putScoreAsync(this, mAccessToken, CLIENT_ID, 1234);
            NorverexProxy.putAchievementAsync(this, mAccessToken, CLIENT_ID, ACHIEVEMENT_ID);
        }
    }

    public void onClientConnectError(int errorCode)
    {
        Log.i(TAG, "onClientConnectError() " + errorCode);
        // Only the not-installed case gets a remedy, which is opening the store page for the
        // client app. Other codes, such as a failed binding or a version mismatch, are only
        // logged.
        if (errorCode == NorverexProxy.ERROR_CODE_CLIENT_NOT_INSTALLED)
        {
            try
            {
                // The client id is URL-encoded into the store link's referrer, which is why this
                // call can throw UnsupportedEncodingException.
                NorverexProxy.showNorverexInAppStore(this, CLIENT_ID);
            }
            catch (UnsupportedEncodingException uee)
            {
                Log.e(TAG, "onClientConnectError() " + uee.getMessage());
            }
        }
    }

    public void onRequestError(int requestId, int errorCode)
    {
        // Any failed background request ends here with its request code and its HTTP status, or
        // with -1 when no server answered. Nothing is retried.
        Log.i(TAG, "onRequestError() request " + requestId + ": " + errorCode);
    }

    /** The boards are asked for once the score stands in them. */
    public void onScoreSet(long scoreId)
    {
        Log.i(TAG, "onScoreSet() " + scoreId);
        // This asks for the first page of the global board, starting at 0 with at most 10 entries,
        // best score first.
        NorverexProxy.requestGlobalLeaderboardAsync(this, CLIENT_ID, 0, 10);
        // The private board holds only the player and their contacts, so it needs the access token
        // and not only the client id.
        NorverexProxy.requestPrivateLeaderboardAsync(this, mAccessToken, CLIENT_ID);
    }

    public void onGlobalLeaderboardRetrieved(long leaderboardId, long scoreId, List<LeaderboardItem> leaderboardItems)
    {
        Log.i(TAG, "onGlobalLeaderboardRetrieved() " + describe(leaderboardItems));
    }

    /** The player's own entry is on the private board, so its avatar is asked for from there. */
    public void onPrivateLeaderboardRetrieved(List<LeaderboardItem> leaderboardItems)
    {
        Log.i(TAG, "onPrivateLeaderboardRetrieved() " + describe(leaderboardItems));
        // One 50 px avatar is requested per entry, and each request is answered separately by
        // onAvatarRetrieved. With the player and two contacts on the board, that makes three
        // requests.
        for (LeaderboardItem item : leaderboardItems)
        {
            NorverexProxy.requestSubscriberAvatarAsync(this, item.getSubscriberId(), NorverexProxy.NORVEREX_CONNECT_AVATAR_SIZE_50);
        }
    }

    public void onAchievementAdded(long achievementId)
    {
        Log.i(TAG, "onAchievementAdded() " + achievementId);
        // The achievements are read back only after the put is confirmed, so the new id is already
        // in the list.
        NorverexProxy.requestAchievementsAsync(this, mAccessToken, CLIENT_ID);
    }

    public void onAchievementsRetrieved(List<AchievementItem> achievementItems)
    {
        // With achievements 7 and 9 held, the log line ends in " 7 9". An empty list logs only the
        // method name.
        StringBuilder ids = new StringBuilder();
        for (AchievementItem item : achievementItems)
        {
            ids.append(" ").append(item.getAchievementId());
        }
        Log.i(TAG, "onAchievementsRetrieved()" + ids);
    }

    public void onAvatarRetrieved(long subscriberId, int avatarSize, byte[] avatarBytes)
    {
        // The avatar bytes are read for their length, so a null array would throw here.
        Log.i(TAG, "onAvatarRetrieved() subscriber " + subscriberId + ", " + avatarSize + " px: " + avatarBytes.length + " bytes of JPEG");
    }

    /**
     * Each entry is formatted as "[name (id, level L): score] ". For example, Bob with id 7, level
     * 3 and score 80 gives "[Bob (7, level 3): 80] ". An empty board gives an empty string.
     */
    private static String describe(List<LeaderboardItem> leaderboardItems)
    {
        StringBuilder entries = new StringBuilder();
        for (LeaderboardItem item : leaderboardItems)
        {
            entries.append("[").append(item.getSubscriberName()).append(" (").append(item.getSubscriberId()).append(", level ")
                .append(item.getLevel()).append("): ").append(item.getScore()).append("] ");
        }
        return entries.toString();
    }
}
