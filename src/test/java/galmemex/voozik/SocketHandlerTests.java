/*
 * Starts the whole application on a random port and drives the signalling server through real
 * WebSocket clients, comparing each reply as an exact JSON string, so field order and quoting
 * matter. Each test opens sockets through connect(), which records them. closeClients then closes
 * them all and waits until the server reports zero users and rooms, so the next test starts from
 * an empty server. Replies are read from a per-client queue in arrival order, so pushed frames a
 * test does not expect must be drained before the next send.
 */
package galmemex.voozik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;

/**
 * Each job of the signalling server, through the running server over a real WebSocket.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
class SocketHandlerTests {

    /**
     * Filled in after the server has started, so Clients can only be built inside tests, never in
     * field initialisers.
     */
    @LocalServerPort
    int port;

    /**
     * Only sockets made by connect() land here. The observer sockets in awaitServerInfos close
     * themselves. JUnit makes a new test instance per method, so the list starts empty each time.
     */
    private final List<Client> clients = new ArrayList<>();

    /** A WebSocket client that queues the text frames it receives. */
    class Client extends TextWebSocketHandler {
        /**
         * Frames arrive on the socket's I/O thread and are read on the test thread; the blocking
         * queue carries them across and lets next() wait.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final WebSocketSession session;

        Client() throws Exception {
            // Blocks until the handshake completes, or throws once 5 seconds pass.
            session = new StandardWebSocketClient()
                    .execute(this, "ws://localhost:" + port + "/socket").get(5, TimeUnit.SECONDS);
        }

        protected void handleTextMessage(WebSocketSession session, TextMessage message) {
            received.add(message.getPayload());
        }

        void post(String message) throws Exception {
            session.sendMessage(new TextMessage(message));
        }

        /**
         * Takes the next queued frame as the reply, so any earlier pushed frame still queued would
         * be returned instead.
         */
        String send(String message) throws Exception {
            post(message);
            return next();
        }

        String next() throws InterruptedException {
            // poll gives null after 5 seconds of silence; the assertion turns that into a "no
            // reply" failure.
            String message = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no reply");
            return message;
        }
    }

    Client connect() throws Exception {
        Client client = new Client();
        clients.add(client);
        return client;
    }

    @AfterEach
    void closeClients() throws Exception {
        for (Client client : clients)
            client.session.close();
        // Closes are handled in the background, so without this wait a later test could see stale
        // users or rooms.
        awaitServerInfos(0, 0);
    }

    /** Asks serverInfos on a new socket until the counts match, as closes are handled in the background. */
    void awaitServerInfos(int userCount, int roomCount) throws Exception {
        // Expecting 0 users while this socket is open assumes a socket that has not logged in
        // counts as no user.
        Client observer = new Client();
        String reply = null;
        // reply starts as null, so at least one request is always sent. Up to 50 requests are
        // made, each after a 100 ms sleep. The last reply is asserted, so a timeout shows the
        // final counts.
        for (int i = 0; i < 50 && !serverInfos(userCount, roomCount).equals(reply); i++) {
            Thread.sleep(100);
            reply = observer.send(command("serverInfos"));
        }
        observer.session.close();
        assertEquals(serverInfos(userCount, roomCount), reply);
    }

    static String command(String type) {
        return "{\"type\":\"" + type + "\"}";
    }

    /**
     * Values are inserted without escaping, so they must contain no quotes or backslashes.
     */
    static String command(String type, String field, String value) {
        return "{\"type\":\"" + type + "\",\"" + field + "\":\"" + value + "\"}";
    }

    static String reply(String type, String message) {
        return "{\"type\":\"" + type + "\",\"message\":\"" + message + "\"}";
    }

    /**
     * The server sends both counts as quoted strings, userCount first, and the expected text must
     * match that byte for byte.
     */
    static String serverInfos(int userCount, int roomCount) {
        return "{\"type\":\"serverInfos\",\"userCount\":\"" + userCount + "\",\"roomCount\":\"" + roomCount + "\"}";
    }

    void login(Client client, String name) throws Exception {
        assertEquals(reply("login", "true"), client.send(command("login", "name", name)));
        // A successful login also pushes serverInfos, as checked at 212; reading it keeps the
        // queue aligned for the next send.
        client.next(); // the serverInfos pushed after a login
    }

    String createRoom(Client client) throws Exception {
        // The room code is not known in advance, so the reply is parsed and only its four-digit
        // form is checked. The code is also passed as the failure message.
        JSONObject reply = new JSONObject(client.send(command("createRoom")));
        assertEquals("createRoom", reply.get("type"));
        String code = reply.getString("message");
        assertTrue(code.matches("\\d{4}"), code);
        return code;
    }

    @Test
    void serverInfosCountsUsersAndRooms() throws Exception {
        Client alice = connect();
        assertEquals(serverInfos(0, 0), alice.send(command("serverInfos")));
        login(alice, "alice");
        createRoom(alice);
        // Expects one logged-in user and the one room alice made.
        assertEquals(serverInfos(1, 1), alice.send(command("serverInfos")));
    }

    @Test
    void loginTakesEachNameOnce() throws Exception {
        Client alice = connect(), other = connect();
        assertEquals(reply("login", "true"), alice.send(command("login", "name", "alice")));
        assertEquals(serverInfos(1, 0), alice.next());
        // A taken name answers "false" and leaves this socket logged out, so the later login as
        // bob succeeds.
        assertEquals(reply("login", "false"), other.send(command("login", "name", "alice")));
        assertEquals(reply("error", "bad command command"), other.send(command("login")));
        assertEquals(reply("login", "true"), other.send(command("login", "name", "bob")));
    }

    @Test
    void createRoomNeedsLoginAndGivesOneRoomPerUser() throws Exception {
        Client alice = connect();
        assertEquals(reply("error", "need login"), alice.send(command("createRoom")));
        login(alice, "alice");
        createRoom(alice);
        assertEquals(reply("error", "no multiple room"), alice.send(command("createRoom")));
    }

    @Test
    void connectRoomAnswersTheOwnersName() throws Exception {
        Client alice = connect(), bob = connect();
        login(alice, "alice");
        String code = createRoom(alice);
        // Even with a valid code, a socket that is not logged in gets "need login".
        assertEquals(reply("error", "need login"), bob.send(command("connectRoom", "name", code)));
        login(bob, "bob");
        assertEquals(reply("error", "bad command command"), bob.send(command("connectRoom")));
        assertEquals(reply("connectRoom", "alice"), bob.send(command("connectRoom", "name", code)));
        // Room codes are drawn below 9999, so 9999 is never one
        assertEquals(reply("error", "no room"), bob.send(command("connectRoom", "name", "9999")));
    }

    @Test
    void rtcMessagesReachTheirTargetUnchanged() throws Exception {
        Client alice = connect(), bob = connect();
        login(alice, "alice");
        login(bob, "bob");
        // A missing target and an unknown name give different errors.
        assertEquals(reply("error", "no target"), alice.send(command("offer")));
        assertEquals(reply("error", "unknow target"), alice.send(command("offer", "target", "nobody")));
        for (String type : new String[] { "offer", "answer", "candidate" }) {
            // The extra sdp field and the target field must arrive exactly as sent, so the payload
            // is forwarded verbatim; post is used because the sender gets no reply.
            String message = "{\"type\":\"" + type + "\",\"target\":\"bob\",\"sdp\":\"v=0\"}";
            alice.post(message);
            assertEquals(message, bob.next());
        }
    }

    @Test
    void leaveAndCloseDropTheUserAndTheirRoom() throws Exception {
        Client alice = connect(), bob = connect();
        login(alice, "alice");
        String aliceRoom = createRoom(alice);
        login(bob, "bob");
        String bobRoom = createRoom(bob);

        // leave gets no reply. The serverInfos that follows relies on the server handling one
        // socket's frames in order, and expects only bob and his room to remain.
        alice.post(command("leave"));
        assertEquals(serverInfos(1, 1), alice.send(command("serverInfos")));
        assertEquals(reply("error", "no room"), bob.send(command("connectRoom", "name", aliceRoom)));
        // After leave, the name alice can be taken again.
        login(alice, "alice");

        // Closing without leave must also drop bob and his room, but that happens in the
        // background, hence the wait.
        bob.session.close();
        awaitServerInfos(1, 0);
        assertEquals(reply("error", "no room"), alice.send(command("connectRoom", "name", bobRoom)));
        login(connect(), "bob");
    }

    @Test
    void otherTypesAreUnknown() throws Exception {
        // Any type not handled gets this error.
        assertEquals(reply("error", "unknow command"), connect().send(command("dance")));
    }
}
