/*
 * Saves a user name and password through BCPreferences, reads the stored password setting back and
 * fails if the password's clear text appears in it.
 */
package com.ralmelor.bc.app;

import static org.junit.Assert.assertFalse;

import com.ralmelor.bc.JobTestBase;

import org.junit.Test;

/** The password is stored encrypted (SimpleCrypto). */
public class CryptoRulesTest extends JobTestBase {

    @Test
    public void theStoredPasswordIsNotClearText() {
        BCPreferences.setUserName("ann@example.com", "s3cret pass");
        String stored = BCPreferences.getStringSettings(BCPreferences.PREFS_PASSWORD, null);
        assertFalse(stored.contains("s3cret"));
    }
}
