package net.fortuna.ical4j.util;

import java.net.SocketException;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.property.Uid;

/**
 * A UID generator that builds UIDs from a unique timestamp, a process
 * identifier and the host name.
 */
public class UidGenerator {

    /**
     * Shared by all instances and guarded by the class lock, so timestamps stay distinct across
     * generators in this class loader.
     */
    private static long lastMillis;
    
    private final HostInfo hostInfo;
    
    private final String pid;
    
    public UidGenerator(String pid) throws SocketException {
        this(new InetAddressHostInfo(), pid);
    }
    
    /**
     * Returns a UTC timestamp at least 1000 ms after the one issued before it. For example, calls
     * at 10,000 and 10,200 ms yield 10,000 and 11,200. Under heavy use the result can run ahead of
     * the clock.
     */
    private static DateTime uniqueTimestamp() {
        long millis = 0;
        synchronized(UidGenerator.class) {
            millis = System.currentTimeMillis();
            // Clamping means timestamps never go backwards, even if the system clock does.
            if (millis < lastMillis) {
                // clock must have been reset
                millis = lastMillis;
            }
            if (millis - lastMillis < 1000) {
                millis += 1000;
            }
            lastMillis = millis;
        }
        DateTime ts = new DateTime(millis);
        ts.setUtc(true);
        return ts;
    }

    /**
     * The UID is the timestamp, then '-', then pid. '@' and the host name follow only when
     * hostInfo is non-null.
     */
    public Uid generateUid() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(uniqueTimestamp());
        
        buffer.append('-');
        buffer.append(pid);
        if (hostInfo != null) {
            buffer.append('@');
            buffer.append(hostInfo.getHostName());
        }
        return new Uid(buffer.toString());
    }

    /**
     * @param hostInfo the hostInfo to set
     * @param pid a system-specific identifier for a virtual machine, process, task or thread
     */
    public UidGenerator(HostInfo hostInfo, String pid) {
        this.hostInfo = hostInfo;
        this.pid = pid;
    }
}
