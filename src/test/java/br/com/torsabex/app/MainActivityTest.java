package br.com.torsabex.app;

import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Os trabalhos do app pela MainActivity, aberta pela intent de abertura como o launcher faz. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity a = Iniciar.iniciar();
    ShadowWebView web = shadowOf(a.web);
    MainActivity.HostBridge ponte = (MainActivity.HostBridge) web.getJavascriptInterface("CFHost");

    @Test public void partida_abre_o_launcher_com_a_ponte() {
        WebSettings s = a.web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getAllowFileAccess());
        assertTrue(s.getUserAgentString().endsWith(" TorsaBex/1.0.0"));
        assertEquals(MainActivity.LAUNCHER, web.getLastLoadedUrl());
        assertEquals(1, ponte.engineBuild());
    }

    @Test public void ponte_responde_e_sai() {
        assertEquals("1.0.0", ponte.version());
        assertEquals("android", ponte.platform());
        assertEquals(100, ponte.versionCode());
        assertEquals(BuildConfig.SELF_UPDATE, ponte.canSelfUpdate());
        ponte.exit();
        assertTrue(a.isFinishing());
    }
}
