/*
 * Lists the audio codecs that RecordEntity stores by ordinal in its codec column.
 */
package pl.solletec.agent.entities;

public enum CODEC {

  G711a,
  GSM610
}
