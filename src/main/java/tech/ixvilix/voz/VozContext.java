package tech.ixvilix.voz;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contexto FRE da voz. Repassa os comandos JSON do AS3 ao motor numa {@code WebView},
 * pede o microfone sob demanda e solta o motor quando fica ocioso. Os eventos do motor
 * voltam ao AS3 como status event {@code "voz"}.
 */
public final class VozContext extends FREContext implements VozWebView.Ouvinte {
    static final String TAG = "LorVoz";

    private static final int PEDIDO_MIC = 7301;

    /** Tempo fora da sala e sem teste de microfone até o motor ser solto. */
    private static final long OCIOSO_MS = 2 * 60 * 1000L;

    private VozWebView wv;

    /** Comandos recebidos antes de o motor ficar pronto. */
    private final List<String> fila = new ArrayList<>();

    private boolean pronto;
    private boolean iniciando;
    private volatile boolean descartado;

    /** Está dentro de uma sala de voz? */
    private boolean naSala;

    /** O teste de microfone está ligado? */
    private boolean testando;

    private final Handler principal = new Handler(Looper.getMainLooper());
    private final Runnable soltar = this::solta;

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> f = new HashMap<>();

        f.put("disponivel", (ctx, args) -> {
            try { return FREObject.newObject(temWebView()); }
            catch (Exception e) { return null; }
        });

        f.put("comando", (ctx, args) -> {
            try {
                String json = args[0].getAsString();
                // Null or over-64 KiB commands are ignored.
                if (json != null && json.length() <= 65_536) comando(json);
            } catch (Exception e) {
                Log.w(TAG, "comando ilegível");
            }
            return null;
        });

        return f;
    }

    /**
     * A partir da API 26 confere se há um pacote de {@code WebView}; antes disso não há
     * como consultar, e supõe-se que exista.
     */
    private boolean temWebView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage() != null;
        }
        return true;
    }

    private synchronized void comando(String json) {
        if (descartado) return;
        ocupacao(json);

        if (pronto && wv != null) {
            wv.comando(json);
            return;
        }

        // até o motor ficar pronto, guarda o comando (no máximo 200)
        if (fila.size() < 200) fila.add(json);

        if (!iniciando) {
            iniciando = true;
            // The permission request and the WebView are handled on the main thread.
            principal.post(this::pedeMicrofone);
        }
    }

    // --------------------------------------------------------- ocupação ---

    private void ocupacao(String json) {
        // acompanha se está na sala ou testando o microfone; fora dos dois, agenda a
        // soltura do motor.
        if (json.contains("\"tipo\":\"entrar\"")) naSala = true;
        else if (json.contains("\"tipo\":\"sair\"")) naSala = false;
        else if (json.contains("\"tipo\":\"testarMic\"")) testando = json.contains("\"ligado\":true");

        principal.removeCallbacks(soltar);
        // Every command resets the idle timer, and only one release stays pending. Entering a room
        // or turning the mic test on cancels it. Leaving both states restarts the 2-minute count.
        if (!naSala && !testando) principal.postDelayed(soltar, OCIOSO_MS);
    }

    private synchronized void solta() {
        // Conditions are checked again when the timer fires. A motor that is still starting (not
        // pronto) is never released.
        if (naSala || testando || descartado || !pronto || wv == null) return;

        wv.destruir();
        wv = null;
        pronto = false;
        // Clearing iniciando lets the next command run the whole startup again: permission, then a
        // new WebView.
        iniciando = false;
        fila.clear();
        Log.i(TAG, "motor solto (fora da sala há " + (OCIOSO_MS / 1000) + " s)");
    }

    // --------------------------------------------------------- arranque ---

    /** Pede {@code RECORD_AUDIO} se faltar e, respondido o pedido, cria o motor. */
    private void pedeMicrofone() {
        Activity act = getActivity();
        if (act == null) { iniciando = false; return; }    // sem tela; o próximo comando tenta de novo

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
            criaWebView(act);
            return;
        }

        // espera a resposta olhando a cada 300 ms: se a janela não perder o foco em 2 s,
        // não houve diálogo; se perder, espera o foco voltar. Desiste após 30 s.
        act.requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO}, PEDIDO_MIC);

        final long inicio = System.currentTimeMillis();
        final boolean[] semFoco = {false};

        principal.postDelayed(new Runnable() {
            @Override public void run() {
                long passado = System.currentTimeMillis() - inicio;
                boolean autorizado = act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;

                boolean tenhoFoco = act.hasWindowFocus();
                if (!tenhoFoco) semFoco[0] = true;

                // Keep polling while the permission is not granted and less than 30 s have passed.
                // Stop once focus comes back after being lost. Also stop if focus was never lost
                // and more than 2 s have passed. With no dialog, this ends on the first tick after
                // 2 s (about 2.1 s). With a dialog, it ends on the tick after the dialog closes.
                if (!autorizado && passado <= 30_000L
                        && !(semFoco[0] && tenhoFoco)
                        && !(!semFoco[0] && passado > 2000L)) {
                    principal.postDelayed(this, 300L);
                    return;
                }

                Log.i(TAG, "microfone " + (autorizado ? "liberado" : "sem permissão"));
                // The motor is created even when permission is denied. Audio capture is then
                // refused in onPermissionRequest.
                criaWebView(act);
            }
        }, 300L);
    }

    // ------------------------------------------------------ motor da voz ---

    private void criaWebView(Activity act) {
        if (descartado || wv != null) return;
        try {
            ViewGroup raiz = act.getWindow().getDecorView().findViewById(android.R.id.content);
            wv = new VozWebView(act, raiz, "voz.html", false, this);
        } catch (Exception e) {
            Log.w(TAG, "WebView da voz não abriu", e);
            dispatchStatusEventAsync("voz", "{\"tipo\":\"erro\",\"codigo\":\"entrar\",\"mensagem\":\"webview\"}");
        }
    }

    // ---------------------------------------------- interface da voz ao AS3 ---

    @Override public void evento(String json) {
        if (descartado) return;

        if (json != null && json.contains("\"tipo\":\"pronto\"")) {
            synchronized (this) {
                // Queued commands are replayed in arrival order under the same lock as comando, so
                // a new command cannot overtake them. The pronto flag makes the flush happen once
                // per motor.
                if (!pronto) { pronto = true; for (String c : fila) wv.comando(c); fila.clear(); }
            }
        }

        try {
            dispatchStatusEventAsync("voz", json);
        } catch (Exception e) {
            Log.w(TAG, "evento");
        }
    }

    @Override public void registro(String linha) { Log.i(TAG, linha); }

    @Override public void dispose() {
        // Set first so that later commands, events and a pending creation are ignored.
        descartado = true;
        principal.removeCallbacks(soltar);
        if (wv != null) wv.destruir();
        wv = null;
    }
}
