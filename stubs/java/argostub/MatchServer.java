// Stands in for the app's matching (signalling) server: a WebSocket server on 127.0.0.1 that pairs users and relays inside each pair.
package argostub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Messages are JSON objects with a "cmd" (see WebSocketRTCClient):
 * <ul>
 * <li>join {callNumber, gender, age, region}: waits until a waiting user is found whose filters and this one's accept
 * each other (gender "A" or the other's gender code; age "00" or the other's age decade; region "AA", "A4" = country KR,
 * "AG" = any other country, as the REST store holds them); both get paired {roomId, peer, offer}, the one who waited
 * longer with offer true.</li>
 * <li>join {roomId}: confirms the room; sdp, candidate and remove {roomId, ...} go to the other member as they are. When
 * the room is gone, or not the sender's, the answer is invalid.</li>
 * <li>leave (or a closed socket): ends the waiting or the room; the other member gets bye {roomId}.</li>
 * </ul>
 */
public class MatchServer extends WebSocketServer {
    private final RestServer rest;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<WebSocket, JsonObject> waiting = new LinkedHashMap<>();
    private final Map<String, WebSocket[]> rooms = new HashMap<>();
    private final Map<WebSocket, String> roomOf = new HashMap<>();
    private final List<String> joins = new ArrayList<>();
    private int lastRoom;

    private MatchServer(RestServer rest, int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        this.rest = rest;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the server (port 0: any free one) on the accounts of the REST stand-in. */
    public static MatchServer start(RestServer rest, int port) throws IOException {
        MatchServer server = new MatchServer(rest, port);
        server.start();
        try {
            server.started.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return server;
    }

    public void close() {
        try {
            stop();
        } catch (InterruptedException ignored) {
        }
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    /** The call numbers waiting for a partner, longest waiting first. */
    public synchronized List<String> waiting() {
        List<String> out = new ArrayList<>();
        for (JsonObject join : waiting.values()) out.add(str(join, "callNumber"));
        return out;
    }

    /** The call numbers of the joins to matching so far, in order. */
    public synchronized List<String> joins() {
        return new ArrayList<>(joins);
    }

    /** Closes every connection and forgets every wait and room. */
    public synchronized void reset() {
        for (WebSocket conn : getConnections()) conn.close();
        waiting.clear();
        rooms.clear();
        roomOf.clear();
        joins.clear();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("matching server: " + ex);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        String cmd = str(m, "cmd"), room = str(m, "roomId");
        if ("leave".equals(cmd)) {
            leave(conn);
        } else if ("join".equals(cmd) && room == null) {
            leave(conn);
            joins.add(str(m, "callNumber"));
            pair(conn, m);
        } else if (room == null || !room.equals(roomOf.get(conn))) {
            conn.send("{\"cmd\":\"invalid\"}");
        } else if (!"join".equals(cmd)) {
            other(conn, room).send(text);
        }
    }

    private void pair(WebSocket conn, JsonObject join) {
        for (Map.Entry<WebSocket, JsonObject> e : waiting.entrySet()) {
            if (accepts(e.getValue(), join) && accepts(join, e.getValue())) {
                WebSocket first = e.getKey();
                waiting.remove(first);
                String room = "R" + (++lastRoom);
                rooms.put(room, new WebSocket[]{first, conn});
                roomOf.put(first, room);
                roomOf.put(conn, room);
                first.send(paired(room, str(join, "callNumber"), true));
                conn.send(paired(room, str(e.getValue(), "callNumber"), false));
                return;
            }
        }
        waiting.put(conn, join);
    }

    private static String paired(String room, String peer, boolean offer) {
        JsonObject m = new JsonObject();
        m.addProperty("cmd", "paired");
        m.addProperty("roomId", room);
        m.addProperty("peer", peer);
        m.addProperty("offer", offer);
        return m.toString();
    }

    /** Whether the user who sent join a takes the user who sent join b. */
    private boolean accepts(JsonObject a, JsonObject b) {
        String who = str(b, "callNumber");
        RestServer.Account user = who == null || who.equals(str(a, "callNumber")) ? null : rest.account(who);
        if (user == null) return false;
        String gender = str(a, "gender"), age = str(a, "age"), region = str(a, "region");
        boolean korea = "KR".equalsIgnoreCase(user.countryCode);
        return (gender == null || gender.equals("A") || gender.equals(user.genderCode))
                && (age == null || age.equals("00") || age.equals(decade(user.birthYear)))
                && (region == null || region.equals("AA") || (region.equals("A4") && korea) || (region.equals("AG") && !korea));
    }

    private static String decade(String birthYear) {
        try {
            int age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthYear);
            return String.format("%02d", age / 10 * 10);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private WebSocket other(WebSocket conn, String room) {
        WebSocket[] pair = rooms.get(room);
        return pair[0] == conn ? pair[1] : pair[0];
    }

    private void leave(WebSocket conn) {
        waiting.remove(conn);
        String room = roomOf.remove(conn);
        if (room == null) return;
        WebSocket other = other(conn, room);
        rooms.remove(room);
        roomOf.remove(other);
        if (other.isOpen()) other.send("{\"cmd\":\"bye\",\"roomId\":\"" + room + "\"}");
    }

    private static String str(JsonObject m, String key) {
        return m.has(key) && !m.get(key).isJsonNull() ? m.get(key).getAsString() : null;
    }
}
