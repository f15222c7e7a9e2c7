package nl.cyrotia.kentekenchallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {

    @Test
    public void startStoresTheDefaultsAndOpensTheGamePage() {
        Host host = new Host();

        assertFalse(Host.preferences().getString("uuid", "").isEmpty());
        assertTrue(Host.preferences().getBoolean("settings_push", false));
        assertFalse(Host.preferences().getBoolean("settings_gps", true));
        assertTrue(Host.preferences().getBoolean("settings_sound", false));
        assertEquals(host.gameUrl(), host.page.getLastLoadedUrl());
    }
}
