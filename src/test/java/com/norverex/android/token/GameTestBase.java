/*
 * Each test gets a fresh API server on a free port with the default accounts file. The
 * norverex.api property is set so the SDK sends its requests to that server. A created
 * GameActivity is registered with NorverexProxy. tearDown unregisters the activity and stops the
 * server. The helpers obtain tokens by password grant directly, without the client app.
 */
package com.norverex.android.token;

import com.norverex.android.token.common.Token;
import com.norverex.stubs.NorverexApiServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Starts the API stand-in, points norverex.api at it, and registers a game activity with the SDK. */
public abstract class GameTestBase
{
    static final String CLIENT_ID = "shibshibwar";

    NorverexApiServer mServer;
    GameActivity mActivity;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 picks a free port, whose number is then known only through getPort.
        mServer = NorverexApiServer.start(0, NorverexApiServer.DEFAULT_ACCOUNTS_FILE);
        System.setProperty("norverex.api", "http://127.0.0.1:" + mServer.getPort() + "/");
        mActivity = Robolectric.buildActivity(GameActivity.class).setup().get();
        NorverexProxy.onActivityCreate(mActivity);
    }

    @After
    public void tearDown()
    {
        NorverexProxy.onActivityDestroy(mActivity);
        mServer.stop();
    }

    /** A token body from the password grant. */
    static String tokenBody(String login, String password)
    {
        return NorverexProxy.requestAppToken(login, NorverexApiServer.md5(password), CLIENT_ID).getResponseString();
    }

    static String accessToken(String login, String password)
    {
        return Token.parseJsonString(tokenBody(login, password)).getAccessToken();
    }
}
