/*
 * Registers the injected SocketHandler bean as the WebSocket endpoint at /socket, so every frame
 * sent to that path reaches that single handler.
 */
package galmemex.voozik.web;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@Configuration
@EnableWebSocket
public class WebSocketConfig implements WebSocketConfigurer {

    @Autowired
    SocketHandler socketHandler;

    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        // The "*" pattern accepts handshakes from pages on any origin.
        registry.addHandler(socketHandler, "/socket").setAllowedOrigins("*");
    }
}
