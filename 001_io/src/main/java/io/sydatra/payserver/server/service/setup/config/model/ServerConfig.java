/*
 * Plain mutable holder for one endpoint, with no defaults or checks. Each getter returns null
 * until its setter is called.
 */
package io.sydatra.payserver.server.service.setup.config.model;

import io.sydatra.payserver.bridge.netty.pipeline.Protocol;
import io.sydatra.payserver.bridge.netty.pipeline.Transport;

/**
 * A server endpoint to start: protocol and transport on a host and port.
 */
public class ServerConfig {
    private String host;
    private Protocol protocol;
    private Transport transport;
    /**
     * A boxed Integer, so null means no port was given. Unboxing it to int while null would throw
     * a NullPointerException.
     */
    private Integer port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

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

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
