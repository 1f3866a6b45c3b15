// Stand-in for the identity common library's way of talking to the broker app (bound service,
// account manager or content provider); the stand-in broker needs nothing from it.
package com.microsoft.identity.common.internal.broker.ipc;

public interface IIpcStrategy {
}
