// Stand-in for com.ironsource.mediationsdk.logger.IronSourceError of the IronSource mediation SDK,
// which no registry reachable for this build serves.
package com.ironsource.mediationsdk.logger;

/**
 * An error code with its message.
 */
public class IronSourceError {

    private final int errorCode;
    private final String errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
