package tech.ixvilix.voz;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Motor da voz: uma {@link WebView} de um pixel que carrega a página da voz a partir
 * dos assets do app.
 */
public final class VozWebView {

    static final String TAG = "LorVoz";

    /** Origem fictícia interceptada no {@code WebViewClient}; a página sai do AssetManager. */
    static final String ORIGEM = "https://voz.lor.local/";

    /** Recebe o que vem do motor. */
    public interface Ouvinte {
        /** Um evento JSON vindo da página. */
        void evento(String json);

        /** Uma linha de registro do motor. */
        void registro(String linha);
    }

    private final WebView wv;
    private final Activity act;
    private final Ouvinte ouvinte;

    /**
     * Carrega a página, com erros e avisos do console repassados ao registro.
     *
     * @param depurar liga a depuração remota da {@code WebView}
     * @param onde    o {@code ViewGroup} que recebe a {@code WebView}
     */
    public VozWebView(Activity act, ViewGroup onde, String pagina, boolean depurar, Ouvinte ouvinte) {
        this.act = act;
        this.ouvinte = ouvinte;

        if (depurar) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        wv = new WebView(act);

        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // The hidden view never receives a touch, so playback must not wait for a gesture.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Files and content providers are blocked. The page comes only through interception of
        // ORIGEM.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);

        // ponte da página para o Ouvinte
        wv.addJavascriptInterface(new Ponte(), "LorVozAndroid");

        AssetManager am = act.getAssets();
        wv.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                String url = req.getUrl().toString();

                // só o que é nosso; o resto a WebView carrega normalmente
                if (!url.startsWith(ORIGEM)) return null;

                String caminho = req.getUrl().getPath();
                // A path containing ".." is refused, so requests cannot reach assets outside the
                // voice folders.
                if (caminho == null || caminho.contains("..")) return naoAchou();

                if (caminho.startsWith("/")) caminho = caminho.substring(1);

                try {
                    // tenta assets/voz/ e, se faltar, voz/
                    InputStream is;
                    try {
                        is = am.open("assets/voz/" + caminho);
                    } catch (IOException fora) {
                        is = am.open("voz/" + caminho);
                    }

                    int ponto = caminho.lastIndexOf('.');
                    String ext = ponto < 0 ? "" : caminho.substring(ponto + 1);
                    String tipo = TIPOS.get(ext);

                    Map<String, String> cabs = new HashMap<>();
                    // Nothing is cached; every load reads the asset again.
                    cabs.put("Cache-Control", "no-store");
                    return new WebResourceResponse(
                            tipo == null ? "application/octet-stream" : tipo,
                            null, 200, "OK", cabs, is);
                } catch (Exception e) {
                    registrar("asset faltando: " + caminho);
                    return naoAchou();
                }
            }

            @Override public void onPageFinished(WebView v, String url) {
                registrar("motor carregado " + url);
            }
        });

        wv.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest req) {
                String origem = req.getOrigin().toString();
                boolean eu = origem.startsWith(ORIGEM);
                boolean pediuAudio = false;
                for (String r : req.getResources()) {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) pediuAudio = true;
                }

                // Audio is granted only to our own origin, only when audio was asked for, and only
                // while the app holds RECORD_AUDIO. Any other request is denied in full.
                boolean app = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                        || act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED;

                if (eu && pediuAudio && app) {
                    req.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    registrar("permissao microfone " + origem + " -> liberada");
                } else {
                    req.deny();
                    registrar("permissao " + String.join(",", req.getResources()) + " " + origem
                            + " -> negada (nosso=" + eu + " app=" + app + ")");
                }
            }

            @Override public boolean onConsoleMessage(ConsoleMessage msg) {
                ConsoleMessage.MessageLevel n = msg.messageLevel();
                if (n == ConsoleMessage.MessageLevel.ERROR
                        || n == ConsoleMessage.MessageLevel.WARNING) {
                    registrar("console " + n + ": " + msg.message());
                }
                // Returning true suppresses the default console output, so only errors and
                // warnings reach the log.
                return true;
            }
        });

        // WebView de 1×1 pixel dentro do conteúdo da Activity
        onde.addView(wv, new FrameLayout.LayoutParams(1, 1));
        // Loading under an https origin gives the page a secure context for microphone access.
        wv.loadUrl(ORIGEM + pagina);
    }

    private static WebResourceResponse naoAchou() {
        return new WebResourceResponse("text/plain", null, 404, "Not Found",
                new HashMap<String, String>(), null);
    }

    /** Escreve no log e repassa ao Ouvinte. */
    private void registrar(String linha) {
        Log.i(TAG, linha);
        if (ouvinte != null) ouvinte.registro(linha);
    }

    private static final Map<String, String> TIPOS = new HashMap<>();

    static {
        TIPOS.put("html", "text/html");
        TIPOS.put("js", "text/javascript");
        TIPOS.put("mjs", "text/javascript");
        // The WebAssembly streaming APIs require the application/wasm type.
        TIPOS.put("wasm", "application/wasm");
        TIPOS.put("wav", "audio/wav");
        TIPOS.put("json", "application/json");
        TIPOS.put("map", "application/json");
    }

    /** Repassa o JSON a {@code lorVoz.comando} na página, na thread de UI. */
    public void comando(String json) {
        act.runOnUiThread(() ->
                wv.evaluateJavascript("globalThis.lorVoz && lorVoz.comando(" + JSONObject.quote(json) + ")", null));
    }

    /** Pausa ou retoma a {@code WebView}. */
    public void pausar(boolean pausado) {
        act.runOnUiThread(() -> {
            if (pausado) wv.onPause();
            else wv.onResume();
        });
    }

    /** Manda sair, tira a {@code WebView} da tela e a destrói. */
    public void destruir() {
        act.runOnUiThread(() -> {
            // "sair" is sent before the view is destroyed so the page can leave the room first.
            wv.evaluateJavascript("globalThis.lorVoz && lorVoz.comando('{\"tipo\":\"sair\"}')", null);

            ViewGroup pai = (ViewGroup) wv.getParent();
            if (pai != null) pai.removeView(wv);
            wv.destroy();
        });
    }

    private final class Ponte {
        /**
         * The WebView calls this on its JavaScript bridge thread, not the UI thread. For this
         * reason the listener must synchronize on its own.
         */
        @JavascriptInterface public void evento(String json) {
            if (ouvinte != null) ouvinte.evento(json);
        }
    }
}
