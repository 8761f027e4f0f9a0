package vendor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the vendor's servers, which can't be had here: the library lookup service (SOAP 1.1
 * at /AppWebservice/LookupService.asmx) and each library's WebOPAC (/service/userdata.aspx and the
 * settings JSON), one HTTPS server on 127.0.0.1:443 for all their host names. Every answer is
 * computed from the request and the data file stubs/server/data.json.
 */
public final class VendorServer {

    private static final String LOOKUP_NAMESPACE = "http://lookup.vendor.example/";
    private static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The data file's content; tests may change it while the server runs. */
    public static class Data {
        public int latestVersionCode;
        public int oldestAllowedVersionCode;
        public String versionMessage;
        public List<Library> libraries;
    }

    public static class Library {
        public int id;
        public String name;
        public String city;
        public String zip;
        public double latitude;
        public double longitude;
        public String webOpacUrl;
        public JsonObject settings;
        public List<User> users;
    }

    public static class User {
        public String userName;
        public String password;
        public int status;
        public String barcode;
        public String userId;
        public String name;
        public boolean selfCheckout;
    }

    private static VendorServer sRunning;

    public final Data data;
    private final HttpsServer mServer;

    private VendorServer(Data data, HttpsServer server) {
        this.data = data;
        mServer = server;
    }

    /** Starts the server once per JVM with a fresh copy of the data file and returns it. */
    public static synchronized VendorServer start() throws Exception {
        if (sRunning == null) {
            Data data;
            try (Reader reader = Files.newBufferedReader(Paths.get("stubs/server/data.json"), StandardCharsets.UTF_8)) {
                data = new Gson().fromJson(reader, Data.class);
            }
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/trust.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            sRunning = new VendorServer(data, server);
            server.createContext("/", sRunning::handle);
            server.start();
        }
        return sRunning;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Vendor stand-in listening on https://127.0.0.1:443");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("services.vendor.example") && path.equals("/AppWebservice/LookupService.asmx")) {
                handleLookup(exchange);
                return;
            }
            Library library = libraryOfWebOpac(host, path);
            if (library != null && path.endsWith("/service/userdata.aspx")) {
                respond(exchange, 200, "text/xml; charset=utf-8", userData(library, query(exchange.getRequestURI())));
            } else if (library != null && path.endsWith("AppSettings.ashx") && library.settings != null) {
                respond(exchange, 200, "application/json; charset=utf-8", library.settings.toString());
            } else {
                respond(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception ex) {
            respond(exchange, 500, "text/plain", ex.toString());
        }
    }

    // ----------------------------------------------------------------------------- lookup service

    private void handleLookup(HttpExchange exchange) throws IOException {
        Element operation;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = (Element) request.getElementsByTagNameNS(SOAP_NAMESPACE, "Body").item(0);
            operation = firstChildElement(body);
        } catch (Exception ex) {
            respond(exchange, 500, "text/xml; charset=utf-8", fault("Request could not be read: " + ex.getMessage()));
            return;
        }
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        String name = operation == null ? "" : operation.getLocalName();
        if (action == null || !action.replace("\"", "").equals(LOOKUP_NAMESPACE + name)) {
            respond(exchange, 500, "text/xml; charset=utf-8", fault("SOAPAction does not match the operation"));
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (Element child = firstChildElement(operation); child != null; child = nextElement(child)) {
            params.put(child.getLocalName(), child.getTextContent());
        }

        String result;
        try {
            switch (name) {
                case "GetCustomersByLibraryName":
                    result = customers(byName(params.get("libraryName"), Boolean.parseBoolean(params.get("isEqual")),
                            Integer.parseInt(params.get("maxResultCount"))), null);
                    break;
                case "GetClosestCustomers":
                    result = closest(Double.parseDouble(params.get("latitude")), Double.parseDouble(params.get("longitude")),
                            Double.parseDouble(params.get("range")), Integer.parseInt(params.get("maxResultCount")));
                    break;
                case "GetCustomersByWebOpacUrl":
                    result = customers(byWebOpacUrl(params.get("webOpacUrl")), null);
                    break;
                case "GetAllCustomers":
                    result = customers(data.libraries, null);
                    break;
                case "GetLatestVersion":
                    result = latestVersion(Integer.parseInt(params.get("currentBuildVersionCode")));
                    break;
                default:
                    respond(exchange, 500, "text/xml; charset=utf-8", fault("Unknown operation " + name));
                    return;
            }
        } catch (RuntimeException ex) {
            respond(exchange, 500, "text/xml; charset=utf-8", fault("Bad parameters: " + ex));
            return;
        }
        respond(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_NAMESPACE + "\"><soap:Body>"
                + "<" + name + "Response xmlns=\"" + LOOKUP_NAMESPACE + "\"><" + name + "Result>" + result
                + "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>");
    }

    private List<Library> byName(String text, boolean isEqual, int maxResultCount) {
        String wanted = text.trim().toLowerCase(Locale.GERMAN);
        List<Library> found = new ArrayList<>();
        for (Library library : data.libraries) {
            String name = library.name.toLowerCase(Locale.GERMAN);
            String city = library.city.toLowerCase(Locale.GERMAN);
            boolean matches = isEqual ? name.equals(wanted) || city.equals(wanted) : name.contains(wanted) || city.contains(wanted);
            if (matches && found.size() < maxResultCount) {
                found.add(library);
            }
        }
        return found;
    }

    private List<Library> byWebOpacUrl(String webOpacUrl) {
        List<Library> found = new ArrayList<>();
        for (Library library : data.libraries) {
            if (trimUrl(library.webOpacUrl).equalsIgnoreCase(trimUrl(webOpacUrl))) {
                found.add(library);
            }
        }
        return found;
    }

    private String closest(double latitude, double longitude, double range, int maxResultCount) {
        Map<Library, Double> distances = new HashMap<>();
        List<Library> found = new ArrayList<>();
        for (Library library : data.libraries) {
            double distance = distanceKm(latitude, longitude, library.latitude, library.longitude);
            if (distance <= range) {
                distances.put(library, distance);
                found.add(library);
            }
        }
        found.sort(Comparator.comparing(distances::get));
        return customers(found.subList(0, Math.min(maxResultCount, found.size())), distances);
    }

    private String latestVersion(int currentBuildVersionCode) {
        String message = data.versionMessage == null || data.versionMessage.isEmpty()
                ? "<AdditionalMessageForVersion />"
                : "<AdditionalMessageForVersion>" + escape(data.versionMessage) + "</AdditionalMessageForVersion>";
        return "<IsNewVersionAvailable>" + (currentBuildVersionCode < data.latestVersionCode) + "</IsNewVersionAvailable>"
                + "<HasToBlockAppForVersion>" + (currentBuildVersionCode < data.oldestAllowedVersionCode) + "</HasToBlockAppForVersion>"
                + message;
    }

    /** Each customer's fields in the order the app reads them: id, name, city, zip, position, URL, distance. */
    private static String customers(List<Library> libraries, Map<Library, Double> distances) {
        StringBuilder xml = new StringBuilder();
        for (Library library : libraries) {
            double distance = distances == null ? 0 : distances.get(library);
            xml.append("<Customer><Id>").append(library.id).append("</Id>")
                    .append("<Name>").append(escape(library.name)).append("</Name>")
                    .append("<City>").append(escape(library.city)).append("</City>")
                    .append("<ZipCode>").append(escape(library.zip)).append("</ZipCode>")
                    .append("<Latitude>").append(library.latitude).append("</Latitude>")
                    .append("<Longitude>").append(library.longitude).append("</Longitude>")
                    .append("<WebOpacUrl>").append(escape(library.webOpacUrl)).append("</WebOpacUrl>")
                    .append("<Distance>").append(distance).append("</Distance></Customer>");
        }
        return xml.toString();
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String fault(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NAMESPACE + "\"><soap:Body>"
                + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring></soap:Fault></soap:Body></soap:Envelope>";
    }

    // ---------------------------------------------------------------------------------- WebOPACs

    private Library libraryOfWebOpac(String host, String path) {
        for (Library library : data.libraries) {
            URI opac = URI.create(library.webOpacUrl);
            if (opac.getHost().equalsIgnoreCase(host) && path.startsWith(opac.getPath())) {
                return library;
            }
        }
        return null;
    }

    /** status, message, barcode, user id, then name (with getName=1) and the self-checkout flag. */
    private static String userData(Library library, Map<String, String> query) {
        User user = null;
        for (User candidate : library.users) {
            if (candidate.userName.equals(query.get("sno"))) {
                user = candidate;
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><userdata>");
        if (user == null || !user.password.equals(query.get("pwd"))) {
            return xml.append("<status>-1</status><message>Benutzername oder Passwort falsch</message></userdata>").toString();
        }
        if (user.status == -2) {
            return xml.append("<status>-2</status><message>Kontodaten nicht gültig</message></userdata>").toString();
        }
        xml.append("<status>").append(user.status).append("</status><message></message>")
                .append("<barcode>").append(escape(user.barcode)).append("</barcode>")
                .append("<userid>").append(escape(user.userId)).append("</userid>");
        if ("1".equals(query.get("getName"))) {
            xml.append("<name>").append(escape(user.name)).append("</name>");
        }
        return xml.append("<CanB24SelfCheckout>").append(user.selfCheckout ? "True" : "False")
                .append("</CanB24SelfCheckout></userdata>").toString();
    }

    // ----------------------------------------------------------------------------------- helpers

    private static String trimUrl(String url) {
        return url.replace("/mobile", "").replace("/index.aspx", "").replaceAll("/+$", "").replaceFirst("^https?://", "");
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static Element firstChildElement(Node parent) {
        Node child = parent == null ? null : parent.getFirstChild();
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    private static Element nextElement(Node node) {
        Node next = node.getNextSibling();
        while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
