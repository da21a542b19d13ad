/*
 * Mutable bean for one endpoint entry. All four fields start null, and each is returned as stored,
 * with no defaults.
 */
package io.sydatra.payserver.server.service.setup.parser;

import io.sydatra.payserver.bridge.netty.pipeline.Protocol;
import io.sydatra.payserver.bridge.netty.pipeline.Transport;

/**
 * One entry of the "server" list of the configuration file, as read.
 */
public class RawServerConfig {
    private Protocol protocol;
    private Transport transport;
    private String host;
    /**
     * Boxed, so an absent port stays null and can be told apart from an explicit 0.
     */
    private Integer port;

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public Transport getTransport() {
        return transport;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
