/*
 * Exercises the voice context through its "disponivel" and "comando" functions, with the test
 * acting as the web page. It finds the WebView the context adds to the activity's content view,
 * calls its LorVozAndroid bridge by reflection, and reads back the JavaScript the context ran in
 * it. The main looper's clock is moved by hand to drive delays such as waiting after the
 * permission dialog and releasing an idle engine. It also covers the request interceptor that
 * serves the page from assets, console logging, and which microphone requests are granted.
 */
package tech.ixvilix.voz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import air.tech.ixvilix.launcher.AIRAppEntry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import tech.ixvilix.atualizador.AtualizadorExtension;

/** O contexto de voz como o AIR o chama; o teste faz o papel da página. */
@RunWith(RobolectricTestRunner.class)
public class VozTest {
    /**
     * Levels of every event, in the order they came.
     */
    private final List<String> eventos = new ArrayList<>();
    private AIRAppEntry app;
    private FREContext voz;

    @Before public void preparar() {
        app = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
        voz = new AtualizadorExtension().createContext("voz");
        voz.aoEvento((codigo, nivel) -> {
            // Every event from this context must carry the code "voz".
            assertEquals("voz", codigo);
            eventos.add(nivel);
        });
    }

    @After public void encerrar() {
        // Disposing after each test removes any engine, so the next test starts without one.
        voz.dispose();
    }

    private void comando(String json) {
        // The command is passed as a single JSON string argument.
        voz.getFunctions().get("comando").call(voz, new FREObject[] { FREObject.newObject(json) });
    }

    private void ociosa(long ms) {
        // idleFor moves the fake clock forward and runs every task due by then; 0 runs only the
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private WebView motor() {
        ViewGroup raiz = app.findViewById(android.R.id.content);
        // Looks through all children because the engine is not always the first; null means no
        // engine is open.
        for (int i = 0; i < raiz.getChildCount(); i++) {
            if (raiz.getChildAt(i) instanceof WebView) return (WebView) raiz.getChildAt(i);
        }
        return null;
    }

    /** Com o microfone liberado, entrar numa sala abre o motor. */
    private WebView abrirMotor() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        comando("{\"tipo\":\"entrar\"}");
        // Running the due tasks lets the posted engine creation take place.
        ociosa(0);
        return motor();
    }

    /** A página chama LorVozAndroid.evento. */
    private void pagina(WebView wv, String json) throws Exception {
        Object ponte = shadowOf(wv).getJavascriptInterface("LorVozAndroid");
        Method evento = ponte.getClass().getMethod("evento", String.class);
        evento.setAccessible(true);
        // The same Java call the page's script makes through the bridge.
        evento.invoke(ponte, json);
    }

    private static String paraPagina(String json) {
        // The expected script: the command as a quoted JSON string passed to lorVoz.comando, and
        // the guard means nothing runs before the page defines lorVoz.
        return "globalThis.lorVoz && lorVoz.comando(" + org.json.JSONObject.quote(json) + ")";
    }

    private WebResourceResponse pedir(WebView wv, String url) {
        WebResourceRequest req = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // Calls the engine's WebViewClient directly, as if the WebView were loading this URL; null
        // means the request is not intercepted.
        return shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, req);
    }

    /** O microfone pedido pela página: devolve "liberada", "negada" ou null. */
    private String pedirMicrofone(WebView wv, String origem, String recurso) {
        String[] resposta = new String[1];
        shadowOf(wv).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origem); }
            @Override public String[] getResources() { return new String[] { recurso }; }
            @Override public void grant(String[] recursos) { resposta[0] = "liberada"; }
            @Override public void deny() { resposta[0] = "negada"; }
        });
        // Stays null if the callback neither grants nor denies before returning.
        return resposta[0];
    }

    @Test public void disponivelQuandoHaWebView() {
        // Robolectric has no WebView package unless one is set.
        assertFalse(voz.getFunctions().get("disponivel").call(voz, new FREObject[0]).getAsBool());
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        assertTrue(voz.getFunctions().get("disponivel").call(voz, new FREObject[0]).getAsBool());
    }

    @Test public void comandosEsperamOProntoEDepoisSeguemDireto() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Both commands are sent before any engine exists and are held until the page reports
        // "pronto".
        comando("{\"tipo\":\"entrar\",\"sala\":1}");
        comando("{\"tipo\":\"falar\",\"n\":2}");
        ociosa(0);
        WebView wv = motor();
        assertNotNull(wv);
        assertEquals(VozWebView.ORIGEM + "voz.html", shadowOf(wv).getLastLoadedUrl());
        // Nothing has run in the page yet, because commands wait for the page to be ready.
        assertNull(shadowOf(wv).getLastEvaluatedJavascript());
        pagina(wv, "{\"tipo\":\"pronto\"}");
        // After "pronto" the held commands go into the page, with "falar" last.
        assertEquals(paraPagina("{\"tipo\":\"falar\",\"n\":2}"), shadowOf(wv).getLastEvaluatedJavascript());
        comando("{\"tipo\":\"mudo\"}");
        // Once the page is ready, a command goes straight in without being held.
        assertEquals(paraPagina("{\"tipo\":\"mudo\"}"), shadowOf(wv).getLastEvaluatedJavascript());
        pagina(wv, "{\"tipo\":\"falando\",\"id\":7}");
        // Page events reach the AIR side unchanged, "pronto" included.
        assertEquals(List.of("{\"tipo\":\"pronto\"}", "{\"tipo\":\"falando\",\"id\":7}"), eventos);
        // Um comando acima de 64 KiB é ignorado.
        comando("{\"tipo\":\"x\",\"d\":\"" + "a".repeat(65_536) + "\"}");
        // The last script is still the earlier "mudo", so the oversized command never reached the
        // page.
        assertEquals(paraPagina("{\"tipo\":\"mudo\"}"), shadowOf(wv).getLastEvaluatedJavascript());
    }

    @Test public void semPermissaoPedeOMicrofoneEAbreOMotorDepois() {
        // Without the permission, testarMic asks for RECORD_AUDIO instead of opening the engine.
        comando("{\"tipo\":\"testarMic\",\"ligado\":true}");
        ociosa(0);
        assertNull(motor());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // While the dialog is up, 900 ms later there is still no engine.
        ociosa(900);
        assertNull(motor());
        // O diálogo fecha sem permissão e a janela volta a ter foco: o motor abre assim mesmo.
        ((ShadowViewRootImpl) Shadow.extract(app.getWindow().getDecorView().getViewRootImpl()))
                .callWindowFocusChanged(true);
        // Within 300 ms of regaining focus the engine opens, even without the permission.
        ociosa(300);
        assertNotNull(motor());
    }

    @Test public void motorESoltoDepoisDeDoisMinutosOcioso() throws Exception {
        WebView wv = abrirMotor();
        pagina(wv, "{\"tipo\":\"pronto\"}");
        // Five minutes inside a room never release the engine.
        ociosa(5 * 60_000);
        assertNotNull("na sala o motor fica", motor());
        comando("{\"tipo\":\"sair\"}");
        // After "sair" the engine is still there at 119 s and gone by 121 s, so it is released
        // after about two minutes idle.
        ociosa(119_000);
        assertNotNull(motor());
        ociosa(2_000);
        assertNull(motor());
        // The "sair" command was delivered to the page before the engine was released.
        assertEquals("globalThis.lorVoz && lorVoz.comando('{\"tipo\":\"sair\"}')",
                shadowOf(wv).getLastEvaluatedJavascript());
        // Um novo comando cria outro motor; dispose o solta.
        comando("{\"tipo\":\"entrar\"}");
        ociosa(0);
        assertNotNull(motor());
        // dispose removes the engine once the main looper runs.
        voz.dispose();
        ociosa(0);
        assertNull(motor());
    }

    @Test public void paginaServidaDosAssetsNaPropriaOrigem() throws Exception {
        WebView wv = abrirMotor();
        // Pages under ORIGEM are answered from the app's assets, not from the network.
        WebResourceResponse pagina = pedir(wv, VozWebView.ORIGEM + "voz.html");
        assertEquals(200, pagina.getStatusCode());
        assertEquals("text/html", pagina.getMimeType());
        assertTrue(new String(pagina.getData().readAllBytes(), "UTF-8").contains("LorVozAndroid.evento"));
        assertEquals(404, pedir(wv, VozWebView.ORIGEM + "nada.js").getStatusCode());
        // A path that climbs out with "../" gets 404 instead of a file outside the served folder.
        assertEquals(404, pedir(wv, VozWebView.ORIGEM + "../assets/idiomas.json").getStatusCode());
        // Other origins are not intercepted and are left to the WebView.
        assertNull(pedir(wv, "https://outro.example/voz.html"));
        // Erros e avisos do console vão ao registro; o resto não.
        ShadowLog.clear();
        shadowOf(wv).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("falhou", "voz.html", 1, ConsoleMessage.MessageLevel.ERROR));
        shadowOf(wv).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("oi", "voz.html", 2, ConsoleMessage.MessageLevel.LOG));
        // At least one line is logged, and every line under the tag is the ERROR message, so the
        // LOG message is dropped.
        assertFalse(ShadowLog.getLogsForTag(VozContext.TAG).isEmpty());
        for (ShadowLog.LogItem linha : ShadowLog.getLogsForTag(VozContext.TAG)) {
            assertEquals("console ERROR: falhou", linha.msg);
        }
    }

    @Test public void microfoneSoParaAPropriaOrigemComPermissao() {
        WebView wv = abrirMotor();
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // Granted only for the engine's own origin, only for audio capture and only while the app
        // holds RECORD_AUDIO.
        assertEquals("liberada", pedirMicrofone(wv, VozWebView.ORIGEM, audio));
        assertEquals("negada", pedirMicrofone(wv, "https://outro.example/", audio));
        assertEquals("negada", pedirMicrofone(wv, VozWebView.ORIGEM, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the runtime permission is revoked, the page's request is denied.
        assertEquals("negada", pedirMicrofone(wv, VozWebView.ORIGEM, audio));
        // Abaixo da API 23 a permissão vem com a instalação e não se consulta.
        int api = Build.VERSION.SDK_INT;
        // SDK_INT is faked through reflection and put back in finally, so other tests see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try { assertEquals("liberada", pedirMicrofone(wv, VozWebView.ORIGEM, audio)); }
        finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api); }
    }
}
