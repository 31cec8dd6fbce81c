/*
 * Lets tests drive Vaadin applications without a servlet container or browser. start attaches an
 * application to a session and servlet context made from dynamic proxies that share one attribute
 * map per call. find, button, type and click then walk the component tree and hand components the
 * variable maps the client would send. user and removeUser write UserEntity rows through the
 * application's own EntityManager.
 */
package pl.solletec.agent.client;

import com.vaadin.Application;
import com.vaadin.terminal.gwt.server.WebApplicationContext;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Window;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManager;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.servlet.AgentClientEntityManager;
import pl.solletec.agent.utils.PasswordUtils;

/**
 * Test support: starts an application outside a servlet container, on a session whose base
 * directory is <tmp>/webapps/Agent as in the run layout, and types and clicks the way the browser's
 * variable changes do.
 */
public class WebTestSupport {

    /**
     * A new temp directory on each call, so applications started by different tests never share
     * files.
     */
    public static File baseDirectory() throws Exception {
        File dir = new File(Files.createTempDirectory("agent-web").toFile(), "webapps" + File.separator + "Agent");
        dir.mkdirs();
        return dir;
    }

    public static <A extends Application> A start(A application, final File baseDirectory) throws Exception {
        // Backs the proxy session's getAttribute and setAttribute, so anything the application
        // stores in its session stays available for the rest of the test.
        final Map<String, Object> attributes = new HashMap<String, Object>();
        final ServletContext servletContext = proxy(ServletContext.class, (method, args) -> {
            switch (method) {
            case "getRealPath":
                return new File(baseDirectory, (String) args[0]).getPath();
            case "getInitParameter":
                return "release".equals(args[0]) ? "1.0" : null;
            default:
                // A proxy that returns null for a method with a primitive return type throws
                // NullPointerException, so only methods with object results may fall through to
                // here.
                return null;
            }
        });
        HttpSession session = proxy(HttpSession.class, (method, args) -> {
            switch (method) {
            case "getAttribute":
                return attributes.get(args[0]);
            case "setAttribute":
                return attributes.put((String) args[0], args[1]);
            case "getServletContext":
                return servletContext;
            default:
                return null;
            }
        });
        application.start(new URL("http://localhost/Agent/"), new Properties(), WebApplicationContext.getApplicationContext(session));
        return application;
    }

    private interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * hashCode and equals are answered by identity before delegating, because collections holding
     * the proxy call them and the Answer lambdas would return null for them.
     */
    private static <T> T proxy(Class<T> type, final Answer answer) {
        return type.cast(Proxy.newProxyInstance(WebTestSupport.class.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> "hashCode".equals(method.getName()) ? System.identityHashCode(proxy)
                        : "equals".equals(method.getName()) ? proxy == args[0] : answer.answer(method.getName(), args)));
    }

    /** All components of the given class below the container, in layout order. */
    public static <C extends Component> List<C> find(Component root, Class<C> type) {
        List<C> found = new ArrayList<C>();
        // The root itself counts, and the walk is depth-first with each container before its
        // children.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ComponentContainer) {
            for (Iterator<Component> it = ((ComponentContainer) root).getComponentIterator(); it.hasNext();) {
                found.addAll(find(it.next(), type));
            }
        }
        // Child windows are walked separately from the component iterator, after the root's own
        // content; this is how dialogs added with addWindow are found.
        if (root instanceof Window) {
            for (Window child : ((Window) root).getChildWindows()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /**
     * Returns the first exact caption match in find order; when none matches, the AssertionError
     * fails the calling test.
     */
    public static Button button(Component root, String caption) {
        for (Button button : find(root, Button.class)) {
            if (caption.equals(button.getCaption())) {
                return button;
            }
        }
        throw new AssertionError("no button " + caption);
    }

    /** Types text as the browser does: the value and, for eager fields, the text change. */
    public static void type(AbstractTextField field, String text) {
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("curText", text);
        // The length goes under "c" next to the text, so typing "new-pass" sends c=8.
        variables.put("c", text.length());
        variables.put("text", text);
        field.changeVariables(field, variables);
    }

    public static void click(Button button) {
        // A state of true is what the Button reads as a click, the same as a browser click.
        button.changeVariables(button, Collections.<String, Object> singletonMap("state", true));
    }

    /** Creates the user, or resets the password and type of the one with this name. */
    public static UserEntity user(String name, String password, USERS_GROUP type) {
        // Each call opens its own EntityManager and closes it in finally.
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            List<?> found = em.createNamedQuery("UserEntity.findByName").setParameter("name", name).getResultList();
            // Looking up by name lets repeated runs reuse one row instead of adding duplicates;
            // only the first match is updated.
            UserEntity user = found.isEmpty() ? new UserEntity() : (UserEntity) found.get(0);
            user.setName(name);
            // The plain password is hashed before storing, so tests log in with the plain text.
            user.setPassword(PasswordUtils.getHashCode(password));
            user.setType(type);
            user.setDownload(false);
            // Only a new entity needs persist; a found one is managed, and its changes are written
            // on commit.
            if (found.isEmpty()) {
                em.persist(user);
            }
            em.getTransaction().commit();
            return user;
        } finally {
            em.close();
        }
    }

    public static void removeUser(String name) {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            // Removes every row with this name; with no match the transaction commits with nothing
            // to do.
            for (Object user : em.createNamedQuery("UserEntity.findByName").setParameter("name", name).getResultList()) {
                em.remove(user);
            }
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }
}
