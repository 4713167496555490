package capture.lib.logger;

/**
 * Receives the output of Logger; the platform writes it to its log and crash reporter.
 * Levels: 0 debug, 1 info, 2 warning, 3 error.
 */
public interface LoggerDelegate {
    void outputMessage(int level, String message);

    /**
     * Called only by Logger.exception, after the error message is output, and only for a non-null
     * exception.
     */
    void reportException(Throwable e);
}
