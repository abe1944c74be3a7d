/*
 * Pins down how the extension picks a context class from the type string it gets in createContext,
 * and which function names each class exposes. "voz" and "aparelho" get their own contexts, and
 * any other value, null and the empty string included, gets the updater context. It also checks
 * that the package's launch intent opens AIRAppEntry.
 */
package tech.ixvilix.atualizador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import air.tech.ixvilix.launcher.AIRAppEntry;

import com.adobe.fre.FREContext;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.ixvilix.voz.VozContext;

@RunWith(RobolectricTestRunner.class)
public class AtualizadorExtensionTest {

    @Test public void cadaTipoDaSeuContexto() {
        AtualizadorExtension extensao = new AtualizadorExtension();
        extensao.initialize();
        FREContext voz = extensao.createContext("voz");
        FREContext aparelho = extensao.createContext("aparelho");
        assertTrue(voz instanceof VozContext);
        assertEquals(Set.of("disponivel", "comando"), voz.getFunctions().keySet());
        assertTrue(aparelho instanceof Aparelho);
        assertEquals(Set.of("aparelho"), aparelho.getFunctions().keySet());
        // Null, empty and unknown types all end at the updater, so the AIR side can create it
        // without passing a type.
        for (String tipo : new String[] { null, "", "outro" }) {
            FREContext atualizador = extensao.createContext(tipo);
            assertTrue(atualizador instanceof AtualizadorContext);
            assertEquals(Set.of("iniciar", "cancelar", "reiniciar"), atualizador.getFunctions().keySet());
        }
    }

    @Test public void lancadorAbreAIRAppEntry() {
        // Resolved from the manifest's launcher entry; if none existed this would be null and the
        // next line would fail with a NullPointerException instead of an assertion.
        Intent lancar = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("air.tech.ixvilix.launcher");
        assertEquals(AIRAppEntry.class.getName(), lancar.getComponent().getClassName());
    }
}
