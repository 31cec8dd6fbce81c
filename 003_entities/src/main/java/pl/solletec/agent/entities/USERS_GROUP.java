/*
 * Enumerates the four user groups, from ADMINISTRATOR to SUPERVISOR_ARCHIVER.
 */
package pl.solletec.agent.entities;

public enum USERS_GROUP {

  ADMINISTRATOR,
  SUPERVISOR,
  CLIENT,
  SUPERVISOR_ARCHIVER;

}
