/*
 * Recording kinds, stored by ordinal. ON_DEMAND_DISCARD rows are candidates for purging.
 */
package pl.solletec.agent.entities;

public enum RECORD_TYPE {

  NORMAL,
  ON_DEMAND_DISCARD,
  ON_DEMAND_RETAIN;

}
