/*
 * Loopback HTTP server for tests on the JDK's com.sun.net.httpserver, on a port the system picks,
 * with helpers that build zip files in memory and hex SHA-256 digests. responde registers fixed
 * replies and returns the server so calls can chain; try-with-resources stops it.
 */
package br.com.torsabex.app;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Servidor HTTP dos testes em 127.0.0.1, porta livre: cada caminho responde status, corpo e cabeçalhos. */
final class Servidor implements AutoCloseable {
    final HttpServer http;

    Servidor() throws IOException {
        // Port 0 lets the system choose a free port and backlog 0 takes the system default; url
        // reads the port actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.start();
    }

    String url(String caminho) { return "http://127.0.0.1:" + http.getAddress().getPort() + caminho; }

    // cabecalhos: nome, valor, nome, valor...
    Servidor responde(String caminho, int status, byte[] corpo, String... cabecalhos) {
        // Contexts match by path prefix and registering a path twice throws; cabecalhos must hold
        // name-value pairs.
        http.createContext(caminho, t -> {
            for (int i = 0; i < cabecalhos.length; i += 2) t.getResponseHeaders().add(cabecalhos[i], cabecalhos[i + 1]);
            // A length of -1 tells HttpServer there is no body, as for the empty redirect and
            // error replies.
            t.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
            try (OutputStream o = t.getResponseBody()) { o.write(corpo); }
        });
        return this;
    }

    @Override public void close() { http.stop(0); }

    // Zip com nome, conteúdo, nome, conteúdo...
    static byte[] zip(String... nomesEConteudos) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < nomesEConteudos.length; i += 2) {
                z.putNextEntry(new ZipEntry(nomesEConteudos[i]));
                z.write(nomesEConteudos[i + 1].getBytes("UTF-8"));
            }
        }
        return b.toByteArray();
    }

    static String sha(byte[] dados) throws Exception {
        return Updater.hex(java.security.MessageDigest.getInstance("SHA-256").digest(dados));
    }
}
