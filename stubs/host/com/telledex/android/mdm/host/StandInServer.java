/*
 * Stand-in for the management server, which is not part of this project. It lets the app's own code
 * run: it answers the requests the app sends (enrolment, jobs, results, generic messages) from a data
 * folder and writes what the app reports into that folder. It checks no request signature.
 *
 * It speaks HTTP/1.1 itself over an SSLServerSocket, because the app compares the job's content type
 * header text exactly ("Content-Type: application/x-protobuf") and the JDK's HttpServer rewrites header
 * names to "Content-type".
 */
package com.telledex.android.mdm.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Data folder layout: activationkey.txt, sender.txt, elmkey.txt, endpoint.json, compliance.json,
 * kiosk.json, scep.json, icons/BUNDLE.png, failure/REQUESTTYPE.json, apks/GUID.apk, jobs/ (handed
 * out in name order, then moved to jobs/done/) and received/ (what the app sent, as NNN-WHAT.json
 * or NNN-WHAT.pb).
 */
public class StandInServer {
    /**
     * The password KeyStoreHelper opens baraClientStore.pfx with.
     */
    private static final String CLIENT_STORE_PASSWORD = "<KEYSTORE_PASSWORD>";
    private static final String PREFIX = "/android-mdm/";
    private static final String GET_CERT = "initCom/getCert/";
    private static final String THUMBPRINT_CHECK = "/SslThumbprintCheck";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String PROTOBUF = "application/x-protobuf";
    private static final Pattern RECEIVED_NAME = Pattern.compile("(\\d+)-(.+)\\.(json|pb)");

    private final File dataFolder;
    private final File receivedFolder;
    private final SSLServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in-server");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
    private final X509Certificate serverCertificate;
    private final byte[] clientStore;
    private int receivedCount;
    private volatile boolean refusingResults;

    public static void main(String[] args) throws Exception {
        StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server listening on https://127.0.0.1:" + server.getPort() + " (certificate thumbprint " + server.getThumbprint() + "), data folder " + server.dataFolder.getAbsolutePath());
        Thread.currentThread().join();
    }

    /**
     * Makes the certificates and starts listening on 127.0.0.1; port 0 takes any free port.
     */
    public static StandInServer start(int port, File dataFolder) throws Exception {
        return new StandInServer(port, dataFolder);
    }

    private StandInServer(int port, File dataFolder) throws Exception {
        this.dataFolder = dataFolder;
        receivedFolder = new File(dataFolder, "received");
        receivedFolder.mkdirs();
        for (File file : listReceived(null)) {
            receivedCount = Math.max(receivedCount, receivedNumber(file));
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair serverKeys = generator.generateKeyPair();
        GeneralNames serverNames = new GeneralNames(new GeneralName[]{new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")});
        serverCertificate = certificate(serverKeys, "CN=localhost", serverNames);
        KeyPair clientKeys = generator.generateKeyPair();
        X509Certificate clientCertificate = certificate(clientKeys, "CN=Stand-in client", null);

        char[] password = CLIENT_STORE_PASSWORD.toCharArray();
        KeyStore clientKeyStore = KeyStore.getInstance("PKCS12");
        clientKeyStore.load(null, null);
        clientKeyStore.setKeyEntry("client", clientKeys.getPrivate(), password, new Certificate[]{clientCertificate});
        ByteArrayOutputStream pfx = new ByteArrayOutputStream();
        clientKeyStore.store(pfx, password);
        clientStore = pfx.toByteArray();

        KeyStore serverKeyStore = KeyStore.getInstance("PKCS12");
        serverKeyStore.load(null, null);
        serverKeyStore.setKeyEntry("server", serverKeys.getPrivate(), password, new Certificate[]{serverCertificate});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(serverKeyStore, password);

        // A client that presents a certificate must present the one handed out at enrolment.
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("client", clientCertificate);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket.setWantClientAuth(true);

        executor.execute(this::acceptConnections);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Lowercase hex SHA-1 of the server certificate, as the app's thumbprint check computes it.
     */
    public String getThumbprint() {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(serverCertificate.getEncoded())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (connections) {
            for (Socket socket : connections) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        executor.shutdownNow();
    }

    /**
     * While set, the server answers the app's results (transferExecutionStates, universal/jobresult)
     * with 503 and keeps nothing of them, as a server that cannot take results for a while.
     */
    public void refuseResults(boolean refuse) {
        refusingResults = refuse;
    }

    /**
     * What the app sent to one endpoint or generic request type (e.g. "transferExecutionStates",
     * "ReportState"), oldest first. Protobuf bodies are read as ISO-8859-1, one char per byte.
     * Synchronized with store, so a file being written is not read half empty.
     */
    public synchronized List<String> received(String what) throws IOException {
        List<String> contents = new ArrayList<>();
        for (File file : listReceived(what)) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            contents.add(new String(bytes, file.getName().endsWith(".pb") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
        }
        return contents;
    }

    private List<File> listReceived(String what) {
        List<File> files = new ArrayList<>();
        File[] all = receivedFolder.listFiles();
        for (File file : all == null ? new File[0] : all) {
            Matcher matcher = RECEIVED_NAME.matcher(file.getName());
            if (matcher.matches() && (what == null || matcher.group(2).equals(what))) {
                files.add(file);
            }
        }
        files.sort(Comparator.comparingInt(StandInServer::receivedNumber));
        return files;
    }

    private static int receivedNumber(File file) {
        Matcher matcher = RECEIVED_NAME.matcher(file.getName());
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    private synchronized void store(String what, String extension, byte[] body) throws IOException {
        receivedCount++;
        Files.write(new File(receivedFolder, String.format(Locale.US, "%03d-%s.%s", receivedCount, what, extension)).toPath(), body);
    }

    static X509Certificate certificate(KeyPair keys, String name, GeneralNames alternativeNames) throws Exception {
        X500Name subject = new X500Name(name);
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365L * 86400000L), subject, keys.getPublic());
        if (alternativeNames != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, alternativeNames);
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                executor.execute(() -> serve(socket));
            } catch (Exception e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("accept failed: " + e);
                }
            }
        }
    }

    /**
     * Answers requests on one connection until the client closes it.
     */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String requestLine;
            while ((requestLine = readLine(in)) != null && !requestLine.isEmpty()) {
                String[] parts = requestLine.split(" ");
                Map<String, String> headers = new HashMap<>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    // A header line without a colon makes substring throw here, and only
                    // IOException is caught below, so the connection just closes with no reply,
                    // where an HTTP server answers 400.
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
                }
                if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                // A body sent with Transfer-Encoding: chunked and no Content-Length is read here
                // as empty, and its chunk lines are then read as the next request line, unlike an
                // HTTP/1.1 server, which must decode chunked requests.
                byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
                for (int read = 0; read < body.length; ) {
                    int count = in.read(body, read, body.length - read);
                    if (count < 0) {
                        throw new IOException("request body ended early");
                    }
                    read += count;
                }
                String path = parts[1].contains("?") ? parts[1].substring(0, parts[1].indexOf('?')) : parts[1];

                Response response;
                try {
                    response = handle(path, body);
                } catch (Exception e) {
                    response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
                System.out.println(parts[0] + " " + path + " -> " + response.status + " (" + response.body.length + " bytes)");

                // No Date header is written, which an HTTP origin server with a clock sends on its
                // responses.
                String head = "HTTP/1.1 " + response.status + " " + reason(response.status) + "\r\n"
                        + "Content-Type: " + response.contentType + "\r\n"
                        + "Content-Length: " + response.body.length + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(response.body);
                out.flush();
                // Only an explicit Connection: close ends the loop, so an HTTP/1.0 request without
                // keep-alive still leaves the connection open here, unlike an HTTP/1.1 server,
                // which closes it after that reply.
                if ("close".equalsIgnoreCase(headers.get("connection"))) {
                    break;
                }
            }
        } catch (SSLException e) {
            System.out.println("TLS connection failed: " + e.getMessage());
        } catch (IOException ignored) {
        } finally {
            connections.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    private static String reason(int status) {
        switch (status) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 503:
                return "Service Unavailable";
            default:
                return "Internal Server Error";
        }
    }

    private Response handle(String path, byte[] body) throws Exception {
        if (path.equals("/generic/message")) {
            return genericMessage(body);
        }
        if (!path.startsWith(PREFIX)) {
            return new Response(404, "text/plain", new byte[0]);
        }
        String name = path.substring(PREFIX.length());
        if (refusingResults && (name.equals("transferExecutionStates") || name.equals("universal/jobresult"))) {
            return text(503, "results cannot be taken now");
        }
        if (name.startsWith(GET_CERT)) {
            return getCert(name.substring(GET_CERT.length()));
        }
        switch (name) {
            case "enroll/getSender":
                String sender = readText("sender.txt");
                return text(200, sender != null ? sender : "standin-sender");
            case "enroll/setRegistrationID":
                store("setRegistrationID", "json", body);
                return text(200, "");
            case "enroll/changeManagedState":
                store("changeManagedState", "json", body);
                return text(200, "");
            case "isDeviceManagedByServer":
                // Managed once the last state the app reported is 3 (EndpointManagementState.Managed).
                List<String> states = received("changeManagedState");
                boolean managed = !states.isEmpty() && states.get(states.size() - 1).trim().equals("3");
                return text(managed ? 200 : 400, "");
            case "getJob":
                return nextJob();
            case "transferExecutionStates":
                store("transferExecutionStates", "json", body);
                return text(200, "");
            case "universal/jobresult":
                store("jobresult", "pb", body);
                return text(200, "");
            case "store/":
                String guid = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), String.class);
                File apk = new File(dataFolder, "apks/" + guid + ".apk");
                if (guid == null || !apk.isFile()) {
                    return text(404, "");
                }
                return new Response(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            case "getELMKey":
                String elmKey = readText("elmkey.txt");
                return elmKey != null ? text(200, elmKey) : text(404, "");
            default:
                return text(404, "");
        }
    }

    private Response getCert(String key) throws IOException {
        if (key.endsWith(THUMBPRINT_CHECK)) {
            key = key.substring(0, key.length() - THUMBPRINT_CHECK.length());
        }
        String activationKey = readText("activationkey.txt");
        if (activationKey != null && !activationKey.equals(URLDecoder.decode(key, "UTF-8"))) {
            return text(403, "unknown activation key");
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(zip)) {
            zipOut.putNextEntry(new ZipEntry("serverCert.cer"));
            zipOut.write(serverCertificate.getEncoded());
            zipOut.putNextEntry(new ZipEntry("baraClientStore.pfx"));
            zipOut.write(clientStore);
            zipOut.putNextEntry(new ZipEntry("serverAddress.txt"));
            zipOut.write(("127.0.0.1:" + getPort()).getBytes(StandardCharsets.UTF_8));
            zipOut.closeEntry();
        } catch (Exception e) {
            throw new IOException(e);
        }
        return new Response(200, "application/zip", zip.toByteArray());
    }

    /**
     * Hands out the first job file of jobs/ in name order and moves it to jobs/done/. An empty body
     * is the app's "no job".
     */
    private synchronized Response nextJob() throws IOException {
        File[] jobs = new File(dataFolder, "jobs").listFiles(file -> file.isFile() && (file.getName().endsWith(".json") || file.getName().endsWith(".pb")));
        if (jobs == null || jobs.length == 0) {
            return new Response(200, JSON, new byte[0]);
        }
        Arrays.sort(jobs);
        File done = new File(jobs[0].getParentFile(), "done");
        done.mkdirs();
        byte[] job = Files.readAllBytes(jobs[0].toPath());
        Files.move(jobs[0].toPath(), new File(done, jobs[0].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new Response(200, jobs[0].getName().endsWith(".pb") ? PROTOBUF : JSON, job);
    }

    private Response genericMessage(byte[] body) throws IOException {
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String requestType = request.get("RequestType").getAsString();
        JsonObject requestData = request.has("Data") ? request.getAsJsonObject("Data") : new JsonObject();
        String status = "Success";
        JsonObject data = new JsonObject();
        switch (requestType) {
            case "ReportState":
            case "RunJob":
                store(requestType, "json", body);
                break;
            case "GetState":
                JsonElement endpoint = readJson("endpoint.json");
                if (endpoint != null) {
                    data = endpoint.getAsJsonObject();
                } else {
                    data.addProperty("Name", "");
                    data.addProperty("User", "");
                }
                break;
            case "GetComplianceState":
                JsonElement compliance = readJson("compliance.json");
                if (compliance != null) {
                    data = compliance.getAsJsonObject();
                } else {
                    data.addProperty("ComplianceState", "Unknown");
                    data.add("IncidentInformation", new JsonArray());
                }
                break;
            case "GetKioskList":
                JsonElement kiosk = readJson("kiosk.json");
                data.add("KioskList", kiosk != null ? kiosk : new JsonArray());
                break;
            case "GetAppIcon":
                File icon = new File(dataFolder, "icons/" + requestData.get("BundleIdentifier").getAsString() + ".png");
                if (icon.isFile()) {
                    data.addProperty("AppIcon", Base64.getEncoder().encodeToString(Files.readAllBytes(icon.toPath())));
                } else {
                    status = "Failure";
                }
                break;
            case "GetSCEPCertificate":
                store(requestType, "json", body);
                JsonElement scep = readJson("scep.json");
                if (scep != null) {
                    data.add("SCEPResponse", scep);
                } else {
                    status = "Failure";
                }
                break;
            default:
                return text(400, "unknown request type");
        }
        JsonElement refusal = readJson("failure/" + requestType + ".json");
        if (refusal != null) {
            status = "Failure";
            data = refusal.getAsJsonObject();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject reply = new JsonObject();
        reply.addProperty("Status", status);
        reply.addProperty("RequestType", requestType);
        reply.addProperty("RequestId", UUID.randomUUID().toString());
        reply.addProperty("Version", 1);
        reply.addProperty("Timestamp", format.format(new Date()));
        reply.add("Data", data);
        return new Response(200, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The trimmed content of a text file in the data folder, or null if there is none.
     */
    private String readText(String name) throws IOException {
        File file = new File(dataFolder, name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
    }

    private JsonElement readJson(String name) throws IOException {
        String text = readText(name);
        return text != null ? JsonParser.parseString(text) : null;
    }

    private static Response text(int status, String text) {
        return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }
}
