package pl.solletec.agent.client.controllers;

import java.util.logging.Logger;

import javax.persistence.EntityManager;

import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.servlet.AgentClientEntityManager;
import pl.solletec.agent.utils.PasswordUtils;

/**
 * Stores a user's new password for the password window.
 */
public class PasswordController {

    /** logger */
    private static final Logger LOGGER = Logger.getLogger(PasswordController.class.getName());

    /**
     * Stores the hash of the new password for the user with the given uid. Returns false when the
     * user does not exist or the change could not be saved.
     */
    public boolean changePassword(Long uid, String newPassword) {
        EntityManager manager = null;
        try {
            manager = AgentClientEntityManager.getInstance().getEntityManager();
            manager.getTransaction().begin();
            // A null uid counts as an unknown user and gives false.
            UserEntity user = uid == null ? null : manager.find(UserEntity.class, uid);
            if (user == null) {
                return false;
            }
            // The user is managed, so the new hash is written at commit.
            user.setPassword(PasswordUtils.getHashCode(newPassword));
            manager.getTransaction().commit();
            LOGGER.info("Password changed for user " + user.getName());
            return true;
        } catch (Exception e) {
            LOGGER.severe("Password not changed: " + e.getMessage());
            return false;
        } finally {
            // Rolls back on the early return or after a failure, so a failed change stores
            // nothing.
            if (manager != null) {
                if (manager.getTransaction().isActive()) {
                    manager.getTransaction().rollback();
                }
                manager.close();
            }
        }
    }
}
