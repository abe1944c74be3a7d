// Stand-in for the Adobe AIR runtime (not on any registry): only the members that the extension
// and its example call.
package com.adobe.fre;

/** Função nativa chamada pelo ActionScript. */
public interface FREFunction {
    FREObject call(FREContext contexto, FREObject[] argumentos);
}
