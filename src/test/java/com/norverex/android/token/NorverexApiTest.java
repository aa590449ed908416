/*
 * Checks NorverexProxy's requests against the server from GameTestBase. Each request is tried as a
 * direct call that returns its result and, where one exists, as an Async call whose outcome is
 * taken from GameActivity's queue. The expected boards rely on the accounts file: alice at level
 * 7, bob at level 3, and bob among alice's contacts while carol is not. Covered are registration
 * and the HTTP cache, app info, the password grant, the boards, achievements, avatars, the codes
 * passed to onRequestError, and the case where no server listens.
 */
package com.norverex.android.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.http.HttpResponseCache;
import android.util.Log;

import com.norverex.android.token.common.AchievementItem;
import com.norverex.android.token.common.LeaderboardItem;
import com.norverex.android.token.common.Token;
import com.norverex.stubs.NorverexApiServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NorverexApiTest extends GameTestBase
{
    /**
     * Each entry is reduced to "name score level", for example "Bob 80 3", so a whole board
     * compares in one assertEquals.
     */
    private static List<String> board(List<LeaderboardItem> items)
    {
        List<String> entries = new ArrayList<String>();
        for (LeaderboardItem item : items)
        {
            entries.add(item.getSubscriberName() + " " + item.getScore() + " " + item.getLevel());
        }
        return entries;
    }

    @Test
    public void lifecycleRegistersTheActivityAndKeepsTheHttpCache()
    {
        // sInstance and mWeakReferenceActivity are read directly, which is possible because this
        // test is in the SDK's package.
        NorverexProxy proxy = NorverexProxy.sInstance;
        // A second initialise must keep the same instance.
        NorverexProxy.initialise();
        assertSame(proxy, NorverexProxy.sInstance);
        assertSame(mActivity, proxy.mWeakReferenceActivity.get());
        // The cache must already be installed at this point. Its request count rises by exactly
        // one for one requestAppInfo call, which shows the request went through it.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        int requests = cache.getRequestCount();
        NorverexProxy.requestAppInfo(CLIENT_ID);
        assertEquals(requests + 1, cache.getRequestCount());

        NorverexProxy.onActivityDestroy(mActivity);
        // After destroy, the reference field itself is null, while the same cache remains
        // installed.
        assertNull(proxy.mWeakReferenceActivity);
        assertSame(cache, HttpResponseCache.getInstalled());
    }

    @Test
    public void appInfoNamesTheClientApp() throws Exception
    {
        NorverexProxy.RequestResponse response = NorverexProxy.requestAppInfo(CLIENT_ID);
        assertEquals(200, response.getResponseCode());
        assertEquals("Shib Shib War", new JSONObject(response.getResponseString()).getString("name"));

        NorverexProxy.RequestResponse unknown = NorverexProxy.requestAppInfo("no-such-client");
        assertEquals(404, unknown.getResponseCode());
        // An unknown client gives 404 with no body, which reads back as a null string.
        assertNull(unknown.getResponseString());
    }

    @Test
    public void passwordGrantGivesATokenOnlyForTheRightPassword()
    {
        // The password is sent as its MD5 hex digest, made by the same md5 helper the server
        // checks against.
        NorverexProxy.RequestResponse response = NorverexProxy.requestAppToken("alice", NorverexApiServer.md5("alicepass"), CLIENT_ID);
        assertEquals(200, response.getResponseCode());
        Token token = Token.parseJsonString(response.getResponseString());
        // 3600 is the expiry the server issues, in seconds.
        assertEquals(3600L, token.getExpiresIn());
        assertTrue(token.getAccessToken().length() > 0 && token.getRefreshToken().length() > 0);

        assertEquals(401, NorverexProxy.requestAppToken("alice", NorverexApiServer.md5("wrong"), CLIENT_ID).getResponseCode());
    }

    @Test
    public void scoresStandInTheGlobalLeaderboardBestFirstAndPaged() throws Exception
    {
        String alice = accessToken("alice", "alicepass");
        // A lower later score does not replace a better one. After 50 and then 10, alice's entry
        // stays at 50.
        assertEquals(200, NorverexProxy.putScore(alice, CLIENT_ID, 50));
        assertEquals(200, NorverexProxy.putScore(alice, CLIENT_ID, 10));
        NorverexProxy.putScoreAsync(mActivity, accessToken("bob", "bobpass"), CLIENT_ID, 80);
        assertEquals("onScoreSet 80", mActivity.next());

        // Bob's 80 comes before alice's 50. Start 1 with limit 1 skips the first entry, leaving
        // only alice.
        assertEquals(List.of("Bob 80 3", "Alice 50 7"), board(NorverexProxy.requestGlobalLeaderboard(CLIENT_ID, 0, 10)));
        assertEquals(List.of("Alice 50 7"), board(NorverexProxy.requestGlobalLeaderboard(CLIENT_ID, 1, 1)));
        NorverexProxy.requestGlobalLeaderboardAsync(mActivity, CLIENT_ID, 0, 1);
        // With limit 1, the last number in the line, which is the list's size, is 1.
        assertEquals("onGlobalLeaderboardRetrieved 0 1 1", mActivity.next());
    }

    @Test
    public void privateLeaderboardHoldsOnlyThePlayerAndContacts() throws Exception
    {
        String alice = accessToken("alice", "alicepass");
        NorverexProxy.putScore(alice, CLIENT_ID, 50);
        NorverexProxy.putScore(accessToken("bob", "bobpass"), CLIENT_ID, 80);
        // carol has the best score, 90, but is not one of alice's contacts, so alice's private
        // board holds only bob and herself.
        NorverexProxy.putScore(accessToken("carol", "carolpass"), CLIENT_ID, 90);

        assertEquals(List.of("Bob 80 3", "Alice 50 7"), board(NorverexProxy.requestPrivateLeaderboard(alice, CLIENT_ID)));
        NorverexProxy.requestPrivateLeaderboardAsync(mActivity, alice, CLIENT_ID);
        assertEquals("onPrivateLeaderboardRetrieved 2", mActivity.next());
    }

    @Test
    public void recordedAchievementsAreListed() throws Exception
    {
        String alice = accessToken("alice", "alicepass");
        assertEquals(200, NorverexProxy.putAchievement(alice, CLIENT_ID, 7));
        NorverexProxy.putAchievementAsync(mActivity, alice, CLIENT_ID, 9);
        assertEquals("onAchievementAdded 9", mActivity.next());

        List<AchievementItem> achievements = NorverexProxy.requestAchievements(alice, CLIENT_ID);
        // Achievements come back in the order they were recorded, 7 and then 9.
        assertEquals(7L, achievements.get(0).getAchievementId());
        assertEquals(9L, achievements.get(1).getAchievementId());
        NorverexProxy.requestAchievementsAsync(mActivity, alice, CLIENT_ID);
        assertEquals("onAchievementsRetrieved 2", mActivity.next());
    }

    @Test
    public void avatarIsAJpegOfTheAskedSize() throws Exception
    {
        // The JPEG is decoded to check that it is square at the requested size of 45.
        byte[] jpeg = NorverexProxy.requestSubscriberAvatar(1001, NorverexProxy.NORVEREX_CONNECT_AVATAR_SIZE_45);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(45, image.getWidth());
        assertEquals(45, image.getHeight());
        NorverexProxy.requestSubscriberAvatarAsync(mActivity, 1001, NorverexProxy.NORVEREX_CONNECT_AVATAR_SIZE_45);
        assertEquals("onAvatarRetrieved 1001 45 " + jpeg.length, mActivity.next());
    }

    @Test
    public void refusedRequestsReachOnRequestErrorWithTheirCodeAndStatus() throws Exception
    {
        // A token the server never issued is refused with 401. Each async call reports its own
        // request code along with that status.
        NorverexProxy.putScoreAsync(mActivity, "unknown", CLIENT_ID, 1);
        assertEquals("onRequestError " + NorverexProxy.CODE_PUT_SCORE + " 401", mActivity.next());
        NorverexProxy.requestPrivateLeaderboardAsync(mActivity, "unknown", CLIENT_ID);
        assertEquals("onRequestError " + NorverexProxy.CODE_GET_PRIVATE_LEADERBOARD + " 401", mActivity.next());
        NorverexProxy.putAchievementAsync(mActivity, "unknown", CLIENT_ID, 1);
        assertEquals("onRequestError " + NorverexProxy.CODE_PUT_ACHIEVEMENT + " 401", mActivity.next());
        NorverexProxy.requestAchievementsAsync(mActivity, "unknown", CLIENT_ID);
        assertEquals("onRequestError " + NorverexProxy.CODE_GET_ACHIEVEMENTS + " 401", mActivity.next());
        NorverexProxy.requestSubscriberAvatarAsync(mActivity, 999, NorverexProxy.NORVEREX_CONNECT_AVATAR_SIZE_32);
        // An unknown subscriber gives 404, and the direct call returns null for it.
        assertEquals("onRequestError " + NorverexProxy.CODE_GET_AVATAR + " 404", mActivity.next());
        assertNull(NorverexProxy.requestSubscriberAvatar(999, NorverexProxy.NORVEREX_CONNECT_AVATAR_SIZE_32));
    }

    @Test
    public void withNothingListeningBothPortsAreTriedThenTheRequestFails() throws Exception
    {
        // A free port is bound and closed at once, so nothing is listening there for the rest of
        // the test.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("norverex.api", "http://127.0.0.1:" + closedPort + "/");
        // The starting port index is kept to check that failed attempts leave it unchanged.
        int firstIndex = NorverexProxy.sInstance.mPortIndex;
        // Earlier log lines are cleared so that only this test's warnings are counted.
        ShadowLog.clear();

        // With no server, a put gives -1 and a board request gives null rather than an empty list.
        assertEquals(-1, NorverexProxy.putScore("token", CLIENT_ID, 1));
        assertNull(NorverexProxy.requestGlobalLeaderboard(CLIENT_ID, 0, 10));
        NorverexProxy.requestGlobalLeaderboardAsync(mActivity, CLIENT_ID, 0, 10);
        assertEquals("onRequestError " + NorverexProxy.CODE_GET_GLOBAL_LEADERBOARD + " -1", mActivity.next());

        assertEquals(firstIndex, NorverexProxy.sInstance.mPortIndex);
        // Each request tries two ports and warns once per try. One PUT therefore gives 2 warnings,
        // and the direct and async board requests together give 4.
        assertArrayEquals(new long[] { 2, 4 }, new long[] { countWarnings("executePUTRequest()"), countWarnings("executeGETRequest()") });
    }

    private static long countWarnings(String prefix)
    {
        // Counts warnings under the SDK's tag whose message starts with the given method name.
        return ShadowLog.getLogsForTag(NorverexProxy.TAG).stream().filter(log -> log.type == Log.WARN && log.msg.startsWith(prefix)).count();
    }
}
