package com.norverex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norverex.stubs.NorverexApiServer;
import com.norverex.stubs.NorverexClientApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts ExampleActivity under Robolectric as the Android host would, against the API and client
 * stand-ins, and signs in as alice (stubs/accounts.txt): mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample
{
    /** onTokenResult, onScoreSet, onAchievementAdded, both boards, the achievements and the avatar. */
    private static final int CALLBACKS = 7;

    @Test
    public void run() throws Exception
    {
        // Log lines go to the console so the run can be followed.
        ShadowLog.stream = System.out;
        // Port 0 takes a free port. The property points the SDK at this server.
        NorverexApiServer server = NorverexApiServer.start(0, NorverexApiServer.DEFAULT_ACCOUNTS_FILE);
        System.setProperty("norverex.api", "http://127.0.0.1:" + server.getPort() + "/");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class);
        // The client has to be installed before setup, because onCreate already asks for the
        // token.
        NorverexClientApp.install(controller.get(), true);
        controller.setup();
        NorverexClientApp.signIn(controller.get(), "alice", "alicepass");
        // This waits up to 200 rounds of 50 ms, about 10 s. It stops early once seven lines are
        // logged under TAG, and an error line counts too.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag(ExampleActivity.TAG).size() < CALLBACKS; i++)
        {
            // This runs the callbacks posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        controller.pause().stop().destroy();
        server.stop();
    }
}
