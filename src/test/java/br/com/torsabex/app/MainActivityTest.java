/*
 * Runs MainActivity under Robolectric, launched through the package launch intent as Iniciar does,
 * and checks it from outside. The checks go through the WebView shadow (last loaded URL, last
 * evaluated JavaScript), the WebViewClient it registered, the bridge registered as "CFHost", key
 * events and the main looper's clock. Background work, such as downloads from a local Servidor, is
 * awaited with esperaDownload and then delivered by idling the main looper, after which the page
 * should receive a window.__cfUpdate call. Some tests launch further activities to see which start
 * page a later boot picks from the files and preferences left behind.
 */
package br.com.torsabex.app;

import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Os trabalhos do app pela MainActivity, aberta pela intent de abertura como o launcher faz. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Any https URL other than the launcher; passing it to onPageStarted makes the activity treat
     * the WebView as showing a hosted site.
     */
    static final String HOST = "https://host.example/";

    /**
     * JUnit creates a new instance per test method, so each test gets its own launched activity
     * and the fields below read from it; a later Iniciar.iniciar() in a test creates another
     * activity.
     */
    MainActivity a = Iniciar.iniciar();
    ShadowWebView web = shadowOf(a.web);
    /**
     * Tests call these callbacks and bridge methods directly, as the WebView and the page script
     * would.
     */
    WebViewClient cliente = web.getWebViewClient();
    MainActivity.HostBridge ponte = (MainActivity.HostBridge) web.getJavascriptInterface("CFHost");

    /**
     * Advances the main looper's clock by d and runs every task due by then; with Duration.ZERO
     * only tasks already due run, which is how posted results reach the page in these tests.
     */
    static void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    // Espera a thread de download da ponte terminar; o que ela postou fica na fila da thread da UI.
    void esperaDownload() throws InterruptedException {
        // Polls every 10 ms while either busy flag is set and gives up after 1000 rounds (about 10
        // s) without failing, so a timeout shows up as a failed assertion on the expected event.
        for (int i = 0; i < 1000 && (a.downloadingWeb || a.installingApk); i++) Thread.sleep(10);
    }

    /**
     * Exact script a page event is expected to arrive as: evento("web-ready", "2") gives
     * window.__cfUpdate&&window.__cfUpdate('web-ready','2').
     */
    String evento(String ev, String val) { return "window.__cfUpdate&&window.__cfUpdate('" + ev + "','" + val + "')"; }

    // O último JavaScript é o evento de tecla dado com o keyCode dado.
    boolean enviou(String tipo, int codigo) {
        // Both fragments must appear: enviou("keyup", 10009) needs "KeyboardEvent('keyup'" and
        // "return 10009}"; with nothing evaluated yet js is null and contains throws.
        String js = web.getLastEvaluatedJavascript();
        return js.contains("KeyboardEvent('" + tipo + "'") && js.contains("return " + codigo + "}");
    }

    /**
     * The result tells whether the activity consumed the key; aperta sends down and up with no
     * clock advance between them, so it is a short press, unlike the held BACK in
     * teclas_do_controle_no_launcher.
     */
    boolean tecla(int acao, int codigo) { return a.dispatchKeyEvent(new KeyEvent(acao, codigo)); }
    void aperta(int codigo) { tecla(KeyEvent.ACTION_DOWN, codigo); tecla(KeyEvent.ACTION_UP, codigo); }

    boolean barrasOcultas() {
        // Only the HIDE_NAVIGATION bit is checked, whatever the other visibility flags are.
        return (a.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }

    static WebResourceRequest pedido(String url) {
        // Only getUrl varies; every request looks like a user-initiated main-frame GET without
        // redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    // Pacote web com index.html e o build dado.
    static void pacote(File pasta, int build) throws Exception {
        // mkdirs creates missing folders and Files.write replaces existing files, so a test can
        // rewrite the same folder with another build; versao.js takes the form Updater.buildOf
        // reads.
        pasta.mkdirs();
        Files.write(new File(pasta, "index.html").toPath(), "<h1>TorsaBex</h1>".getBytes());
        Files.write(new File(pasta, "versao.js").toPath(), ("var CF_BUILD = " + build + ";").getBytes());
    }

    /**
     * First boot with no downloaded package: the bundled launcher loads, the bridge reports build
     * 1, the TV launch intent resolves to this same activity, and page console output is logged
     * under TAG as "[js] message (source:line)".
     */
    @Test public void partida_abre_o_launcher_com_a_ponte() {
        WebSettings s = a.web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getAllowFileAccess());
        assertTrue(s.getUserAgentString().endsWith(" TorsaBex/1.0.0"));
        assertEquals(MainActivity.LAUNCHER, web.getLastLoadedUrl());
        assertEquals(1, ponte.engineBuild());
        Intent tv = a.getPackageManager().getLeanbackLaunchIntentForPackage(a.getPackageName());
        assertEquals(MainActivity.class.getName(), tv.getComponent().getClassName());
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage("oi", "index.html", 3, ConsoleMessage.MessageLevel.LOG));
        assertEquals("[js] oi (index.html:3)", ShadowLog.getLogsForTag(MainActivity.TAG).get(0).msg);
    }

    /**
     * With no stored choice the default device gets the phone layout; setDevice("tv") applies the
     * TV layout at once and persists it, which the fresh launch at the end shows by loading the
     * launcher with ?device=tv.
     */
    @Test public void tv_ou_celular_pela_escolha_persistida() {
        assertFalse(ponte.detectTv());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(barrasOcultas());
        ponte.setDevice("tv");
        assertEquals("tv", ponte.getDevice());
        assertTrue(a.web.getSettings().getUserAgentString().endsWith(" TorsaBex/1.0.0 AndroidTV"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertTrue(barrasOcultas());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
                a.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertEquals(MainActivity.LAUNCHER + "?device=tv", shadowOf(Iniciar.iniciar().web).getLastLoadedUrl());
    }

    /**
     * Each signal alone is enough for TV: no touchscreen, the leanback feature, or the television
     * UI mode; each is put back before the next so one is active per assertion.
     */
    @Test public void detecta_tv_pelo_modo_pelo_leanback_ou_sem_toque() {
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        assertTrue(a.detectTv());
        pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        assertFalse(a.detectTv());
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertTrue(a.detectTv());
        pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        shadowOf((UiModeManager) a.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(a.detectTv());
    }

    @Test public void ponte_responde_e_sai() {
        assertEquals("1.0.0", ponte.version());
        assertEquals("android", ponte.platform());
        assertEquals(100, ponte.versionCode());
        // Only mirroring of BuildConfig.SELF_UPDATE is required, so this holds for either value.
        assertEquals(BuildConfig.SELF_UPDATE, ponte.canSelfUpdate());
        ponte.exit();
        assertTrue(a.isFinishing());
    }

    /**
     * Starting the host page alone hides the bars and asks for sensor landscape; the error is
     * handled through the main looper, so idle must run before the #hosterror reload can be seen.
     */
    @Test public void host_esconde_barras_e_erro_volta_ao_launcher() {
        cliente.onPageStarted(a.web, HOST, null);
        assertTrue(barrasOcultas());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        cliente.onReceivedError(a.web, pedido(HOST), null);
        idle(Duration.ZERO);
        assertEquals(MainActivity.LAUNCHER + "#hosterror", web.getLastLoadedUrl());
    }

    /**
     * Once a host page has started, each bridge call here must leave no trace, which is why other
     * tests return to the launcher before changing settings through the bridge.
     */
    @Test public void chamadas_da_pagina_sao_ignoradas_no_host() {
        cliente.onPageStarted(a.web, HOST, null);
        ponte.setDevice("tv");
        ponte.setVideo(true);
        ponte.setFreeMode(1, "Marca", null, null, null, 0);
        ponte.downloadPatch("http://127.0.0.1:1/web.zip", "", 9);
        assertEquals("", ponte.getDevice());
        assertFalse(a.inVideo || a.downloadingWeb);
        assertEquals(0, a.freeLevel);
    }

    /**
     * Returning false keeps https in the WebView; other schemes go to an ACTION_VIEW activity, and
     * for an intent: URI the component is cleared and BROWSABLE added, so the system resolves the
     * target instead of the named component.
     */
    @Test public void links_de_outros_esquemas_abrem_fora_do_webview() {
        assertFalse(cliente.shouldOverrideUrlLoading(a.web, pedido(HOST)));
        assertTrue(cliente.shouldOverrideUrlLoading(a.web, pedido("tel:123")));
        Intent tel = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:123", tel.getDataString());
        assertTrue(cliente.shouldOverrideUrlLoading(a.web,
                pedido("intent://x#Intent;scheme=https;component=com.outro/.Tela;end")));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNull(i.getComponent());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * A fullscreen view from the chrome client goes under the activity's root, and one BACK press
     * must both detach it and run the page's hide callback.
     */
    @Test public void video_acende_a_tela_e_voltar_fecha_a_tela_cheia() {
        ponte.setVideo(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ponte.setVideo(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View tela = new View(a);
        boolean[] fechada = { false };
        web.getWebChromeClient().onShowCustomView(tela, () -> fechada[0] = true);
        assertSame(a.root, tela.getParent());
        aperta(KeyEvent.KEYCODE_BACK);
        assertNull(tela.getParent());
        assertTrue(fechada[0]);
    }

    /**
     * Level 1 shows the nag every 15 minutes, counting again after OK; the return to the launcher
     * before setFreeMode(0) is needed because bridge calls are ignored on the host, and the next
     * host start then applies level 0.
     */
    @Test public void modo_gratuito_marca_o_host_e_avisa_no_intervalo() {
        ponte.setFreeMode(1, "Marca", "Título", "Mensagem", "Entendi", 0);
        cliente.onPageStarted(a.web, HOST, null);
        assertEquals(View.VISIBLE, a.watermark.getVisibility());
        assertEquals("Marca", a.watermark.getText().toString());
        idle(Duration.ofMinutes(15));
        assertTrue(a.nagVisible());
        assertEquals("Entendi", a.nagOk.getText().toString());
        a.nagOk.performClick();
        assertFalse(a.nagVisible());
        idle(Duration.ofMinutes(15));
        assertTrue(a.nagVisible());
        cliente.onPageStarted(a.web, MainActivity.LAUNCHER, null);
        ponte.setFreeMode(0, null, null, null, null, 0);
        cliente.onPageStarted(a.web, HOST, null);
        assertEquals(View.GONE, a.watermark.getVisibility());
        assertFalse(a.nagVisible());
    }

    /**
     * Level 2 with 0 as the last argument shows the nag at exactly 5 minutes (still hidden at
     * 4:59); 60000 ms there makes it show after one minute.
     */
    @Test public void intervalo_do_aviso_no_nivel_2_e_do_site() {
        ponte.setFreeMode(2, "Marca", "Título", "Mensagem", "OK", 0);
        cliente.onPageStarted(a.web, HOST, null);
        idle(Duration.ofMinutes(5).minusSeconds(1));
        assertFalse(a.nagVisible());
        idle(Duration.ofSeconds(1));
        assertTrue(a.nagVisible());
        cliente.onPageStarted(a.web, MainActivity.LAUNCHER, null);
        ponte.setFreeMode(2, null, null, null, null, 60000);
        cliente.onPageStarted(a.web, HOST, null);
        idle(Duration.ofMinutes(1));
        assertTrue(a.nagVisible());
    }

    /**
     * For each dismiss key, the nag swallows unrelated keys and the key's DOWN and closes only on
     * its UP; no script is evaluated and the launcher stays loaded, even for BACK.
     */
    @Test public void aviso_engole_as_teclas_e_sai_com_ok_enter_voltar_ou_a() {
        ponte.setFreeMode(1, "Marca", "Título", "Mensagem", "OK", 0);
        cliente.onPageStarted(a.web, HOST, null);
        for (int codigo : new int[]{ KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_A }) {
            a.showNag();
            assertTrue(tecla(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
            assertTrue(tecla(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
            assertTrue(tecla(KeyEvent.ACTION_DOWN, codigo));
            assertTrue(a.nagVisible());
            assertTrue(tecla(KeyEvent.ACTION_UP, codigo));
            assertFalse(a.nagVisible());
        }
        assertNull(web.getLastEvaluatedJavascript());
        assertEquals(MainActivity.LAUNCHER, web.getLastLoadedUrl());
    }

    /**
     * Holding BACK for LONG_BACK_MS opens #settings without telling the page; short presses and
     * remote keys are forwarded as synthetic KeyboardEvents, each check reading the last one sent.
     */
    @Test public void teclas_do_controle_no_launcher() {
        tecla(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        idle(Duration.ofMillis(MainActivity.LONG_BACK_MS));
        tecla(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(MainActivity.LAUNCHER + "#settings", web.getLastLoadedUrl());
        assertNull(web.getLastEvaluatedJavascript());
        aperta(KeyEvent.KEYCODE_BACK);
        assertTrue(enviou("keyup", 10009));
        aperta(KeyEvent.KEYCODE_MENU);
        assertTrue(enviou("keydown", 93));
        tecla(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED);
        assertTrue(enviou("keydown", 403));
        tecla(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(enviou("keyup", 415));
    }

    /**
     * On a host page BACK without history returns with #returned, with history it calls goBack
     * once, and MENU opens #settings; nothing is sent to the host page as script.
     */
    @Test public void voltar_e_menu_no_host_vao_ao_launcher() {
        cliente.onPageStarted(a.web, HOST, null);
        aperta(KeyEvent.KEYCODE_BACK);
        assertEquals(MainActivity.LAUNCHER + "#returned", web.getLastLoadedUrl());
        web.setCanGoBack(true);
        aperta(KeyEvent.KEYCODE_BACK);
        assertEquals(1, web.getGoBackInvocations());
        aperta(KeyEvent.KEYCODE_MENU);
        assertEquals(MainActivity.LAUNCHER + "#settings", web.getLastLoadedUrl());
        assertNull(web.getLastEvaluatedJavascript());
    }

    /**
     * Trace: a zip with index.html and build 2 and a matching hash gives web-ready 2; a new launch
     * loads files/www/index.html, reports build 2 and counts one boot in patchBoots, which bootOk
     * resets to 0.
     */
    @Test public void pacote_web_baixado_abre_no_proximo_boot() throws Exception {
        byte[] zip = Servidor.zip("index.html", "<h1>TorsaBex 2</h1>", "versao.js", "var CF_BUILD = 2;");
        try (Servidor s = new Servidor().responde("/web.zip", 200, zip)) {
            ponte.downloadPatch(s.url("/web.zip"), Servidor.sha(zip), 2);
            esperaDownload();
        }
        // The server may close first because the result is already queued on the main looper.
        idle(Duration.ZERO);
        assertEquals(evento("web-ready", "2"), web.getLastEvaluatedJavascript());
        MainActivity b = Iniciar.iniciar();
        assertEquals("file://" + new File(b.getFilesDir(), "www") + "/index.html", shadowOf(b.web).getLastLoadedUrl());
        assertEquals(2, b.engineBuild);
        assertEquals(1, b.prefs().getInt("patchBoots", -1));
        ((MainActivity.HostBridge) shadowOf(b.web).getJavascriptInterface("CFHost")).bootOk();
        assertEquals(0, b.prefs().getInt("patchBoots", -1));
    }

    /**
     * Besides the error event, the www-new staging folder must not be left behind.
     */
    @Test public void pacote_web_sem_index_da_erro() throws Exception {
        byte[] zip = Servidor.zip("versao.js", "var CF_BUILD = 2;");
        try (Servidor s = new Servidor().responde("/web.zip", 200, zip)) {
            ponte.downloadPatch(s.url("/web.zip"), Servidor.sha(zip), 2);
            esperaDownload();
        }
        idle(Duration.ZERO);
        assertEquals(evento("web-error", "pacote incompleto"), web.getLastEvaluatedJavascript());
        assertFalse(new File(a.getFilesDir(), "www-new").exists());
    }

    /**
     * A lone www-new is deleted and the launcher loads; a www with build 1, not above the bundled
     * 1, is deleted too; build 3 loads on two launches and, with no bootOk, the third launch falls
     * back and deletes it.
     */
    @Test public void escolha_do_launcher_descarta_pacote_nao_pronto_velho_ou_que_nao_abriu() throws Exception {
        File www = new File(a.getFilesDir(), "www"), novo = new File(a.getFilesDir(), "www-new");
        pacote(novo, 5);
        assertEquals(MainActivity.LAUNCHER, shadowOf(Iniciar.iniciar().web).getLastLoadedUrl());
        assertFalse(novo.exists());
        pacote(www, 1);
        assertEquals(MainActivity.LAUNCHER, shadowOf(Iniciar.iniciar().web).getLastLoadedUrl());
        assertFalse(www.exists());
        pacote(www, 3);
        String dele = "file://" + www + "/index.html";
        assertEquals(dele, shadowOf(Iniciar.iniciar().web).getLastLoadedUrl());
        assertEquals(dele, shadowOf(Iniciar.iniciar().web).getLastLoadedUrl());
        assertEquals(MainActivity.LAUNCHER, shadowOf(Iniciar.iniciar().web).getLastLoadedUrl());
        assertFalse(www.exists());
    }

    /**
     * Covers permission, a 200000-byte download with progress events, and the installer result
     * broadcasts, each status expected to become one page event.
     */
    @Test public void apk_baixado_vai_ao_instalador_e_o_resultado_a_pagina() throws Exception {
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(ponte.canInstall());
        ponte.openInstallPermission();
        Intent permissao = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permissao.getAction());
        assertEquals("package:br.com.torsabex.app", permissao.getDataString());
        byte[] apk = new byte[200000];
        try (Servidor s = new Servidor().responde("/app.apk", 200, apk)) {
            ponte.installApk(s.url("/app.apk"), Servidor.sha(apk));
            esperaDownload();
        }
        // O commit do Robolectric já manda o resultado, sem EXTRA_STATUS: o progresso vem antes dele na fila.
        while (!shadowOf(Looper.getMainLooper()).isIdle() && !evento("apk-progress", "100").equals(web.getLastEvaluatedJavascript()))
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(evento("apk-progress", "100"), web.getLastEvaluatedJavascript());
        idle(Duration.ZERO);
        // Its id is the request code the result broadcast is expected to use.
        int sid = a.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        // FLAG_NO_CREATE only finds an existing PendingIntent, so this also proves the activity
        // registered one with this request code, action and package.
        PendingIntent resultado = PendingIntent.getBroadcast(a, sid,
                new Intent(MainActivity.ACTION_INSTALL).setPackage(a.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        // Only its action is compared, to tell the activity started the intent taken from
        // EXTRA_INTENT.
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        resultado.send(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        idle(Duration.ZERO);
        assertEquals(confirmar.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(evento("apk-confirm", ""), web.getLastEvaluatedJavascript());
        resultado.send(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idle(Duration.ZERO);
        assertEquals(evento("apk-ok", ""), web.getLastEvaluatedJavascript());
        resultado.send(a, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaço"));
        idle(Duration.ZERO);
        assertEquals(evento("apk-error", "sem espaço"), web.getLastEvaluatedJavascript());
    }
}
