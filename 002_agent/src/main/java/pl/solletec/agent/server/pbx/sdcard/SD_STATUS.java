/*
 * Conditions that a memory card and its filesystem can be reported in.
 */
package pl.solletec.agent.server.pbx.sdcard;

public enum SD_STATUS {
	OK,
	NO_CARD,
	INITIALIZING,
	CARD_UNSUPPORTED,
	CARD_ERROR,
	NO_FILESYSTEM,
	SEQ_ERROR,
	FILESYSTEM_PARAM_ERROR,
	FILESYSTEM_PARAM_CRC_ERROR;
}
