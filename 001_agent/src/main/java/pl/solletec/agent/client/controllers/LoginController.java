package pl.solletec.agent.client.controllers;

import java.util.List;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

import pl.solletec.agent.client.exceptions.WrongLoginException;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.servlet.AgentClientEntityManager;
import pl.solletec.agent.utils.PasswordUtils;

/**
 * Checks the login window's user name and password against the Users table.
 */
public class LoginController {

    /** logger */
    private static final Logger LOGGER = Logger.getLogger(LoginController.class.getName());

    /**
     * Takes the fields' values as they come. Returns the user whose name matches and whose stored
     * hash equals the hash of the password; throws WrongLoginException otherwise, never returns null.
     */
    public UserEntity login(Object name, Object password) {
        // A null value or an empty name is refused before any query. An empty password is still
        // hashed and compared.
        if (name == null || password == null || name.toString().isEmpty()) {
            throw new WrongLoginException();
        }
        EntityManager manager = null;
        try {
            manager = AgentClientEntityManager.getInstance().getEntityManager();
            List<UserEntity> users = manager.createNamedQuery("UserEntity.findByName")
                    .setParameter("name", name.toString()).getResultList();
            // Several users may share the name; the first whose stored hash matches is returned.
            for (UserEntity user : users) {
                if (PasswordUtils.getHashCode(password.toString()).equals(user.getPassword())) {
                    LOGGER.info("User " + user.getName() + " logged in");
                    return user;
                }
            }
        } finally {
            if (manager != null) {
                manager.close();
            }
        }
        // The same exception is thrown for an unknown name and a wrong password, so callers cannot
        // tell the two apart.
        LOGGER.info("Wrong login for user " + name);
        throw new WrongLoginException();
    }
}
