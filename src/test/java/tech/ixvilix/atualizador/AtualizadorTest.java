/*
 * Drives the updater context through its functions the way the AIR runtime calls them, with an
 * HttpServer on loopback serving 300 KiB of seeded random bytes. A call to iniciar checks the
 * announced URL, size, SHA-256 and version code, downloads the file, checks its hash and the
 * package info Android reads from it, and then opens InstalacaoActivity from the main thread. Each
 * step arrives as an "estado" event whose JSON "fase" the helpers wait for while running the main
 * looper. The server handler and the tests share status, travar, pedidos and liberar, and the
 * content provider that hands the APK to the installer and the restart path are covered too.
 */
package tech.ixvilix.atualizador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import air.tech.ixvilix.launcher.AIRAppEntry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

/** O atualizador como o AIR o chama, com um servidor HTTP no loopback. */
@RunWith(RobolectricTestRunner.class)
public class AtualizadorTest {
    /**
     * Package of both the installed app and the APK the update must contain.
     */
    private static final String PACOTE = "air.tech.ixvilix.launcher";
    /**
     * The emulator's address for the host machine; the tests reach it only through the proxy set
     * in preparar.
     */
    private static final String URL = "http://10.0.2.2/android/lor.apk";
    /**
     * The content URI the installer is expected to receive and the provider serves.
     */
    private static final Uri APK = Uri.parse("content://" + PACOTE + ".atualizador/atualizacao.apk");

    /**
     * 300 × 1024 = 307200 bytes, which the handler sends in 300 chunks of 1 KiB.
     */
    private final byte[] apk = new byte[300 * 1024];
    /**
     * Filled by the event listener on whatever thread raises the event, and drained by esperar.
     */
    private final BlockingQueue<JSONObject> eventos = new LinkedBlockingQueue<>();
    /**
     * Every phase seen so far, used both in failure messages and to check the order of phases.
     */
    private final List<String> fases = new ArrayList<>();
    /**
     * Counts requests that reach the server, so a test can prove a rejected or reused download
     * never asked for the file.
     */
    private final AtomicInteger pedidos = new AtomicInteger();
    /**
     * Counted down in encerrar so that a stalled handler stops writing once the test is over.
     */
    private final CountDownLatch liberar = new CountDownLatch(1);
    /**
     * Volatile because the handler reads it on the server's threads while the test thread changes
     * it.
     */
    private volatile int status = 200;
    /**
     * When set, the handler drips the data slowly and never finishes, which keeps the download in
     * the "baixando" phase for as long as a test needs.
     */
    private volatile boolean travar;
    private HttpServer servidor;
    private AIRAppEntry app;
    private FREContext atualizador;
    private String sha;

    @Before public void preparar() throws Exception {
        // A fixed seed gives the same bytes on every run, so the expected hash is stable.
        new Random(7).nextBytes(apk);
        sha = IdentidadeApk.hex(MessageDigest.getInstance("SHA-256").digest(apk));
        // Port 0 lets the system choose a free port, which is later read back for the proxy
        // setting.
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/android/lor.apk", troca -> {
            pedidos.incrementAndGet();
            // For HttpServer a length of -1 means no body, so any status other than 200 gets an
            // empty answer.
            troca.sendResponseHeaders(status, status == 200 ? apk.length : -1);
            try (OutputStream out = troca.getResponseBody()) {
                // Travado, o servidor manda 1 KiB a cada 50 ms e nunca termina.
                for (int i = 0; status == 200 && i < apk.length / 1024; i++) {
                    // Index 299 is the last of the 300 chunks; returning there leaves the body 1
                    // KiB short of its announced length, and the released latch ends the handler
                    // after the test.
                    if (travar && (liberar.getCount() == 0 || i == apk.length / 1024 - 1)) return;
                    out.write(apk, i * 1024, 1024);
                    // Flushing each chunk lets the client write the partial file while the handler
                    // sleeps between chunks.
                    if (travar) { out.flush(); Thread.sleep(50); }
                }
            } catch (Exception e) { /* cancelado pelo cliente */ }
        });
        servidor.start();
        // O endereço de depuração só é alcançado pelo proxy, que aponta para o loopback.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));

        app = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
        // The emulator address is accepted only while this flag is set, as the end of
        // dadosAnunciadosRuinsSaoRecusados shows.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The installed app has version 5 and certificate bytes {1, 2, 3}; an update has to be
        // newer and carry the same certificate.
        PackageInfo instalado = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACOTE);
        instalado.setLongVersionCode(5);
        instalado.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
        // By default the downloaded file reports the same package, version 6 and the same
        // certificate, so the normal path passes the package check.
        arquivoRecebido(PACOTE, 6, new byte[] { 1, 2, 3 });
        // A null type gives the updater context.
        atualizador = new AtualizadorExtension().createContext(null);
        // Every event from this context must carry the code "estado", and its level must be a JSON
        // object with a "fase" key; a failure here is thrown on the thread that raised the event.
        atualizador.aoEvento((codigo, nivel) -> {
            assertEquals("estado", codigo);
            try { eventos.add(new JSONObject(nivel)); } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    @After public void encerrar() {
        // The latch is released first so a stalled handler quits before the context is disposed
        // and the server is stopped without waiting.
        liberar.countDown();
        atualizador.dispose();
        servidor.stop(0);
        // The proxy settings are JVM-wide, so they are cleared to keep them out of the next test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** O que o Android leria do APK baixado. */
    private void arquivoRecebido(String pacote, long codigo, byte[] certificado) {
        PackageInfo info = new PackageInfo();
        info.packageName = pacote;
        info.setLongVersionCode(codigo);
        info.signatures = new Signature[] { new Signature(certificado) };
        // The info is keyed by the absolute path of the final download file, where the updater
        // asks the package manager about it.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(IdentidadeApk.arquivo(app).getAbsolutePath(), info);
    }

    private FREObject chamar(String funcao, Object... argumentos) {
        FREObject[] args = new FREObject[argumentos.length];
        for (int i = 0; i < args.length; i++) {
            // Strings become FRE strings and every other argument must be a Number, sent as a
            // double: a size of 307200 arrives as 307200.0, and any other type throws
            // ClassCastException.
            args[i] = argumentos[i] instanceof String ? FREObject.newObject((String) argumentos[i])
                    : FREObject.newObject(((Number) argumentos[i]).doubleValue());
        }
        return atualizador.getFunctions().get(funcao).call(atualizador, args);
    }

    private void iniciar(String url, long tamanho, String hash, int codigo) {
        // Always sends "pt" as the fifth argument, the language.
        chamar("iniciar", url, tamanho, hash, codigo, "pt");
    }

    /** Espera o evento da fase, rodando a fila da thread principal enquanto isso. */
    private JSONObject esperar(String fase) throws Exception {
        // Up to 100 polls of 100 ms each, about ten seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            JSONObject e = eventos.poll(100, TimeUnit.MILLISECONDS);
            // Idling the main looper every round runs work the context posted to the main thread,
            // which is where later phases such as "instalando" are raised.
            shadowOf(Looper.getMainLooper()).idle();
            if (e == null) continue;
            // Every phase is recorded, even ones that come before the wanted one, so fases keeps
            // the full order.
            fases.add(e.getString("fase"));
            if (fase.equals(e.getString("fase"))) return e;
        }
        fail("sem evento " + fase + "; vieram " + fases);
        return null;
    }

    private Intent baixarAteInstalacao() throws Exception {
        iniciar(URL, apk.length, sha, 6);
        esperar("instalando");
        // The install screen is opened from the app activity for a result, so it shows up in that
        // activity's queue of screens started for a result.
        Intent aberta = esperarPedido(shadowOf(app));
        assertEquals(InstalacaoActivity.class.getName(), aberta.getComponent().getClassName());
        return aberta;
    }

    private ShadowActivity abrirInstalacao(Intent intent) {
        // Creates and resumes the install screen with the intent the updater built, as Android
        // would when it starts that screen.
        return shadowOf(Robolectric.buildActivity(InstalacaoActivity.class, intent).setup().get());
    }

    /** Espera a tela que a thread de trabalho manda abrir pela thread principal. */
    private Intent esperarPedido(ShadowActivity tela) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Peeking first means the intent is taken from the queue only once it is there.
            if (tela.peekNextStartedActivityForResult() != null) return tela.getNextStartedActivityForResult().intent;
            // Up to 100 rounds of 50 ms, about five seconds.
            Thread.sleep(50);
        }
        fail("nenhuma tela aberta");
        return null;
    }

    @Test public void iniciarBaixaConfereEAbreInstalacao() throws Exception {
        baixarAteInstalacao();
        // Checking comes first, then downloading, and installing only after the last download
        // progress event.
        assertEquals(List.of("conferindo", "baixando"), fases.subList(0, 2));
        assertTrue(fases.indexOf("instalando") > fases.lastIndexOf("baixando"));
        assertEquals(1, pedidos.get());
        assertTrue(IdentidadeApk.arquivo(app).isFile());
        // The hash and code of the finished download are kept in the "lor-atualizador"
        // preferences.
        assertEquals(sha, app.getSharedPreferences("lor-atualizador", 0).getString("hash", null));
        assertEquals(6, app.getSharedPreferences("lor-atualizador", 0).getInt("codigo", 0));
    }

    @Test public void dadosAnunciadosRuinsSaoRecusados() throws Exception {
        // Each case breaks one field: another host over https, another path, a query string, a
        // size of zero, 201 MiB, a three-character hash, and version 5, which only equals the
        // installed version.
        Object[][] casos = {
            { "https://outro.example/android/lor.apk", apk.length, sha, 6 },
            { "http://10.0.2.2/outro/lor.apk", apk.length, sha, 6 },
            { "http://10.0.2.2/android/lor.apk?x=1", apk.length, sha, 6 },
            { URL, 0, sha, 6 },
            { URL, 201L * 1024 * 1024, sha, 6 },
            { URL, apk.length, "abc", 6 },
            { URL, apk.length, sha, 5 },
        };
        for (Object[] caso : casos) {
            // Each case expects the data-mismatch error.
            iniciar((String) caso[0], ((Number) caso[1]).longValue(), (String) caso[2], (Integer) caso[3]);
            assertTrue(esperar("erro").getString("mensagem").startsWith("Os dados da atualização não conferem"));
        }
        // Fora de um build depurável o endereço do emulador não vale.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        iniciar(URL, apk.length, sha, 6);
        assertTrue(esperar("erro").getString("mensagem").startsWith("Os dados da atualização não conferem"));
        // None of these cases reached the server, so the checks run before any request is made.
        assertEquals(0, pedidos.get());
    }

    @Test public void chamadaSemArgumentosOuRepetidaNaoComecaOutroDownload() throws Exception {
        // Two of the five arguments: the call fails with the generic start error, not the
        // data-mismatch one.
        chamar("iniciar", URL, apk.length);
        assertEquals("Não foi possível iniciar a atualização. Tente de novo.", esperar("erro").getString("mensagem"));
        travar = true;
        iniciar(URL, apk.length, sha, 6);
        esperar("baixando");
        // A second call while the first download is stalled in "baixando".
        iniciar(URL, apk.length, sha, 6);
        Thread.sleep(300);
        // Only events still queued after the wait are checked; none of them is a new "conferindo",
        // and the server still saw a single request.
        for (JSONObject e : eventos) assertFalse(e.toString(), "conferindo".equals(e.getString("fase")));
        assertEquals(1, pedidos.get());
    }

    @Test public void servidorOuArquivoErradoDaErro() throws Exception {
        status = 404;
        iniciar(URL, apk.length, sha, 6);
        // The message carries the HTTP status code.
        assertTrue(esperar("erro").getString("mensagem").startsWith("O servidor não liberou o download (404)"));
        status = 200;
        // Announcing one byte fewer than the server sends gives the incomplete-file error.
        iniciar(URL, apk.length - 1, sha, 6);
        assertTrue(esperar("erro").getString("mensagem").startsWith("O arquivo está incompleto"));
        // A well-formed 64-digit hash that differs from the payload's passes the first checks and
        // fails after the download, and the downloaded file is deleted.
        iniciar(URL, apk.length, "0".repeat(64), 6);
        assertEquals("O arquivo não confere. Toque em Tentar de novo.", esperar("erro").getString("mensagem"));
        assertFalse(IdentidadeApk.arquivo(app).exists());
        // O Android lê outro pacote, outra versão ou outra assinatura no arquivo.
        Object[][] recebidos = { { "outro.pacote", 6, 1 }, { PACOTE, 7, 1 }, { PACOTE, 6, 9 } };
        for (Object[] r : recebidos) {
            // The casts unbox the Integer and narrow it to the first certificate byte, so 9 gives
            // {9, 2, 3} against the installed {1, 2, 3}.
            arquivoRecebido((String) r[0], (Integer) r[1], new byte[] { (byte) (int) (Integer) r[2], 2, 3 });
            iniciar(URL, apk.length, sha, 6);
            assertTrue(esperar("erro").getString("mensagem").startsWith("Este arquivo não é uma atualização válida"));
        }
    }

    @Test public void apkJaBaixadoEReaproveitado() throws Exception {
        baixarAteInstalacao();
        // The second run is served from the file already on disk, so the server still counts one
        // request.
        baixarAteInstalacao();
        assertEquals(1, pedidos.get());
    }

    @Test public void cancelarRemoveOArquivoParcial() throws Exception {
        travar = true;
        iniciar(URL, apk.length, sha, 6);
        esperar("baixando");
        // The partial download is kept in the same folder as the final APK.
        File parcial = new File(IdentidadeApk.pasta(app), "download.part");
        // Waits up to 50 × 20 ms, one second, for the first flushed chunk to appear on disk.
        for (int i = 0; i < 50 && !parcial.exists(); i++) Thread.sleep(20);
        assertTrue(parcial.exists());
        chamar("cancelar");
        assertEquals("Atualização pausada. Você pode tentar de novo.", esperar("cancelado").getString("mensagem"));
        // Cancelling deletes the partial file and leaves no final APK behind.
        assertFalse(parcial.exists());
        assertFalse(IdentidadeApk.arquivo(app).exists());
    }

    @Test public void instalacaoAbreOInstaladorNoApkEInformaInstalada() throws Exception {
        Intent intent = baixarAteInstalacao();
        // Without this, the install screen asks for the unknown-sources permission instead, as the
        // next test shows.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowActivity tela = abrirInstalacao(intent);
        Intent instalador = esperarPedido(tela);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, instalador.getAction());
        assertEquals(APK, instalador.getData());
        // The installer gets temporary read access to the content URI instead of a file path.
        assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // RESULT_OK from the installer becomes the "instalada" phase.
        tela.receiveResult(instalador, Activity.RESULT_OK, null);
        assertEquals("Atualização instalada. Abra o Sword Online.", esperar("instalada").getString("mensagem"));
    }

    @Test public void instalacaoPedePermissaoQuandoFalta() throws Exception {
        Intent intent = baixarAteInstalacao();
        ShadowActivity tela = abrirInstalacao(intent);
        // A missing permission is reported as "permissao" before the settings screen opens.
        esperar("permissao");
        Intent ajustes = esperarPedido(tela);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        // Coming back from settings without the permission is reported as "cancelado".
        tela.receiveResult(ajustes, Activity.RESULT_CANCELED, null);
        assertTrue(esperar("cancelado").getString("mensagem").startsWith("Para atualizar, permita"));
        // Com a permissão dada nos ajustes, a instalação continua sozinha.
        tela = abrirInstalacao(intent);
        ajustes = esperarPedido(tela);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        tela.receiveResult(ajustes, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, esperarPedido(tela).getAction());
    }

    @Test public void instalacaoInformaCadaResultado() throws Exception {
        Intent intent = baixarAteInstalacao();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Cancelling the installer gives "cancelado"; a user-defined result code such as
        // RESULT_FIRST_USER gives "erro".
        Object[][] resultados = { { Activity.RESULT_CANCELED, "cancelado" }, { Activity.RESULT_FIRST_USER, "erro" } };
        for (Object[] r : resultados) {
            ShadowActivity tela = abrirInstalacao(intent);
            tela.receiveResult(esperarPedido(tela), (Integer) r[0], null);
            esperar((String) r[1]);
        }
        InstalacaoActivity tela = Robolectric.buildActivity(InstalacaoActivity.class, intent).setup().get();
        // Back on the install screen reports "cancelado" and closes the screen.
        tela.onBackPressed();
        assertTrue(esperar("cancelado").getString("mensagem").startsWith("Você cancelou a instalação"));
        assertTrue(tela.isFinishing());
        // Um arquivo trocado depois do download é recusado.
        Files.write(IdentidadeApk.arquivo(app).toPath(), new byte[apk.length]);
        abrirInstalacao(intent);
        assertEquals("O arquivo não confere. Toque em Tentar de novo.", esperar("erro").getString("mensagem"));
    }

    @Test public void provedorEntregaSoOApkParaLeitura() throws Exception {
        baixarAteInstalacao();
        ContentResolver resolver = app.getContentResolver();
        // The provider reports the standard MIME type for an Android package.
        assertEquals("application/vnd.android.package-archive", resolver.getType(APK));
        try (Cursor c = resolver.query(APK, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 is the display name and column 1 the size, the same length the server sent.
            assertEquals("IxviLix.apk", c.getString(0));
            assertEquals(apk.length, c.getLong(1));
        }
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(APK, "r");
             FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            // The bytes read through the provider hash to the value that was announced.
            assertEquals(sha, IdentidadeApk.hex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())));
        }
    }

    @Test public void provedorRecusaOutrosCaminhosEEscrita() throws Exception {
        baixarAteInstalacao();
        ContentResolver resolver = app.getContentResolver();
        // Only the exact path is served; another file, a query or a fragment gives a null cursor
        // and a failed open.
        for (String outro : new String[] { "/outro.apk", "/atualizacao.apk?x=1", "/atualizacao.apk#x" }) {
            Uri uri = Uri.parse("content://" + PACOTE + ".atualizador" + outro);
            assertNull(resolver.query(uri, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "r"));
        }
        // Every mode other than "r" is refused, "rt" included.
        for (String modo : new String[] { "w", "rw", "rt" }) {
            assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(APK, modo));
        }
        // The provider is read-only, so delete and insert throw.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(APK, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(APK, null));
    }

    @Test public void idiomaGuardadoEscolheATraducao() throws Exception {
        // The Portuguese text is the lookup key for every language.
        String texto = "Ative Permitir desta fonte. Ao voltar, a instalação continua sozinha.";
        String[][] casos = {
            { "es", "Activa Permitir de esta fuente. Al volver, la instalación continúa sola." },
            { "tr", "Bu kaynaktan izin ver'i açın. Geri döndüğünüzde yükleme kendiliğinden devam eder." },
            { "xx", texto },
            { "en", "Turn on Allow from this source. When you come back, the installation continues by itself." },
        };
        for (String[] caso : casos) {
            // These arguments end in "erro", but the language is still stored, and Textos.traduzir
            // then uses it; for the unknown "xx" it returns the key itself.
            chamar("iniciar", "x", 1, "x", 1, caso[0]);
            esperar("erro");
            // The language code is the failure message, so a failing case names itself.
            assertEquals(caso[0], caso[1], Textos.traduzir(app, texto));
        }
        // O aviso da tela de instalação tem quebras de linha, que a chave não tem.
        assertTrue(Textos.traduzir(app, "Atualizando Sword Online\n\nSe o Android pedir, permita a instalação.\n"
                + "Depois toque em Atualizar ou Instalar.").startsWith("Updating"));
    }

    @Test public void reiniciarReabreOAppNumProcessoNovo() throws Exception {
        SecurityManager anterior = System.getSecurityManager();
        // Allows every permission but turns System.exit into a SecurityException, so the restart's
        // exit cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int codigo) { throw new SecurityException("exit " + codigo); }
        });
        try {
            // The pid of the app's process before the restart.
            ShadowProcess.setPid(1234);
            chamar("reiniciar");
            // reiniciar closes the AIR activity and starts ReinicioActivity in a new task.
            assertTrue(app.isFinishing());
            Intent reinicio = shadowOf(app).getNextStartedActivity();
            assertEquals(ReinicioActivity.class.getName(), reinicio.getComponent().getClassName());
            assertTrue((reinicio.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // O ReinicioActivity roda no seu próprio processo.
            ShadowProcess.setPid(5678);
            // Creating ReinicioActivity under the new pid kills the old pid and starts AIRAppEntry
            // before it exits, and the exit becomes this exception.
            assertThrows(SecurityException.class,
                    () -> Robolectric.buildActivity(ReinicioActivity.class, reinicio).create());
            assertTrue(ShadowProcess.wasKilled(1234));
            Intent reaberto = shadowOf(app.getApplication()).getNextStartedActivity();
            assertNotNull(reaberto);
            assertEquals(AIRAppEntry.class.getName(), reaberto.getComponent().getClassName());
        } finally {
            // Restored in finally so later tests run with the previous manager.
            System.setSecurityManager(anterior);
        }
    }
}
