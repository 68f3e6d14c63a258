// Stand-in for the app's server, which can't be had: answers every POST from a JSON data file (path -> data),
// keeps every request for GET /requests, stores multipart uploads, and runs a minimal websocket endpoint
// (a second port) that sends the data file's "ws" messages to each connection and keeps the text messages
// it receives as requests to "ws:message".
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStub {

    public static class Request {
        public final String path;
        public final String auth;
        public final String body;

        public Request(String path, String auth, String body) {
            this.path = path;
            this.auth = auth;
            this.body = body;
        }
    }

    private final JSONObject data;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private final ServerSocket ws;
    private final Path uploads;

    private BackendStub(String dataJson, int port) throws IOException {
        data = JSON.parseObject(dataJson);
        uploads = Files.createTempDirectory("backend-stub-uploads");
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        ws = new ServerSocket(0, 50, local);
        pool.execute(this::acceptLoop);
    }

    public static BackendStub start(String dataJson) {
        try {
            return new BackendStub(dataJson, 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + ws.getLocalPort();
    }

    public void useAsServer() {
        System.setProperty("app.server", httpUrl());
        System.setProperty("app.server.ws", wsUrl());
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void put(String path, Object value) {
        synchronized (data) {
            data.put(path, value instanceof String ? JSON.parse((String) value) : value);
        }
    }

    public void stop() {
        http.stop(0);
        try {
            ws.close();
            for (Socket s : sockets) {
                s.close();
            }
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    public void send(String text) {
        for (Socket s : sockets) {
            try {
                writeFrame(s, 0x1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                sockets.remove(s);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] raw = ex.getRequestBody().readAllBytes();
        String answer;
        if (ex.getRequestMethod().equals("GET") && path.equals("/requests")) {
            answer = JSON.toJSONString(requests, SerializerFeature.WriteMapNullValue);
        } else {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JSONObject result = new JSONObject(true);
            result.put("code", 200);
            result.put("msg", "ok");
            if (type != null && type.startsWith("multipart/form-data")) {
                requests.add(new Request(path, auth, "multipart"));
                result.put("data", "/uploads/" + saveUpload(raw, type.substring(type.indexOf("boundary=") + 9)));
            } else {
                String body = new String(raw, StandardCharsets.UTF_8);
                requests.add(new Request(path, auth, body));
                Object value;
                boolean present;
                synchronized (data) {
                    present = data.containsKey(path);
                    value = data.get(path);
                }
                if (value instanceof JSONObject && ((JSONObject) value).containsKey("code")) {
                    result = (JSONObject) value;
                } else if (present) {
                    result.put("data", value instanceof JSONArray ? page((JSONArray) value, body) : value);
                }
            }
            answer = result.toJSONString();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // The slice of list for the body's page (from 1) and limit (-1: all); the whole list without both.
    private static JSONArray page(JSONArray list, String body) {
        JSONObject req;
        try {
            req = JSON.parseObject(body);
        } catch (RuntimeException e) {
            return list;
        }
        if (req == null || !req.containsKey("page") || !req.containsKey("limit") || req.getIntValue("limit") == -1) {
            return list;
        }
        int limit = req.getIntValue("limit");
        int from = Math.max(0, (req.getIntValue("page") - 1) * limit);
        int to = Math.min(list.size(), from + limit);
        return from >= to ? new JSONArray() : new JSONArray(new ArrayList<>(list.subList(from, to)));
    }

    // Stores the first file part of a multipart body and returns its file name.
    private String saveUpload(byte[] raw, String boundary) throws IOException {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("filename=\"");
        String name = at < 0 ? "upload" : text.substring(at + 10, text.indexOf('"', at + 10));
        name = Paths.get(name).getFileName().toString();
        int start = text.indexOf("\r\n\r\n", Math.max(at, 0)) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        Files.write(uploads.resolve(name), Arrays.copyOfRange(raw, start, end));
        return name;
    }

    private void acceptLoop() {
        while (!ws.isClosed()) {
            try {
                Socket s = ws.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    throw new IOException("closed before the handshake");
                }
                head.append((char) b);
            }
            String[] lines = head.toString().split("\r\n");
            String key = null;
            String auth = null;
            for (String line : lines) {
                String lower = line.toLowerCase();
                if (lower.startsWith("sec-websocket-key:")) {
                    key = line.substring(18).trim();
                } else if (lower.startsWith("authorization:")) {
                    auth = line.substring(14).trim();
                }
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            requests.add(new Request("ws:" + lines[0].split(" ")[1], auth, ""));
            s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            JSONArray messages;
            synchronized (data) {
                messages = data.containsKey("ws") ? data.getJSONArray("ws") : new JSONArray();
            }
            synchronized (s) {
                sockets.add(s);
                for (Object m : messages) {
                    writeFrame(s, 0x1, (m instanceof String ? (String) m : JSON.toJSONString(m)).getBytes(StandardCharsets.UTF_8));
                }
            }
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    break;
                }
                long len = b1 & 0x7f;
                if (len >= 126) {
                    len = new BigInteger(1, in.readNBytes(len == 126 ? 2 : 8)).longValue();
                }
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : new byte[4];
                byte[] payload = in.readNBytes((int) len);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                int opcode = b0 & 0x0f;
                if (opcode == 0x8) {
                    writeFrame(s, 0x8, payload);
                    break;
                } else if (opcode == 0x1) {
                    requests.add(new Request("ws:message", auth, new String(payload, StandardCharsets.UTF_8)));
                } else if (opcode == 0x9) {
                    writeFrame(s, 0xA, payload);
                }
            }
        } catch (Exception ignored) {
        }
        sockets.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private static void writeFrame(Socket s, int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(payload.length);
        } else if (payload.length < 65536) {
            frame.write(126);
            frame.writeBytes(ByteBuffer.allocate(2).putShort((short) payload.length).array());
        } else {
            frame.write(127);
            frame.writeBytes(ByteBuffer.allocate(8).putLong(payload.length).array());
        }
        frame.writeBytes(payload);
        synchronized (s) {
            s.getOutputStream().write(frame.toByteArray());
        }
    }

    public static void main(String[] args) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        BackendStub stub = new BackendStub(json, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(stub.httpUrl());
        System.out.println(stub.wsUrl());
        Thread.currentThread().join();
    }
}
