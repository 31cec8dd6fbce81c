/*
 * States a card formatting operation can report, ending in ERROR or OK.
 */
package pl.solletec.agent.server.pbx.sdcard;

public enum SD_FORMATTING_STATUS {
	NOT_STARTED,
	STARTING,
	FORMATTING,
	ERROR,
	OK;
}
