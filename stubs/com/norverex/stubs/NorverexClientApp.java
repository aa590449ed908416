/*
 * A plain stand-in for the Norverex client app, under Robolectric only: it is not the real app.
 * install() makes the package com.norverex.android present in Robolectric's package manager with
 * a launcher activity, the credentials service that answers the SDK over a Messenger, and a
 * sign-in activity that asks the Norverex API (or its stand-in, NorverexApiServer) for a token.
 * signIn() plays the user at that sign-in screen and hands its result back to the game.
 */
package com.norverex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.TextView;

import com.norverex.android.token.NorverexProxy;
import com.norverex.android.token.RequestCredentialsServiceConnector;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

public class NorverexClientApp
{
    public static final String PACKAGE = "com.norverex.android";
    public static final String ACTION_REQUEST_CREDENTIALS = "com.norverex.android.REQUEST_CREDENTIALS";
    private static final int MSG_REQUEST_CREDENTIALS = 1;
    private static final int MSG_RESPONSE_CREDENTIALS = 2;

    private static int sClientConnectVersion;
    private static int sSdkConnectMinVersionSupported;

    /** Installs the client, with its credentials service or without it, at connect version 5 accepting SDKs from 1. */
    public static void install(Context context, boolean withCredentialsService) throws Exception
    {
        setConnectVersions(5, 1);
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName launcher = new ComponentName(PACKAGE, LauncherActivity.class.getName());
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, launcherFilter);
        packageManager.addActivityIfNotPresent(new ComponentName(PACKAGE, SignInActivity.class.getName()));
        if (withCredentialsService)
        {
            ComponentName service = new ComponentName(PACKAGE, CredentialsService.class.getName());
            packageManager.addServiceIfNotPresent(service);
            packageManager.addIntentFilterForService(service, new IntentFilter(ACTION_REQUEST_CREDENTIALS));
            IBinder binder = Robolectric.setupService(CredentialsService.class).onBind(new Intent(ACTION_REQUEST_CREDENTIALS));
            shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(service, binder);
        }
    }

    /** The client's own connect version, and the lowest SDK connect version that it accepts. */
    public static void setConnectVersions(int clientConnectVersion, int sdkConnectMinVersionSupported)
    {
        sClientConnectVersion = clientConnectVersion;
        sSdkConnectMinVersionSupported = sdkConnectMinVersionSupported;
    }

    /**
     * Plays the user at the sign-in screen that the game started for a result: signs in with the
     * login and password, or backs out when login is null; then hands the result to the game.
     */
    public static void signIn(Activity game, String login, String password)
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        ActivityController<SignInActivity> controller;
        if (login == null)
        {
            controller = Robolectric.buildActivity(SignInActivity.class, started).create();
            controller.get().onBackPressed();
        }
        else
        {
            Intent intent = new Intent(started).putExtra(NorverexProxy.INTENT_EXTRA_USERNAME, login).putExtra(NorverexProxy.INTENT_EXTRA_PASSWORD, password);
            controller = Robolectric.buildActivity(SignInActivity.class, intent).setup();
        }
        ShadowActivity signIn = shadowOf(controller.get());
        shadowOf(game).receiveResult(started, signIn.getResultCode(), signIn.getResultIntent());
    }

    public static class LauncherActivity extends Activity
    {
    }

    public static class CredentialsService extends Service
    {
        private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message request)
            {
                if (request.what == MSG_REQUEST_CREDENTIALS)
                {
                    answer(request);
                }
            }
        });

        @Override
        public IBinder onBind(Intent intent)
        {
            return mMessenger.getBinder();
        }

        private void answer(Message request)
        {
            Bundle data = request.getData();
            Message response;
            if (data.getInt(NorverexProxy.ARGUMENT_SDK_CONNECT_VERSION) < sSdkConnectMinVersionSupported
                    || sClientConnectVersion < data.getInt(NorverexProxy.ARGUMENT_NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED))
            {
                response = Message.obtain(null, RequestCredentialsServiceConnector.MSG_RESPONSE_VERSION_INCOMPATIBILITY);
                response.getData().putInt(NorverexProxy.ARGUMENT_NORVEREX_CLIENT_CONNECT_VERSION, sClientConnectVersion);
                response.getData().putInt(NorverexProxy.ARGUMENT_SDK_CONNECT_MIN_VERSION_SUPPORTED, sSdkConnectMinVersionSupported);
            }
            else
            {
                response = Message.obtain(null, MSG_RESPONSE_CREDENTIALS);
                response.getData().putParcelable(RequestCredentialsServiceConnector.BUNDLE_KEY_REQUEST_TOKEN_INTENT,
                        new Intent().setClassName(PACKAGE, SignInActivity.class.getName()));
            }
            try
            {
                request.replyTo.send(response);
            }
            catch (RemoteException re)
            {
                throw new IllegalStateException(re);
            }
        }
    }

    /** Shows the client app's name, then signs in with the USERNAME and PASSWORD of its Intent. */
    public static class SignInActivity extends Activity
    {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            TextView appName = new TextView(this);
            NorverexProxy.RequestResponse appInfo = NorverexProxy.requestAppInfo(getIntent().getStringExtra(NorverexProxy.INTENT_EXTRA_CLIENT_ID));
            try
            {
                appName.setText(appInfo.getResponseCode() == 200 ? new JSONObject(appInfo.getResponseString()).getString("name") : "");
            }
            catch (JSONException je)
            {
                appName.setText("");
            }
            setContentView(appName);
        }

        @Override
        protected void onResume()
        {
            super.onResume();
            String login = getIntent().getStringExtra(NorverexProxy.INTENT_EXTRA_USERNAME);
            String password = getIntent().getStringExtra(NorverexProxy.INTENT_EXTRA_PASSWORD);
            Intent result = new Intent();
            if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password))
            {
                setResult(RESULT_CANCELED, result.putExtra(NorverexProxy.RESPONSE_ERROR_CODE, NorverexProxy.ERROR_CODE_MISSING_CREDENTIALS));
            }
            else
            {
                NorverexProxy.RequestResponse response = NorverexProxy.requestAppToken(login, NorverexApiServer.md5(password),
                        getIntent().getStringExtra(NorverexProxy.INTENT_EXTRA_CLIENT_ID));
                if (response.getResponseCode() == 200)
                {
                    setResult(RESULT_OK, result.putExtra(NorverexProxy.RESPONSE_TOKEN_STRING, response.getResponseString()));
                }
                else
                {
                    setResult(RESULT_CANCELED, result.putExtra(NorverexProxy.RESPONSE_ERROR_CODE, response.getResponseCode()));
                }
            }
            finish();
        }
    }
}
