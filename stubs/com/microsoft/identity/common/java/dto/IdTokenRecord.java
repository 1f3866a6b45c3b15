// Stand-in for the identity common library's ID token record.
package com.microsoft.identity.common.java.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class IdTokenRecord extends Credential {
    @SerializedName("realm")
    private String realm;

    public String getRealm() {
        return realm;
    }

    public void setRealm(final String realm) {
        this.realm = realm;
    }

    @Override
    public List<String> identifyingFields() {
        final List<String> fields = new ArrayList<>(super.identifyingFields());
        fields.add(realm);
        return fields;
    }
}
