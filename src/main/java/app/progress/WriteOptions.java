package app.progress;

/**
 * The caller's settings for a write or read pass: it is told the progress in percent.
 */
public interface WriteOptions {

    void onProgress(int process);
}
