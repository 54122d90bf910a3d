/*
 * Describes a server by country, name, flag URL and latency, and matches two servers on country
 * and name alone.
 */
package com.zalrovex.vpn.model;

import java.util.Objects;

public class ServerWithLatency {
    public String serverName;
    public String serverCountry;
    public String serverFlagUrl;
    public int serverLatency;

    /**
     * Takes country before name, the reverse of the field declaration order.
     */
    public ServerWithLatency(String serverCountry, String serverName, String serverFlagUrl, int serverLatency)
    {
        this.serverCountry = serverCountry;
        this.serverName = serverName;
        this.serverLatency = serverLatency;
        this.serverFlagUrl = serverFlagUrl;
    }

    public boolean equals(ServerWithLatency serverWithLatency) {
        // Objects.equals treats two null fields as equal. Latency and flag URL are ignored, so a
        // re-measured server still matches.
        if (Objects.equals(serverCountry, serverWithLatency.serverCountry)  &&  Objects.equals(serverName, serverWithLatency.serverName)){
            return true;
        }

        return false;
    }
}
