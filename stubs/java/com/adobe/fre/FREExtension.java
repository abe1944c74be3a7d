// Stand-in for the Adobe AIR runtime (not on any registry): only the members that the extension
// and its example call.
package com.adobe.fre;

/** Ponto de entrada de uma extensão nativa, carregado pelo runtime. */
public interface FREExtension {
    void initialize();

    FREContext createContext(String tipo);

    void dispose();
}
