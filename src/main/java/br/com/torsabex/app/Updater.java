/*
 * Fetches, checks and unpacks web-content updates, with no state shared between calls. Build
 * numbers come from a versao.js script, and 0 means missing or unreadable, so a bundled-assets
 * build and an extracted-folder build can be compared directly. open follows redirects and
 * requires HTTP 200. download streams into a caller's OutputStream while hashing and reporting
 * progress, and rejects a hash mismatch only after every byte is written. unzip extracts into a
 * folder and refuses entries that resolve outside it. deleteDir removes a tree.
 */
package br.com.torsabex.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Download, verificação e extração de atualizações. */
final class Updater {

    /**
     * Receives whole percents, called only when the value changes and the server sent a positive
     * length.
     */
    interface Progress {
        void percent(int value);
    }

    /**
     * Captures the digits after CF_BUILD and an equals sign, with spaces allowed around it;
     * "CF_BUILD = 42;" yields 42.
     */
    private static final Pattern BUILD =
            Pattern.compile("CF_BUILD\\s*=\\s*(\\d+)");

    /** Build embutido em um versao.js lido em qualquer InputStream. */
    static int buildOf(InputStream stream) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, "UTF-8"));
            // The whole text is joined so the pattern can match on any line; the first match wins.
            StringBuilder texto = new StringBuilder();
            String linha;
            while ((linha = reader.readLine()) != null) {
                texto.append(linha).append('\n');
            }
            Matcher m = BUILD.matcher(texto);
            // Digits beyond int range make parseInt throw, which the catch turns into 0.
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            // The stream is closed here on every path, so callers hand over ownership.
            try {
                stream.close();
            } catch (Exception ignorado) {
            }
        }
    }

    /** Build do versao.js dentro da pasta. Ausente vale 0. */
    static int buildOf(File appWeb) {
        File versao = new File(appWeb, "versao.js");
        try {
            return versao.exists() ? buildOf(new FileInputStream(versao)) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Build do www/versao.js embutido nos assets do APK. */
    static int buildOfAssets(Context context) {
        try {
            return buildOf(context.getAssets().open("www/versao.js"));
        } catch (Exception e) {
            return 0;
        }
    }

    static HttpURLConnection open(String endereco) throws IOException {
        // Up to six requests are made, so a sixth consecutive redirect ends in the exception
        // below.
        for (int tentativa = 0; tentativa < 6; tentativa++) {
            HttpURLConnection c = (HttpURLConnection) new URL(endereco).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // Redirects are handled here so each Location is resolved against the current address,
            // relative values included.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Cache-Control", "no-cache");
            int status = c.getResponseCode();
            // A 3xx response without Location falls through and fails as a non-200 status.
            if (status >= 300 && status < 400 && c.getHeaderField("Location") != null) {
                endereco = new URL(new URL(endereco), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            if (status != 200) {
                c.disconnect();
                throw new IOException("HTTP " + status);
            }
            return c;
        }
        throw new IOException("redirecionamentos demais");
    }

    static void download(String endereco, OutputStream destino,
            String sha256Esperado, Progress progresso) throws Exception {
        HttpURLConnection c = open(endereco);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // This is -1 when the length is unknown, and progress is then never reported.
        long total = c.getContentLength();
        InputStream in = c.getInputStream();
        try {
            byte[] buffer = new byte[65536];
            long lido = 0;
            int ultimo = -1;
            int n;
            while ((n = in.read(buffer)) > 0) {
                destino.write(buffer, 0, n);
                digest.update(buffer, 0, n);
                lido += n;
                if (progresso != null && total > 0) {
                    // The long product avoids overflow; 3 MB read of 12 MB gives 25.
                    int pct = (int) (100 * lido / total);
                    if (pct != ultimo) {
                        ultimo = pct;
                        progresso.percent(pct);
                    }
                }
            }
        } finally {
            try {
                in.close();
            } catch (Exception ignorado) {
            }
            c.disconnect();
        }
        // By now destino already holds all the data, so on this exception the caller must discard
        // it; a null expected hash also fails.
        String obtido = hex(digest.digest());
        if (sha256Esperado == null || !obtido.equalsIgnoreCase(sha256Esperado.trim())) {
            throw new IOException("SHA-256 não confere");
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase digits, and a negative byte such as -1 gives ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static void unzip(File zip, File destino) throws IOException {
        // mkdirs returns false for an existing folder, which isDirectory then accepts.
        if (!destino.mkdirs() && !destino.isDirectory()) {
            throw new IOException("sem pasta");
        }
        String base = destino.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            byte[] buffer = new byte[32768];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File arquivo = new File(destino, entry.getName());
                // Canonical paths resolve .. segments, so an entry like ../x aborts extraction and
                // leaves earlier files in place.
                if (!arquivo.getCanonicalPath().startsWith(base)) {
                    throw new IOException("caminho inválido no pacote");
                }
                if (entry.isDirectory()) {
                    arquivo.mkdirs();
                } else {
                    // Parents are created because archives may omit directory entries.
                    arquivo.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(arquivo);
                    try {
                        int n;
                        while ((n = zin.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zin.close();
        }
    }

    static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        // This is null for a non-directory or on I/O error; delete failures are ignored
        // throughout.
        File[] itens = dir.listFiles();
        if (itens != null) {
            for (File item : itens) {
                if (item.isDirectory()) {
                    deleteDir(item);
                } else {
                    item.delete();
                }
            }
        }
        dir.delete();
    }
}
