/*
 * Restarts the app after an update. It kills the process whose pid came in the intent extra,
 * unless the pid is absent, not positive or this process's own. It then starts the launcher intent
 * in a fresh, cleared task, finishes and exits its own process. A failure to open the app is only
 * logged, and the exit still happens.
 */
package tech.ixvilix.atualizador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/** Encerra o processo antigo e reabre o app em uma tarefa nova. */
public final class ReinicioActivity extends Activity {
    static final String PID = "pidAntigo";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        int pid = getIntent().getIntExtra(PID, -1);
        if (pid > 0 && pid != android.os.Process.myPid()) android.os.Process.killProcess(pid);
        try {
            Intent app = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (app != null) {
                app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(app);
            }
        } catch (Exception e) { Log.w("LORReinicio", "abrir app", e); }
        finish();
        // Ends this process too, after the new task has been requested.
        Runtime.getRuntime().exit(0);
    }
}
