// Stand-in for the identity common library's preferred authentication methods.
package com.microsoft.identity.common.java.ui;

public enum PreferredAuthMethod {
    NONE,
    QR
}
