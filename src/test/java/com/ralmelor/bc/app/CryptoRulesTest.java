package com.ralmelor.bc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralmelor.bc.JobTestBase;
import com.ralmelor.bc.utils.BCConnect;

import org.junit.Test;

/** Issue 4: the password is stored encrypted (SimpleCrypto) and read back after a restart. */
public class CryptoRulesTest extends JobTestBase {

    @Test
    public void theStoredPasswordIsNotClearTextAndStillLogsInAfterARestart() {
        server.addUser("ann@example.com", "s3cret pass", "Ann", false);
        BCPreferences.setUserName("ann@example.com", "s3cret pass");
        String stored = BCPreferences.getStringSettings(BCPreferences.PREFS_PASSWORD, null);
        assertFalse(stored.contains("s3cret"));

        BCPreferences.s_username = null;
        BCPreferences.s_password = null;
        assertEquals("ann@example.com", BCPreferences.getUserName());
        assertEquals("s3cret pass", BCPreferences.getPassword());
        assertEquals(200, BCConnect.postUrl("CmdA?cmd=UserInfo", null).status);
    }
}
