/*
 * An FTPS client that, before each data connection, stores the control connection's TLS session in
 * the JSSE session cache under the data socket's address and port, so the data handshake can
 * resume it. The cache is a non-public map inside the SSLSessionContext implementation and is
 * found by reflection. It is the first Map-typed field whose first value is an SSLSession. Its key
 * is either a "host:port" string or an object built through a constructor taking a String and an
 * int in either order. The field, the constructor and the key class are remembered after the first
 * success. A failure is logged once, and the transfer continues without the session being stored.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.commons.net.ftp.FTPSClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;

public class SslSessionReuseFtpsClient extends FTPSClient {

    /**
     * Fixed logger name, independent of this class's package spelling.
     */
    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.inputAdapters.connectionHandles" +
                    ".SSLSessionReuseFTPSClient");
    // The session cache map and its key type are found by reflection and
    // the lookups are cached for later data connections.
    private Invoker mapRetriever;
    /**
     * Always called as (host, port), whatever the parameter order of the constructor it wraps.
     */
    private Invoker keyFactory;
    /**
     * Taken from the first cached entry once and kept for the client's lifetime.
     */
    private Class keyClass;

    /**
     * Limits error logging to the first failed injection per client instance.
     */
    private boolean injectionFailureLogged = false;

    private Map findSessionMap(SSLSessionContext sessionContext) throws
            IllegalAccessException,
            InstantiationException, InvocationTargetException {

        if (mapRetriever != null) {
            log.debug("Using cached retriever…");
            // The cached path rereads the field without the non-empty and SSLSession checks made
            // during the first search.
            return (Map) mapRetriever.invoke(sessionContext);
        }

        List fields = new ArrayList();
        // Public fields, including inherited ones, plus every field declared on the concrete
        // class; a public declared field appears twice, which is harmless because the first match
        // returns.
        fields.addAll(Arrays.asList(sessionContext.getClass().getFields()));
        fields.addAll(Arrays.asList(sessionContext.getClass
                ().getDeclaredFields()));

        for (Iterator it = fields.iterator(); it.hasNext(); ) {
            Field field = (Field) it.next();
            Map map = isSessionMapField(field, sessionContext);
            if (map != null) {
                // Captures the field, which isSessionMapField has already made accessible.
                mapRetriever = new Invoker() {
                    public Object invoke(Object... args) throws
                            IllegalAccessException {
                        return field.get(args[0]);
                    }
                };
                log.debug("MapName: {}", field.getName());
                return map;
            }
        }

        // Also null while the cache is still empty, because an empty map is never accepted as a
        // match.
        return null;
    }

    private static Class keyClassOf(Map map) {
        // Called only right after the first successful search, when the map is known to hold at
        // least one entry; an empty map would throw NoSuchElementException here.
        return map.keySet().iterator().next().getClass();
    }

    /**
     * Creates a session cache key through a constructor taking host and port
     * in either order.
     *
     * @param keyClass key class of relevant map
     * @param host     host address or host name
     * @param port     port number
     */
    private Object createKeyInstance(Class keyClass,
                                     final String host, final int port) throws
            IllegalAccessException, InstantiationException,
            InvocationTargetException {
        if (keyFactory != null) {
            log.debug("Using cached invoker…");
            return keyFactory.invoke(host, port);
        }

        List constructors = new ArrayList();
        constructors.addAll(Arrays.asList(keyClass.getConstructors()));
        // Constructors appear in both lists; the first match wins.
        constructors.addAll(Arrays.asList(keyClass.getDeclaredConstructors()));

        for (Iterator it = constructors.iterator(); it.hasNext(); ) {
            final Constructor constructor = (Constructor) it.next();

            Class[] constructorTypes = constructor.getParameterTypes();
            if (constructorTypes.length != 2) {
                continue;
            }

            Class type1 = constructorTypes[0];
            // setAccessible is needed because the constructor may be non-public.
            if (type1 == String.class && constructorTypes[1] == int.class) {
                constructor.setAccessible(true);
                keyFactory = new Invoker() {
                    public Object invoke(Object... args) throws
                            IllegalAccessException, InstantiationException,
                            InvocationTargetException {
                        return constructor.newInstance(args[0], args[1]);
                    }
                };
                return constructor.newInstance(host, port);
            } else if (type1 == int.class &&
                    constructorTypes[1] == String.class) {
                constructor.setAccessible(true);
                keyFactory = new Invoker() {
                    public Object invoke(Object... args) throws
                            IllegalAccessException, InstantiationException,
                            InvocationTargetException {
                        return constructor.newInstance(args[1], args[0]);
                    }
                };
                return constructor.newInstance(port, host);
            }
        }

        // Null when no two-argument (String, int) or (int, String) constructor exists; the caller
        // then stores nothing.
        return null;
    }

    private static Map isSessionMapField(Field field,
                                         SSLSessionContext context) throws
            IllegalAccessException {

        // Matches only fields declared as Map or a supertype such as Object, not fields declared
        // as a concrete map class.
        if (field.getType().isAssignableFrom(Map.class)) {
            field.setAccessible(true);
            Map map = (Map) field.get(context);
            // Only the first value is checked, and an empty map is rejected because it shows
            // nothing about its contents.
            if (map != null && map.size() != 0&& map.values().iterator().next()
                    instanceof SSLSession) {
                return map;
            }
        }

        return null;
    }

    /**
     * Registers the control connection's SSL session under the data socket's
     * host and port so that it is reused for the data connection.
     */
    @Override
    protected void _prepareDataSocket_(Socket socket) {
        // Plain sockets need no session and are left untouched.
        if (socket instanceof SSLSocket) {

            long start = System.currentTimeMillis();
            // The session comes from the control socket _socket_, not from the data socket being
            // prepared.
            SSLSession session = ((SSLSocket) _socket_).getSession();
            SSLSessionContext sessionContext = session.getSessionContext();

            try {
                Map map = findSessionMap(sessionContext);
                if (map == null) {
                    return;
                }
                if (keyClass == null) {
                    keyClass = keyClassOf(map);
                }
                log.debug("Keyclass: {}", keyClass.getName());
                Object key;
                Object key2;
                // True for String and its supertypes, such as Object, so such maps get string
                // keys.
                if (keyClass.isAssignableFrom(String.class)) {
                    key = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                    key2 = socket.getInetAddress().getHostName() + ":" + socket.getPort();
                } else {
                    key = createKeyInstance(keyClass,
                            socket.getInetAddress().getHostAddress(),
                            socket.getPort());
                    key2 = createKeyInstance(keyClass,
                            socket.getInetAddress().getHostName(),
                            socket.getPort());
                }
                // key2 comes from the same path as key, so it is null exactly when key is.
                if (key != null) {
                    // Any existing entry under either key is replaced by the control session.
                    map.put(key, session);
                    map.put(key2, session);
                }
            } catch (Exception e) {
                // Covers reflection and access failures as well, so a data connection is never
                // blocked by the injection.
                if (!injectionFailureLogged) {
                    injectionFailureLogged = true;
                    log.error("Injecting session failed…", e);
                }
            } finally {
                log.debug("Duration: {}ms.", System
                        .currentTimeMillis() - start);
            }
        }
    }

    /**
     * Lets the found field or constructor be reused without searching again.
     */
    private interface Invoker {
        Object invoke(Object... args) throws IllegalAccessException,
                InstantiationException, InvocationTargetException;
    }
}
