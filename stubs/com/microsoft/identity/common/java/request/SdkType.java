// Stand-in for the identity common library's calling SDK types.
package com.microsoft.identity.common.java.request;

public enum SdkType {
    MSAL_CPP
}
