/*
 * Full-screen activity that finishes the install once the APK is downloaded. If the per-app
 * install permission is missing it opens that settings screen first. It then rechecks the stored
 * APK on a background thread against the values DownloadApk saved, and launches the system
 * installer through a content URI. The aguardando flag survives recreation, so a restored instance
 * waits for onActivityResult instead of opening the screens again. Every outcome goes through
 * terminar, which reports a status once and finishes.
 */
package tech.ixvilix.atualizador;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public final class InstalacaoActivity extends Activity {
    private static final int PERMISSAO = 301;
    private static final int INSTALADOR = 302;
    /**
     * Set by the first terminar call so later results, or a back press, report nothing more.
     */
    private boolean finalizado;
    /**
     * True while the permission screen or the installer is open. It is saved in
     * onSaveInstanceState.
     */
    private boolean aguardando;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Texto visível enquanto a permissão e o instalador do Android são abertos.
        TextView aviso = new TextView(this);
        aviso.setText(Textos.traduzir(this, "Atualizando Sword Online\n\nSe o Android pedir, permita a instalação.\nDepois toque em Atualizar ou Instalar."));
        aviso.setTextSize(23);
        aviso.setTextColor(Color.rgb(0xec, 0xda, 0xa8));
        aviso.setBackgroundColor(Color.rgb(0x15, 0x0b, 0x06));
        aviso.setGravity(Gravity.CENTER);
        aviso.setPadding(28, 28, 28, 28);
        setContentView(aviso);
        aguardando = state != null && state.getBoolean("aguardando", false);
        if (!aguardando) continuar();
    }

    private void continuar() {
        try {
            // The per-app unknown-sources permission exists only from API 26, so older versions go
            // straight to validation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                AtualizadorContext.informar("permissao", "Ative Permitir desta fonte. Ao voltar, a instalação continua sozinha.");
                aguardando = true;
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())), PERMISSAO);
                Toast.makeText(this, Textos.traduzir(this, "Ative Permitir desta fonte. Ao voltar, a instalação continua sozinha."), Toast.LENGTH_LONG).show();
                return;
            }
            AtualizadorContext.informar("conferindo", "Conferindo a atualização…");
            // Hashing a file of up to 200 MiB is kept off the main thread, and the result is
            // posted back with runOnUiThread.
            new Thread(() -> {
                try {
                    validar();
                    runOnUiThread(this::abrirInstalador);
                } catch (Exception e) {
                    Log.w("LORAtualizador", "validar antes de instalar", e);
                    runOnUiThread(() -> terminar("erro", "O arquivo não confere. Toque em Tentar de novo."));
                }
            }, "lor-validar-instalar").start();
        } catch (Exception e) {
            Log.w("LORAtualizador", "permissão", e);
            terminar("erro", "Não foi possível abrir a permissão. Tente de novo.");
        }
    }

    /**
     * Missing preferences fail the check: the size default of -1 never matches a file length and
     * the empty hash default never matches a digest. The stored code is then passed to conferir,
     * which also checks the package name, version and signatures.
     */
    private void validar() throws Exception {
        SharedPreferences prefs = getSharedPreferences("lor-atualizador", MODE_PRIVATE);
        File arquivo = IdentidadeApk.arquivo(this);
        if (arquivo.length() != prefs.getLong("tamanho", -1)) throw new Exception("tamanho");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(arquivo)) {
            byte[] buffer = new byte[128 * 1024];
            int lido;
            while ((lido = in.read(buffer)) != -1) digest.update(buffer, 0, lido);
        }
        if (!IdentidadeApk.hex(digest.digest()).equalsIgnoreCase(prefs.getString("hash", ""))) throw new Exception("hash");
        IdentidadeApk.conferir(this, arquivo, prefs.getInt("codigo", -1));
    }

    private void abrirInstalador() {
        // The validation thread may post this after the user has left, so it is skipped then.
        if (isFinishing() || isDestroyed()) return;
        try {
            Uri pacote = Uri.parse("content://" + getPackageName() + ".atualizador/atualizacao.apk");
            Intent instalar = new Intent(Intent.ACTION_INSTALL_PACKAGE, pacote);
            // Lets the installer read the content URI, and EXTRA_RETURN_RESULT makes it return a
            // result code to onActivityResult.
            instalar.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            instalar.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            AtualizadorContext.informar("instalando", "Toque em Atualizar ou Instalar na tela do Android.");
            aguardando = true;
            startActivityForResult(instalar, INSTALADOR);
        } catch (Exception e) {
            Log.w("LORAtualizador", "instalador", e);
            terminar("erro", "O Android não abriu a instalação. Tente de novo.");
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first so a later recreation does not keep waiting.
        aguardando = false;
        if (requestCode == PERMISSAO) {
            // The settings screen returns no useful result code, so the permission itself is
            // checked again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                terminar("cancelado", "Para atualizar, permita a instalação. Toque em Tentar de novo quando quiser.");
            } else continuar();
        } else if (requestCode == INSTALADOR) {
            // RESULT_OK means installed and RESULT_CANCELED means the user backed out. Any other
            // code is treated as the system refusing the install.
            if (resultCode == Activity.RESULT_OK) terminar("instalada", "Atualização instalada. Abra o Sword Online.");
            else if (resultCode == Activity.RESULT_CANCELED) terminar("cancelado", "Você cancelou a instalação. Toque em Tentar de novo quando quiser.");
            else terminar("erro", "O Android recusou a instalação. Confira o espaço livre e tente de novo.");
        }
    }

    private void terminar(String status, String mensagem) {
        if (finalizado) return;
        finalizado = true;
        AtualizadorContext.informar(status, mensagem);
        finish();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("aguardando", aguardando);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        terminar("cancelado", "Você cancelou a instalação. Toque em Tentar de novo quando quiser.");
    }
}
