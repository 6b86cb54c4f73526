/*
 * Serializable mutable record of start and stop values plus three public counters that begin at
 * zero.
 */
package tk.beldavio.ical.tools.interprocessexclusion;

import java.io.Serializable;

public class Stats implements Serializable {
    
    public long start;
    public long stop;
    
    public int signalsSent = 0;
    public int waitNormalCount = 0;
    public int waitLooseCount = 0;

}
