package br.com.torsabex.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * O casco nativo do TorsaBex. A interface vive no site (assets/www ou o pacote web baixado).
 * Este Java cuida da janela (TV x celular), das teclas do controle, do modo gratuito e das
 * atualizações (pacote web e APK).
 */
public class MainActivity extends Activity {

    // Launcher embutido no APK.
    static final String LAUNCHER = "file:///android_asset/www/index.html";

    // Broadcast interno com o status da instalação do APK.
    static final String ACTION_INSTALL = "br.com.torsabex.app.INSTALL_STATUS";
    // Segurar Voltar por este tempo abre as definições.
    static final long LONG_BACK_MS = 1000;

    static final String TAG = "TorsaBex";

    // URL base do launcher: a do APK ou a do pacote web em files/www.
    String launcherBase = LAUNCHER;
    // Build do pacote web em uso.
    int engineBuild = 0;
    // User agent padrão do WebView com a versão do app.
    String baseUa;

    FrameLayout root;
    WebView web;
    View customView;
    WebChromeClient.CustomViewCallback customCb;
    FrameLayout nag;
    Button nagOk;
    TextView watermark;

    boolean isTv;
    volatile boolean onHost = false;     // página fora do launcher (host).
    volatile boolean inVideo = false;    // vídeo em tela cheia avisado pelo site.
    volatile boolean downloadingWeb = false;
    volatile boolean installingApk = false;

    // Modo gratuito: marca d'água e aviso periódico sobre o host. Valores vêm do site.
    volatile int freeLevel = 0;          // 0 desligado · 2 encurta o intervalo do aviso
    String freeMark = "CF media";
    String freeTitle = "";
    String freeMsg = "";
    String freeOk = "OK";
    long freeEveryMs = 0;                // 0 = o padrão (15 min, ou 5 min no nível 2).
    final Runnable nagTick = new Runnable() { @Override public void run() { showNag(); } };

    // Marca que o Voltar longo já abriu as definições.
    boolean longBackFired = false;

    // Limpa o histórico quando o launcher terminar de carregar.
    boolean clearHistoryOnLoad = false;

    final Handler ui = new Handler(Looper.getMainLooper());
    final Runnable longBack = new Runnable() {
        @Override public void run() {
            longBackFired = true;
            openLauncher("#settings");
        }
    };

    // Resultado da instalação (PackageInstaller): abre a confirmação que o Android exige,
    // ou avisa o site do sucesso ou do erro.
    final BroadcastReceiver installRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent conf = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (conf != null) { conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(conf); }
                emitUpdate("apk-confirm", "");
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                emitUpdate("apk-ok", "");
            } else {
                emitUpdate("apk-error", i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        isTv = detectTv();

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0E1420);

        // Build debuggable: o WebView fica acessível pelo chrome://inspect.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // Focável para receber as teclas do controle.
        web = new WebView(this);
        web.setBackgroundColor(0xFF0E1420);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);       // mídia toca sem toque do usuário
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setTextZoom(100);
        s.setSupportMultipleWindows(false);
        baseUa = s.getUserAgentString() + " TorsaBex/" + appVersion();
        applyUserAgent();

        web.addJavascriptInterface(new HostBridge(), "CFHost");
        web.setWebChromeClient(new Chrome());
        web.setWebViewClient(new Client());

        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        applyWindowMode();
        launcherBase = chooseLauncher();                 // efetiva o pacote web pendente (se houver)
        registerInstallReceiver();
        web.loadUrl(launcherUrl(""));
        web.requestFocus();
    }

    // ============ dispositivo / detecção ============

    SharedPreferences prefs() { return getSharedPreferences("torsabex", MODE_PRIVATE); }

    // 'tv' | 'phone' | null (ainda não escolhido)
    String device() { return prefs().getString("device", null); }

    // O dispositivo efetivo: a escolha persistida vence a detecção.
    boolean isTvMode() {
        String d = device();
        return d == null ? isTv : "tv".equals(d);
    }

    // URL do launcher com o dispositivo escolhido e o hash.
    String launcherUrl(String hash) {
        String d = device();
        return launcherBase + (d != null ? "?device=" + d : "") + hash;
    }

    void applyUserAgent() {
        web.getSettings().setUserAgentString(baseUa + (isTvMode() ? " AndroidTV" : ""));
    }

    @SuppressWarnings("deprecation")
    boolean detectTv() {
        // A ausência de touchscreen é só o último critério.
        UiModeManager uim = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uim != null && uim.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return true;
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
        if (pm.hasSystemFeature("android.software.leanback_only")) return true;
        return !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    // ============ janela: TV separa de celular ============

    void applyWindowMode() {
        boolean tv = isTvMode();
        int want;
        if (tv) want = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if (inVideo || onHost) {
            // Vídeo no app: paisagem pelo sensor. Host: paisagem pelo sensor se o recurso
            // host_orientation pedir, senão livre pelo sensor.
            String o = onHost ? getString(R.string.host_orientation) : "";
            if (!onHost) want = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            else want = "landscape".equals(o)
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else want = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (getRequestedOrientation() != want) setRequestedOrientation(want);
        getWindow().setSoftInputMode(tv ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                                        : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        applyBars();
    }

    // Barras ocultas sempre na TV, no host e no vídeo; visíveis só no launcher do celular.
    void applyBars() {
        boolean needBars = !isTvMode() && !onHost && !inVideo && customView == null;
        View dv = getWindow().getDecorView();
        if (needBars) {
            dv.setSystemUiVisibility(0);
        } else {
            dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyBars();
    }

    // ============ ponte site → nativa ============
    class HostBridge {
        // Escolha persistida ('tv' | 'phone'), ou vazio.
        @JavascriptInterface public String getDevice() { String d = device(); return d != null ? d : ""; }
        // Detecção pura do aparelho.
        @JavascriptInterface public boolean detectTv() { return isTv; }
        @JavascriptInterface public String version() { return appVersion(); }
        @JavascriptInterface public String platform() { return "android"; }

        // Persiste a escolha ('tv' | 'phone') e reaplica user agent e janela.
        @JavascriptInterface public void setDevice(String d) {
            if (onHost) return; // ignorado com host carregado
            prefs().edit().putString("device", "phone".equals(d) ? "phone" : "tv").apply();
            runOnUiThread(new Runnable() { @Override public void run() { applyUserAgent(); applyWindowMode(); } });
        }

        // O site avisa quando está tocando vídeo em tela cheia: tela acesa e orientação de vídeo.
        @JavascriptInterface public void setVideo(final boolean fullscreen) {
            if (onHost) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                inVideo = fullscreen;
                if (fullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                applyWindowMode();
            }});
        }

        // Modo gratuito. level é limitado a 0..2 (0 desliga); texto null mantém o anterior;
        // everyMs 0 usa o intervalo padrão.
        @JavascriptInterface public void setFreeMode(final int level, final String mark, final String title,
                                                     final String msg, final String ok, final double everyMs) {
            if (onHost) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                freeLevel = Math.max(0, Math.min(2, level));
                if (mark != null) freeMark = mark;
                if (title != null) freeTitle = title;
                if (msg != null) freeMsg = msg;
                if (ok != null) freeOk = ok;
                freeEveryMs = (long) everyMs;
                applyFreeMode();
            }});
        }

        // Build do pacote web em uso e versionCode do APK.
        @JavascriptInterface public int engineBuild() { return engineBuild; }
        @JavascriptInterface public int versionCode() {
            try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
            catch (Exception e) { return 0; }
        }
        // O launcher confirma que abriu: zera o contador de boots sem confirmação.
        @JavascriptInterface public void bootOk() { prefs().edit().putInt("patchBoots", 0).apply(); }

        // Baixa o pacote web, confere o sha256 e extrai em www-new. Não toca no www em uso:
        // o pacote só entra no próximo boot.
        @JavascriptInterface
        public void downloadPatch(final String url, final String sha, final int build) {
            if (onHost || downloadingWeb || build <= engineBuild) return;
            downloadingWeb = true;
            new Thread(new Runnable() { @Override public void run() {
                File tmp = new File(getCacheDir(), "web.zip");
                File fresh = new File(getFilesDir(), "www-new");
                try {
                    try (OutputStream o = new FileOutputStream(tmp)) { Updater.download(url, o, sha, null); }
                    Updater.deleteDir(fresh);
                    Updater.unzip(tmp, fresh);
                    if (Updater.buildOf(fresh) != build || !new File(fresh, "index.html").exists())
                        throw new Exception("pacote incompleto");
                    // Validada por dentro: a PRONTO é o sinal de "próximo boot pode usar".
                    new File(fresh, "PRONTO").createNewFile();
                    emitUpdate("web-ready", String.valueOf(build));
                } catch (Exception e) {
                    Updater.deleteDir(fresh);
                    Log.w(TAG, "atualização web falhou", e);
                    emitUpdate("web-error", String.valueOf(e.getMessage()));
                } finally { tmp.delete(); downloadingWeb = false; }
            }}).start();
        }

        // Instalação do APK novo pelo PackageInstaller. A permissão de instalar de fontes
        // desconhecidas é conferida por canInstall e pedida por openInstallPermission.
        @JavascriptInterface
        public boolean canInstall() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
        }
        @JavascriptInterface
        public void openInstallPermission() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            runOnUiThread(new Runnable() { @Override public void run() {
                try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()))); }
                catch (Exception e) {
                    try { startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (Exception x) {}
                }
            }});
        }
        @JavascriptInterface
        public void installApk(final String url, final String sha) {
            if (onHost || installingApk) return;
            installingApk = true;
            new Thread(new Runnable() { @Override public void run() {
                PackageInstaller.Session session = null;
                try {
                    PackageInstaller pi = getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    p.setAppPackageName(getPackageName());
                    int sid = pi.createSession(p);
                    session = pi.openSession(sid);
                    try (OutputStream o = session.openWrite("torsabex.apk", 0, -1)) {
                        Updater.download(url, o, sha, new Updater.Progress() {
                            @Override public void percent(int p) { emitUpdate("apk-progress", String.valueOf(p)); }
                        });
                        session.fsync(o);
                    }
                    Intent res = new Intent(ACTION_INSTALL).setPackage(getPackageName());
                    int fl = PendingIntent.FLAG_UPDATE_CURRENT
                           | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                    PendingIntent pend = PendingIntent.getBroadcast(MainActivity.this, sid, res, fl);
                    session.commit(pend.getIntentSender());
                    session.close();
                } catch (Exception e) {
                    if (session != null) try { session.abandon(); } catch (Exception x) {}
                    Log.w(TAG, "atualização do APK falhou", e);
                    emitUpdate("apk-error", String.valueOf(e.getMessage()));
                } finally { installingApk = false; }
            }}).start();
        }

        // Fecha a activity.
        @JavascriptInterface public void exit() { runOnUiThread(new Runnable() { @Override public void run() { finish(); } }); }
        @JavascriptInterface public boolean canSelfUpdate() { return BuildConfig.SELF_UPDATE; }
    }

    // ============ WebChromeClient ============
    class Chrome extends WebChromeClient {
        // Tela cheia nativa do vídeo do WebView.
        @Override public void onShowCustomView(View view, CustomViewCallback cb) {
            if (customView != null) { cb.onCustomViewHidden(); return; }
            customView = view; customCb = cb;
            root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            applyBars();
        }
        @Override public void onHideCustomView() { hideCustomView(); }
        @Override public Bitmap getDefaultVideoPoster() { return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); }
        @Override public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d(TAG, "[js] " + cm.message() + " (" + cm.sourceId() + ":" + cm.lineNumber() + ")");
            return true;
        }
    }

    // ============ WebViewClient ============
    class Client extends WebViewClient {
        @Override public void onPageStarted(WebView v, String url, Bitmap fav) {
            boolean host = url != null && !isLauncher(url); // tudo que não é nosso launcher = host
            boolean vid = inVideo;
            if (vid) { inVideo = false; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
            // Saindo do vídeo, reaplica a janela mesmo sem trocar entre host e launcher.
            if (host != onHost || vid) { onHost = host; applyWindowMode(); }
            applyFreeMode();                                 // marca d'água e aviso só no host
        }
        @Override public void onPageFinished(WebView v, String url) {
            if (clearHistoryOnLoad && url != null && url.startsWith(launcherBase)) {
                clearHistoryOnLoad = false;                  // Voltar no launcher não volta para a página anterior
                web.clearHistory();
            }
        }
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            String sch = u.getScheme() == null ? "" : u.getScheme();
            if (sch.equals("http") || sch.equals("https") || sch.equals("file")
                    || sch.equals("about") || sch.equals("data") || sch.equals("blob")) return false;
            // Outros esquemas (tel:, mailto:, intent:...) abrem fora do WebView.
            try {
                Intent i;
                if (sch.equals("intent")) {
                    i = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                    // Como um navegador: só apps que aceitam links, sem componente ou seletor explícitos.
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                } else {
                    i = new Intent(Intent.ACTION_VIEW, u);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) { Log.w(TAG, "não abriu " + u, e); }
            return true;
        }
        @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            // Falha da página principal do host: volta ao launcher.
            if (req.isForMainFrame() && onHost) {
                ui.post(new Runnable() { @Override public void run() { openLauncher("#hosterror"); } });
            }
        }
    }

    // ============ helpers ============

    void openLauncher(String hash) {
        hideCustomView();
        // O launcher abre com o histórico limpo ao terminar de carregar.
        clearHistoryOnLoad = true;
        web.loadUrl(launcherUrl(hash));
    }

    // ============ modo gratuito (aviso + marca d'água) ============

    int dp(float v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics())); }

    // Intervalo do aviso: o do site quando maior que 0, senão 15 min (5 min no nível 2).
    long nagEvery() { return freeEveryMs > 0 ? freeEveryMs : (freeLevel >= 2 ? 5 : 15) * 60000L; }

    // Liga/desliga marca d'água e aviso conforme host e nível. Roda em todo onPageStarted.
    void applyFreeMode() {
        boolean on = onHost && freeLevel > 0;
        ui.removeCallbacks(nagTick);
        if (!on) {
            if (watermark != null) watermark.setVisibility(View.GONE);
            if (nag != null) nag.setVisibility(View.GONE);
            return;
        }
        if (watermark == null) {
            watermark = new TextView(MainActivity.this);
            watermark.setTextColor(0xFFFFFFFF);
            watermark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            watermark.setTypeface(Typeface.DEFAULT_BOLD);
            watermark.setPadding(dp(12), dp(6), dp(12), dp(6));
            GradientDrawable wb = new GradientDrawable();
            wb.setColor(0x9E0A0A0C);                               // fundo escuro translúcido
            wb.setCornerRadius(dp(20));
            wb.setStroke(dp(1), 0x99FB923C);
            watermark.setBackground(wb);
            watermark.setFocusable(false);                          // nunca rouba o foco das setas da TV
            watermark.setClickable(false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
            lp.setMargins(0, dp(12), dp(14), 0);
            root.addView(watermark, lp);
        }
        watermark.setText(freeMark);
        watermark.setVisibility(View.VISIBLE);
        watermark.bringToFront();
        ui.postDelayed(nagTick, nagEvery());
    }

    // Aviso: overlay centralizado com um OK que dispensa.
    void showNag() {
        if (!onHost || freeLevel <= 0) return;
        if (nag == null) {
            nag = new FrameLayout(MainActivity.this);
            nag.setBackgroundColor(0xB3000000);
            nag.setClickable(true);                                 // engole os toques na página
            LinearLayout box = new LinearLayout(MainActivity.this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(dp(26), dp(22), dp(26), dp(20));
            GradientDrawable bd = new GradientDrawable();
            bd.setColor(0xFF1E293B);
            bd.setCornerRadius(dp(22));
            bd.setStroke(dp(1), 0xFF334259);
            box.setBackground(bd);
            TextView t = new TextView(MainActivity.this);
            t.setId(View.generateViewId());
            t.setTextColor(0xFFFFFBEB);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            TextView mTxt = new TextView(MainActivity.this);
            mTxt.setId(View.generateViewId());
            mTxt.setTextColor(0xFFB4B9C4);
            mTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mTxt.setPadding(0, dp(8), 0, dp(16));
            nagOk = new Button(MainActivity.this);
            nagOk.setAllCaps(false);
            nagOk.setTextColor(0xFFFFFFFF);
            nagOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            GradientDrawable ob = new GradientDrawable();
            ob.setColor(0xFFC2410C);
            ob.setCornerRadius(dp(24));
            ob.setStroke(dp(2), 0xFFFB923C);
            nagOk.setBackground(ob);
            nagOk.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { hideNag(); } });
            box.addView(t);
            box.addView(mTxt);
            box.addView(nagOk, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            // Guarda as duas views pelo tag do box para repovoar o texto a cada exibição.
            box.setTag(new TextView[]{ t, mTxt });
            int maxW = Math.min(dp(460), getResources().getDisplayMetrics().widthPixels - dp(32));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(maxW, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            nag.addView(box, blp);
            root.addView(nag, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        TextView[] tv = (TextView[]) nag.getChildAt(0).getTag();
        tv[0].setText(freeTitle);
        tv[1].setText(freeMsg);
        nagOk.setText(freeOk);
        nag.setVisibility(View.VISIBLE);
        nag.bringToFront();
        if (watermark != null) watermark.bringToFront();
        nagOk.requestFocus();                                       // deixa o OK focado p/ o controle remoto
    }

    boolean nagVisible() { return nag != null && nag.getVisibility() == View.VISIBLE; }

    // Dispensa o aviso e agenda o próximo.
    void hideNag() {
        if (nag != null) nag.setVisibility(View.GONE);
        ui.removeCallbacks(nagTick);
        if (onHost && freeLevel > 0) ui.postDelayed(nagTick, nagEvery());
        web.requestFocus();
    }

    // Com o aviso na frente, toda tecla é engolida. Ao soltar OK/ENTER, ENTER do teclado
    // numérico, Voltar ou o botão A do gamepad, o aviso é dispensado.
    boolean nagKey(KeyEvent e) {
        if (!nagVisible()) return false;
        if (e.getAction() == KeyEvent.ACTION_UP) {
            int kc = e.getKeyCode();
            if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER
                    || kc == KeyEvent.KEYCODE_NUMPAD_ENTER || kc == KeyEvent.KEYCODE_BACK
                    || kc == KeyEvent.KEYCODE_BUTTON_A) hideNag();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        int act = e.getAction();
        // Aviso do modo gratuito na frente de tudo: absorve a tecla antes de qualquer ponte.
        if (nagKey(e)) return true;
        if (code == KeyEvent.KEYCODE_BACK) {
            if (act == KeyEvent.ACTION_DOWN) {
                if (e.getRepeatCount() == 0) { longBackFired = false; ui.postDelayed(longBack, LONG_BACK_MS); }
                else if (e.isLongPress() && !longBackFired) { ui.removeCallbacks(longBack); longBack.run(); }
            } else if (act == KeyEvent.ACTION_UP) {
                ui.removeCallbacks(longBack);
                if (!longBackFired && !e.isCanceled()) shortBack();
                longBackFired = false;
            }
            return true;
        }
        // Menu/Definições do controle: no host ou no vídeo nativo abre as definições do launcher;
        // no launcher vai ao site como a tecla 93.
        if (code == KeyEvent.KEYCODE_MENU || code == KeyEvent.KEYCODE_SETTINGS) {
            if (act == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                if (onHost || customView != null) openLauncher("#settings");
                else sendKey("keydown", 93);
            }
            return true;
        }
        // Teclas de mídia e coloridas viram os keyCodes que o site conhece.
        int mapped = mapMediaKey(code);
        if (mapped != 0) {
            if (act == KeyEvent.ACTION_DOWN) sendKey("keydown", mapped);
            else if (act == KeyEvent.ACTION_UP) sendKey("keyup", mapped);
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // Voltar curto: fecha o vídeo nativo; no host volta no histórico (ou ao launcher);
    // no launcher manda ao site a tecla de retorno 10009.
    void shortBack() {
        if (customView != null) { hideCustomView(); return; }
        if (onHost) {
            if (web.canGoBack()) web.goBack();
            else openLauncher("#returned");
            return;
        }
        sendKey("keydown", 10009);
        sendKey("keyup", 10009);
    }

    // Dispara um KeyboardEvent sintético com o keyCode dado no elemento focado.
    void sendKey(String type, int keyCode) {
        web.evaluateJavascript("(function(){var e=new KeyboardEvent('" + type
                + "',{bubbles:true,cancelable:true});"
                + "Object.defineProperty(e,'keyCode',{get:function(){return " + keyCode + "}});"
                + "Object.defineProperty(e,'which',{get:function(){return " + keyCode + "}});"
                + "(document.activeElement||document).dispatchEvent(e);})()", null);
    }

    void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        if (customCb != null) try { customCb.onCustomViewHidden(); } catch (Exception e) {}
        customCb = null;
        applyBars();
    }

    boolean isLauncher(String u) {
        return u.startsWith("file:///android_asset/")
                || u.startsWith("file://" + getFilesDir().getAbsolutePath());
    }

    // Promove um pacote pronto de www-new para www e escolhe o launcher: o pacote do
    // filesystem, se for mais novo que o do APK e não tiver passado de dois boots sem
    // bootOk; senão o do APK, descartando o pacote.
    String chooseLauncher() {
        File www = new File(getFilesDir(), "www");
        File neu = new File(getFilesDir(), "www-new");
        SharedPreferences p = prefs();

        if (new File(neu, "PRONTO").exists()) {
            // Apaga o antigo, renomeia e limpa a marca.
            Updater.deleteDir(www);
            if (neu.renameTo(www)) { new File(www, "PRONTO").delete(); p.edit().putInt("patchBoots", 0).apply(); }
        } else if (neu.exists()) {
            Updater.deleteDir(neu);
        }

        int wrapper = Updater.buildOfAssets(this);            // build do www empacotado no APK
        int engine = Updater.buildOf(www);                    // build do pacote no filesystem
        if (engine > wrapper && new File(www, "index.html").exists()) {
            int boots = p.getInt("patchBoots", 0);
            if (boots < 2) {                                  // conta o boot antes de abrir
                p.edit().putInt("patchBoots", boots + 1).apply();
                engineBuild = engine;
                return "file://" + www.getAbsolutePath() + "/index.html";
            }
            Log.w(TAG, "pacote web " + engine + " não abriu direito: voltando ao do APK");
        }

        // O do APK: o pacote do filesystem é descartado.
        if (www.exists()) Updater.deleteDir(www);
        p.edit().putInt("patchBoots", 0).apply();
        engineBuild = wrapper;
        return LAUNCHER;
    }

    // ============ ponte nativa → site (eventos de atualização) ============

    void emitUpdate(final String ev, final String val) {
        runOnUiThread(new Runnable() { @Override public void run() {
            // Só o launcher escuta estes eventos.
            if (onHost || web == null) return;
            String v = val == null ? "" : val.replace("\\", "\\\\").replace("'", "\\'").replace("\n", " ");
            web.evaluateJavascript("window.__cfUpdate&&window.__cfUpdate('" + ev + "','" + v + "')", null);
        }});
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    void registerInstallReceiver() {
        // Broadcast interno deste pacote: não exportado no Android 13+; antes, só quem tem a
        // permissão de assinatura do app (o PendingIntent do próprio app) chega ao receiver.
        IntentFilter f = new IntentFilter(ACTION_INSTALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ReceiverRegistration.register(this, installRx, f, RECEIVER_NOT_EXPORTED);
        else registerReceiver(installRx, f, ACTION_INSTALL + "_PERMISSION", null);
    }

    // ============ versão + ciclo de vida + mídia-chave ============

    String appVersion() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    @Override protected void onPause() { super.onPause(); web.onPause(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); applyBars(); }
    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        try { unregisterReceiver(installRx); } catch (Exception e) {}
        if (web != null) { web.stopLoading(); web.destroy(); }
        super.onDestroy(); }

    // Tecla do Android → keyCode usado pelo site (0 = não mapeada).
    static int mapMediaKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return 10252;
            case KeyEvent.KEYCODE_MEDIA_PLAY:       return 415;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:      return 19;
            case KeyEvent.KEYCODE_MEDIA_STOP:       return 413;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return 417;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:     return 412;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:       return 427;
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:     return 428;
            case KeyEvent.KEYCODE_PROG_RED:         return 403;
            case KeyEvent.KEYCODE_PROG_GREEN:       return 404;
            case KeyEvent.KEYCODE_PROG_YELLOW:      return 405;
            case KeyEvent.KEYCODE_PROG_BLUE:        return 406;
            default:                          return 0;
        }
    }
}
