// Stand-in for Aliyun OSS for local runs and tests, written from this service's own calls
// (OssServiceImpl through aliyun-sdk-oss): put, get, head, delete, bucket check and presigned GETs,
// path-style (/bucket/key), objects kept in a temporary folder. Signatures are not checked.
package com.tormeria.scrm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class OssStub {

    private final String bucket;
    private final Path dir;
    private final Map<String, String> contentTypes = new ConcurrentHashMap<>();
    private HttpServer server;

    public OssStub(String bucket) throws IOException {
        this.bucket = bucket;
        this.dir = Files.createTempDirectory("oss-stub-");
    }

    public OssStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:port, the value for aliyun.oss.endpoint */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** URL prefix that serves the stored objects (aliyun.oss.domain) */
    public String domain() {
        return endpoint() + "/" + bucket;
    }

    public String bucket() {
        return bucket;
    }

    /** Stored bytes of an object, or null */
    public byte[] object(String key) throws IOException {
        Path p = dir.resolve(key);
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).replaceFirst("^/", "");
            String b = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
            String key = path.substring(b.length()).replaceFirst("^/", "");
            String method = ex.getRequestMethod();
            if (!bucket.equals(b)) {
                error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.", method);
            } else if (key.isEmpty()) {
                // bucket-level reads (acl, info, location): the bucket exists
                String q = String.valueOf(ex.getRequestURI().getQuery());
                // In OSS a bucket-level GET with no query lists the objects, and ?location returns
                // the region; here every bucket-level request, whatever its method, gets this ACL
                // document unless its query contains bucketInfo.
                String xml = q.contains("bucketInfo")
                        ? "<BucketInfo><Bucket><Name>" + bucket + "</Name><Location>oss-local</Location><StorageClass>Standard</StorageClass>"
                          + "<Owner><ID>0</ID><DisplayName>0</DisplayName></Owner><AccessControlList><Grant>private</Grant></AccessControlList></Bucket></BucketInfo>"
                        : "<AccessControlPolicy><Owner><ID>0</ID><DisplayName>0</DisplayName></Owner>"
                          + "<AccessControlList><Grant>private</Grant></AccessControlList></AccessControlPolicy>";
                send(ex, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8), method);
            } else {
                Path file = dir.resolve(key).normalize();
                if (!file.startsWith(dir)) {
                    error(ex, 400, "InvalidObjectName", "The object name is invalid.", method);
                } else if ("PUT".equals(method)) {
                    byte[] body = ex.getRequestBody().readAllBytes();
                    Files.createDirectories(file.getParent());
                    Files.write(file, body);
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    contentTypes.put(key, type != null ? type : "application/octet-stream");
                    ex.getResponseHeaders().set("ETag", etag(body));
                    send(ex, 200, null, new byte[0], method);
                } else if ("DELETE".equals(method)) {
                    Files.deleteIfExists(file);
                    contentTypes.remove(key);
                    send(ex, 204, null, null, method);
                } else if (!Files.isRegularFile(file)) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.", method);
                } else {
                    // GET and HEAD, plain, presigned (query ignored) or ?objectMeta
                    byte[] body = Files.readAllBytes(file);
                    ex.getResponseHeaders().set("ETag", etag(body));
                    ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                            .format(ZonedDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneOffset.UTC)));
                    ex.getResponseHeaders().set("x-oss-object-type", "Normal");
                    // A Range header is ignored: the whole object always comes back with 200,
                    // where OSS answers a valid range with 206 and only those bytes.
                    send(ex, 200, contentTypes.getOrDefault(key, "application/octet-stream"), body, method);
                }
            }
        }
    }

    private void error(HttpExchange ex, int status, String code, String message, String method) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>";
        send(ex, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8), method);
    }

    private void send(HttpExchange ex, int status, String type, byte[] body, String method) throws IOException {
        ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (body == null || "HEAD".equals(method)) {
            if (body != null) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            }
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String etag(byte[] body) {
        try {
            return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
