/*
 * Prints a sample session for every context instead of asserting, playing the part of the AIR
 * runtime. It loads the extension by class name and creates the device, voice and updater contexts
 * in turn, printing returned values and every event. The voice part opens the WebView engine and
 * plays the page through its Java bridge. The updater part serves a random 200 KiB APK on loopback
 * through the HTTP proxy, sets the package info Android would read, and waits for the install
 * screen.
 */
package tech.ixvilix.exemplo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import air.tech.ixvilix.launcher.AIRAppEntry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Faz o papel do runtime AIR: abre o AIRAppEntry, carrega a extensão, cria cada contexto,
 * chama suas funções e imprime o que volta e cada StatusEvent. Fica fora dos testes normais.
 */
@RunWith(RobolectricTestRunner.class)
public class Exemplo {

    /**
     * A function that returns null prints "null"; any other result is printed with getAsString.
     */
    private static void chamar(FREContext contexto, String funcao, FREObject... args) {
        FREObject volta = contexto.getFunctions().get(funcao).call(contexto, args);
        System.out.println(funcao + "() -> " + (volta == null ? "null" : volta.getAsString()));
    }

    private static FREContext criar(FREExtension extensao, String tipo) {
        FREContext contexto = extensao.createContext(tipo);
        // Every context made here prints its events to standard output.
        contexto.aoEvento((codigo, nivel) -> System.out.println("StatusEvent " + codigo + " " + nivel));
        return contexto;
    }

    @Test public void exemplo() throws Exception {
        AIRAppEntry app = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
        // Loaded by class name through reflection, with no compile-time reference to the class.
        FREExtension extensao = (FREExtension) Class.forName("tech.ixvilix.atualizador.AtualizadorExtension")
                .getDeclaredConstructor().newInstance();
        extensao.initialize();

        chamar(criar(extensao, "aparelho"), "aparelho");

        FREContext voz = criar(extensao, "voz");
        // Once a WebView package is registered, disponivel returns true.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        // disponivel takes no arguments, so null is passed in place of the argument array.
        System.out.println("disponivel() -> " + voz.getFunctions().get("disponivel").call(voz, null).getAsBool());
        // The microphone is granted first, so "entrar" opens the engine at once instead of asking
        // for the permission.
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chamar(voz, "comando", FREObject.newObject("{\"tipo\":\"entrar\",\"sala\":\"geral\"}"));
        // Runs the tasks the command posted to the main thread, one of which adds the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup raiz = app.findViewById(android.R.id.content);
        // Takes the last child of the content view, on the assumption that the engine was added
        // last.
        WebView motor = (WebView) raiz.getChildAt(raiz.getChildCount() - 1);
        System.out.println("página: " + shadowOf(motor).getLastLoadedUrl());
        // A WebView daqui não roda JavaScript: o exemplo faz o papel da página.
        Object ponte = shadowOf(motor).getJavascriptInterface("LorVozAndroid");
        // setAccessible is needed because the bridge object's class does not have to be public.
        java.lang.reflect.Method evento = ponte.getClass().getMethod("evento", String.class);
        evento.setAccessible(true);
        // A "pronto" from the page sends on any held commands; the next line prints the last
        // script run in the page.
        evento.invoke(ponte, "{\"tipo\":\"pronto\"}");
        System.out.println("na página: " + shadowOf(motor).getLastEvaluatedJavascript());
        // Disposing removes the engine before the updater part runs.
        voz.dispose();

        // Servidor de atualização no loopback, alcançado pelo proxy no lugar do endereço do emulador.
        byte[] apk = new byte[200 * 1024];
        new Random(1).nextBytes(apk);
        HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path under /android/ gets the whole payload with status 200.
        servidor.createContext("/android/", troca -> {
            troca.sendResponseHeaders(200, apk.length);
            troca.getResponseBody().write(apk);
            troca.close();
        });
        servidor.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));
        // The emulator address is accepted only in a debuggable build.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // O que o Android diria do app instalado e do APK baixado.
        Signature certificado = new Signature(new byte[] { 7 });
        // The installed app and the downloaded file share the certificate {7}, and the file
        // reports the same package with version 2, matching the announced code.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { certificado };
        PackageInfo recebido = new PackageInfo();
        recebido.packageName = app.getPackageName();
        recebido.setLongVersionCode(2);
        recebido.signatures = new Signature[] { certificado };
        // The finished download's path inside the files folder, where the package info for the
        // received file is registered.
        File destino = new File(new File(app.getFilesDir(), "lor-atualizacao"), "atualizacao.apk");
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(destino.getAbsolutePath(), recebido);

        FREContext atualizador = criar(extensao, null);
        // BigInteger with sign 1 reads the digest as a positive number, and %064x pads it with
        // leading zeros so it always has 64 hex digits.
        String sha = String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        // Arguments in order: URL, size, SHA-256, version code and language.
        chamar(atualizador, "iniciar", FREObject.newObject("http://10.0.2.2/android/lor.apk"),
                FREObject.newObject(apk.length), FREObject.newObject(sha), FREObject.newObject(2),
                FREObject.newObject("en"));
        // Polls up to 100 × 50 ms, running the main looper each round, until a screen is started.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("tela aberta: " + shadowOf(app).getNextStartedActivity());
        atualizador.dispose();
        servidor.stop(0);
    }
}
