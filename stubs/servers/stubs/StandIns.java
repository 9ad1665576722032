// Stands in for the three servers that the app talks to and that can't be had here: the lesson
// service (SOAP 1.1 as an ASMX service speaks it), the app-store listing page and the dictionary
// site. One listener on a free loopback port serves all three through the JVM's proxy settings:
// plain HTTP in proxy form, HTTPS as CONNECT followed by TLS with the key that the build makes.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.pelneto.sample.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class StandIns {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String TEMPURI = "http://tempuri.org/";
    private static final String KEYSTORE = "target/stand-ins.p12";
    private static final String PASSWORD = "stand-ins";
    private static final String[] LESSON_FIELDS = {"id", "name", "author", "content", "sound"};
    private static final String[] WORD_TAGS = {"tag_type", "tag_trans", "tag_s", "tag_t"};
    private static final Comparator<String[]> BY_ID = Comparator.comparingInt(lesson -> Integer.parseInt(lesson[0]));
    private static final Map<String, String> listed = new ConcurrentHashMap<>();
    private static final Set<String> emptyReplies = ConcurrentHashMap.newKeySet();
    private static List<String[]> lessons;
    private static List<String[]> words;
    private static ServerSocket listener;
    private static SSLSocketFactory tls;

    private StandIns() {
    }

    /** Starts the listener once, and points the JVM's proxy and trust store settings at it. */
    public static synchronized void start() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File(KEYSTORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        if (listener == null) {
            lessons = read("stubs/lessons.tsv");
            words = read("stubs/words.tsv");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keys.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            tls = context.getSocketFactory();
            listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accepting = new Thread(StandIns::accept);
            accepting.setDaemon(true);
            accepting.start();
        }
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", listener.getInetAddress().getHostAddress());
            System.setProperty(scheme + ".proxyPort", String.valueOf(listener.getLocalPort()));
        }
    }

    /** Lists an app on the app-store stand-in at a version. */
    public static void list(String appId, String version) {
        listed.put(appId, version);
    }

    /** Has the lesson service answer the next call of a method with a response that holds no result. */
    public static void answerEmpty(String method) {
        emptyReplies.add(method);
    }

    /** A data file's rows, split at tabs, without its comment lines. */
    public static List<String[]> read(String file) throws IOException {
        return Files.readAllLines(Paths.get(file)).stream().filter(line -> !line.startsWith("#"))
                .map(line -> line.split("\t")).collect(Collectors.toList());
    }

    private static void accept() {
        try {
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike a real proxy, which would relay a CONNECT tunnel to the named host, this ends the TLS
     * itself with the key the build makes and answers every request on its own. Each connection
     * carries one request and is then closed.
     */
    private static void serve(Socket socket) {
        try (Socket connection = socket) {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            Map<String, String> headers = new HashMap<>();
            String[] request = readHead(in, headers);
            String origin = "";
            if (request[0].equals("CONNECT")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                out.flush();
                String host = request[1].replace(":443", "");
                origin = "https://" + host;
                SSLSocket tunnel = (SSLSocket) tls.createSocket(connection, host, 443, true);
                tunnel.setUseClientMode(false);
                in = tunnel.getInputStream();
                out = tunnel.getOutputStream();
                request = readHead(in, headers);
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String[] reply = answer(URI.create(origin + request[1]), headers.get("soapaction"), new String(body, UTF_8));
            byte[] content = reply[2].getBytes(UTF_8);
            out.write(("HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "; charset=utf-8\r\nContent-Length: "
                    + content.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            out.write(content);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the request line and the headers a byte at a time, so that nothing past them is taken. */
    private static String[] readHead(InputStream in, Map<String, String> headers) throws IOException {
        headers.clear();
        String requestLine = readLine(in);
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return requestLine.split(" ");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0)
                throw new EOFException();
            if (b != '\r')
                line.write(b);
        }
        return line.toString(UTF_8);
    }

    /** Gives the status, the content type and the body that answer a request. */
    private static String[] answer(URI uri, String soapAction, String body) {
        switch (uri.getHost() + uri.getPath()) {
            case "lessons-service.example/webservice.asmx":
                return soap(soapAction, body);
            case "play.google.com/store/apps/details":
                return listing(parameter(uri, "id"));
            case "www.linguee.com/english-german/search":
                return dictionary(parameter(uri, "query"));
            default:
                return new String[] {"404 Not Found", "text/plain", "Not found: " + uri};
        }
    }

    private static String parameter(URI uri, String name) {
        for (String pair : String.valueOf(uri.getRawQuery()).split("&"))
            if (pair.startsWith(name + "="))
                return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
        return "";
    }

    /** The listing's facts, each in an element of class hAyfc; the seventh holds the version. */
    private static String[] listing(String appId) {
        String version = listed.get(appId);
        if (version == null)
            return new String[] {"404 Not Found", "text/html", "<html><body>Not found</body></html>"};
        // Unlike the real listing, these facts are made up apart from the version. Updated is
        // always today, Offered By is the app id itself, and the other facts are the same for
        // every app.
        String[][] facts = {{"Updated", LocalDate.now().toString()}, {"Size", "Varies with device"},
                {"Installs", "1,000+"}, {"Requires Android", "5.0 and up"}, {"Content Rating", "Everyone"},
                {"Offered By", appId}, {"Current Version", version}};
        StringBuilder page = new StringBuilder("<html><body><h1>").append(escape(appId)).append("</h1>");
        for (String[] fact : facts)
            page.append("<div class=\"hAyfc\"><div>").append(fact[0]).append("</div><span class=\"htlgb\">")
                    .append(escape(fact[1])).append("</span></div>");
        return new String[] {"200 OK", "text/html", page.append("</body></html>").toString()};
    }

    /** The word's type, translation, example and example translation; a word not listed has none. */
    private static String[] dictionary(String query) {
        StringBuilder page = new StringBuilder("<html><body><h1>").append(escape(query)).append("</h1>");
        // Only words in words.tsv are found, by whole word and ignoring case. Any other word gives
        // a page with just its heading, whereas the real dictionary site knows far more words.
        for (String[] word : words)
            if (word[0].equalsIgnoreCase(query))
                for (int i = 0; i < WORD_TAGS.length; i++)
                    page.append("<span class=\"").append(WORD_TAGS[i]).append("\">").append(escape(word[i + 1])).append("</span>");
        return new String[] {"200 OK", "text/html", page.append("</body></html>").toString()};
    }

    /** Answers a SOAP 1.1 call as an ASMX service does; anything it can't answer is a Fault. */
    private static String[] soap(String soapAction, String body) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelopeBody = (Element) factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)))
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element request = (Element) envelopeBody.getElementsByTagName("*").item(0);
            String method = request.getLocalName();
            if (!TEMPURI.equals(request.getNamespaceURI()) || !(TEMPURI + method).equals(String.valueOf(soapAction).replace("\"", "")))
                throw new IllegalArgumentException("Server did not recognize the value of HTTP Header SOAPAction: " + soapAction);
            // A test hook with no counterpart on the real service. The entry is removed as it is
            // used, so only the next call of that method gets a response without a result.
            if (emptyReplies.remove(method))
                return new String[] {"200 OK", "text/xml", envelope("<" + method + "Response xmlns=\"" + TEMPURI + "\"/>")};
            String result;
            switch (method) {
                case BuildConfig.GET_COUNT_ENGLISH_LESSON:
                    result = String.valueOf(lessons.size());
                    break;
                case BuildConfig.GET_NEW_ENGLISH_LESSON:
                    result = topics(lessons.stream().sorted(BY_ID.reversed()).skip(number(request, "index")));
                    break;
                case BuildConfig.GET_ENGLISH_LESSON_WITH_PAGE:
                    int page = number(request, "page");
                    result = "<isNext>" + (lessons.size() > page * 10) + "</isNext>"
                            + topics(lessons.stream().sorted(BY_ID).skip((page - 1) * 10L));
                    break;
                case BuildConfig.GET_SEARCH_ENGLISH_LESSON:
                    String query = parameter(request, "query").toLowerCase(Locale.ROOT);
                    result = elements(lessons.stream().filter(lesson -> lesson[1].toLowerCase(Locale.ROOT).contains(query)
                            || lesson[3].toLowerCase(Locale.ROOT).contains(query)));
                    break;
                case BuildConfig.GET_SHUFFLE_ENGLISH_LESSON:
                    List<String[]> shuffled = new ArrayList<>(lessons);
                    Collections.shuffle(shuffled);
                    result = topics(shuffled.stream());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown method: " + method);
            }
            return new String[] {"200 OK", "text/xml", envelope("<" + method + "Response xmlns=\"" + TEMPURI + "\"><"
                    + method + "Result>" + result + "</" + method + "Result></" + method + "Response>")};
        } catch (Exception e) {
            return new String[] {"500 Internal Server Error", "text/xml", envelope(
                    "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                            + "</faultstring></soap:Fault>")};
        }
    }

    private static String parameter(Element request, String name) {
        Node value = request.getElementsByTagNameNS(TEMPURI, name).item(0);
        return value == null ? "" : value.getTextContent();
    }

    private static int number(Element request, String name) {
        return Integer.parseInt(parameter(request, name).trim());
    }

    /** At most ten lessons under a topics element. */
    private static String topics(Stream<String[]> lessons) {
        return "<topics>" + elements(lessons.limit(10)) + "</topics>";
    }

    private static String elements(Stream<String[]> lessons) {
        return lessons.map(lesson -> {
            StringBuilder element = new StringBuilder("<Lesson>");
            for (int i = 0; i < LESSON_FIELDS.length; i++)
                element.append('<').append(LESSON_FIELDS[i]).append('>').append(escape(lesson[i])).append("</").append(LESSON_FIELDS[i]).append('>');
            return element.append("</Lesson>").toString();
        }).collect(Collectors.joining());
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + content + "</soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
