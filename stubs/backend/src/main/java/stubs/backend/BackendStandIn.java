// Stand-in for the program's backend, its file servers, its update server and the dealer's repository
// server (HTTP and UDP discovery), for runs and tests on machines that can't reach the real ones.
// It serves what the program calls, computing each answer from the request and its made-up data.
package stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.maven.artifact.versioning.ComparableVersion;

public class BackendStandIn {

    static final String REPOSITORY_PATH = "/r2d2-webapp/rlink2_downloads";

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, String> options;
    private final Path data;
    private final JsonNode model;
    private final String host;
    private final int port;
    private final int repositoryPort;
    /** Signed URL tokens and the time they expire at. */
    private final Map<String, Long> signedTokens = new ConcurrentHashMap<>();
    private final Map<String, String> checksums = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final List<AutoCloseable> running = new ArrayList<>();

    public BackendStandIn(Map<String, String> options) throws IOException {
        this.options = options;
        this.data = Paths.get(option("data", "standin-data"));
        this.host = option("host", "127.0.0.1");
        this.port = Integer.parseInt(option("port", "8180"));
        this.repositoryPort = Integer.parseInt(option("repository-port", "8190"));
        Files.createDirectories(data);
        Path modelFile = data.resolve("standin-data.json");
        if (!Files.exists(modelFile)) {
            try (InputStream in = BackendStandIn.class.getResourceAsStream("/standin-data.json")) {
                Files.copy(in, modelFile);
            }
        }
        this.model = mapper.readTree(modelFile.toFile());
        prepareData();
    }

    private String option(String name, String defaultValue) {
        return options.getOrDefault(name, defaultValue);
    }

    /**
     * Options: --data DIR, --host, --port (backend, files, updates), --repository-port,
     * --repository-bind (address the repository listens on), --discovery-port, --discovery-message, --discovery-answer, --backend-user, --backend-password,
     * --files-user, --files-password, --signed-seconds (lifetime of a signed URL),
     * --rate-kbps (0: no limit).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        BackendStandIn standIn = new BackendStandIn(options);
        standIn.start();
        System.out.println("Backend stand-in on http://" + standIn.host + ":" + standIn.port + "/, repository on http://"
                + standIn.host + ":" + standIn.repositoryPort + REPOSITORY_PATH + ", data in " + standIn.data.toAbsolutePath());
    }

    // ------------------------------------------------------------------ data

    /** Writes each package's files (made-up bytes), the translation files and the folders. */
    private void prepareData() throws IOException {
        Files.createDirectories(data.resolve("updates"));
        Files.createDirectories(data.resolve("logs"));
        Files.createDirectories(data.resolve("crashes"));
        Path translations = Files.createDirectories(data.resolve("translations"));
        model.path("translations").fields().forEachRemaining(entry -> {
            Path file = translations.resolve(entry.getKey() + ".json");
            if (!Files.exists(file)) {
                try {
                    mapper.writeValue(file.toFile(), entry.getValue());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        for (JsonNode pack : model.path("packages")) {
            for (JsonNode file : pack.path("files")) {
                Path path = packageFile(pack.path("binId").asText(), file.path("name").asText());
                long size = file.path("size").asLong();
                if (!Files.exists(path) || Files.size(path) != size) {
                    Files.createDirectories(path.getParent());
                    writeMadeUpBytes(path, pack.path("binId").asText() + "/" + file.path("name").asText(), size);
                }
                checksums.put(path.toString(), sha256(path));
            }
        }
    }

    private Path packageFile(String binId, String name) {
        return data.resolve("files").resolve(binId).resolve(name);
    }

    private static void writeMadeUpBytes(Path path, String seed, long size) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] block = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
            long written = 0;
            while (written < size) {
                block = digest.digest(block);
                int n = (int) Math.min(block.length, size - written);
                out.write(block, 0, n);
                written += n;
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Optional<JsonNode> vehicle(String svin) {
        for (JsonNode vehicle : model.path("vehicles")) {
            if (vehicle.path("svin").asText().equals(svin)) {
                return Optional.of(vehicle);
            }
        }
        return Optional.empty();
    }

    private Optional<JsonNode> packageByBinId(String binId) {
        for (JsonNode pack : model.path("packages")) {
            if (pack.path("binId").asText().equals(binId)) {
                return Optional.of(pack);
            }
        }
        return Optional.empty();
    }

    /** The repository holds the dealer packages and the system update. */
    private static boolean inRepository(JsonNode pack) {
        return pack.path("dealer").asBoolean() || pack.path("appId").isNull();
    }

    // ------------------------------------------------------------------ servers

    public void start() throws IOException {
        HttpServer backend = HttpServer.create(new InetSocketAddress(host, port), 50);
        backend.createContext("/", this::backend);
        backend.setExecutor(Executors.newCachedThreadPool());
        backend.start();
        running.add(() -> backend.stop(0));

        HttpServer repository = HttpServer.create(new InetSocketAddress(option("repository-bind", host), repositoryPort), 50);
        repository.createContext("/", this::repository);
        repository.setExecutor(Executors.newCachedThreadPool());
        repository.start();
        running.add(() -> repository.stop(0));

        if (!"0".equals(option("discovery-port", "9876"))) {
            DatagramSocket socket = new DatagramSocket(Integer.parseInt(option("discovery-port", "9876")));
            Thread discovery = new Thread(() -> discovery(socket), "discovery");
            discovery.setDaemon(true);
            discovery.start();
            running.add(socket::close);
        }
    }

    public void stop() throws Exception {
        for (AutoCloseable closeable : running) {
            closeable.close();
        }
    }

    public Path dataFolder() {
        return data;
    }

    /** Answers the discovery message with the answer prefix, the address and the repository port. */
    private void discovery(DatagramSocket socket) {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
                if (message.equals(option("discovery-message", "DEALER_REPOSITORY_DISCOVERY"))) {
                    String answer = option("discovery-answer", "DEALER_REPOSITORY_HERE") + "/"
                            + addressFacing(packet.getAddress()) + "/" + repositoryPort;
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(bytes, bytes.length, packet.getAddress(), packet.getPort()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("discovery: " + e);
                }
            }
        }
    }

    /** This machine's address in the sender's subnet, else the configured host. */
    private String addressFacing(InetAddress sender) throws IOException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                if (address.getAddress().getAddress().length == sender.getAddress().length
                        && sameSubnet(address.getAddress().getAddress(), sender.getAddress(), address.getNetworkPrefixLength())) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        return host;
    }

    private static boolean sameSubnet(byte[] a, byte[] b, int prefix) {
        for (int bit = 0; bit < prefix; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((a[bit / 8] & mask) != (b[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ backend

    private void backend(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange);
            Matcher m;
            if (path.startsWith("/signed/")) {
                signed(exchange, path);
            } else if ((m = Pattern.compile("/files/([^/]+)/([^/]+)").matcher(path)).matches()) {
                files(exchange, m.group(1), m.group(2));
            } else if ((m = Pattern.compile("/icons/([^/]+)\\.png").matcher(path)).matches()) {
                icon(exchange, m.group(1));
            } else if ((m = Pattern.compile("/updates/([^/]+)").matcher(path)).matches()) {
                Path jar = data.resolve("updates").resolve(m.group(1)).normalize();
                if (!jar.startsWith(data.resolve("updates")) || !Files.isRegularFile(jar)) {
                    send(exchange, 404, "text/plain", "no such update".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/java-archive", Files.readAllBytes(jar));
                }
            } else if (path.endsWith("/crashfx/upload") && method.equals("POST")) {
                // the crash reporter sends no credentials
                Files.write(data.resolve("crashes").resolve("crash-" + System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".txt"),
                        exchange.getRequestBody().readAllBytes());
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (!backendAuthorized(exchange)) {
                send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/test")) {
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if ((m = Pattern.compile(".*/translations/([^/]+)").matcher(path)).matches()) {
                Path file = data.resolve("translations").resolve(m.group(1) + ".json").normalize();
                if (file.startsWith(data.resolve("translations")) && Files.isRegularFile(file)) {
                    send(exchange, 200, "application/json", Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "no translations".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.endsWith("/updates")) {
                lastVersion(exchange);
            } else if (path.equals("/synchro/authenticate") && method.equals("POST")) {
                authenticate(exchange);
            } else if ((path.equals("/downloads/v2/find") || path.equals("/downloads/find")) && method.equals("POST")) {
                find(exchange);
            } else if (path.equals("/downloads/verify")) {
                verify(exchange, query.get("svin"));
            } else if (path.equals("/customerlogs/upload") && method.equals("POST")) {
                uploadLogs(exchange);
            } else if (path.equals("/stats/add") && method.equals("POST")) {
                String line = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' ') + "\n";
                Files.write(data.resolve("stats.log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", ("unknown " + method + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean backendAuthorized(HttpExchange exchange) {
        return basic(option("backend-user", "toolbox"), option("backend-password", "toolbox-secret"))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** The newest jar of the updates folder, by Maven version order. */
    private void lastVersion(HttpExchange exchange) throws IOException {
        Optional<Path> newest;
        try (Stream<Path> jars = Files.list(data.resolve("updates"))) {
            newest = jars.filter(p -> p.getFileName().toString().endsWith(".jar"))
                    .max(Comparator.comparing(p -> new ComparableVersion(p.getFileName().toString())));
        }
        if (!newest.isPresent()) {
            send(exchange, 404, "text/plain", "no update".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ObjectNode body = mapper.createObjectNode();
        body.put("fileName", newest.get().getFileName().toString());
        body.put("size", Files.size(newest.get()));
        body.put("checksum", sha256(newest.get()));
        json(exchange, 200, body);
    }

    /** The synchropoint is the stand-in's own format: properties naming the vehicle's svin. */
    private void authenticate(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = multipart(exchange);
        Part synchropoint = parts.get("synchroContentFile");
        if (synchropoint == null) {
            send(exchange, 400, "text/plain", "missing synchroContentFile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Properties properties = new Properties();
        properties.load(new java.io.StringReader(new String(synchropoint.body, StandardCharsets.UTF_8)));
        Optional<JsonNode> vehicle = vehicle(properties.getProperty("svin", ""));
        if (!vehicle.isPresent()) {
            send(exchange, 403, "text/plain", "unknown synchropoint".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ObjectNode vehicleDTO = vehicle.get().deepCopy();
        vehicleDTO.remove("maps");
        ObjectNode body = mapper.createObjectNode();
        body.set("vehicleDTO", vehicleDTO);
        json(exchange, 200, body);
    }

    /** The packages of the vehicles asked for, in the asked language (English when missing). */
    private void find(HttpExchange exchange) throws IOException {
        JsonNode request = mapper.readTree(exchange.getRequestBody());
        String language = request.path("locale").asText("en").split("[_-]")[0];
        List<String> svins = new ArrayList<>();
        request.path("vehicleList").forEach(v -> svins.add(v.path("svin").asText()));
        ArrayNode folders = mapper.createArrayNode();
        for (JsonNode pack : model.path("packages")) {
            List<String> packSvins = new ArrayList<>();
            pack.path("vehicles").forEach(v -> {
                if (svins.contains(v.asText())) {
                    packSvins.add(v.asText());
                }
            });
            if (packSvins.isEmpty()) {
                continue;
            }
            String binId = pack.path("binId").asText();
            ObjectNode folder = folders.addObject();
            folder.set("appId", pack.path("appId"));
            folder.put("binId", binId);
            JsonNode names = pack.path("names");
            if (names.isObject()) {
                folder.put("name", names.path(language).asText(names.path("en").asText()));
            } else {
                folder.putNull("name");
            }
            folder.put("iconUrl", "http://" + host + ":" + port + "/icons/" + binId + ".png");
            folder.put("isDealer", pack.path("dealer").asBoolean());
            ArrayNode files = folder.putArray("listFileToDownload");
            for (JsonNode file : pack.path("files")) {
                String name = file.path("name").asText();
                ObjectNode fileDTO = files.addObject();
                fileDTO.put("name", name);
                fileDTO.put("url", "http://" + option("files-user", "files") + ":" + option("files-password", "files-secret") + "@" + host
                        + ":" + port + "/files/" + binId + "/" + name);
                fileDTO.put("size", file.path("size").asLong());
                fileDTO.put("checksum", checksums.get(packageFile(binId, name).toString()));
                fileDTO.put("licence", file.path("licence").asBoolean(false));
                ArrayNode svinList = fileDTO.putArray("svinList");
                packSvins.forEach(svinList::add);
            }
        }
        ObjectNode body = mapper.createObjectNode();
        body.putObject("downloadDTO").set("listFolder", folders);
        json(exchange, 200, body);
    }

    private void verify(HttpExchange exchange, String svin) throws IOException {
        Optional<JsonNode> vehicle = vehicle(svin == null ? "" : svin);
        if (!vehicle.isPresent()) {
            send(exchange, 404, "text/plain", "unknown vehicle".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ObjectNode body = mapper.createObjectNode();
        body.putObject("verifyUpdateDTO").set("maps", vehicle.get().path("maps"));
        json(exchange, 200, body);
    }

    private void uploadLogs(HttpExchange exchange) throws IOException {
        Map<String, Part> parts = multipart(exchange);
        Part file = parts.get("logContentFile");
        if (file == null || !parts.containsKey("fileId")) {
            send(exchange, 400, "text/plain", "missing part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] archive = file.body;
        if (file.contentType != null && file.contentType.startsWith("multipart/")) {
            // the archive is wrapped in a multipart of its own
            archive = parseMultipart(file.contentType, archive).values().iterator().next().body;
        }
        String fileId = new String(parts.get("fileId").body, StandardCharsets.UTF_8).replaceAll("[^A-Za-z0-9_.-]", "_");
        Path saved = data.resolve("logs").resolve(fileId + "-" + System.currentTimeMillis() + ".7z");
        Files.write(saved, archive);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("fileId", fileId);
        body.put("sVin", parts.containsKey("sVin") ? new String(parts.get("sVin").body, StandardCharsets.UTF_8) : "");
        body.put("size", archive.length);
        json(exchange, 200, mapper.valueToTree(body));
    }

    private void icon(HttpExchange exchange, String binId) throws IOException {
        if (!packageByBinId(binId).isPresent()) {
            send(exchange, 404, "text/plain", "no icon".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Color.HSBtoRGB((Math.abs(binId.hashCode()) % 360) / 360f, 0.6f, 0.8f)));
        graphics.fillRect(0, 0, 50, 50);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    // ------------------------------------------------------------------ file servers

    /** The file server: Basic auth of the URL's credentials, then a redirect to a signed URL. */
    private void files(HttpExchange exchange, String binId, String name) throws IOException {
        if (!basic(option("files-user", "files"), option("files-password", "files-secret"))
                .equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!Files.isRegularFile(packageFile(binId, name))) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String token = UUID.randomUUID().toString();
        signedTokens.put(token, System.currentTimeMillis() + 1000L * Long.parseLong(option("signed-seconds", "60")));
        exchange.getResponseHeaders().add("Location", "http://" + host + ":" + port + "/signed/" + token + "/" + binId + "/" + name);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** A signed URL serves without auth until it expires, then answers 403. */
    private void signed(HttpExchange exchange, String path) throws IOException {
        Matcher m = Pattern.compile("/signed/([^/]+)/([^/]+)/([^/]+)").matcher(path);
        Long expiry = m.matches() ? signedTokens.get(m.group(1)) : null;
        if (expiry == null || System.currentTimeMillis() > expiry) {
            send(exchange, 403, "text/plain", "expired".getBytes(StandardCharsets.UTF_8));
            return;
        }
        serveFile(exchange, packageFile(m.group(2), m.group(3)));
    }

    private void repository(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals(REPOSITORY_PATH + "/catalog.xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog>\n");
            for (JsonNode pack : model.path("packages")) {
                if (inRepository(pack)) {
                    xml.append("  <package binId=\"").append(pack.path("binId").asText()).append("\"/>\n");
                }
            }
            send(exchange, 200, "application/xml", xml.append("</catalog>\n").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Matcher m = Pattern.compile(Pattern.quote(REPOSITORY_PATH) + "/([^/]+)/([^/]+)").matcher(path);
        if (m.matches() && packageByBinId(m.group(1)).filter(BackendStandIn::inRepository).isPresent()) {
            serveFile(exchange, packageFile(m.group(1), m.group(2)));
        } else {
            send(exchange, 404, "text/plain", "not in the repository".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** GET or HEAD, whole or one "bytes=a-b" range (206). */
    private void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long size = Files.size(file);
        long start = 0;
        long end = size - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m != null && m.matches()) {
            start = m.group(1).isEmpty() ? Math.max(0, size - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
            if (!m.group(1).isEmpty() && !m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + size);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(status, length);
        long rate = 1024L * Long.parseLong(option("rate-kbps", "0"));
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16384];
            long left = length;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                out.write(buffer, 0, n);
                left -= n;
                if (rate > 0) {
                    Thread.sleep(1000L * n / rate);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client closed the connection, as a paused download does
        }
    }

    // ------------------------------------------------------------------ HTTP helpers

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private void json(HttpExchange exchange, int status, JsonNode body) throws IOException {
        send(exchange, status, "application/json", mapper.writeValueAsBytes(body));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static final class Part {
        String contentType;
        byte[] body;
    }

    private static Map<String, Part> multipart(HttpExchange exchange) throws IOException {
        return parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
    }

    /** Parts of a multipart body, by their form-data name. */
    static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundaryMatcher.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + boundaryMatcher.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int headersStart = position + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0 || headersStart > body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            Part part = new Part();
            int contentEnd = next - 2;
            part.body = java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, contentEnd));
            String name = null;
            for (String header : headers.split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher nameMatcher = Pattern.compile("name=\"([^\"]*)\"").matcher(header);
                    if (nameMatcher.find()) {
                        name = nameMatcher.group(1);
                    }
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            parts.put(name == null ? String.valueOf(parts.size()) : name, part);
            position = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
