/*
 * Callback interface for results: errors tied to a request id or to the client connection, a
 * stored score, retrieved leaderboards and achievements, an added achievement, and a subscriber's
 * avatar bytes at a given size.
 */
package com.norverex.android.token.listener;

import com.norverex.android.token.common.AchievementItem;
import com.norverex.android.token.common.LeaderboardItem;

import java.util.List;

public interface NorverexConnectListener
{
    public void onRequestError(int requestId, int errorCode);
    public void onClientConnectError(int errorCode);
    
    public void onScoreSet(long scoreId);
    public void onGlobalLeaderboardRetrieved(long leaderboardId, long scoreId, List<LeaderboardItem> leaderboardItems);

    public void onAchievementAdded(long achievementId);
    public void onAchievementsRetrieved(List<AchievementItem> achievementItems);
    
    public void onPrivateLeaderboardRetrieved(List<LeaderboardItem> leaderboardItems);
    
    public void onAvatarRetrieved(long subscriberId, int avatarSize, byte[] avatarBytes);    

}
