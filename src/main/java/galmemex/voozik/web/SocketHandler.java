/*
 * Receives text frames from WebSocket clients, parses each one as JSON and dispatches on its
 * "type" field to the room manager, which sends any reply. Open sessions are recorded in a list.
 * When a connection closes, leave is called so the user's name and owned room are released.
 */
package galmemex.voozik.web;

import galmemex.voozik.business.IRoomManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class SocketHandler extends TextWebSocketHandler {
    /**
     * A copy-on-write list, so connection threads can add and remove sessions concurrently without
     * extra locking.
     */
    private volatile List<WebSocketSession> sessions = new CopyOnWriteArrayList<>();

    @Autowired
    IRoomManager roomManager;

    public void handleTextMessage(WebSocketSession session, TextMessage message)
            throws InterruptedException, IOException {
        System.err.println("[WS] message :" + message.getPayload());
        String payload = message.getPayload();
        JSONObject jsonObject = new JSONObject(payload);
        // org.json's get throws if "type" is missing, so a frame without it gets no reply.
        String type = (String) jsonObject.get("type");

        switch (type) {
            case "serverInfos":
                roomManager.sendServerInfos(session);
                break;
            case "login":
                // Both login and connectRoom read the "name" field; for connectRoom it holds the
                // room code, and an absent field arrives as null, which the manager answers with
                // an error.
                roomManager.login(session, (String) jsonObject.opt("name"));
                break;
            case "createRoom":
                roomManager.createRoom(session);
                break;
            case "connectRoom":
                roomManager.connectRoom(session, (String) jsonObject.opt("name"));
                break;
            case "leave":
                roomManager.leave(session);
                break;
            // All three WebRTC signaling types share one path; forwardRTC re-parses the raw frame
            // to find its target.
            case "offer":
            case "answer":
            case "candidate":
                roomManager.forwardRTC(session, message);
                break;
            case "search":
                break;
            // "search" and "alive" are accepted silently, so they do not fall to the
            // unknown-command error.
            case "alive":
                break;
            default:
                roomManager.sendMessage(session, "error", "unknow command");
                break;
        }
    }

    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        System.err.println("[WS] new connection " + this);
        this.sessions.add(session);
    }

    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) {
        System.err.println("[WS] connection closed");
        this.sessions.remove(session);
        // Runs for every closed socket, whether or not it logged in.
        this.roomManager.leave(session);
    }
}
