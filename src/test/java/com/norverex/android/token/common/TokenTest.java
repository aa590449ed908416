/*
 * Checks Token's JSON parsing, which needs access_token, refresh_token and expires_in and returns
 * null when any of them is absent. It also checks the refresh rule, where the first constructor
 * value is a start time in milliseconds and expires_in is in seconds.
 */
package com.norverex.android.token.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenTest
{
    @Test
    public void parsesAllThreeFieldsAndRejectsABodyMissingAnyOne()
    {
        Token token = Token.parseJsonString("{\"access_token\":\"a1\",\"refresh_token\":\"r1\",\"expires_in\":3600}");
        assertEquals("a1", token.getAccessToken());
        assertEquals("r1", token.getRefreshToken());
        assertEquals(3600L, token.getExpiresIn());

        assertNull(Token.parseJsonString("{\"refresh_token\":\"r1\",\"expires_in\":3600}"));
        assertNull(Token.parseJsonString("{\"access_token\":\"a1\",\"expires_in\":3600}"));
        assertNull(Token.parseJsonString("{\"access_token\":\"a1\",\"refresh_token\":\"r1\"}"));
    }

    @Test
    public void needsRefreshAfterADayOrAtExpiryWhicheverIsSooner()
    {
        long day = 86400000L;
        // This token lives for seven days, but the one-day cap applies first. At 1000 + 86400000
        // ms it needs a refresh, and one millisecond earlier it does not.
        Token longLived = new Token(1000L, 7 * 86400L, "r", "a");
        assertFalse(longLived.needsRefresh(1000L + day - 1));
        assertTrue(longLived.needsRefresh(1000L + day));

        // Sixty seconds is less than a day, so expiry decides: the refresh is due at 1000 + 60000,
        // not at 1000 + 59999.
        Token shortLived = new Token(1000L, 60L, "r", "a");
        assertFalse(shortLived.needsRefresh(1000L + 59999L));
        assertTrue(shortLived.needsRefresh(1000L + 60000L));
    }
}
