package pl.solletec.agent.servlet;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

import pl.solletec.agent.client.controllers.LoginController;
import pl.solletec.agent.entities.LicenseEntity;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;

public class AgentClientContextListenerTest {

    /** On empty Users and Lic tables the listener seeds Admin, Supervisor and one licence row, once. */
    @Test
    public void seedsAnEmptyDatabaseOnce() {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        em.getTransaction().begin();
        for (Object user : em.createNamedQuery("UserEntity.findAll").getResultList()) {
            ((UserEntity) user).getSubscribers().clear();
            em.remove(user);
        }
        em.createQuery("DELETE FROM LicenseEntity l").executeUpdate();
        em.getTransaction().commit();
        em.close();

        AgentClientContextListener listener = new AgentClientContextListener();
        listener.contextInitialized(null);
        listener.contextInitialized(null);

        em = AgentClientEntityManager.getInstance().getEntityManager();
        List<?> users = em.createNamedQuery("UserEntity.findAll").getResultList();
        List<?> licences = em.createNamedQuery("LicenseEntity.findAll").getResultList();
        em.close();
        assertEquals(2, users.size());
        assertEquals(1, licences.size());
        LicenseEntity licence = (LicenseEntity) licences.get(0);
        assertEquals("1/1/0", licence.getAdmin() + "/" + licence.getSupervisor() + "/" + licence.getUser());
        LoginController login = new LoginController();
        assertEquals(USERS_GROUP.ADMINISTRATOR, login.login("Admin", "Admin").getType());
        assertEquals(USERS_GROUP.SUPERVISOR, login.login("Supervisor", "Supervisor").getType());
    }
}
