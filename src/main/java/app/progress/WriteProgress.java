package app.progress;

/**
 * Counts the steps or bytes of a pass against its total and tells the options each new whole
 * percent, ending with 100. Null options are told nothing.
 */
public class WriteProgress {

    private final WriteOptions options;
    private long total;
    private long done;
    private int lastPercent = -1;

    public WriteProgress(WriteOptions options) {
        this.options = options;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void step() {
        advance(1);
    }

    public void advance(long amount) {
        done += amount;
        if (total > 0) {
            report((int) (Math.min(done, total) * 100 / total));
        }
    }

    public void finish() {
        report(100);
    }

    private void report(int percent) {
        if (options != null && percent != lastPercent) {
            lastPercent = percent;
            options.onProgress(percent);
        }
    }
}
