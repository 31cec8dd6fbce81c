/*
 * Runs the agent's periodic work on a non-daemon timer thread created in the constructor. Every 15
 * seconds, starting one second after construction, the task optimizes the database if due and
 * reloads changed properties. When the licence check passes, it then pulls subscribers and after
 * them records from the PBX. The notifier runs afterwards, even when synchronization failed.
 */
package pl.solletec.agent.server;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import pl.solletec.agent.server.controllers.ServerController;
import pl.solletec.agent.server.exceptions.LicenceException;

/**
 * Solletec Agent Server.
 * 
 */
public class Server {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(Server.class.getName());

    /**
     * Server controller.
     */
    private final ServerController controller = new ServerController();

    /**
     * Task for executing.
     */
    private final TimerTask task = new TimerTask() {

        @Override
        public void run() {

            // The controller's running flag is set for the whole run and cleared in finally, so a
            // tick that finds it set does nothing.
            if (!controller.isRunning()) {

                controller.setRunning(true);
                
                AgentServerApplication.optimizeDatabaseIfNeeded();

                LOGGER.info("Synchronize...");

                try {

                    // check whether properties config file was modified
                    // and reconnect to DB when needed
                    controller.checkPropertiesModification();

                    if (controller.checkLicense()) {

                        // get subscribers from PBX
                        controller.getPbxSubscribers();

                        // get records from PBX
                        controller.getPbxRecords();
                    }

                } catch (LicenceException e) {
                    LOGGER.severe(e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    LOGGER.severe(e.getMessage());
                    e.printStackTrace();
                } finally {

                    controller.setRunning(false);

                    LOGGER.info("Synchronize finished.");

                    Notifier.notifyAboutProblemsIfNeeded();
                }
            }
        }
    };

    /**
     * Construct a Server object.
     */
    public Server() {

        // schedule a task for execution
        Timer timer = new Timer("AgentServer Timer", false);

        // With scheduleAtFixedRate, a run longer than 15 seconds makes the next executions start
        // back to back to catch up, but the Timer still runs them one at a time on its single
        // thread.
        timer.scheduleAtFixedRate(task, 1000, 15000);

        LOGGER.info("Server's started");

    }

}
