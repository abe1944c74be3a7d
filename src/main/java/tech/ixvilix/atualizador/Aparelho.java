/*
 * Gathers device facts into one JSON object and hands it to the AIR application as a string
 * through a single function named "aparelho". The facts are the Android release and API level,
 * manufacturer and model, total RAM in MiB, chip name, core count, highest core frequency and GPU
 * renderer name. Each fact is read in its own try block, so a failing source only leaves its key
 * out. The GPU name comes from a short-lived EGL context on a separate thread, and the wait for it
 * is capped at two seconds.
 */
package tech.ixvilix.atualizador;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Informa modelo, Android, RAM, CPU e GPU do aparelho ao aplicativo AIR.
 */
public final class Aparelho extends FREContext {

    /**
     * Log tag shared by every warning written in this class.
     */
    private static final String TAG = "LORAparelho";

    /**
     * The context keeps no state between calls, so there is nothing to release.
     */
    @Override
    public void dispose() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> funcoes = new HashMap<>();
        // The function ignores its arguments and rebuilds the data on every call, so values such
        // as the GPU probe are never cached.
        funcoes.put("aparelho", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    return FREObject.newObject(dados(getActivity()).toString());
                } catch (Throwable e) {
                    Log.w(TAG, "aparelho", e);
                    // Any failure, including one from getActivity or FREObject.newObject, reaches
                    // the AIR side as null instead of a thrown error.
                    return null;
                }
            }
        });
        return funcoes;
    }

    /**
     * Always returns an object, possibly with some or all keys missing. It is static and
     * package-private, so it can be called with any Context, not only from this FRE function.
     */
    static JSONObject dados(Context context) {
        JSONObject valores = new JSONObject();
        try {
            // For example, "14 (API 34)".
            valores.put("so", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        } catch (Throwable e) { Log.w(TAG, "so", e); }
        try {
            valores.put("fab", Build.MANUFACTURER).put("mod", Build.MODEL);
        } catch (Throwable e) { Log.w(TAG, "modelo", e); }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoria = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memoria);
            // totalMem is in bytes, and integer division truncates to whole MiB: 3,900,000,000
            // bytes becomes 3719.
            valores.put("ram", memoria.totalMem / 1048576L);
        } catch (Throwable e) { Log.w(TAG, "ram", e); }
        try {
            valores.put("chip", chip());
        } catch (Throwable e) { Log.w(TAG, "chip", e); }
        try {
            valores.put("nucleos", Runtime.getRuntime().availableProcessors());
        } catch (Throwable e) { Log.w(TAG, "nucleos", e); }
        try {
            // Stays 0 when no core's frequency file can be read.
            valores.put("mhz", mhzMaximo());
        } catch (Throwable e) { Log.w(TAG, "mhz", e); }
        try {
            // An empty string here means EGL was unavailable or the probe did not finish in time;
            // an interrupted wait is caught by the Throwable handler, which leaves "gpu" out.
            valores.put("gpu", gpu());
        } catch (Throwable e) { Log.w(TAG, "gpu", e); }
        return valores;
    }

    /**
     * Nome comercial quando Android fornece SOC_MODEL; caso contrário, usa-se
     * o identificador técnico (hardware / placa).
     */
    private static String chip() {
        // SOC_MODEL and SOC_MANUFACTURER exist only from API 31, so older devices go straight to
        // the hardware and board fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String modelo = Build.SOC_MODEL;
            // Treats the literal "unknown" in any case as no value.
            if (modelo != null && !modelo.isEmpty() && !"unknown".equalsIgnoreCase(modelo)) {
                // trim drops the leading space when the manufacturer is empty.
                return (Build.SOC_MANUFACTURER + " " + modelo).trim();
            }
        }
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        String placa = Build.BOARD == null ? "" : Build.BOARD;
        // Hardware "qcom" with board "kona" gives "qcom / kona". An empty board, or one equal to
        // the hardware ignoring case, gives just the hardware.
        return placa.isEmpty() || placa.equalsIgnoreCase(hardware) ? hardware : hardware + " / " + placa;
    }

    /** Maior frequência expressa em MHz entre os núcleos informados pelo kernel. */
    private static int mhzMaximo() {
        int melhor = 0;
        int nucleos = Runtime.getRuntime().availableProcessors();
        // Core indexes are assumed to run from 0 to the processor count minus one, and the loop
        // never reads past 64 cores.
        for (int nucleo = 0; nucleo < nucleos && nucleo < 64; nucleo++) {
            // try-with-resources closes each reader. An unreadable or missing file, common for
            // offline cores, skips only that core.
            try (BufferedReader leitor = new BufferedReader(new FileReader(
                    "/sys/devices/system/cpu/cpu" + nucleo + "/cpufreq/cpuinfo_max_freq"))) {
                String linha = leitor.readLine();
                if (linha != null) {
                    // The file holds kHz, so 2841600 becomes 2841 MHz. The highest value over all
                    // cores wins, and a line that does not parse is swallowed by the catch.
                    melhor = Math.max(melhor, (int) (Long.parseLong(linha.trim()) / 1000L));
                }
            } catch (Throwable ignorado) {
            }
        }
        return melhor;
    }

    /** Lê GL_RENDERER num contexto EGL temporário, esperando no máximo 2 s. */
    private static String gpu() throws InterruptedException {
        // A one-element array lets the anonymous Runnable hand its result back. It starts as "" so
        // every early exit or timeout returns an empty string.
        final String[] nome = new String[] { "" };
        // The temporary context is made current only on this worker thread, which keeps the
        // caller's EGL state untouched and lets join bound the wait.
        Thread trabalho = new Thread(new Runnable() {
            @Override public void run() {
                EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                if (display == EGL14.EGL_NO_DISPLAY) return;
                int[] versao = new int[2];
                // Writes the EGL major and minor version into versao[0] and versao[1]. The values
                // are not used further, but initialization must succeed.
                if (!EGL14.eglInitialize(display, versao, 0, versao, 1)) return;
                // Asks for a config that can render OpenGL ES 2 into a pbuffer. EGL_NONE
                // terminates the attribute list.
                int[] atributos = new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE };
                EGLConfig[] configs = new EGLConfig[1];
                int[] total = new int[1];
                // Requests at most one matching config. A count of 0 means none fits, so the probe
                // stops.
                if (!EGL14.eglChooseConfig(display, atributos, 0, configs, 0, 1, total, 0)
                        || total[0] == 0) return;
                EGLContext contexto = EGL14.eglCreateContext(display, configs[0],
                        EGL14.EGL_NO_CONTEXT, new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE }, 0);
                // A 1x1 pbuffer is the smallest off-screen surface. eglMakeCurrent binds it as
                // both the draw and the read surface.
                EGLSurface superficie = EGL14.eglCreatePbufferSurface(display, configs[0],
                        new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1,
                            EGL14.EGL_NONE }, 0);
                try {
                    if (contexto != EGL14.EGL_NO_CONTEXT && superficie != EGL14.EGL_NO_SURFACE
                            && EGL14.eglMakeCurrent(display, superficie, superficie, contexto)) {
                        // glGetString only answers while a context is current on the calling
                        // thread, which is why this call sits inside the eglMakeCurrent check.
                        String valor = GLES20.glGetString(GLES20.GL_RENDERER);
                        nome[0] = valor == null ? "" : valor;
                    }
                } finally {
                    // Runs even if glGetString throws. It unbinds the context before destroying it
                    // and destroys only the objects that were actually created.
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                    if (superficie != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, superficie);
                    if (contexto != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, contexto);
                }
            }
        }, "lor-aparelho-gpu");
        trabalho.start();
        // Waits at most 2000 ms. After a timeout the worker keeps running, and the method returns
        // whatever nome[0] holds at that moment.
        trabalho.join(2000L);
        return nome[0];
    }
}
