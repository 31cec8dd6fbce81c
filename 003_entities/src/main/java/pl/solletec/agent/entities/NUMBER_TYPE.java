/*
 * Number kinds for source, destination and forward, stored by ordinal.
 */
package pl.solletec.agent.entities;

public enum NUMBER_TYPE {

  INTERNAL,
  COLINE;
}
