// Stand-in for the identity common library's exception for a flow the user cancelled.
package com.microsoft.identity.common.java.exception;

public class UserCancelException extends BaseException {
    public UserCancelException() {
        super("auth_cancelled_by_user", "User cancelled the flow.");
    }
}
