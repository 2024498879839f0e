/*
 * Unit tests of the Updater rules behind web package and APK updates: reading the build from
 * versao.js, following redirects, checking the SHA-256 of a download and refusing zip entries
 * outside the target folder. Downloads go to a local Servidor, files to a temporary folder JUnit
 * deletes after each test.
 */
package br.com.torsabex.app;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

/** As regras do Updater em que a atualização do pacote web e do APK se apoiam. */
public class UpdaterTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static InputStream texto(String s) { return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)); }

    @Test public void build_e_o_primeiro_cf_build_e_ausente_vale_zero() throws Exception {
        // The first CF_BUILD wins (7, not 9); text without it and the File overload on an empty
        // folder both give 0.
        assertEquals(7, Updater.buildOf(texto("var CF_BUILD = 7;\nvar CF_BUILD = 9;")));
        assertEquals(0, Updater.buildOf(texto("var CF_VERSAO = 7;")));
        assertEquals(0, Updater.buildOf(tmp.newFolder()));
    }

    @Test public void redirecionamentos_sao_seguidos_e_status_fora_de_200_falha() throws Exception {
        try (Servidor s = new Servidor()) {
            // Trace: /a answers 302 to the absolute /b, /b answers 301 with the relative "c",
            // resolved against /b to /c, which returns "ok", so the body and its hash match.
            s.responde("/a", 302, new byte[0], "Location", s.url("/b"))
             .responde("/b", 301, new byte[0], "Location", "c")
             .responde("/c", 200, "ok".getBytes())
             .responde("/x", 404, new byte[0]);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            Updater.download(s.url("/a"), o, Servidor.sha("ok".getBytes()), null);
            assertEquals("ok", o.toString());
            try { Updater.open(s.url("/x")); fail(); } catch (IOException e) { assertEquals("HTTP 404", e.getMessage()); }
        }
    }

    @Test public void sha256_ignora_caixa_e_espacos_e_falha_errado_ou_ausente() throws Exception {
        byte[] dados = "pacote".getBytes();
        try (Servidor s = new Servidor().responde("/p", 200, dados)) {
            // The hash padded with spaces and uppercased still matches; a different hash and null
            // both fail with the same message, so a missing hash is refused.
            Updater.download(s.url("/p"), new ByteArrayOutputStream(), " " + Servidor.sha(dados).toUpperCase() + " ", null);
            for (String errado : new String[]{ Servidor.sha("outro".getBytes()), null }) {
                try { Updater.download(s.url("/p"), new ByteArrayOutputStream(), errado, null); fail(); }
                catch (IOException e) { assertEquals("SHA-256 não confere", e.getMessage()); }
            }
        }
    }

    @Test public void entrada_do_zip_fora_da_pasta_e_recusada() throws Exception {
        File zip = tmp.newFile("p.zip");
        // The entry would land beside www; unzip must throw and write nothing there, checked by
        // fora.txt not existing in the temporary root.
        java.nio.file.Files.write(zip.toPath(), Servidor.zip("../fora.txt", "x"));
        File pasta = new File(tmp.getRoot(), "www");
        try { Updater.unzip(zip, pasta); fail(); } catch (IOException e) { assertEquals("caminho inválido no pacote", e.getMessage()); }
        assertFalse(new File(tmp.getRoot(), "fora.txt").exists());
    }
}
