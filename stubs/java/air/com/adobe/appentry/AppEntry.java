// Stand-in for the Adobe AIR runtime (not on any registry): a plain Activity that the runtime's
// contexts hand out as getActivity(). The runtime itself is not rebuilt.
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;

public class AppEntry extends Activity {
    private static volatile AppEntry atual;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        atual = this;
    }

    /** A atividade do AIR iniciada por último. */
    public static Activity atual() {
        return atual;
    }
}
