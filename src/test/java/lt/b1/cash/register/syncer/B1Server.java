/*
 * Records each HTTP exchange before calling answer, so a test can still see a request whose reply
 * function throws. A single root context takes every path. Every reply goes out with status 200
 * and a JSON content type, which leaves errors to the code field in the body. The handler runs on
 * the server's threads while tests read requests and swap answer, hence the copy-on-write list and
 * the volatile field.
 */
package lt.b1.cash.register.syncer;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * A loopback HTTP server in place of the B1 API: it records each request and answers with the
 * JSON that the test gives.
 */
final class B1Server implements AutoCloseable {

    /**
     * Holds the URI path without its query, the headers as received, and the body decoded as
     * UTF-8.
     */
    static final class Request {
        final String path;
        final Headers headers;
        final String body;

        Request(String path, Headers headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        /** The HMAC-SHA512 of the signed headers and the body, as B1 checks it. */
        String expectedSignature(String privateKey) throws Exception {
            StringBuilder signed = new StringBuilder();
            // Each lower-cased header name is followed directly by that header's first value, in
            // this fixed order, and the body comes last. A missing header appends the text null.
            for (String name : new String[] {"B1-Api-Key", "B1-Signature-Version", "B1-Time", "B1-Version", "Platform", "Content-Length", "Content-Type"}) {
                signed.append(name.toLowerCase()).append(headers.getFirst(name));
            }
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(privateKey.getBytes(UTF_8), "HmacSHA512"));
            return Hex.encodeHexString(mac.doFinal(signed.append(body).toString().getBytes(UTF_8)));
        }
    }

    final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * The default reply is a successful first page with no records.
     */
    volatile Function<Request, String> answer = request -> "{\"code\":200,\"page\":1,\"pages\":1,\"records\":0,\"data\":[]}";
    private final HttpServer server;

    B1Server() throws IOException {
        // Binding port 0 lets the system choose a free port, which address reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(),
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            requests.add(request);
            byte[] reply = answer.apply(request).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The declared length is the UTF-8 byte count of the reply, which is longer than its
            // character count for non-ASCII text.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Matching on the path suffix makes the check independent of any prefix the client adds before
     * the endpoint.
     */
    List<Request> requestsTo(String path) {
        return requests.stream().filter(request -> request.path.endsWith(path)).toList();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
