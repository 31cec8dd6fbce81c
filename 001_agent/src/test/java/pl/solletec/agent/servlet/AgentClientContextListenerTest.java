/*
 * Checks that the web client's context listener fills empty user and licence tables. After wiping
 * every user and licence, two startups through a proxy servlet context must leave exactly two
 * accounts and one licence row. Each seeded account must log in with the password given as its
 * context parameter. The test finally removes the seeded accounts so a later startup seeds them
 * again.
 */
package pl.solletec.agent.servlet;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;

import pl.solletec.agent.client.WebTestSupport;
import pl.solletec.agent.client.controllers.LoginController;
import pl.solletec.agent.entities.LicenseEntity;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;

public class AgentClientContextListenerTest {

    /**
     * On empty Users and Lic tables the listener seeds Admin, Supervisor and one licence row, once,
     * with the passwords of the context parameters.
     */
    @Test
    public void seedsAnEmptyDatabaseOnce() {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        em.getTransaction().begin();
        // Each user's subscriber set is cleared before removal so the user is deleted without its
        // subscriber associations.
        for (Object user : em.createNamedQuery("UserEntity.findAll").getResultList()) {
            ((UserEntity) user).getSubscribers().clear();
            em.remove(user);
        }
        em.createQuery("DELETE FROM LicenseEntity l").executeUpdate();
        em.getTransaction().commit();
        em.close();

        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("adminPassword", "admin-secret-1");
        parameters.put("supervisorPassword", "supervisor-secret-1");
        // A dynamic proxy stands in for the servlet context: getInitParameter answers from the
        // map, and every other method returns null.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
                (proxy, method, args) -> "getInitParameter".equals(method.getName()) ? parameters.get(args[0]) : null);
        AgentClientContextListener listener = new AgentClientContextListener();
        listener.contextInitialized(new ServletContextEvent(context));
        // The second startup must find the seeded rows and add nothing more.
        listener.contextInitialized(new ServletContextEvent(context));

        em = AgentClientEntityManager.getInstance().getEntityManager();
        List<?> users = em.createNamedQuery("UserEntity.findAll").getResultList();
        List<?> licences = em.createNamedQuery("LicenseEntity.findAll").getResultList();
        em.close();
        assertEquals(2, users.size());
        assertEquals(1, licences.size());
        LicenseEntity licence = (LicenseEntity) licences.get(0);
        // One administrator seat, a supervisor field of 1 with nothing in its archiver bits, and
        // no client seats.
        assertEquals("1/1/0", licence.getAdmin() + "/" + licence.getSupervisor() + "/" + licence.getUser());
        LoginController login = new LoginController();
        assertEquals(USERS_GROUP.ADMINISTRATOR, login.login("Admin", "admin-secret-1").getType());
        assertEquals(USERS_GROUP.SUPERVISOR, login.login("Supervisor", "supervisor-secret-1").getType());
        // the next start seeds the accounts again with the passwords of web.xml
        WebTestSupport.removeUser("Admin");
        WebTestSupport.removeUser("Supervisor");
    }
}
