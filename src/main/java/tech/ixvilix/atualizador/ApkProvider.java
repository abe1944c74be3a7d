/*
 * Read-only content provider that serves exactly one file, the update package located by
 * IdentidadeApk.arquivo, at the path /atualizacao.apk. openFile returns a read-only descriptor,
 * and query reports a fixed display name and the file's current size. Inserts, deletes and updates
 * always throw.
 */
package tech.ixvilix.atualizador;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Entrega o APK da atualização somente para leitura. */
public final class ApkProvider extends ContentProvider {

    private File arquivo(Uri uri) throws FileNotFoundException {
        // Only the exact path, with no query or fragment, is accepted; any other URI fails with
        // FileNotFoundException. The authority is not checked here.
        if (!"/atualizacao.apk".equals(uri.getPath()) || uri.getQuery() != null || uri.getFragment() != null) {
            throw new FileNotFoundException("arquivo indisponível");
        }
        return IdentidadeApk.arquivo(getContext());
    }

    /**
     * Needs no setup, because the file is resolved again on every request.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String modo)
            throws FileNotFoundException {
        // Only the exact mode "r" is allowed, so "w", "rw" or "rwt" fail.
        if (!"r".equals(modo)) throw new FileNotFoundException("somente leitura");
        return ParcelFileDescriptor.open(arquivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] colunas, String restricao,
            String[] argumentos, String ordenacao) {
        try {
            File arquivo = arquivo(uri);
            // A null projection means the two default OpenableColumns, name and size.
            String[] resultado = colunas == null
                    ? new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }
                    : colunas;
            Object[] linha = new Object[resultado.length];
            // A requested column other than name or size stays null in the single row.
            for (int indice = 0; indice < resultado.length; indice++) {
                if (OpenableColumns.DISPLAY_NAME.equals(resultado[indice])) {
                    // The name reported to clients is fixed and does not depend on the file's name
                    // on disk.
                    linha[indice] = "IxviLix.apk";
                } else if (OpenableColumns.SIZE.equals(resultado[indice])) {
                    linha[indice] = arquivo.length();
                }
            }
            MatrixCursor cursor = new MatrixCursor(resultado);
            cursor.addRow(linha);
            return cursor;
        } catch (FileNotFoundException erro) {
            // A URI that fails validation yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues valores) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String restricao, String[] argumentos) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues valores, String restricao,
            String[] argumentos) {
        throw new UnsupportedOperationException();
    }
}
