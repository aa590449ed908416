/*
 * Binds to the installed service that answers the credentials-request action and exchanges
 * Messenger messages with it. connect() starts the bind, and onServiceConnected() then stores the
 * outbound Messenger and sets mBound. After that, requestCredentials() can send a request whose
 * replyTo is mInboundMessenger, so replies reach ResponseHandler and are passed on to the
 * listener. The connection callbacks, the handler and the public methods all share mListener,
 * mBound and the outbound Messenger.
 */
package com.norverex.android.token;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.norverex.android.token.listener.RequestCredentialsListener;

public class RequestCredentialsServiceConnector
{
    private static final String TAG = RequestCredentialsServiceConnector.class.getSimpleName();
    
    /**
     * Message codes shared with the remote service: 1 is sent, and 2 and 3 are handled as replies.
     */
    private static final int MSG_REQUEST_CREDENTIALS = 1;
    private static final int MSG_RESPONSE_CREDENTIALS = 2;
    public static final int MSG_RESPONSE_VERSION_INCOMPATIBILITY = 3;

    public static final String BUNDLE_KEY_REQUEST_TOKEN_INTENT = "REQUEST_TOKEN_INTENT";
    
    private Messenger mOutboundMessenger;
    
    /**
     * Receives every callback; it is set by connect() only while unbound and cleared by
     * onServiceDisconnected().
     */
    private RequestCredentialsListener mListener = null;
    
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d(TAG, "onServiceConnected()");
            mOutboundMessenger = new Messenger(service);
            mBound = true;
            if (mListener != null)
            {
                mListener.onConnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.d(TAG, "onServiceDisconnected()");
            mOutboundMessenger = null;
            mBound = false;
            if (mListener != null)
            {
                mListener.onDisconnected();
                mListener = null;
            }
        }
    };

    /**
     * A Handler built with no Looper argument uses the Looper of the thread that creates it. So
     * create() must run on a thread that has a Looper, and replies are handled on that thread.
     */
    private Messenger mInboundMessenger = new Messenger(new ResponseHandler());
    
    private boolean mBound = false;
    
    // A successful bindService() stays registered until unbindService(), whether or not the
    // service is connected at the time, so disconnect() goes by this and not by mBound.
    private boolean mBindRequested = false;
    
    public static RequestCredentialsServiceConnector create()
    {
        return new RequestCredentialsServiceConnector();
    }
    
    private RequestCredentialsServiceConnector()
    {
    }
    
    /**
     * When already bound, returns true without rebinding or replacing the listener. Otherwise
     * returns false if no service resolves for the action or bindService() refuses. True only
     * means the bind was accepted; onConnected() comes later.
     */
    public boolean connect(Context context, RequestCredentialsListener listener)
    {
        Log.d(TAG, "connect()");
        boolean success = true;
        if (!mBound)
        {
            Log.d(TAG, "bind to service");
            mListener = listener;
            // A service Intent must be explicit, so it is bound in the package that answers it.
            Intent intent = new Intent("com.norverex.android.REQUEST_CREDENTIALS");
            ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
            success = service != null && context.bindService(intent.setPackage(service.serviceInfo.packageName), mServiceConnection, Context.BIND_AUTO_CREATE);
            // Because of |=, an earlier accepted bind stays recorded and a later failed attempt
            // does not clear it.
            mBindRequested |= success;
        }
        return success;
    }
    
    public void disconnect(Context context)
    {
        Log.d(TAG, "disconnect()");
        if (mBindRequested)
        {
            Log.d(TAG, "unbind from the service");
            // unbindService() does not deliver onServiceDisconnected(), so mBound is reset here by
            // hand.
            context.unbindService(mServiceConnection);
            mBindRequested = false;
            mBound = false;
        }
        else
        {
            // With no bind registered, this still resets the fields and tells the listener
            // onDisconnected(), then drops it.
            mServiceConnection.onServiceDisconnected(null);
        }
    }

    /**
     * Returns false when not bound or when the send throws RemoteException. True only means the
     * message was handed over; any answer arrives later through ResponseHandler.
     */
    public boolean requestCredentials(int sdkVersion, int minNorverexClientConnectVersionSupported)
    {
        Log.d(TAG, "requestCredentials()");
        boolean requestSent = false;
        if (mBound)
        {
            Message requestTokenMessage = Message.obtain(null, MSG_REQUEST_CREDENTIALS);
            Bundle arguments = new Bundle();
            arguments.putInt(NorverexProxy.ARGUMENT_SDK_CONNECT_VERSION, sdkVersion);
            arguments.putInt(NorverexProxy.ARGUMENT_NORVEREX_CLIENT_CONNECT_MIN_VERSION_SUPPORTED, minNorverexClientConnectVersionSupported);
            requestTokenMessage.setData(arguments);
            // The service answers to mInboundMessenger, so its reply is handled by
            // ResponseHandler.
            requestTokenMessage.replyTo = mInboundMessenger;
            try
            {
                mOutboundMessenger.send(requestTokenMessage);
                requestSent = true;
            }
            catch (RemoteException re)
            {
                Log.e(TAG, "requestCredentials() " + re.getClass().getSimpleName() + ": " + re.getMessage());
            }
        }
        return requestSent;
    }
    
    class ResponseHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG, ResponseHandler.class.getSimpleName() + ".handleMessage() " + msg.what);
            Bundle responseData = msg.getData();
            
            switch (msg.what)
            {
            case MSG_RESPONSE_CREDENTIALS:
                Intent intent = responseData.getParcelable(BUNDLE_KEY_REQUEST_TOKEN_INTENT);
                // a response may still arrive after the listener was released on disconnect
                if (mListener != null)
                {
                    mListener.onCredentialsReceived(intent);
                }
                break;
                
            case MSG_RESPONSE_VERSION_INCOMPATIBILITY:
                // -1 stands for a version missing from the reply.
                int norverexClientConnectVersion = responseData.getInt(NorverexProxy.ARGUMENT_NORVEREX_CLIENT_CONNECT_VERSION, -1);
                int sdkConnectMinVersionSupported = responseData.getInt(NorverexProxy.ARGUMENT_SDK_CONNECT_MIN_VERSION_SUPPORTED, -1);
                if (mListener != null)
                {
                    mListener.onVersionIncompatibility(norverexClientConnectVersion, sdkConnectMinVersionSupported);
                }
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }
        
    }
}
