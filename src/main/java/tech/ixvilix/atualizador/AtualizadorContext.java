/*
 * Drives the update flow for the AIR application. iniciar starts at most one DownloadApk on its
 * own thread. The download field is guarded by this object's monitor and cleared by terminou when
 * the owning download finishes. Progress and errors reach the AIR side as "estado" status events
 * carrying JSON with fase, mensagem and progresso. A static weak reference to the newest instance
 * lets informar send events without holding a context, and the volatile descartado flag silences
 * all events after dispose.
 */
package tech.ixvilix.atualizador;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bridge do atualizador.
 *
 * <p>O aplicativo chama iniciar(url, tamanho, sha, codigo, idioma), cancelar() ou
 * reiniciar(). Eventos voltam por StatusEvent "estado".</p>
 */
public final class AtualizadorContext extends FREContext {

    /** Contexto mais recente, usado por informar(). */
    private static WeakReference<AtualizadorContext> atual = new WeakReference<>(null);

    /**
     * Non-null while a download is in progress. Read and written only under synchronized (this).
     */
    private DownloadApk download;
    /**
     * Volatile because dispose sets it while evento may read it from another thread.
     */
    private volatile boolean descartado;

    public AtualizadorContext() {
        // Each new instance replaces the static reference, so informar only ever reaches the most
        // recently created context.
        atual = new WeakReference<>(this);
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> f = new HashMap<>();

        // iniciar(url, tamanho, sha, codigo, idioma)
        f.put("iniciar", new FREFunction() {
            @Override public FREObject call(FREContext c, FREObject[] args) {
                try {
                    synchronized (AtualizadorContext.this) {
                        // A second iniciar while a download is active is silently ignored.
                        if (download != null) return null;
                        String url = args[0].getAsString();
                        // ActionScript numbers arrive as doubles, and the cast truncates any
                        // fraction.
                        long tamanho = (long) args[1].getAsDouble();
                        String sha = args[2].getAsString();
                        int codigo = args[3].getAsInt();
                        String idioma = args[4].getAsString();
                        // Idioma fora da lista cai para português.
                        if (!idioma.matches("pt|es|en|tr")) idioma = "pt";
                        Activity activity = getActivity();
                        activity.getSharedPreferences("lor-atualizador", Activity.MODE_PRIVATE)
                            .edit().putString("idioma", idioma).apply();
                        // The field is assigned before the thread starts, all inside the lock, so
                        // a concurrent cancelar always sees the new download.
                        download = new DownloadApk(
                            AtualizadorContext.this, activity, url, tamanho, sha, codigo);
                        new Thread(download, "lor-atualizacao").start();
                    }
                } catch (Exception e) {
                    // Any failure, such as fewer than five arguments, a wrong type or a missing
                    // activity, becomes an "erro" event with progress 0.
                    evento("erro", "Não foi possível iniciar a atualização. Tente de novo.", 0);
                    Log.w("LORAtualizador", "iniciar", e);
                }
                return null;
            }
        });

        f.put("cancelar", new FREFunction() {
            @Override public FREObject call(FREContext c, FREObject[] args) {
                cancelar();
                return null;
            }
        });

        // reiniciar() – abre o ReinicioActivity com o pid atual e encerra este processo.
        f.put("reiniciar", new FREFunction() {
            @Override public FREObject call(FREContext c, FREObject[] args) {
                try {
                    Activity activity = getActivity();
                    Intent intent = new Intent(activity, ReinicioActivity.class);
                    // Hands the current process id to ReinicioActivity under its PID extra.
                    intent.putExtra(ReinicioActivity.PID, android.os.Process.myPid());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                    // Runtime.exit(0) ends the process, so the true result is normally never
                    // delivered; false is returned only if something before this throws.
                    Runtime.getRuntime().exit(0);
                    return FREObject.newObject(true);
                } catch (Exception e) {
                    Log.w("LORReinicio", "reiniciar", e);
                    try { return FREObject.newObject(false); }
                    catch (Exception ignorado) { return null; }
                }
            }
        });
        return f;
    }

    synchronized void terminou(DownloadApk terminado) {
        // Clears the field only for the same instance, so a finished old download can never clear
        // a newer one.
        if (download == terminado) download = null;
    }

    void instalar(Activity activity) {
        // The installer screen is started on the UI thread, and a failure to open it is reported
        // as an "erro" event.
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    activity.startActivity(new Intent(activity, InstalacaoActivity.class));
                } catch (Exception e) {
                    evento("erro", "Não foi possível abrir a instalação. Toque em Tentar de novo.", 0);
                    Log.w("LORAtualizador", "abrir instalador", e);
                }
            }
        });
    }

    static void informar(String fase, String mensagem) {
        AtualizadorContext c = atual.get();
        // Does nothing if no context has been created or the last one has been garbage collected.
        if (c != null) c.evento(fase, mensagem, 0);
    }

    void evento(String fase, String mensagem, int progresso) {
        // After dispose, events are dropped instead of being dispatched to a released context.
        if (descartado) return;
        try {
            JSONObject e = new JSONObject();
            e.put("fase", fase).put("mensagem", mensagem).put("progresso", progresso);
            Log.i("LORAtualizador", fase + " " + progresso + " " + mensagem);
            dispatchStatusEventAsync("estado", e.toString());
        } catch (Exception e) {
            Log.w("LORAtualizador", "evento", e);
        }
    }

    /**
     * Only asks the running download to stop. The field is cleared later by terminou, not here.
     */
    private synchronized void cancelar() {
        if (download != null) download.cancelar();
    }

    @Override
    public void dispose() {
        // The flag is set before cancelling, so any event raised while stopping is already
        // suppressed.
        descartado = true;
        cancelar();
    }
}
