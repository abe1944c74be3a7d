/*
 * Runs on a worker thread and takes one update from raw data to the Android installer. First it
 * checks the address, size, hash and version code, then reuses a matching APK already in private
 * storage or downloads and verifies a new one. It then checks the package identity, saves the
 * expected values to preferences and calls ctx.instalar. cancelar can be called from another
 * thread: it sets a volatile flag that interrompido checks between steps, and it disconnects the
 * live connection. Every exit goes through the finally block, which removes the partial file and
 * calls ctx.terminou before any failure event is sent.
 */
package tech.ixvilix.atualizador;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

final class DownloadApk implements Runnable {
    private final AtualizadorContext ctx;
    private final Activity activity;
    private final String url;
    /**
     * Expected APK length in bytes. It is used for the size check, the free-space rule, the byte
     * cap during download and the progress percentage.
     */
    private final long tamanho;
    /**
     * Expected SHA-256 of the APK as hex. It is compared ignoring case.
     */
    private final String hash;
    private final int codigo;
    /**
     * Set by the caller's thread and read by the worker, so it must be volatile to be seen
     * promptly.
     */
    private volatile boolean cancelado;
    /**
     * Written by baixar on the worker and read by the cancel thread and by finally, hence
     * volatile.
     */
    private volatile HttpURLConnection conexao;

    DownloadApk(AtualizadorContext ctx, Activity activity, String url, long tamanho,
                String hash, int codigo) {
        this.ctx = ctx;
        this.activity = activity;
        this.url = url;
        this.tamanho = tamanho;
        this.hash = hash;
        this.codigo = codigo;
    }

    void cancelar() {
        cancelado = true;
        // The disconnect runs on its own thread, not on the caller's. Closing the connection makes
        // a read blocked in baixar fail, and run then reports the failure as a pause because the
        // flag is already set.
        new Thread(() -> {
            HttpURLConnection atual = conexao;
            if (atual != null) atual.disconnect();
        }, "lor-cancelar").start();
    }

    @Override
    public void run() {
        String erro = null;
        // Built before the try so the finally block can always delete a leftover partial download.
        File temporario = new File(IdentidadeApk.pasta(activity), "download.part");
        try {
            // Throws before any file is touched if the address, size, hash or version code is
            // rejected.
            IdentidadeApk.endereco(activity, url, tamanho, hash, codigo);
            File definitivo = IdentidadeApk.arquivo(activity);
            if (!IdentidadeApk.pasta(activity).isDirectory()
                    && !IdentidadeApk.pasta(activity).mkdirs()) {
                throw new IOException("Não foi possível guardar a atualização.");
            }
            ctx.evento("conferindo", "Preparando a atualização…", 0);
            // Reaproveita um APK já baixado se tamanho e hash conferirem.
            if (!confereHash(definitivo)) {
                // A file that fails the size or hash check is deleted so it cannot be mistaken for
                // a verified one.
                if (definitivo.exists() && !definitivo.delete()) throw new IOException("Não foi possível preparar o arquivo.");
                // Free space must cover twice the APK plus 16 MiB. For example, a 50 MiB APK needs
                // 116 MiB free.
                if (definitivo.getParentFile().getUsableSpace() < tamanho * 2L + 16L * 1024 * 1024) {
                    throw new IOException("Falta espaço no celular. Libere espaço e tente de novo.");
                }
                baixar(temporario);
                // The final name is given only after baixar has checked the length and hash of the
                // partial file.
                if (!temporario.renameTo(definitivo)) throw new IOException("Não foi possível guardar a atualização.");
            }
            interrompido();
            ctx.evento("conferindo", "Conferindo a atualização…", 100);
            // Also runs when the download was skipped, so a reused file still has its package
            // name, version and signatures checked.
            IdentidadeApk.conferir(activity, definitivo, codigo);
            // Guarda os dados conferidos para a validação antes de instalar.
            if (!activity.getSharedPreferences("lor-atualizador", Activity.MODE_PRIVATE).edit()
                    .putString("hash", hash).putLong("tamanho", tamanho)
                    .putInt("codigo", codigo).commit()) {
                throw new IOException("Não foi possível guardar a atualização.");
            }
            interrompido();
            ctx.evento("instalando", "Agora confirme a instalação no Android.", 100);
            ctx.instalar(activity);
        } catch (Exception e) {
            Log.w("LORAtualizador", "download", e);
            erro = mensagem(e);
        } finally {
            if (temporario.exists() && !temporario.delete()) Log.w("LORAtualizador", "arquivo parcial não removido");
            // Reads the field once into a local so a concurrent cancel cannot change it between
            // the null check and the call.
            HttpURLConnection atual = conexao;
            if (atual != null) atual.disconnect();
            ctx.terminou(this);
        }
        // Once cancelled, any failure is shown as a pause, even one caused by the disconnect
        // rather than by interrompido.
        if (erro != null) ctx.evento(cancelado ? "cancelado" : "erro",
                cancelado ? "Atualização pausada. Você pode tentar de novo." : erro, 0);
    }

    /**
     * Keeps only messages that start with one of the listed user-facing prefixes. For example,
     * "Falta espaço no celular…" passes unchanged, while "cancelado", a timeout or "Arquivo sem
     * assinatura válida." becomes the generic network text.
     */
    private String mensagem(Exception e) {
        return e.getMessage() != null && e.getMessage().matches(
                "^(Os dados|Este arquivo|Falta espaço|O arquivo|O servidor|Não foi possível (guardar|preparar)).*")
                ? e.getMessage()
                : "Não foi possível baixar. Confira sua internet e toque em Tentar de novo.";
    }

    private void interrompido() throws IOException {
        if (cancelado) throw new IOException("cancelado");
    }

    /**
     * Returns false at once for a missing file or a wrong length, which avoids hashing. Otherwise
     * it hashes in 128 KiB chunks and checks for cancellation on each chunk.
     */
    private boolean confereHash(File f) throws Exception {
        if (!f.isFile() || f.length() != tamanho) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[128 * 1024];
            int lido;
            while ((lido = in.read(buffer)) != -1) { interrompido(); digest.update(buffer, 0, lido); }
        }
        return IdentidadeApk.hex(digest.digest()).equalsIgnoreCase(hash);
    }

    private void baixar(File temporario) throws Exception {
        ctx.evento("baixando", "Baixando a atualização…", 0);
        // Stored in the field before any blocking call so cancelar can disconnect it.
        conexao = (HttpURLConnection) new URL(url).openConnection();
        // Recusar redirecionamento mantém o download no endereço já validado.
        conexao.setInstanceFollowRedirects(false);
        conexao.setConnectTimeout(15000);
        conexao.setReadTimeout(20000);
        conexao.setRequestProperty("User-Agent", "IxviLix-Android-Atualizador/1");
        // Sem compressão, o Content-Length corresponde ao tamanho do APK.
        conexao.setRequestProperty("Accept-Encoding", "identity");
        interrompido();
        // Sends the request. With redirects off, any 3xx status also lands here and is rejected.
        int status = conexao.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("O servidor não liberou o download (" + status + "). Tente de novo mais tarde.");
        }
        String informado = conexao.getHeaderField("Content-Length");
        // A missing Content-Length skips the check. A non-numeric value throws
        // NumberFormatException, which ends up as the generic message.
        long declarado = informado == null ? -1 : Long.parseLong(informado);
        if (declarado != -1 && declarado != tamanho) throw new IOException("O arquivo está incompleto. Tente de novo mais tarde.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long recebido;
        try (InputStream in = conexao.getInputStream();
             FileOutputStream out = new FileOutputStream(temporario)) {
            byte[] buffer = new byte[128 * 1024];
            int lido;
            recebido = 0;
            long ultimoEvento = 0;
            while ((lido = in.read(buffer)) != -1) {
                interrompido();
                recebido += lido;
                // Stops as soon as the body passes the expected size, so the file never grows past
                // tamanho.
                if (recebido > tamanho) throw new IOException("O arquivo não confere. Tente de novo mais tarde.");
                out.write(buffer, 0, lido);
                digest.update(buffer, 0, lido);
                // Progress is throttled to about one event per 200 ms. The first chunk always
                // fires, because ultimoEvento starts at 0. For example, 30 MiB received of 60 MiB
                // reports 50.
                if (System.currentTimeMillis() - ultimoEvento > 200) {
                    ctx.evento("baixando", "Baixando a atualização…", (int) (recebido * 100 / tamanho));
                    ultimoEvento = System.currentTimeMillis();
                }
            }
            // Flushes the file to disk before it is renamed and later read by the installer.
            out.getFD().sync();
        }
        interrompido();
        // Catches a short body, which can happen when Content-Length was absent, as well as a hash
        // mismatch.
        if (recebido != tamanho || !IdentidadeApk.hex(digest.digest()).equalsIgnoreCase(hash)) {
            throw new IOException("O arquivo não confere. Toque em Tentar de novo.");
        }
    }
}
