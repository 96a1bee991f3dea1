package receiptserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Stand-in for the receipt-validation server, which can't be had here. It takes the SDK's request
 * ({receipt, platform, iapBundleId, appBundleId, nonce, ttID}), decodes the receipt (base64 of
 * {"json": the purchase, "signature", "developerPayload"}) and judges it: the purchase must name
 * the product and the app of the request, be in the purchased state, and carry a well-formed
 * purchase token. It answers {verified, error, nonce_alt}, nonce_alt being the hex SHA-256 of
 * "tt-" and the request's nonce. The SDK names the real server's address, so runs and tests reach
 * this one as the JVM's HTTP proxy.
 */
public class ReceiptServer {
    private final HttpServer mServer;

    public ReceiptServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String error = judge(request);
            answer = new JSONObject().put("verified", error == null).put("error", error != null ? error : JSONObject.NULL)
                    .put("nonce_alt", sha256("tt-" + request.getString("nonce"))).toString();
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = "{\"error\":\"malformed request\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Why the receipt is not valid, or null when it is.
     */
    private static String judge(JSONObject request) throws JSONException {
        JSONObject receipt = new JSONObject(new String(Base64.getDecoder().decode(request.getString("receipt")), StandardCharsets.UTF_8));
        JSONObject purchase = new JSONObject(receipt.getString("json"));
        if (!purchase.optString("packageName").equals(request.getString("appBundleId"))) {
            return "receipt is for another app";
        }
        if (!purchase.optString("productId").equals(request.getString("iapBundleId"))) {
            return "receipt is for another product";
        }
        if (purchase.optInt("purchaseState", -1) != 0) {
            return "purchase is not completed";
        }
        if (!purchase.optString("purchaseToken").matches("[A-Za-z0-9._-]{16,}")) {
            return "purchase token is malformed";
        }
        return null;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
