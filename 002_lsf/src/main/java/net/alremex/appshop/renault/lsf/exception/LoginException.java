package net.alremex.appshop.renault.lsf.exception;

/**
 * Dealer sign-in failure. The code tells the error shown: 1 certificate (token), 3 rights.
 */
public class LoginException extends Exception {

    public static final int MISSING_CERTIFICATE = 1;

    public static final int NOT_GRANTED = 3;

    private final int code;

    public LoginException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
