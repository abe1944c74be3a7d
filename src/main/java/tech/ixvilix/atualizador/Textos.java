/*
 * The language comes from the same preferences file the updater uses, and any value other than es,
 * en or tr falls back to Portuguese. The JSON maps each Portuguese text to an array with es, en
 * and tr columns. A missing entry, a missing column or any read or parse error returns the
 * original text.
 */
package tech.ixvilix.atualizador;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Traduz os textos do atualizador pelo dicionário idiomas.json dos assets. */
final class Textos {
    private Textos() {}
    static String traduzir(Context c, String pt) {
        String idioma = c.getSharedPreferences("lor-atualizador", Context.MODE_PRIVATE).getString("idioma", "pt");
        if (!"es".equals(idioma) && !"en".equals(idioma) && !"tr".equals(idioma)) idioma = "pt";
        if ("pt".equals(idioma)) return pt;
        int coluna = "es".equals(idioma) ? 0 : "en".equals(idioma) ? 1 : 2;
        try (InputStream in = c.getAssets().open("assets/idiomas.json"); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            // Runs of whitespace collapse to one space, so "Online\n\nSe" is looked up as "Online
            // Se".
            JSONArray linha = new JSONObject(bytes.toString("UTF-8")).optJSONArray(pt.replaceAll("\\s+", " ").trim());
            return linha == null ? pt : linha.optString(coluna, pt);
        } catch (Exception ignored) { return pt; }
    }
}
