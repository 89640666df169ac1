/*
 * Stand-in for Gmail's IMAP server, on a loopback port: SASL XOAUTH2 with the run's account and
 * token, the [Gmail] folders listed in Gmail's order with \Sent on "[Gmail]/Sent Mail", EXAMINE,
 * FETCH (flags, size, body structure of plain-text mail, body sections) and SEARCH SENTSINCE.
 * The sent mail is the .eml files of its folder, in name order. OAuth2Authenticator reaches it
 * through the gmail.imap.host, gmail.imap.port and gmail.imap.protocol settings.
 */
package com.garvanix.dictionaryplus.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ImapServer {

    private static final String SENT = "[Gmail]/Sent Mail";
    private static final String[][] FOLDERS = {
            { "INBOX", "\\HasNoChildren" },
            { "[Gmail]", "\\HasChildren \\Noselect" },
            { "[Gmail]/All Mail", "\\All \\HasNoChildren" },
            { "[Gmail]/Drafts", "\\Drafts \\HasNoChildren" },
            { "[Gmail]/Sent Mail", "\\HasNoChildren \\Sent" },
            { "[Gmail]/Trash", "\\HasNoChildren \\Trash" } };
    // an IMAP string: quoted, or an atom
    private static final Pattern ASTRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");
    private static final Pattern FETCH_ITEM = Pattern.compile("BODY(?:\\.PEEK)?\\[([^\\]]*)\\](?:<(\\d+)\\.(\\d+)>)?|[A-Z0-9.]+");

    private final ServerSocket serverSocket;
    private final Path mailFolder;
    private final String account;
    private final String token;

    public ImapServer(Path mailFolder, String account, String token) throws IOException {
        this.mailFolder = mailFolder;
        this.account = account;
        this.token = token;
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("gmail.imap.host", "127.0.0.1");
        System.setProperty("gmail.imap.port", String.valueOf(serverSocket.getLocalPort()));
        System.setProperty("gmail.imap.protocol", "imap");
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread session = new Thread(() -> serve(socket));
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** A sent mail: its bytes with CRLF line ends, split into header and text. */
    private static class Mail {
        final byte[] all;
        final String header;
        final byte[] text;
        final LocalDate sent;

        Mail(String content) {
            String crlf = content.replace("\r\n", "\n").replace("\n", "\r\n");
            int split = crlf.indexOf("\r\n\r\n");
            header = crlf.substring(0, split + 2);
            text = crlf.substring(split + 4).getBytes(StandardCharsets.UTF_8);
            all = crlf.getBytes(StandardCharsets.UTF_8);
            Matcher date = Pattern.compile("(?im)^Date: *(.+)$").matcher(header);
            sent = date.find() ? ZonedDateTime.parse(date.group(1).trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toLocalDate() : null;
        }

        String headerFields(String names) {
            StringBuilder fields = new StringBuilder();
            for (String line : header.split("\r\n"))
                for (String name : names.split(" "))
                    if (line.toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT) + ":"))
                        fields.append(line).append("\r\n");
            return fields.append("\r\n").toString();
        }
    }

    private List<Mail> sentMail() throws IOException {
        if (!Files.isDirectory(mailFolder))
            return new ArrayList<>();
        try (Stream<Path> files = Files.list(mailFolder)) {
            List<Mail> mails = new ArrayList<>();
            for (Path file : files.filter(f -> f.toString().endsWith(".eml")).sorted().collect(Collectors.toList()))
                mails.add(new Mail(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
            return mails;
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            write(out, "* OK Gimap ready for requests\r\n");
            boolean authenticated = false;
            List<Mail> selected = new ArrayList<>();
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.split(" ", 3);
                String tag = parts[0];
                String command = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
                String args = parts.length > 2 ? parts[2] : "";
                if (command.equals("CAPABILITY")) {
                    write(out, "* CAPABILITY IMAP4rev1 AUTH=XOAUTH2\r\n" + tag + " OK Thats all she wrote!\r\n");
                } else if (command.equals("AUTHENTICATE") && args.toUpperCase(Locale.ROOT).startsWith("XOAUTH2")) {
                    String response = args.length() > 8 ? args.substring(8).trim() : null;
                    if (response == null) {
                        write(out, "+ \r\n");
                        response = in.readLine();
                    }
                    String expected = "user=" + account + "\u0001auth=Bearer " + token + "\u0001\u0001";
                    authenticated = expected.equals(new String(Base64.getDecoder().decode(response), StandardCharsets.UTF_8));
                    write(out, tag + (authenticated ? " OK " + account + " authenticated (Success)\r\n" : " NO [AUTHENTICATIONFAILED] Invalid credentials (Failure)\r\n"));
                } else if (command.equals("LOGOUT")) {
                    write(out, "* BYE LOGOUT Requested\r\n" + tag + " OK 73 GOODBYE\r\n");
                    return;
                } else if (command.equals("NOOP") || command.equals("CLOSE")) {
                    write(out, tag + " OK Success\r\n");
                } else if (!authenticated) {
                    write(out, tag + " BAD Not authenticated\r\n");
                } else if (command.equals("LIST")) {
                    list(out, tag, args);
                } else if (command.equals("EXAMINE") || command.equals("SELECT")) {
                    selected = astrings(args).get(0).equals(SENT) ? sentMail() : new ArrayList<>();
                    write(out, "* FLAGS (\\Answered \\Flagged \\Draft \\Deleted \\Seen)\r\n* OK [PERMANENTFLAGS ()] Flags permitted.\r\n"
                            + "* OK [UIDVALIDITY 1] UIDs valid.\r\n* " + selected.size() + " EXISTS\r\n* 0 RECENT\r\n"
                            + "* OK [UIDNEXT " + (selected.size() + 1) + "] Predicted next UID.\r\n"
                            + tag + " OK [READ-ONLY] " + command + " completed\r\n");
                } else if (command.equals("SEARCH")) {
                    search(out, tag, args, selected);
                } else if (command.equals("FETCH")) {
                    fetch(out, tag, args, selected);
                } else {
                    write(out, tag + " BAD Unknown command\r\n");
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static List<String> astrings(String args) {
        List<String> strings = new ArrayList<>();
        Matcher m = ASTRING.matcher(args);
        while (m.find())
            strings.add(m.group(1) != null ? m.group(1) : m.group(2));
        return strings;
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void list(OutputStream out, String tag, String args) throws IOException {
        List<String> names = astrings(args);
        String pattern = names.get(0) + names.get(1);
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
            regex.append(c == '%' ? "[^/]*" : c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
        StringBuilder answer = new StringBuilder();
        for (String[] folder : FOLDERS)
            if (folder[0].matches(regex.toString()))
                answer.append("* LIST (").append(folder[1]).append(") \"/\" \"").append(folder[0]).append("\"\r\n");
        write(out, answer + tag + " OK Success\r\n");
    }

    private static void search(OutputStream out, String tag, String args, List<Mail> mails) throws IOException {
        Matcher since = Pattern.compile("(?i)SENTSINCE \"?(\\d{1,2}-[A-Za-z]{3}-\\d{4})").matcher(args);
        LocalDate from = since.find() ? LocalDate.parse(since.group(1), DateTimeFormatter.ofPattern("d-MMM-yyyy", Locale.ENGLISH)) : null;
        StringBuilder answer = new StringBuilder("* SEARCH");
        for (int i = 0; i < mails.size(); i++)
            if (from == null || (mails.get(i).sent != null && !mails.get(i).sent.isBefore(from)))
                answer.append(' ').append(i + 1);
        write(out, answer + "\r\n" + tag + " OK SEARCH completed (Success)\r\n");
    }

    private static void fetch(OutputStream out, String tag, String args, List<Mail> mails) throws IOException {
        int space = args.indexOf(' ');
        String items = args.substring(space + 1);
        for (String range : args.substring(0, space).split(",")) {
            String[] ends = range.split(":");
            int first = Integer.parseInt(ends[0]);
            int last = ends.length == 1 ? first : ends[1].equals("*") ? mails.size() : Integer.parseInt(ends[1]);
            for (int n = first; n <= last && n <= mails.size(); n++)
                fetchOne(out, n, mails.get(n - 1), items);
        }
        write(out, tag + " OK Success\r\n");
    }

    private static void fetchOne(OutputStream out, int n, Mail mail, String items) throws IOException {
        write(out, "* " + n + " FETCH (");
        Matcher item = FETCH_ITEM.matcher(items);
        boolean first = true;
        while (item.find()) {
            String name = item.group();
            if (!first)
                write(out, " ");
            first = false;
            if (item.group(1) != null) {
                String section = item.group(1).toUpperCase(Locale.ROOT);
                byte[] data = section.equals("TEXT") || section.equals("1") ? mail.text
                        : section.equals("HEADER") ? (mail.header + "\r\n").getBytes(StandardCharsets.UTF_8)
                        : section.startsWith("HEADER.FIELDS") ? mail.headerFields(item.group(1).replaceAll(".*\\((.*)\\).*", "$1")).getBytes(StandardCharsets.UTF_8)
                        : mail.all;
                String origin = "";
                if (item.group(2) != null) {
                    int start = Math.min(Integer.parseInt(item.group(2)), data.length);
                    int end = Math.min(start + Integer.parseInt(item.group(3)), data.length);
                    data = Arrays.copyOfRange(data, start, end);
                    origin = "<" + start + ">";
                }
                write(out, "BODY[" + item.group(1) + "]" + origin + " {" + data.length + "}\r\n");
                out.write(data);
            } else if (name.equals("FLAGS")) {
                write(out, "FLAGS (\\Seen)");
            } else if (name.equals("UID")) {
                write(out, "UID " + n);
            } else if (name.equals("RFC822.SIZE")) {
                write(out, "RFC822.SIZE " + mail.all.length);
            } else if (name.equals("INTERNALDATE")) {
                write(out, "INTERNALDATE \"15-Dec-2026 10:00:00 +0000\"");
            } else if (name.equals("BODYSTRUCTURE")) {
                int lines = new String(mail.text, StandardCharsets.UTF_8).split("\r\n", -1).length;
                write(out, "BODYSTRUCTURE (\"TEXT\" \"PLAIN\" (\"CHARSET\" \"UTF-8\") NIL NIL \"8BIT\" " + mail.text.length + " " + lines + ")");
            } else {
                write(out, name + " NIL");
            }
        }
        write(out, ")\r\n");
    }
}
