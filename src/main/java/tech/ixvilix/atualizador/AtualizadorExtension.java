package tech.ixvilix.atualizador;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import tech.ixvilix.voz.VozContext;

/**
 * Ponto de entrada único da ANE: cria o contexto de voz, o de aparelho ou,
 * para qualquer outro tipo, o do atualizador.
 */
public final class AtualizadorExtension implements FREExtension {

    @Override public void initialize() { }

    @Override
    public FREContext createContext(String contextoNativo) {
        // A null or unknown type falls through to the update context. Putting the literal first in
        // equals avoids a null check.
        if ("voz".equals(contextoNativo)) {
            return new VozContext();
        }
        if ("aparelho".equals(contextoNativo)) {
            return new Aparelho();
        }
        return new AtualizadorContext();
    }

    @Override public void dispose() { }
}
