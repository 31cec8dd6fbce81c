/*
 * Reports storage figures for the agent server: the configured capacity from agentsrv.xml, the
 * current size from a small binary file, and the oldest record date from the database through a
 * named JPA query. File paths resolve under the AgentServer folder of fileRoot, which setFileRoot
 * sets; -1 means an unknown capacity or size.
 */
package pl.solletec.agent.client.controllers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

import pl.solletec.agent.servlet.AgentClientEntityManager;

public class AdminController {

    /** logger */
    private static final Logger LOGGER = Logger.getLogger(AdminController.class.getName());

    /** root path */
    private File fileRoot = null;

    private static final File FILE_PROPS = new File("agentsrv.xml");
    private static final File FILE_DIRECTORY_SIZES = new File("dir.dat");

    public void setFileRoot(File root) {
        this.fileRoot = root.getParentFile().getParentFile();
    }

    public int getCapacity() {
        if (fileRoot != null) {
            Properties properties = new Properties();
            try {
                File file = new File(fileRoot, "AgentServer" + File.separator + FILE_PROPS.getName());
                properties.loadFromXML(new FileInputStream(file));
                // Stays -1 when serverCapacity is absent or not an integer, so callers see the
                // same unknown value as for a missing file.
                int capacity = -1;
                try {
                    capacity = Integer.parseInt(properties.getProperty("serverCapacity"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                return capacity;
            } catch (FileNotFoundException e) {
                LOGGER.warning("agentsrv.xml not found");
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public long getLongCurrentSize() {
        // There is no fileRoot check here; when fileRoot is unset, new File(null, name) resolves
        // the name against the working directory.
        File file = new File(fileRoot, "AgentServer" + File.separator + FILE_DIRECTORY_SIZES.getName());
        RandomAccessFile rfile = null;
        try {
            rfile = new RandomAccessFile(file, "r");
            // Reads the first eight bytes as a big-endian long; a shorter file throws
            // EOFException, an IOException, and the method gives -1.
            return rfile.readLong();
        } catch (FileNotFoundException e) {
            // size not recorded yet
        } catch (IOException e) {
            // unreadable size file, report unknown size
        } finally {
            if (rfile != null) {
                try {
                    rfile.close();
                } catch (IOException e) {
                }
            }
        }

        return -1;
    }

    public Date findOldestRecord() {
        EntityManager manager = null;
        try {
            manager = AgentClientEntityManager.getInstance().getEntityManager();

            // The query runs inside a transaction that the finally block commits if it is still
            // active; the manager is then closed whether or not the query succeeded.
            manager.getTransaction().begin();

            List<Date> results = manager.createNamedQuery("RecordDetailsEntity.findOldestDate").getResultList();

            // An empty result gives null; otherwise the first row returned by the named query is
            // the answer.
            if (results.size() <= 0) {
                return null;
            }

            return results.get(0);
        } finally {
            if (manager != null) {
                if (manager.getTransaction().isActive()) {
                    manager.getTransaction().commit();
                }
                manager.close();
            }
        }
    }
}
