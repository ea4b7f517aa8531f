package IxteNix;

/**
 * A failure of the server connection: opening it, writing to it or closing it.
 */
public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
