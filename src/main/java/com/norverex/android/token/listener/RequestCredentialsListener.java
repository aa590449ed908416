/*
 * Callbacks from RequestCredentialsServiceConnector when its service connects or disconnects, or a
 * credentials or version-mismatch reply arrives.
 */
package com.norverex.android.token.listener;

import android.content.Intent;

public interface RequestCredentialsListener
{
    public void onConnected();
    public void onCredentialsReceived(Intent requestCredentialsIntent);
    public void onVersionIncompatibility(int norverexClientConnectVersion, int sdkConnectMinVersionSupported);
    public void onDisconnected();
}
