/*
 * Stand-in for the app's word-list download server (downloads.example). It is reached through the
 * JVM's http.proxyHost/http.proxyPort, so the app's URLs stay as they are. It serves
 * <lang>_wordlist.zip holding <lang>_wordlist.xml, built from the word file <lang>.txt (one word a
 * line) of its folder, and the language profiles of the langdetect jar; 404 otherwise.
 */
package com.garvanix.dictionaryplus.host;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WordListServer extends HttpStandIn {

    private static final String DICTIONARIES = "/dictionary_android/dictionaries/";
    private static final String PROFILES = "/dictionary_android/profiles/";

    private final Path wordFiles;

    public WordListServer(Path wordFiles) throws IOException {
        this.wordFiles = wordFiles;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    @Override
    protected void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.startsWith(DICTIONARIES) && path.endsWith("_wordlist.zip")) {
            String lang = path.substring(DICTIONARIES.length(), path.length() - "_wordlist.zip".length());
            Path words = wordFiles.resolve(lang + ".txt");
            if (!lang.contains("/") && Files.isRegularFile(words)) {
                send(exchange, 200, "application/zip", zip(lang, Files.readAllLines(words, StandardCharsets.UTF_8)));
                return;
            }
        } else if (path.startsWith(PROFILES) && path.length() > PROFILES.length()) {
            try (InputStream profile = getClass().getClassLoader().getResourceAsStream("profiles/" + path.substring(PROFILES.length()))) {
                if (profile != null) {
                    send(exchange, 200, "application/json", profile.readAllBytes());
                    return;
                }
            }
        }
        send(exchange, 404, "text/plain", "not found");
    }

    private static byte[] zip(String lang, Iterable<String> words) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wordlist>\n");
        for (String word : words)
            if (!word.trim().isEmpty())
                xml.append("<w>").append(word.trim().replace("&", "&amp;").replace("<", "&lt;")).append("</w>\n");
        xml.append("</wordlist>\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(lang + "_wordlist.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
