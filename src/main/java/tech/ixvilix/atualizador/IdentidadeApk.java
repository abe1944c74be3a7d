/*
 * Static checks and paths shared by the download and install steps. endereco vets the update
 * parameters before anything is downloaded. conferir compares the downloaded archive with the
 * installed package by name, version code and certificate hashes. pasta and arquivo fix the single
 * on-disk location that both DownloadApk and InstalacaoActivity use.
 */
package tech.ixvilix.atualizador;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

final class IdentidadeApk {
    private IdentidadeApk() {}

    /**
     * Accepts https on the fixed host with the default port or 443, or http to the emulator host
     * only in a debuggable build. It also requires an /android/<name>.apk path with no user info,
     * query or fragment, a size from 1 byte to 200 MiB, a 64-digit hex hash and a version code
     * above the installed one. On failure its message starts with "Os dados", so
     * DownloadApk.mensagem shows it as is.
     */
    static void endereco(Context c, String texto, long tamanho, String hash, int codigo) throws Exception {
        URL url = new URL(texto);
        boolean oficial = url.getProtocol().equals("https") && url.getHost().equals("atualizacao.example")
                && (url.getPort() == -1 || url.getPort() == 443);
        // Emulador alcança o servidor local pelo loopback do host; só vale em build depurável.
        boolean desenvolvimento = (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && url.getProtocol().equals("http") && url.getHost().equals("10.0.2.2");
        // The path pattern allows no slash in the name: "/android/jogo-1.2.apk" passes, while
        // "/android/a/b.apk" fails. An explicit port such as 8443 fails the official check.
        if ((!oficial && !desenvolvimento)
                || !url.getPath().matches("/android/[A-Za-z0-9_.-]+\\.apk")
                || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null
                || tamanho < 1 || tamanho > 200L * 1024 * 1024
                || !hash.matches("[a-fA-F0-9]{64}")
                || codigo <= versao(c.getPackageManager().getPackageInfo(c.getPackageName(), 0))) {
            throw new Exception("Os dados da atualização não conferem. Tente novamente mais tarde.");
        }
    }

    /**
     * Requires the archive to parse, to have this app's package name, to carry exactly the
     * expected version code, to be newer than the installed version and to have an identical set
     * of signing certificates.
     */
    static void conferir(Context c, File arquivo, int codigoEsperado) throws Exception {
        PackageManager pm = c.getPackageManager();
        PackageInfo atual = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo recebido = pm.getPackageArchiveInfo(arquivo.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (recebido == null || !c.getPackageName().equals(recebido.packageName)
                || versao(recebido) != codigoEsperado || versao(recebido) <= versao(atual)
                || !Arrays.equals(assinaturas(atual.signatures), assinaturas(recebido.signatures))) {
            throw new Exception("Este arquivo não é uma atualização válida do Sword Online.");
        }
    }

    /**
     * Hashes each certificate with SHA-256 and sorts the hashes, so two sets compare equal
     * regardless of order. A null or empty list throws.
     */
    private static String[] assinaturas(Signature[] lista) throws Exception {
        if (lista == null || lista.length == 0) throw new Exception("Arquivo sem assinatura válida.");
        String[] hashes = new String[lista.length];
        for (int i = 0; i < lista.length; i++) {
            hashes[i] = hex(MessageDigest.getInstance("SHA-256").digest(lista[i].toByteArray()));
        }
        Arrays.sort(hashes);
        return hashes;
    }

    /**
     * Uses the long version code from API 28 on, and the int versionCode before that.
     */
    static long versao(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    static String hex(byte[] dados) {
        StringBuilder s = new StringBuilder();
        // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than "ffffffff".
        // The output is always lower case.
        for (byte b : dados) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return s.toString();
    }

    static File pasta(Context c) {
        return new File(c.getFilesDir(), "lor-atualizacao");
    }

    static File arquivo(Context c) {
        return new File(pasta(c), "atualizacao.apk");
    }
}
