package app.support;

public class Throttle {
    private long intervalMillis;
    private long lastTime;

    /**
     * @param intervalMillis the allowed interval between 2 acquires
     */
    public Throttle(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * @param force true if ignore the interval
     * @return true if acquire is successful
     */
    public boolean tryAcquire(boolean force) {
        long currentTimeMillis = System.currentTimeMillis();

        if (force || (currentTimeMillis-lastTime) >= this.intervalMillis) {
            this.lastTime = currentTimeMillis;
            return true;
        }

        return false;
    }
}
