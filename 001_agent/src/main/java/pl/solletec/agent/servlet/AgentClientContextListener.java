package pl.solletec.agent.servlet;

import java.util.logging.Logger;

import javax.persistence.EntityManager;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import pl.solletec.agent.entities.LicenseEntity;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.utils.PasswordUtils;

@WebListener
public class AgentClientContextListener implements ServletContextListener {

	private static final Logger LOGGER = Logger
			.getLogger(AgentClientContextListener.class.getName());

	public void contextInitialized(ServletContextEvent contextEvent) {
		EntityManager em = AgentClientEntityManager.getInstance()
				.getEntityManager();
		try {
			em.getTransaction().begin();

			int i = em.createNamedQuery("UserEntity.findAll")
					.getResultList().size();
			// Seeds the default accounts only when the user table is empty, so an existing
			// installation keeps its users and passwords on restart. Their passwords are the
			// context parameters adminPassword and supervisorPassword (web.xml).
			if (i <= 0) {
				// Each account is persisted in its own try block, so a failure on Admin still lets
				// Supervisor be attempted.
				try {
					UserEntity userAdmin = new UserEntity();
					userAdmin.setType(USERS_GROUP.ADMINISTRATOR);
					userAdmin.setDownload(false);
					userAdmin.setName("Admin");
					userAdmin.setPassword(PasswordUtils.getHashCode(contextEvent.getServletContext().getInitParameter("adminPassword")));
					userAdmin.setUid(null);
					em.persist(userAdmin);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					UserEntity userSu = new UserEntity();
					userSu.setType(USERS_GROUP.SUPERVISOR);
					userSu.setDownload(false);
					userSu.setName("Supervisor");
					userSu.setPassword(PasswordUtils.getHashCode(contextEvent.getServletContext().getInitParameter("supervisorPassword")));
					userSu.setUid(null);
					em.persist(userSu);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			i = em.createNamedQuery("LicenseEntity.findAll")
					.getResultList().size();
			// Seeds one license row allowing one administrator, one supervisor and zero users when
			// none exists yet.
			if (i <= 0) {
				LicenseEntity l = new LicenseEntity();
				l.setId(null);
				l.setAdmin(1);
				l.setSupervisor(1);
				l.setUser(0);
				em.persist(l);
			}

			// A single transaction covers both checks and all inserts; if anything throws, it is
			// rolled back and the log line below is not reached.
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
		LOGGER.info("-> AgentClient initialized");
	}

	public void contextDestroyed(ServletContextEvent contextEvent) {
		AgentClientEntityManager.getInstance().destroyInstance();
		LOGGER.info("-> AgentClient destroyed");
	}
}
