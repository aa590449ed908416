/*
 * A test activity that turns each SDK callback into a queued record and lets a test take the
 * records one at a time with next(). next() idles the main looper between waits, so that work
 * posted there runs. The token callback queues the TokenRequestResult itself. Every other callback
 * queues a line of its name and values, such as "onScoreSet 80", which a test compares with
 * assertEquals. Each next() call removes one record, so a test calls it once per expected
 * callback, in arrival order.
 */
package com.norverex.android.token;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norverex.android.token.common.AchievementItem;
import com.norverex.android.token.common.LeaderboardItem;
import com.norverex.android.token.listener.NorverexConnectListener;
import com.norverex.android.token.listener.RequestTokenListener;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A game activity as the SDK expects one: it records each callback, in the order they arrive. */
public class GameActivity extends Activity implements RequestTokenListener, NorverexConnectListener
{
    /**
     * A blocking queue lets next() wait up to 50 ms per try for a record, whichever thread added
     * it.
     */
    private final BlockingQueue<Object> mCallbacks = new LinkedBlockingQueue<Object>();

    /** The next callback, a TokenRequestResult or a line naming the callback and its values. */
    public Object next() throws InterruptedException
    {
        // There are at most 200 tries of 50 ms each, about ten seconds, before the test fails with
        // "no callback".
        for (int i = 0; i < 200; i++)
        {
            // Work posted to the main looper runs only when it is idled here. Without this call,
            // callbacks posted there would not reach the queue.
            shadowOf(Looper.getMainLooper()).idle();
            Object callback = mCallbacks.poll(50, TimeUnit.MILLISECONDS);
            if (callback != null)
            {
                return callback;
            }
        }
        throw new AssertionError("no callback");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are forwarded so that SignInTest's sign-ins through the client app come back as
        // onTokenResult.
        NorverexProxy.onActivityResult(requestCode, resultCode, data);
    }

    public void onTokenResult(NorverexProxy.TokenRequestResult result)
    {
        // The result is queued whole, so tests can read its token, error, errorCode and cancelled
        // fields.
        mCallbacks.add(result);
    }

    public void onRequestError(int requestId, int errorCode)
    {
        mCallbacks.add("onRequestError " + requestId + " " + errorCode);
    }

    public void onClientConnectError(int errorCode)
    {
        mCallbacks.add("onClientConnectError " + errorCode);
    }

    public void onScoreSet(long scoreId)
    {
        mCallbacks.add("onScoreSet " + scoreId);
    }

    public void onGlobalLeaderboardRetrieved(long leaderboardId, long scoreId, List<LeaderboardItem> leaderboardItems)
    {
        // Both ids are kept as passed, but only the size of the list is kept.
        mCallbacks.add("onGlobalLeaderboardRetrieved " + leaderboardId + " " + scoreId + " " + leaderboardItems.size());
    }

    public void onAchievementAdded(long achievementId)
    {
        mCallbacks.add("onAchievementAdded " + achievementId);
    }

    public void onAchievementsRetrieved(List<AchievementItem> achievementItems)
    {
        mCallbacks.add("onAchievementsRetrieved " + achievementItems.size());
    }

    public void onPrivateLeaderboardRetrieved(List<LeaderboardItem> leaderboardItems)
    {
        mCallbacks.add("onPrivateLeaderboardRetrieved " + leaderboardItems.size());
    }

    public void onAvatarRetrieved(long subscriberId, int avatarSize, byte[] avatarBytes)
    {
        // Only the byte count is kept. The avatar test compares it with the length from the direct
        // fetch.
        mCallbacks.add("onAvatarRetrieved " + subscriberId + " " + avatarSize + " " + avatarBytes.length);
    }
}
