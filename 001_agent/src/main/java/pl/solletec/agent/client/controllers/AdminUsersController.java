package pl.solletec.agent.client.controllers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

import org.vaadin.addons.lazyquerycontainer.EntityContainer;

import pl.solletec.agent.entities.SubscriberEntity;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.servlet.AgentClientEntityManager;
import pl.solletec.agent.utils.PasswordUtils;

/**
 * Lists, adds, changes and removes the web client's users for the administrator's users tab,
 * keeping the number of users per group within the licence limits.
 */
public class AdminUsersController {

    /** logger */
    private static final Logger LOGGER = Logger.getLogger(AdminUsersController.class.getName());

    /**
     * Rows each container reads from the database per batch.
     */
    private static final int BATCH_SIZE = 100;

    /** EntityManagers of the containers handed out; they stay open until close. */
    private final List<EntityManager> containerManagers = new ArrayList<EntityManager>();

    /**
     * Users with the properties uid, name, type and download, ordered by uid. The item ids are
     * container indexes.
     */
    public EntityContainer<UserEntity> createUsersDataSource() {
        // Not closed here because the container keeps reading through this manager. It is recorded
        // so that close() can release it.
        EntityManager manager = AgentClientEntityManager.getInstance().getEntityManager();
        containerManagers.add(manager);
        EntityContainer<UserEntity> container = new EntityContainer<UserEntity>(manager, UserEntity.class, BATCH_SIZE,
                new Object[] { "uid" }, new boolean[] { true });
        container.addContainerProperty("uid", Long.class, null);
        container.addContainerProperty("name", String.class, "");
        container.addContainerProperty("type", USERS_GROUP.class, null);
        container.addContainerProperty("download", Boolean.class, Boolean.FALSE);
        return container;
    }

    /**
     * A new container of subscribers with the properties sid and numdesc, ordered by number, on
     * each call.
     */
    public EntityContainer<SubscriberEntity> createSubscribersDataSource() {
        EntityManager manager = AgentClientEntityManager.getInstance().getEntityManager();
        containerManagers.add(manager);
        EntityContainer<SubscriberEntity> container = new EntityContainer<SubscriberEntity>(manager, SubscriberEntity.class,
                BATCH_SIZE, new Object[] { "number" }, new boolean[] { true });
        container.addContainerProperty("sid", Long.class, null);
        container.addContainerProperty("numdesc", String.class, "");
        return container;
    }

    /**
     * True when the named query finds at least one user with this name.
     */
    public boolean isUsernameExists(String name) {
        EntityManager manager = null;
        try {
            manager = AgentClientEntityManager.getInstance().getEntityManager();
            return !manager.createNamedQuery("UserEntity.findByName").setParameter("name", name).getResultList().isEmpty();
        } finally {
            if (manager != null) {
                manager.close();
            }
        }
    }

    /**
     * True while the group has fewer users than the licence allows, as
     * AdminConfigController.getLicenseLimits gives them (limit and count per group).
     */
    public boolean canCreateUserType(USERS_GROUP type) {
        if (type == null) {
            return false;
        }
        // Pairs per group, limit at the even index and current count at the odd one. With lic[0] =
        // 2 and lic[1] = 2, no further administrator is allowed.
        short[] lic = new AdminConfigController().getLicenseLimits();
        switch (type) {
            case ADMINISTRATOR:
                return lic[1] < lic[0];
            case SUPERVISOR_ARCHIVER:
                return lic[3] < lic[2];
            case SUPERVISOR:
                return lic[5] < lic[4];
            case CLIENT:
                return lic[7] < lic[6];
            default:
                // Any other group is never creatable.
                return false;
        }
    }

    /**
     * Keeping the user's group is always allowed; moving to another group needs a free seat there.
     */
    public boolean canChangeUserType(long uid, USERS_GROUP type) {
        EntityManager manager = null;
        try {
            manager = AgentClientEntityManager.getInstance().getEntityManager();
            UserEntity user = manager.find(UserEntity.class, uid);
            if (user == null) {
                return false;
            }
            // Checked before canCreateUserType, which refuses a full group. This way a user
            // already in a full group can still be saved with the same group.
            if (user.getType() == type) {
                return true;
            }
        } finally {
            if (manager != null) {
                manager.close();
            }
        }
        // Reached after the manager is closed, and only when the group changes.
        return canCreateUserType(type);
    }

    /**
     * Stores a new user with the hash of the password; a SUPERVISOR_ARCHIVER starts with the
     * download right, as the users tab sets it for that group. Returns false when not stored (e.g.
     * the name is taken).
     */
    public boolean createUser(String name, String password, USERS_GROUP type) {
        EntityManager manager = null;
        try {
            manager = AgentClientEntityManager.getInstance().getEntityManager();
            // Any failure or early return after begin leaves the transaction active. The finally
            // block rolls it back, so nothing is stored.
            manager.getTransaction().begin();
            UserEntity user = new UserEntity();
            user.setUid(null);
            user.setName(name);
            user.setPassword(PasswordUtils.getHashCode(password));
            user.setType(type);
            // Only SUPERVISOR_ARCHIVER starts with the download right.
            user.setDownload(type == USERS_GROUP.SUPERVISOR_ARCHIVER);
            manager.persist(user);
            manager.getTransaction().commit();
            LOGGER.info("User " + name + " created");
            return true;
        } catch (Exception e) {
            LOGGER.severe("User " + name + " not created: " + e.getMessage());
            return false;
        } finally {
            if (manager != null) {
                if (manager.getTransaction().isActive()) {
                    manager.getTransaction().rollback();
                }
                manager.close();
            }
        }
    }

    /**
     * Stores the edited user. An empty password keeps the old one (the field is blanked on each
     * selection); the subscribers are replaced by those with the given ids. Returns false when the
     * user does not exist, the name is taken, or the change could not be saved.
     */
    public boolean changeUser(long uid, String name, String password, USERS_GROUP type, boolean download,
            ArrayList<Long> subscriberIds) {
        EntityManager manager = null;
        try {
            manager = AgentClientEntityManager.getInstance().getEntityManager();
            manager.getTransaction().begin();
            // A user found inside the transaction is managed, so the changes made through the
            // setters are written at commit.
            UserEntity user = manager.find(UserEntity.class, uid);
            if (user == null) {
                // The finally block rolls back the transaction already begun.
                return false;
            }
            user.setName(name);
            // A null or empty password keeps the stored hash.
            if (password != null && !password.isEmpty()) {
                user.setPassword(PasswordUtils.getHashCode(password));
            }
            user.setType(type);
            user.setDownload(download);
            // Ids with no subscriber are dropped. Duplicate ids give one entry. A null list clears
            // all of the user's subscribers.
            Set<SubscriberEntity> subscribers = new HashSet<SubscriberEntity>();
            if (subscriberIds != null) {
                for (Long sid : subscriberIds) {
                    SubscriberEntity subscriber = manager.find(SubscriberEntity.class, sid);
                    if (subscriber != null) {
                        subscribers.add(subscriber);
                    }
                }
            }
            user.setSubscribers(subscribers);
            manager.getTransaction().commit();
            LOGGER.info("User " + name + " changed");
            return true;
        } catch (Exception e) {
            LOGGER.severe("User " + uid + " not changed: " + e.getMessage());
            return false;
        } finally {
            if (manager != null) {
                if (manager.getTransaction().isActive()) {
                    manager.getTransaction().rollback();
                }
                manager.close();
            }
        }
    }

    public boolean removeUser(long uid) {
        EntityManager manager = null;
        try {
            manager = AgentClientEntityManager.getInstance().getEntityManager();
            manager.getTransaction().begin();
            UserEntity user = manager.find(UserEntity.class, uid);
            if (user == null) {
                // An unknown uid returns false, and the begun transaction is rolled back in the
                // finally block.
                return false;
            }
            manager.remove(user);
            manager.getTransaction().commit();
            LOGGER.info("User " + user.getName() + " removed");
            return true;
        } catch (Exception e) {
            LOGGER.severe("User " + uid + " not removed: " + e.getMessage());
            return false;
        } finally {
            if (manager != null) {
                if (manager.getTransaction().isActive()) {
                    manager.getTransaction().rollback();
                }
                manager.close();
            }
        }
    }

    /**
     * The user's subscribers as stored now, or null when there is no such user.
     */
    public Set<SubscriberEntity> getSubscribers(Long uid) {
        if (uid == null) {
            return null;
        }
        EntityManager manager = null;
        try {
            manager = AgentClientEntityManager.getInstance().getEntityManager();
            UserEntity user = manager.find(UserEntity.class, uid);
            if (user == null) {
                return null;
            }
            // A copy, built while the manager is still open. The result does not follow later
            // changes to the entity.
            return new HashSet<SubscriberEntity>(user.getSubscribers());
        } finally {
            if (manager != null) {
                manager.close();
            }
        }
    }

    /**
     * Closes the EntityManagers of the containers this controller made.
     */
    public void close() {
        // Managers already closed elsewhere are skipped. The list is cleared, so a second close
        // does nothing.
        for (EntityManager manager : containerManagers) {
            if (manager.isOpen()) {
                manager.close();
            }
        }
        containerManagers.clear();
    }
}
