/*
 * Holds the server's shared state: which login name owns each WebSocket session, and which user
 * owns each four-digit room code. It answers every client command with a small JSON reply on the
 * caller's session. Every public method except forwardMessage is synchronized on this bean, so the
 * checks and updates on both maps happen together, and the nested sendMessage calls re-enter the
 * same lock. A client must log in before creating or joining a room. The owner name returned on
 * join is the key forwardRTC uses to route signaling to that owner.
 */
package galmemex.voozik.business;

import galmemex.voozik.model.BiMap;

import java.io.IOException;
import java.security.SecureRandom;

import org.json.JSONObject;
import org.springframework.stereotype.Service;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

@Service
public class RoomManager implements IRoomManager {
    /**
     * Maps login name to session; it is searched by name when routing RTC messages and by session
     * (getKey, containsValue) to find out who is calling.
     */
    private volatile BiMap<String, WebSocketSession> users = new BiMap<>();
    private volatile BiMap<String, String> rooms = new BiMap<>();

    public synchronized void login(WebSocketSession session, String name) throws InterruptedException, IOException {
        if (name == null) {
            sendMessage(session, "error", "bad command command");
            return;
        }
        if (users.containsKey(name)) {
            sendMessage(session, "login", "false");
            return;
        }

        // Ok
        users.put(name, session);
        // The user is stored before the counts are sent, so the serverInfos reply that follows
        // already counts this login.
        this.sendMessage(session, "login", "true");
        this.sendServerInfos(session);
        System.err.println("[ROOM] Logged " + name);
    }

    public synchronized void leave(WebSocketSession session) {
        String name = users.getKey(session);
        users.removeValue(session);
        // Because a user owns at most one room, removing by owner name frees the room they
        // created; this runs both on an explicit leave command and when the socket closes.
        if (rooms.containsValue(name))
            rooms.removeValue(name);
    }

    public synchronized void createRoom(WebSocketSession session) throws InterruptedException, IOException {
        if (!users.containsValue(session)) {
            sendMessage(session, "error", "need login");
            return;
        }
        String userName = users.getKey(session);
        // rooms maps room name -> owner name
        if (rooms.containsValue(userName)) {
            sendMessage(session, "error", "no multiple room");
            return;
        }

        // OK
        SecureRandom random = new SecureRandom();
        String roomName;
        // Draw again while the code is taken, so no existing room is overwritten
        do {
            // nextInt(9999) yields 0 to 9998, so 42 becomes "0042" and every code has four
            // characters; retrying stops once rooms already holds 9999 entries.
            roomName = Integer.toString(random.nextInt(9999));
            // Left-pad with zeros to four digits
            while (roomName.length() < 4)
                roomName = "0" + roomName;
        } while (rooms.containsKey(roomName) && rooms.size() < 9999);

        rooms.put(roomName, userName);
        sendMessage(session, "createRoom", roomName);
        System.err.println("[ROOM] Created room " + roomName + " by " + userName);
    }

    public synchronized void connectRoom(WebSocketSession session, String roomName) throws InterruptedException, IOException {
        if (roomName == null) {
            sendMessage(session, "error", "bad command command");
            return;
        }
        if (!users.containsValue(session)) {
            sendMessage(session, "error", "need login");
            return;
        }

        if (!rooms.containsKey(roomName)) {
            sendMessage(session, "error", "no room");
            return;
        }

        // OK
        String roomAdmin = rooms.get(roomName);
        // Joining changes no state; the reply carries the owner's login name, which the client can
        // then put in the target field of offer, answer and candidate messages.
        sendMessage(session, "connectRoom", roomAdmin);
        String userName = users.getKey(session);
        System.err.println("[ROOM] Connection to room " + roomName + " (" + roomAdmin + ") by " + userName);
    }

    public synchronized void forwardRTC(WebSocketSession session, TextMessage message) throws InterruptedException, IOException {
        String payload = message.getPayload();
        JSONObject jsonObject = new JSONObject(payload);
        // opt returns null when the field is absent, which leads to the "no target" reply instead
        // of an exception.
        String target = (String) jsonObject.opt("target");

        if (target == null) {
            sendMessage(session, "error", "no target");
            return;
        }
        WebSocketSession targetSession = users.get(target);
        if (targetSession == null) {
            sendMessage(session, "error", "unknow target");
            return;
        }

        // OK
        System.err.println("[ROOM] Foward RTC message");
        // The original frame is sent unchanged, target field included; nothing identifying the
        // sender is added.
        forwardMessage(targetSession, message);
    }

    /**
     * Not synchronized; it writes straight to the given session, and forwardRTC calls it while
     * already holding the lock.
     */
    public void forwardMessage(WebSocketSession session, TextMessage message) throws IOException {
        session.sendMessage(message);
    }

    public synchronized void sendMessage(WebSocketSession session, String type, String message)
            throws InterruptedException, IOException {
        // Values are escaped so user-supplied names cannot alter the JSON structure
        session.sendMessage(new TextMessage("{\"type\":" + JSONObject.quote(type) + ",\"message\":"
                + JSONObject.quote(message) + "}"));
    }

    public synchronized void sendServerInfos(WebSocketSession session)
            throws InterruptedException, IOException {
        // The counts are sent as JSON strings; for example, 3 users and 1 room give
        // "userCount":"3","roomCount":"1".
        session.sendMessage(new TextMessage("{\"type\":\"serverInfos\",\"userCount\":\"" + users.size()
                + "\",\"roomCount\":\"" + rooms.size() + "\"}"));
    }
}
