/*
 * Checks the ways a game gets a token: through the client app, from a saved token, and by refresh.
 * It also checks the errors reported when sign-in fails, or when the client app is missing,
 * unbindable or on an incompatible version. A sign-in starts with requestToken, NorverexClientApp
 * then answers on the activity, and the outcome is the next TokenRequestResult in GameActivity's
 * queue. Saved tokens are read back with getSavedToken to check what each step stored.
 */
package com.norverex.android.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.norverex.android.token.NorverexProxy.TokenRequestResult;
import com.norverex.android.token.common.Token;
import com.norverex.stubs.NorverexClientApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends GameTestBase
{
    /**
     * The cast fails with ClassCastException if a connect error line arrives instead of a token
     * result.
     */
    private TokenRequestResult signIn(String login, String password) throws Exception
    {
        NorverexProxy.requestToken(CLIENT_ID);
        NorverexClientApp.signIn(mActivity, login, password);
        return (TokenRequestResult) mActivity.next();
    }

    private void assertError(int errorCode, TokenRequestResult result)
    {
        assertTrue(result.error);
        assertEquals(errorCode, result.errorCode);
        assertNull(result.token);
    }

    @Test
    public void signInThroughTheClientGivesASavedToken() throws Exception
    {
        NorverexClientApp.install(mActivity, true);
        TokenRequestResult result = signIn("alice", "alicepass");
        assertTrue(!result.error && !result.cancelled);
        // A successful sign-in also saves the token, and that token is accepted for a score put.
        assertEquals(result.token.getAccessToken(), NorverexProxy.getSavedToken(mActivity).getAccessToken());
        assertEquals(200, NorverexProxy.putScore(result.token.getAccessToken(), CLIENT_ID, 5));
    }

    @Test
    public void failedSignInsReportTheirOutcome() throws Exception
    {
        NorverexClientApp.install(mActivity, true);
        // A wrong password yields the API's 401 as the error code. An empty password yields
        // ERROR_CODE_MISSING_CREDENTIALS instead.
        assertError(401, signIn("alice", "wrong"));
        assertError(NorverexProxy.ERROR_CODE_MISSING_CREDENTIALS, signIn("alice", ""));
        // Signing in with nulls ends as cancelled, not as an error, and after all three tries no
        // token has been saved.
        TokenRequestResult backedOut = signIn(null, null);
        assertTrue(backedOut.cancelled && !backedOut.error);
        assertNull(NorverexProxy.getSavedToken(mActivity));
    }

    @Test
    public void resultsWithoutAParsableTokenAreErrors() throws Exception
    {
        // Results are fed in directly, without the client app. An OK result whose token string
        // does not parse gives ERROR_CODE_BAD_TOKEN. A non-OK result with no data gives
        // ERROR_CODE_ACTIVITY_NO_RESULT.
        NorverexProxy.onActivityResult(NorverexProxy.REQUEST_CODE_TOKEN_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra(NorverexProxy.RESPONSE_TOKEN_STRING, "not a token"));
        assertError(NorverexProxy.ERROR_CODE_BAD_TOKEN, (TokenRequestResult) mActivity.next());
        NorverexProxy.onActivityResult(NorverexProxy.REQUEST_CODE_TOKEN_REQUEST, Activity.RESULT_FIRST_USER, null);
        assertError(NorverexProxy.ERROR_CODE_ACTIVITY_NO_RESULT, (TokenRequestResult) mActivity.next());
    }

    @Test
    public void savedValidTokenComesBackWithoutTheClient() throws Exception
    {
        // No client app is installed in this test, so the result can only come from the saved
        // token.
        NorverexProxy.saveToken(mActivity, Token.parseJsonString(tokenBody("alice", "alicepass")));
        NorverexProxy.requestToken(CLIENT_ID);
        TokenRequestResult result = (TokenRequestResult) mActivity.next();
        assertEquals(NorverexProxy.getSavedToken(mActivity).getAccessToken(), result.token.getAccessToken());
    }

    @Test
    public void expiredTokenIsRefreshedAndSavedUnlessTheApiRefuses() throws Exception
    {
        Token issued = Token.parseJsonString(tokenBody("alice", "alicepass"));
        // The token is rebuilt with 0 as its start time, which TokenTest shows needsRefresh counts
        // from, so it is long overdue and requestToken must refresh it.
        NorverexProxy.saveToken(mActivity, new Token(0L, issued.getExpiresIn(), issued.getRefreshToken(), issued.getAccessToken()));
        NorverexProxy.requestToken(CLIENT_ID);
        TokenRequestResult refreshed = (TokenRequestResult) mActivity.next();
        // The refresh issues a new access token, which replaces the saved one and is accepted for
        // a put.
        assertNotEquals(issued.getAccessToken(), refreshed.token.getAccessToken());
        assertEquals(refreshed.token.getAccessToken(), NorverexProxy.getSavedToken(mActivity).getAccessToken());
        assertEquals(200, NorverexProxy.putScore(refreshed.token.getAccessToken(), CLIENT_ID, 5));

        // A refresh token the server never issued is refused with 401, and the token saved by the
        // earlier refresh stays in place.
        NorverexProxy.refreshToken(CLIENT_ID, new Token(0L, 3600L, "not-issued", "a"));
        assertError(401, (TokenRequestResult) mActivity.next());
        assertEquals(refreshed.token.getAccessToken(), NorverexProxy.getSavedToken(mActivity).getAccessToken());
    }

    @Test
    public void clearingOrDestroyingLeavesNoToken() throws Exception
    {
        Token token = Token.parseJsonString(tokenBody("alice", "alicepass"));
        NorverexProxy.saveToken(mActivity, token);
        NorverexProxy.clearSavedToken(mActivity);
        assertNull(NorverexProxy.getSavedToken(mActivity));
        NorverexProxy.saveToken(mActivity, token);
        NorverexProxy.destroyAccessToken();
        assertNull(NorverexProxy.getSavedToken(mActivity));
    }

    @Test
    public void missingClientOrServiceIsReported() throws Exception
    {
        // an activity that is no NorverexConnectListener gets no callback, and does not crash
        NorverexProxy.onActivityCreate(Robolectric.buildActivity(Activity.class).setup().get());
        NorverexProxy.requestToken(CLIENT_ID);
        // GameActivity is registered again before the next request, so the not-installed error
        // reaches its queue.
        NorverexProxy.onActivityCreate(mActivity);
        NorverexProxy.requestToken(CLIENT_ID);
        assertEquals("onClientConnectError " + NorverexProxy.ERROR_CODE_CLIENT_NOT_INSTALLED, mActivity.next());
        // Installing with false instead of true turns the outcome into a service binding error.
        NorverexClientApp.install(mActivity, false);
        NorverexProxy.requestToken(CLIENT_ID);
        assertEquals("onClientConnectError " + NorverexProxy.ERROR_CODE_CLIENT_SERVICE_BINDING, mActivity.next());
    }

    @Test
    public void versionMismatchesAreReported() throws Exception
    {
        NorverexClientApp.install(mActivity, true);
        // These are the client app's connect versions. By the expected errors, 0 and 1 make the
        // client outdated, while 5 and 6 make this SDK outdated.
        NorverexClientApp.setConnectVersions(0, 1);
        NorverexProxy.requestToken(CLIENT_ID);
        assertEquals("onClientConnectError " + NorverexProxy.ERROR_CODE_CLIENT_OUTDATED, mActivity.next());
        NorverexClientApp.setConnectVersions(5, 6);
        NorverexProxy.requestToken(CLIENT_ID);
        assertEquals("onClientConnectError " + NorverexProxy.ERROR_CODE_SDK_OUTDATED, mActivity.next());
    }

    @Test
    public void launchNorverexStartsTheClientAndTheStoreIntentNamesTheClientId() throws Exception
    {
        NorverexClientApp.install(mActivity, true);
        assertTrue(NorverexProxy.checkNorverexClientInstalled(mActivity));
        // launchNorverex takes no activity, so the launcher is started from the registered one,
        // which is where shadowOf finds it.
        NorverexProxy.launchNorverex();
        assertEquals(NorverexClientApp.LauncherActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        // The client id is URL-encoded into the referrer, so & becomes %26 and cannot split the
        // link's query.
        NorverexProxy.showNorverexInAppStore(mActivity, "shib&war");
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.norverex.android&referrer=clientId:shib%26war", store.getDataString());
    }
}
