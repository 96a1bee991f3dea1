package localkinesis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Kinesis service, which can't be had here: a server on this machine that takes
 * PutRecords and PutRecord in Kinesis' JSON protocol (the client's CBOR is turned off with the
 * system property com.amazonaws.sdk.disableCbor), keeps the data of each record it receives, and
 * answers with a sequence number for each.
 */
public class LocalKinesis {
    private final HttpServer mServer;
    private final List<String> mRecords = Collections.synchronizedList(new ArrayList<String>());
    private long mSequence;

    public LocalKinesis(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public List<String> getRecords() {
        return mRecords;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        int status = 200;
        String answer;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (target.endsWith(".PutRecords")) {
                JSONArray records = request.getJSONArray("Records");
                JSONArray results = new JSONArray();
                for (int i = 0; i < records.length(); i++) {
                    results.put(keep(records.getJSONObject(i)));
                }
                // Every record is kept, so FailedRecordCount is always 0 and a single shard
                // answers; real Kinesis can reject some records of a batch, for example when
                // throttled.
                answer = new JSONObject().put("FailedRecordCount", 0).put("Records", results).toString();
            } else if (target.endsWith(".PutRecord")) {
                answer = keep(request).toString();
            } else {
                status = 400;
                answer = "{\"__type\":\"UnknownOperationException\"}";
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            answer = "{\"__type\":\"SerializationException\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject keep(JSONObject record) throws JSONException {
        mRecords.add(new String(Base64.getDecoder().decode(record.getString("Data")), StandardCharsets.UTF_8));
        return new JSONObject().put("SequenceNumber", String.valueOf(++mSequence)).put("ShardId", "shardId-000000000000");
    }
}
