package progress;

/**
 * A process listener that shows its progress to the user: a title, and the string resource that
 * formats the finished and overall counts below it.
 */
public interface CountingSink {

    void setProgressTitle(String title, int progressResource);
}
