/*
 * Checks the device report that the "aparelho" context returns as a JSON string. Robolectric's
 * Build fields and the activity manager's memory info are set first, then each key of the parsed
 * report is compared with them. The second test covers the chip name built from hardware and board
 * when the system-on-chip model is "unknown".
 */
package tech.ixvilix.atualizador;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import air.tech.ixvilix.launcher.AIRAppEntry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AparelhoTest {

    /**
     * Creates a fresh context for each call and calls its only function with no arguments, so each
     * report reads the Build values as they are at that moment.
     */
    private JSONObject aparelho() throws Exception {
        FREContext contexto = new AtualizadorExtension().createContext("aparelho");
        return new JSONObject(contexto.getFunctions().get("aparelho").call(contexto, new FREObject[0]).getAsString());
    }

    @Test public void aparelhoInformaOsDadosDoCelular() throws Exception {
        AIRAppEntry app = Robolectric.buildActivity(AIRAppEntry.class).setup().get();
        ShadowBuild.setManufacturer("Fabricante");
        ShadowBuild.setModel("Modelo X");
        ShadowBuild.setSystemOnChipManufacturer("Qualcomm");
        ShadowBuild.setSystemOnChipModel("SM8250");
        ActivityManager.MemoryInfo memoria = new ActivityManager.MemoryInfo();
        // 3221225472 bytes divided by 1024 twice gives the 3072 expected under "ram", so the
        // report gives memory in MiB.
        memoria.totalMem = 3221225472L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoria);
        JSONObject dados = aparelho();
        // The expected suffix means this test counts on running against Robolectric's API 35 SDK.
        assertEquals(Build.VERSION.RELEASE + " (API 35)", dados.getString("so"));
        assertEquals("Fabricante", dados.getString("fab"));
        assertEquals("Modelo X", dados.getString("mod"));
        assertEquals(3072, dados.getLong("ram"));
        // Manufacturer and model of the chip are joined with a single space.
        assertEquals("Qualcomm SM8250", dados.getString("chip"));
        assertEquals(Runtime.getRuntime().availableProcessors(), dados.getInt("nucleos"));
        // The report has eight keys in all, and two of them are not checked here.
        assertEquals(8, dados.length());
    }

    @Test public void chipSemNomeComercialUsaHardwareEPlaca() throws Exception {
        Robolectric.buildActivity(AIRAppEntry.class).setup();
        ShadowBuild.setSystemOnChipModel("unknown");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setBoard("kona");
        // With no usable chip model, the hardware and board names are joined with " / ".
        assertEquals("qcom / kona", aparelho().getString("chip"));
        // A board equal to the hardware name apart from case is dropped, which leaves only "qcom".
        ShadowBuild.setBoard("QCOM");
        assertEquals("qcom", aparelho().getString("chip"));
    }
}
