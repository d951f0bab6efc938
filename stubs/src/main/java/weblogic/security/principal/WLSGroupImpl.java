// Stand-in for the application server's group principal.
package weblogic.security.principal;

import java.security.Principal;

public class WLSGroupImpl implements Principal {
    private final String name;

    public WLSGroupImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object other) {
        return other instanceof WLSGroupImpl && name.equals(((WLSGroupImpl) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "Group:" + name;
    }
}
