// Stand-in for the Adobe AIR runtime (not on any registry): only the members that the extension
// and its example call. A value of another type fails with ClassCastException.
package com.adobe.fre;

/** Valor trocado entre o ActionScript e o código nativo. */
public final class FREObject {
    private final Object valor;

    private FREObject(Object valor) {
        this.valor = valor;
    }

    public static FREObject newObject(String valor) {
        return new FREObject(valor);
    }

    public static FREObject newObject(boolean valor) {
        return new FREObject(valor);
    }

    public static FREObject newObject(double valor) {
        return new FREObject(valor);
    }

    /**
     * Declares no checked exceptions, unlike AIR, where a wrong type throws
     * FRETypeMismatchException.
     */
    public String getAsString() {
        return (String) valor;
    }

    public double getAsDouble() {
        return ((Number) valor).doubleValue();
    }

    public int getAsInt() {
        return ((Number) valor).intValue();
    }

    public boolean getAsBool() {
        return (Boolean) valor;
    }
}
