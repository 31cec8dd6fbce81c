/*
 * Drives the user administration controller against the shared database through creating,
 * renaming, changing passwords, changing type, assigning subscribers and removing users. Each step
 * is checked through the controller's return values, through a refreshed user container and
 * through a fresh login. Each test first persists a licence row whose seat limits are set relative
 * to how many users each group already has, so the limits hold whatever rows the database already
 * contains. tearDown finds users made through the controller by this run's name prefix, and
 * removes the tracked licence and subscriber rows after them.
 */
package pl.solletec.agent.client.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.vaadin.addons.lazyquerycontainer.EntityContainer;

import com.vaadin.data.Item;

import pl.solletec.agent.entities.LicenseEntity;
import pl.solletec.agent.entities.SubscriberEntity;
import pl.solletec.agent.entities.USERS_GROUP;
import pl.solletec.agent.entities.UserEntity;
import pl.solletec.agent.servlet.AgentClientEntityManager;

/**
 * Users tab jobs through AdminUsersController against the shared database: every user, subscriber
 * and licence row made here carries a unique name and is removed afterwards.
 */
public class AdminUsersControllerTest {

    /**
     * System.nanoTime makes the prefix differ between runs, so tearDown's LIKE query on prefix%
     * removes only this run's users, and a leftover from an earlier run cannot clash with a new
     * name.
     */
    private final String prefix = "admintest" + System.nanoTime() + "-";
    /**
     * Only licence and subscriber entities arrive here through persist; users created through the
     * controller are not listed and are found by name prefix instead.
     */
    private final List<Object> created = new ArrayList<Object>();
    private AdminUsersController controller;

    @Before
    public void setUp() {
        controller = new AdminUsersController();
    }

    @After
    public void tearDown() {
        // The controller is closed before tearDown opens its own entity manager to delete rows.
        controller.close();
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            // Users go first, and the flush pushes their deletion before subscribers are removed,
            // so no remaining user still links to a subscriber being deleted.
            for (UserEntity u : em.createQuery("SELECT u FROM UserEntity u WHERE u.name LIKE :p", UserEntity.class)
                    .setParameter("p", prefix + "%").getResultList()) {
                em.remove(u);
            }
            em.flush();
            for (Object o : created) {
                // Entries are either LicenseEntity or SubscriberEntity, so anything that is not a
                // licence is cast to a subscriber and looked up by sid; find gives null for a row
                // already gone, and that row is skipped.
                Object found = em.find(o.getClass(), o instanceof LicenseEntity ? ((LicenseEntity) o).getId()
                        : ((SubscriberEntity) o).getSid());
                if (found != null) {
                    em.remove(found);
                }
            }
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    /**
     * Commits each entity in its own transaction so the controller, which opens its own entity
     * managers, can read it; an entity enters the cleanup list only after the commit succeeds.
     */
    private <T> T persist(T entity) {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(entity);
            em.getTransaction().commit();
            created.add(entity);
            return entity;
        } finally {
            em.close();
        }
    }

    /** Becomes the newest Lic row, so getLicenseLimits reads these seat limits. */
    private void licence(int admin, int archiver, int supervisor, int client) {
        LicenseEntity l = new LicenseEntity();
        l.setAdmin(admin);
        // The archiver limit is packed above the low 12 bits of the supervisor field: archiver 2
        // and supervisor 5 give 2 * 4096 + 5 = 8197.
        l.setSupervisor((archiver << 12) | supervisor);
        l.setUser(client);
        persist(l);
    }

    private SubscriberEntity subscriber(String number) {
        SubscriberEntity s = new SubscriberEntity();
        s.setNumber(prefix + number);
        s.setDescription("test");
        return persist(s);
    }

    /**
     * Counts the users of one group across the whole shared database, so licence limits can be set
     * relative to rows that other tests or runs left behind.
     */
    private int count(USERS_GROUP type) {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            return em.createNamedQuery("UserEntity.findByType").setParameter("type", type).getResultList().size();
        } finally {
            em.close();
        }
    }

    private long uid(String name) {
        EntityManager em = AgentClientEntityManager.getInstance().getEntityManager();
        try {
            return ((UserEntity) em.createNamedQuery("UserEntity.findByName").setParameter("name", name)
                    .getSingleResult()).getUid();
        } finally {
            em.close();
        }
    }

    /**
     * Refreshes first so changes made through the controller show up, then returns the row whose
     * name property matches, or null when no row has that name.
     */
    private static Item row(EntityContainer<UserEntity> users, String name) {
        users.refresh();
        for (Object id : users.getItemIds()) {
            if (name.equals(users.getItem(id).getItemProperty("name").getValue())) {
                return users.getItem(id);
            }
        }
        return null;
    }

    /**
     * Collects the subscriber ids so assignments compare as sets, whatever order the controller
     * returns them in.
     */
    private Set<Long> sids(long uid) {
        Set<Long> sids = new HashSet<Long>();
        for (SubscriberEntity s : controller.getSubscribers(uid)) {
            sids.add(s.getSid());
        }
        return sids;
    }

    @Test
    public void userIsAddedEditedAndRemovedAndTheListShowsEachStep() {
        // No free administrator or archiver seat, and one free supervisor and one free client
        // seat: anna takes the supervisor seat, later moves to the client seat, and that frees the
        // supervisor seat again for bob.
        licence(count(USERS_GROUP.ADMINISTRATOR), 0, count(USERS_GROUP.SUPERVISOR) + 1, count(USERS_GROUP.CLIENT) + 1);
        long s1 = subscriber("1").getSid();
        long s2 = subscriber("2").getSid();
        EntityContainer<UserEntity> users = controller.createUsersDataSource();
        String name = prefix + "anna";

        assertTrue(controller.canCreateUserType(USERS_GROUP.SUPERVISOR));
        assertTrue(controller.createUser(name, "first", USERS_GROUP.SUPERVISOR));
        assertTrue(controller.isUsernameExists(name));
        assertFalse("the name is unique", controller.createUser(name, "other", USERS_GROUP.CLIENT));
        Item item = row(users, name);
        assertNotNull(item);
        assertEquals(USERS_GROUP.SUPERVISOR, item.getItemProperty("type").getValue());
        // A user made by createUser starts without the download right; changeUser turns it on
        // later.
        assertEquals(Boolean.FALSE, item.getItemProperty("download").getValue());
        long uid = (Long) item.getItemProperty("uid").getValue();
        assertEquals(uid(name), uid);

        // supervisor: new name and password, download right, several subscribers
        String renamed = prefix + "anna2";
        assertTrue(controller.changeUser(uid, renamed, "second", USERS_GROUP.SUPERVISOR, true,
                new ArrayList<Long>(Arrays.asList(s1, s2))));
        assertEquals(new HashSet<Long>(Arrays.asList(s1, s2)), sids(uid));
        // A login through a separate controller with the new name and password proves both were
        // stored, not merely shown in the container.
        assertEquals(uid, new LoginController().login(renamed, "second").getUid().longValue());
        assertNull(row(users, name));
        assertEquals(Boolean.TRUE, row(users, renamed).getItemProperty("download").getValue());

        // client with one subscriber; the blank password field keeps the stored password
        assertTrue(controller.canChangeUserType(uid, USERS_GROUP.CLIENT));
        // The list now holds only s2, so s1 must drop out of the assignment rather than be kept
        // alongside it.
        assertTrue(controller.changeUser(uid, renamed, "", USERS_GROUP.CLIENT, false, new ArrayList<Long>(Arrays.asList(s2))));
        assertEquals(Collections.singleton(s2), sids(uid));
        assertEquals(uid, new LoginController().login(renamed, "second").getUid().longValue());
        assertEquals(USERS_GROUP.CLIENT, row(users, renamed).getItemProperty("type").getValue());

        // a taken name is refused and the user keeps its name
        String other = prefix + "bob";
        assertTrue(controller.createUser(other, "pw", USERS_GROUP.SUPERVISOR));
        // Renaming to bob's name is refused even though the other arguments are valid, and the
        // next check shows the earlier name is still listed.
        assertFalse(controller.changeUser(uid, other, "", USERS_GROUP.CLIENT, false, new ArrayList<Long>()));
        assertNotNull(row(users, renamed));

        assertTrue(controller.removeUser(uid));
        assertFalse(controller.isUsernameExists(renamed));
        assertNull(row(users, renamed));
        // For a removed uid the controller gives null rather than an empty collection.
        assertNull(controller.getSubscribers(uid));
        assertFalse("already gone", controller.removeUser(uid));
    }

    @Test
    public void groupAtItsLicenceLimitRefusesNewUsersAndTypeChanges() {
        // administrators and supervisors at their limit, one free seat for an archiver and a client
        licence(count(USERS_GROUP.ADMINISTRATOR), count(USERS_GROUP.SUPERVISOR_ARCHIVER) + 1,
                count(USERS_GROUP.SUPERVISOR), count(USERS_GROUP.CLIENT) + 1);
        // Administrators and supervisors were given exactly their current count, so neither group
        // has a seat left.
        assertFalse(controller.canCreateUserType(USERS_GROUP.ADMINISTRATOR));
        assertFalse(controller.canCreateUserType(USERS_GROUP.SUPERVISOR));
        assertTrue(controller.canCreateUserType(USERS_GROUP.SUPERVISOR_ARCHIVER));
        assertTrue(controller.canCreateUserType(USERS_GROUP.CLIENT));

        String name = prefix + "carl";
        // carl takes the only free client seat.
        assertTrue(controller.createUser(name, "pw", USERS_GROUP.CLIENT));
        long uid = uid(name);
        assertFalse("the client seats are now taken", controller.canCreateUserType(USERS_GROUP.CLIENT));
        assertTrue("keeping the group needs no seat", controller.canChangeUserType(uid, USERS_GROUP.CLIENT));
        // Moving carl to supervisor would need a supervisor seat, and none is free, while the
        // archiver group still has its one free seat.
        assertFalse(controller.canChangeUserType(uid, USERS_GROUP.SUPERVISOR));
        assertTrue(controller.canChangeUserType(uid, USERS_GROUP.SUPERVISOR_ARCHIVER));
    }
}
