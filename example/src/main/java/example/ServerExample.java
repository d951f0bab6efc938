/*
 * Wires an audit provider and the CAS authenticator together, then drives the authenticator's
 * management operations from a script. main starts the auditor before the authenticator, so the
 * authenticator's services can forward events to it, and then sends each parsed line to login or
 * call. The static authenticator and subject are shared: login reads the first and replaces the
 * second, and call runs every operation through runAsSubject under whatever subject is current.
 */
package example;

import com.fentaro.security.providers.auditor.CasAuditorMBeanImpl;
import com.fentaro.security.providers.authentication.manageable.CASAuthenticatorMBeanImpl;
import com.fentaro.security.providers.util.DBSecurityService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import weblogic.descriptor.DescriptorBean;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.RealmMBean;
import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.security.spi.AuditProvider;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.SecurityProvider;
import weblogic.security.spi.SecurityServices;

/**
 * Plays the application server for the CAS providers: creates their config beans under a realm,
 * starts each provider by the class name its bean gives, hands the audit provider every audit event,
 * then runs one command a line from standard input (a list operation that gives a cursor prints
 * the names the cursor walks):
 *   login NAME PASSWORD | assert NAME   a JAAS login; later commands run as its subject
 *   NAME ARGS...                        an operation of the authenticator MBean
 *   service.NAME ARGS...                the same on a DBSecurityService
 * Arguments are split on blanks ("..." keeps blanks); null is null, a,b is a list or array.
 */
public class ServerExample {
    /**
     * The quoted branch is tried first, so group 1 holds the text between quotes and group 2 holds
     * a run of non-blanks. Example: setDescription "a b" c gives the words setDescription, a b and
     * c, and "" gives an empty word.
     */
    private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    /**
     * Set once in main before any line is read; login asks it for the module configuration.
     */
    private static AuthenticationProvider authenticator;
    /**
     * Null until the first successful login, and replaced by each later one; a failed login keeps
     * the previous subject.
     */
    private static Subject subject;

    public static void main(String[] args) throws Exception {
        Realm realm = new Realm();
        // With the realm as parent, the auditor bean gets index 0 and the authenticator bean index
        // 1. The authenticator bean is stored on the realm so that getAuthenticationProviders
        // returns it.
        CasAuditorMBeanImpl auditorBean = new CasAuditorMBeanImpl(realm, 0);
        realm.authenticatorBean = new CASAuthenticatorMBeanImpl(realm, 1);
        // Started first and without services, because the services lambda below captures this
        // reference.
        AuditProvider auditor = (AuditProvider) start(auditorBean, null);
        // The services' single method returns a one-method object that passes each audit event
        // straight to the audit provider's channel.
        SecurityServices services = () -> event -> auditor.getAuditChannel().writeEvent(event);
        // The provider's initialize caches these services under its bean, which is how the
        // customizer's operations reach the auditor.
        authenticator = (AuthenticationProvider) start(realm.authenticatorBean, services);
        Object customizer = realm.authenticatorBean.getCustomizer();
        DBSecurityService service = new DBSecurityService();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            List<String> words = new ArrayList<String>();
            for (Matcher m = ARGUMENT.matcher(line); m.find();) {
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            }
            // Blank lines and lines whose first word starts with # are skipped without being
            // echoed.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String command = words.remove(0);
            if (command.equals("login") || command.equals("assert")) {
                login(command.equals("assert"), words);
            } else if (command.startsWith("service.")) {
                call(service, command.substring("service.".length()), words);
            } else {
                call(customizer, command, words);
            }
        }
        // Reached at end of input; the auditor is shut down first.
        auditor.shutdown();
        authenticator.shutdown();
    }

    /**
     * Loads the class the bean names, creates it with its no-argument constructor and initializes
     * it; for the authenticator bean that class is CASAuthenticationProviderImpl.
     */
    private static SecurityProvider start(ProviderMBean bean, SecurityServices services) throws Exception {
        SecurityProvider provider = (SecurityProvider) Class.forName(bean.getProviderClassName())
            .getDeclaredConstructor().newInstance();
        provider.initialize(bean, services);
        return provider;
    }

    private static void login(boolean assertion, List<String> words) {
        // Assertion uses the same login module with the IdentityAssertion option, which asks only
        // for a name, so assert needs one word and login needs two.
        AppConfigurationEntry entry = assertion ? authenticator.getAssertionModuleConfiguration()
            : authenticator.getLoginModuleConfiguration();
        // Returns the one entry for any application name, so the name CAS given below only has to
        // be non-null.
        Configuration configuration = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { entry };
            }
        };
        try {
            // Each attempt starts from an empty Subject. The handler gives the first word to a
            // NameCallback and treats every other callback as a PasswordCallback that takes the
            // second word.
            LoginContext context = new LoginContext("CAS", new Subject(), (Callback[] callbacks) -> {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(words.get(0));
                    } else {
                        ((PasswordCallback) callback).setPassword(words.get(1).toCharArray());
                    }
                }
            }, configuration);
            context.login();
            // Reached only when the login succeeds.
            subject = context.getSubject();
            for (Principal principal : subject.getPrincipals()) {
                System.out.println(principal);
            }
        } catch (LoginException e) {
            System.out.println("login failed: " + e.getMessage());
        }
    }

    /**
     * Calls the public method of that name and argument count, as the server does an operation;
     * of two such methods, the one that takes a list where a word has a comma, else a String.
     */
    private static void call(Object target, String name, List<String> words) {
        try {
            // Candidates match the name and the argument count; the sort ranks each one by how
            // many positions disagree with the shape of the word there, and the lowest rank comes
            // first. A word with a comma counts against a String parameter, and a word without one
            // counts against a List or String[] parameter. Example: with overloads taking String
            // and List, a,b scores 1 and 0 and picks the List one. Ties keep the order of
            // getMethods, which Java leaves unspecified.
            Method method = Arrays.stream(target.getClass().getMethods())
                .filter(m -> m.getName().equals(name) && m.getParameterCount() == words.size())
                .sorted(Comparator.comparingLong((Method m) -> IntStream.range(0, words.size())
                    .filter(i -> words.get(i).contains(",") ? m.getParameterTypes()[i] == String.class
                        : m.getParameterTypes()[i] == List.class || m.getParameterTypes()[i] == String[].class)
                    .count()))
                .findFirst()
                .orElseThrow(() -> new NoSuchMethodException(name + " with " + words.size() + " arguments"));
            Object[] values = new Object[words.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(words.get(i), method.getParameterTypes()[i]);
            }
            Object result = runAsSubject(() -> method.invoke(target, values));
            // A string from a list operation is taken as a cursor and walked instead of printed.
            if (name.startsWith("list") && result instanceof String) {
                walkCursor(target, (String) result);
            } else if (result instanceof Object[]) {
                System.out.println(Arrays.toString((Object[]) result));
            } else if (method.getReturnType() != void.class) {
                System.out.println(result);
            } else {
                System.out.println("ok");
            }
        } catch (Exception e) {
            // Walks to the innermost cause so that reflection and privilege wrappers do not hide
            // the operation's own error; the self-cause check stops the loop on an exception that
            // names itself.
            Throwable cause = e;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            System.out.println("error: " + cause);
        }
    }

    /**
     * Without a login the action runs directly. With one it runs through Subject.doAs, and the
     * PrivilegedActionException is unwrapped so the caller sees the same exception either way.
     */
    private static Object runAsSubject(PrivilegedExceptionAction<Object> action) throws Exception {
        if (subject == null) {
            return action.run();
        }
        try {
            return Subject.doAs(subject, action);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * While haveCurrent is true it collects getCurrentName and calls advance, then closes the
     * cursor and prints the names in order; an empty cursor prints [].
     */
    private static void walkCursor(Object customizer, String cursor) throws Exception {
        Class<?> type = customizer.getClass();
        List<String> names = new ArrayList<String>();
        while ((Boolean) type.getMethod("haveCurrent", String.class).invoke(customizer, cursor)) {
            names.add((String) type.getMethod("getCurrentName", String.class).invoke(customizer, cursor));
            type.getMethod("advance", String.class).invoke(customizer, cursor);
        }
        type.getMethod("close", String.class).invoke(customizer, cursor);
        System.out.println(names);
    }

    private static Object convert(String word, Class<?> type) {
        // "null" becomes null only for reference types; for int it falls through to
        // Integer.valueOf and fails, and for boolean it becomes false.
        if (word.equals("null") && !type.isPrimitive()) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(word);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only the word true, in any case, gives true.
            return Boolean.valueOf(word);
        }
        if (type == String[].class) {
            // An empty word gives an empty array; split drops trailing empty strings, so a, gives
            // the single element a.
            return word.isEmpty() ? new String[0] : word.split(",");
        }
        if (type == List.class) {
            // A modifiable copy. Here an empty word gives a list holding one empty string, unlike
            // the array case.
            return new ArrayList<String>(Arrays.asList(word.split(",")));
        }
        return word;
    }

    /** The realm bean, parent of the providers' config beans. */
    private static final class Realm implements RealmMBean, DescriptorBean {
        /**
         * Null until main assigns it.
         */
        CASAuthenticatorMBeanImpl authenticatorBean;

        public String wls_getDisplayName() {
            return "myrealm";
        }

        public String wls_getInterfaceClassName() {
            return RealmMBean.class.getName();
        }

        /**
         * Only the authenticator bean is listed; the auditor bean is not returned here.
         */
        public AuthenticationProviderMBean[] getAuthenticationProviders() {
            return new AuthenticationProviderMBean[] { authenticatorBean };
        }
    }
}
