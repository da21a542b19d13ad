/*
 * Gives tests a running server built from generated YAML, plus clients for both transports. Both
 * clients share one P3 object mapper. They also share the abstract Client's typed receive, which
 * drops messages until the wanted type or UNKNOWN_RESPONSE arrives. Closing the test server shuts
 * the server down; callers close their clients separately.
 */
package io.sydatra.payserver.server;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;

import io.mpos.java.MockTransactionProviderTest;
import io.mpos.provider.ProviderMode;
import io.sydatra.payserver.bridge.jackson.ObjectMapperFactory;
import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageStatus;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.builder.request.RootRequestBuilder;
import io.sydatra.payserver.server.binding.ServerConfigModule;
import io.sydatra.payserver.server.binding.ServerInitializerModule;
import io.sydatra.payserver.server.service.setup.parser.PayServerConfiguration;
import io.sydatra.payserver.server.service.setup.parser.PayServerParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the pay server the way Server.main does, from a config with one FRAMED_TCP and one
 * WEBSOCKET endpoint on free ports and one MOCK device, and talks P3 to it over either transport.
 * The constructor's YAML follows the device list, so it may add device entries or a settings block.
 */
class P3TestServer implements AutoCloseable {

    /**
     * One P3 mapper for both transports, so framed TCP and WebSocket carry the same JSON.
     */
    static final ObjectMapper MAPPER = ObjectMapperFactory.createP3ObjectMapper();

    /**
     * Ports are chosen as the object is created, before the constructor body builds the YAML from
     * them.
     */
    final int tcpPort = freePort();
    final int webSocketPort = freePort();
    private final Server server;

    P3TestServer(String settingsYaml) throws Exception {
        // Mock delays are shortened before the server starts, so its charges finish quickly.
        MockTransactionProviderTest.shortMockDelays();
        String path = ConfigFileTest.write("server:\n"
                + "  - protocol: P3\n    transport: FRAMED_TCP\n    port: " + tcpPort + "\n"
                + "  - protocol: P3\n    transport: WEBSOCKET\n    port: " + webSocketPort + "\n"
                + "devices:\n  - identifier: mock\n    name: Mock device\n    type: MOCK\n    comlink: MOCK\n"
                + settingsYaml);
        PayServerParser parser = ConfigFileTest.parser();
        // Parsing reads and checks the file; mapping turns the result into the configuration that
        // the Guice modules bind.
        PayServerConfiguration configuration = parser.mapYamlToPayServerConfiguration(parser.parseConfigurationFile(path));
        server = new Server(Guice.createInjector(new ServerConfigModule(configuration), new ServerInitializerModule()));
        server.run();
    }

    Client connect(boolean webSocket) throws Exception {
        return webSocket ? new WebSocketClient(webSocketPort) : new TcpClient(tcpPort);
    }

    static MasterMessage login() {
        return new RootRequestBuilder().tag("login").loginMerchant(ProviderMode.MOCK, "merchant", "secret").build();
    }

    /** Connects over the given transport and logs the merchant in with provider mode MOCK. */
    Client loggedIn(boolean webSocket) throws Exception {
        Client client = connect(webSocket);
        MasterMessage response = client.request(login(), MessageType.LOGIN_MERCHANT_RESPONSE);
        assertEquals(String.valueOf(response.getError()), MessageStatus.OK, response.getStatus());
        return client;
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }

    private static int freePort() {
        // Binding port 0 makes the system pick a free port. The socket is closed at once, so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    abstract static class Client implements AutoCloseable {
        abstract void send(MasterMessage message) throws Exception;

        abstract MasterMessage receive() throws Exception;

        /**
         * Sends the request and returns the first message of the given type, skipping others.
         */
        MasterMessage request(MasterMessage message, MessageType expectedType) throws Exception {
            send(message);
            return receive(expectedType);
        }

        /**
         * Messages of other types, such as execute updates, are dropped. UNKNOWN_RESPONSE also
         * ends the wait, so an unrecognised request does not block until the read timeout.
         */
        MasterMessage receive(MessageType expectedType) throws Exception {
            MasterMessage received;
            do {
                received = receive();
            } while (received.getType() != expectedType && received.getType() != MessageType.UNKNOWN_RESPONSE);
            return received;
        }
    }

    /** FRAMED_TCP: a 4-byte big-endian length before each UTF-8 JSON message. */
    static class TcpClient extends Client {
        private final Socket socket;
        private final DataOutputStream out;
        private final DataInputStream in;

        TcpClient(int port) throws Exception {
            // Reads block for at most 20000 ms and then throw, so a missing reply fails the test
            // instead of hanging it.
            socket = new Socket("localhost", port);
            socket.setSoTimeout(20000);
            out = new DataOutputStream(socket.getOutputStream());
            in = new DataInputStream(socket.getInputStream());
        }

        @Override
        void send(MasterMessage message) throws Exception {
            // A 57-byte JSON body is sent as the four bytes 0, 0, 0, 57 followed by the body,
            // because writeInt writes big-endian.
            byte[] json = MAPPER.writeValueAsBytes(message);
            out.writeInt(json.length);
            out.write(json);
            out.flush();
        }

        @Override
        MasterMessage receive() throws Exception {
            // Reads the four-byte length first, then blocks until exactly that many bytes have
            // arrived.
            byte[] json = new byte[in.readInt()];
            in.readFully(json);
            return MAPPER.readValue(new String(json, StandardCharsets.UTF_8), MasterMessage.class);
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /** WEBSOCKET: one JSON message per text frame. */
    static class WebSocketClient extends Client implements WebSocket.Listener {
        /**
         * Holds complete messages. The WebSocket callback fills it, and receive drains it on the
         * test thread.
         */
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * Collects the fragments of one text message until the fragment marked last arrives.
         */
        private final StringBuilder partial = new StringBuilder();
        private final WebSocket webSocket;

        WebSocketClient(int port) throws Exception {
            webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://localhost:" + port + "/"), this)
                    .get(10, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                received.add(partial.toString());
                partial.setLength(0);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        void send(MasterMessage message) throws Exception {
            // Sends the whole message as one final text frame and waits up to 10 seconds for it to
            // go out.
            webSocket.sendText(MAPPER.writeValueAsString(message), true).get(10, TimeUnit.SECONDS);
        }

        @Override
        MasterMessage receive() throws Exception {
            // Waits up to 20 seconds, like the TCP read timeout, and throws if nothing came.
            String text = received.poll(20, TimeUnit.SECONDS);
            if (text == null) {
                throw new IllegalStateException("no message received");
            }
            return MAPPER.readValue(text, MasterMessage.class);
        }

        @Override
        public void close() {
            // abort drops the connection at once, without a closing handshake.
            webSocket.abort();
        }
    }
}
