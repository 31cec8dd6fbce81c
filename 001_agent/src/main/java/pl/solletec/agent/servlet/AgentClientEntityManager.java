/*
 * Keeps one lazily built JPA EntityManagerFactory for the AgentPU unit with PostgreSQL connection
 * properties and hands out a new EntityManager per call. Callers reach it through getInstance,
 * close each manager themselves, and call destroyInstance at shutdown to close the factory.
 */
package pl.solletec.agent.servlet;

import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

public class AgentClientEntityManager {

	private EntityManagerFactory emf;

	private static AgentClientEntityManager instance;

	private AgentClientEntityManager() {
	}

	public final static synchronized AgentClientEntityManager getInstance() {
		if (instance == null) {
			instance = new AgentClientEntityManager();
		}
		return instance;
	}

	/**
	 * The factory is built on the first getEntityManager call, and these properties supply the
	 * connection settings for AgentPU.
	 */
	private EntityManagerFactory getEntityFactory() {
		if (emf == null) {
			Properties propEntity = new Properties();
			propEntity.put("openjpa.ConnectionDriverName",
					"org.postgresql.Driver");
			propEntity.put("openjpa.ConnectionURL",
					"jdbc:postgresql://localhost:5432/Solletec");
			propEntity.put("openjpa.ConnectionFactoryProperties",
					"autoReconnect=true");
			propEntity.put("openjpa.ConnectionUserName", "agent");
			propEntity.put("openjpa.ConnectionPassword",
					"DB_PASSWORD_PLACEHOLDER");
			emf = Persistence.createEntityManagerFactory("AgentPU", propEntity);
		}
		return emf;
	}

	/**
	 * emf stays set after closing, so the isOpen check makes a repeated call do nothing.
	 */
	public void destroyInstance() {
		if (instance != null) {
			if (emf != null) {
				if (emf.isOpen()) {
					emf.close();
				}
			}
		}
	}

	public EntityManager getEntityManager() {
		return getEntityFactory().createEntityManager();
	}

}
