// Stand-in for the identity common library's clock skew manager.
package com.microsoft.identity.common.java.util;

public interface IClockSkewManager {
    /** The current time in milliseconds, corrected by the recorded skew. */
    long getAdjustedReferenceTime();
}
