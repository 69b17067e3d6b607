/*
 * Enum of proxy protocols, each paired with the lowercase name returned by protocolName().
 */
package com.torronix.scan.agent.http;

public enum ProxyProtocol {
    SOCKS("socks");

    private final String protocolName;

    ProxyProtocol(String protocolName) {
        this.protocolName = protocolName;
    }

    public String protocolName() {
        return protocolName;
    }
}
