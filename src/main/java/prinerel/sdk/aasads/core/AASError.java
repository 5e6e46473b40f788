/*
 * Pairs one of three failure codes with a readable message; AASAdViewController reports bad
 * parameters or an uninitialised SDK as 1, no fill as 2, and any request failure as 3.
 */
package prinerel.sdk.aasads.core;

public class AASError {
    public static final int INVALID_REQUEST = 1;
    public static final int NO_FILL = 2;
    public static final int NETWORK_ERROR = 3;

    private final int errorCode;
    private final String message;

    public AASError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
