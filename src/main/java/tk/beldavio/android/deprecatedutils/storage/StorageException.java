package tk.beldavio.android.deprecatedutils.storage;

/**
 * statusCode stays 0 unless setStatusCode is called. In RestStorageModel only failed HTTP
 * responses set it.
 */
public class StorageException
        extends Exception {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -4316162019385975766L;

    /**
     * Status code of the error
     */
    private int               statusCode;

    /**
     * Constructor, passing message.
     *
     * @param message
     * The message.
     */
    public StorageException(String message) {
        super(message);
    }

    /**
     * Constructor, passing throwable.
     *
     * @param throwable
     * The throwable.
     */
    public StorageException(Throwable throwable) {
        super(throwable);
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

}
