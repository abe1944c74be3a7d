// Stand-in for the Adobe AIR runtime (not on any registry): only the members that the extension
// and its example call.
package com.adobe.fre;

import android.app.Activity;

import air.com.adobe.appentry.AppEntry;

import java.util.Map;
import java.util.function.BiConsumer;

/** Contexto de uma extensão nativa; o runtime chama suas funções pelo nome. */
public abstract class FREContext {
    private volatile BiConsumer<String, String> ouvinte = (codigo, nivel) -> { };

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** A atividade do AIR em execução, o AppEntry iniciado. */
    public Activity getActivity() {
        return AppEntry.atual();
    }

    /** Entrega um StatusEvent ao lado ActionScript. */
    public void dispatchStatusEventAsync(String codigo, String nivel) {
        ouvinte.accept(codigo, nivel);
    }

    /** O lado ActionScript (o exemplo ou um teste) recebe aqui os StatusEvents. */
    public void aoEvento(BiConsumer<String, String> ouvinte) {
        this.ouvinte = ouvinte;
    }
}
