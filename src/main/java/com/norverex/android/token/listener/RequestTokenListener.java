/*
 * Callback that receives the outcome of a token request.
 */
package com.norverex.android.token.listener;

import com.norverex.android.token.NorverexProxy;

public interface RequestTokenListener
{
    public void onTokenResult(NorverexProxy.TokenRequestResult result);
}
