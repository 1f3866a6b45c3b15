// Stand-in for the identity common library's application metadata record: a client's family id
// (foci) in an environment, for one app uid.
package com.microsoft.identity.common.java.cache;

import com.google.gson.annotations.SerializedName;

public class BrokerApplicationMetadata {
    @SerializedName("client_id")
    private String clientId;
    @SerializedName("environment")
    private String environment;
    @SerializedName("foci")
    private String foci;
    @SerializedName("uid")
    private int uid;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(final String clientId) {
        this.clientId = clientId;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(final String environment) {
        this.environment = environment;
    }

    public String getFoci() {
        return foci;
    }

    public void setFoci(final String foci) {
        this.foci = foci;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(final int uid) {
        this.uid = uid;
    }
}
