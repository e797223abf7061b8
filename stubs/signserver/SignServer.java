package signserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the signing server that the web app names in its "endpoint", which can't be had:
 * a small HTTP server on loopback holding sign tasks over real documents (files it is given).
 * POST /v2/{service}/signatures {idTask, cert} (or PUT /v1/signatures with the task) takes the
 * signer's certificate and answers the SHA-256 hash of each document with its signature type;
 * PUT /v2/{service}/signatures (or POST /v1/signatures {cert, signature}) takes the signed hashes,
 * verifies each against the certificate and records the result (v2 answers a rejection with 400);
 * DELETE /v2/{service}/signatures/{idTask} (or POST /v1/signatures/error) deletes a task;
 * POST /v2/{service}/unattended and POST /v1/unattended record an unattended hand sign (its
 * positions and image). Hashes and signatures are Base64, signatures and certificates twice, as
 * the app sends them. Any prefix before /v1 or /v2 is ignored.
 * Run: java -cp CLASSPATH signserver.SignServer [port] [file...] (task 1 of service "demo").
 */
public class SignServer {

    public static final int DEFAULT_PORT = 18090;
    public static final String TYPE_SIGN = "SHA256withRSA";

    private static final Pattern ROUTE = Pattern.compile(".*/(v1|v2)(?:/([^/]+))?/(signatures|unattended)(?:/(error|\\d+))?/?");

    private final HttpServer server;
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();

    /** A task and what the server has learnt of it. */
    public static class Task {
        public final int idTask;
        public final String service;
        public final List<String> guids = new ArrayList<>();
        public final List<byte[]> contents = new ArrayList<>();
        /** The signature type asked for each document, TYPE_SIGN unless a test sets another. */
        public final List<String> typeSigns = new ArrayList<>();
        public X509Certificate cert;
        /** Documents whose signature verified against cert. */
        public int verified;
        public boolean signed;
        public boolean rejected;
        public boolean deleted;
        /** Positions of the recorded unattended hand sign, 0 when there is none. */
        public int handSignPositions;
        public byte[] handSignImage;

        Task(int idTask, String service) {
            this.idTask = idTask;
            this.service = service;
        }
    }

    public SignServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Adds a task over the given files. */
    public synchronized Task addTask(String service, int idTask, File... documents) throws IOException {
        Task task = new Task(idTask, service);
        for (File document : documents) {
            task.guids.add(UUID.randomUUID().toString());
            task.contents.add(Files.readAllBytes(document.toPath()));
            task.typeSigns.add(TYPE_SIGN);
        }
        tasks.put(idTask, task);
        return task;
    }

    public synchronized Task getTask(int idTask) {
        return tasks.get(idTask);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        JsonObject answer;
        try {
            Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
            if (!route.matches()) {
                throw new IllegalArgumentException("no such path");
            }
            String method = exchange.getRequestMethod();
            String version = route.group(1);
            String resource = route.group(3);
            String last = route.group(4);
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            synchronized (this) {
                if ("unattended".equals(resource)) {
                    answer = handSign(request);
                } else if ("DELETE".equals(method) && last != null) {
                    answer = delete(Integer.parseInt(last));
                } else if ("error".equals(last)) {
                    answer = delete(request.get("idTask").getAsInt());
                } else if ("v2".equals(version) ? "POST".equals(method) : "PUT".equals(method)) {
                    answer = hashes(request, "v1".equals(version));
                } else {
                    JsonObject signature = "v1".equals(version) ? request.getAsJsonObject("signature") : request;
                    answer = verify(signature, request.get("cert").getAsString());
                    if ("v2".equals(version) && answer.get("result").getAsInt() != 0) {
                        status = HttpURLConnection.HTTP_BAD_REQUEST;
                    }
                }
            }
        } catch (Exception e) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            answer = new JsonObject();
            answer.addProperty("result", -1);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject result(int result, int idTask) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("idTask", idTask);
        return answer;
    }

    /** Takes the certificate and answers the hash of each document; -4 for an unknown task. */
    private JsonObject hashes(JsonObject request, boolean withService) throws Exception {
        int idTask = request.get("idTask").getAsInt();
        Task task = tasks.get(idTask);
        if (task == null || task.deleted) {
            return result(-4, idTask);
        }
        task.cert = parseCertificate(request.get("cert").getAsString());
        JsonArray documents = new JsonArray();
        for (int i = 0; i < task.guids.size(); i++) {
            JsonObject document = new JsonObject();
            document.addProperty("guid", task.guids.get(i));
            document.addProperty("typeSign", task.typeSigns.get(i));
            document.addProperty("signHash", Base64.getEncoder().encodeToString(hash(task, i)));
            documents.add(document);
        }
        JsonObject answer = result(0, idTask);
        if (withService) {
            answer.addProperty("service", task.service);
        }
        answer.add("documents", documents);
        return answer;
    }

    /**
     * Verifies every document's signed hash against the certificate given when the task was
     * opened; -4 for an unknown task, -5 for a certificate out of its validity or a missing,
     * foreign or wrong signature.
     */
    private JsonObject verify(JsonObject signature, String cert) throws Exception {
        int idTask = signature.get("idTask").getAsInt();
        Task task = tasks.get(idTask);
        if (task == null || task.deleted || task.cert == null) {
            return result(-4, idTask);
        }
        Map<String, String> signedHashes = new LinkedHashMap<>();
        for (JsonElement document : signature.getAsJsonArray("documents")) {
            JsonObject entry = document.getAsJsonObject();
            signedHashes.put(entry.get("guid").getAsString(), entry.get("signedHash").getAsString());
        }
        boolean valid = true;
        try {
            task.cert.checkValidity();
        } catch (CertificateException e) {
            valid = false;
        }
        int verified = 0;
        if (valid && parseCertificate(cert).equals(task.cert)) {
            for (int i = 0; i < task.guids.size(); i++) {
                String signedHash = signedHashes.get(task.guids.get(i));
                if (signedHash == null) {
                    continue;
                }
                Signature verifier = Signature.getInstance(TYPE_SIGN);
                verifier.initVerify(task.cert);
                verifier.update(hash(task, i));
                if (verifier.verify(decodeTwice(signedHash))) {
                    verified++;
                }
            }
        }
        task.verified = verified;
        task.signed = verified == task.guids.size();
        task.rejected = !task.signed;
        return result(task.signed ? 0 : -5, idTask);
    }

    private JsonObject delete(int idTask) {
        Task task = tasks.get(idTask);
        if (task == null || task.deleted) {
            return result(-4, idTask);
        }
        task.deleted = true;
        return result(0, idTask);
    }

    /** Records the positions and image of a hand sign; -4 for an unknown task, -6 for no image. */
    private JsonObject handSign(JsonObject request) {
        int idTask = request.get("idTask").getAsInt();
        Task task = tasks.get(idTask);
        if (task == null || task.deleted) {
            return result(-4, idTask);
        }
        JsonObject multiHandSign = request.getAsJsonObject("multiHandSign");
        byte[] image = Base64.getMimeDecoder().decode(multiHandSign.get("image").getAsString());
        int positions = multiHandSign.getAsJsonArray("positions").size();
        if (image.length == 0 || positions == 0) {
            return result(-6, idTask);
        }
        task.handSignImage = image;
        task.handSignPositions = positions;
        return result(0, idTask);
    }

    private static byte[] hash(Task task, int document) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(task.contents.get(document));
    }

    private static byte[] decodeTwice(String value) {
        Base64.Decoder decoder = Base64.getMimeDecoder();
        return decoder.decode(decoder.decode(value));
    }

    private static X509Certificate parseCertificate(String value) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(decodeTwice(value)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        SignServer signServer = new SignServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        List<File> files = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            files.add(new File(args[i]));
        }
        if (!files.isEmpty()) {
            signServer.addTask("demo", 1, files.toArray(new File[0]));
        }
        System.out.println("Signing server stand-in on 127.0.0.1:" + signServer.start());
    }
}
