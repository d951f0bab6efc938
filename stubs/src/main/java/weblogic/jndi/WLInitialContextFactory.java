// Stand-in for the application server's JNDI: one naming context in this JVM, holding the names
// that the host binds (for example the data source that DBConnection looks up).
package weblogic.jndi;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class WLInitialContextFactory implements InitialContextFactory {
    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

    /**
     * This stub ignores the environment, so no provider URL or credentials are used, and every
     * context shares one map in this JVM, unlike the server's factory, which connects to the named
     * server.
     */
    public Context getInitialContext(Hashtable environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class[] { Context.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "lookup":
                    Object bound = BINDINGS.get(String.valueOf(args[0]));
                    if (bound == null) {
                        throw new NameNotFoundException(String.valueOf(args[0]));
                    }
                    return bound;
                case "bind":
                case "rebind":
                    BINDINGS.put(String.valueOf(args[0]), args[1]);
                    return null;
                case "unbind":
                    BINDINGS.remove(String.valueOf(args[0]));
                    return null;
                case "close":
                    return null;
                default:
                    throw new OperationNotSupportedException(method.getName());
                }
            });
    }
}
