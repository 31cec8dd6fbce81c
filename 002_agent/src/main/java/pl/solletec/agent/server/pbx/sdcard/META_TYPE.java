package pl.solletec.agent.server.pbx.sdcard;

/**
 * Kinds of metadata entries; reordering the constants changes their ordinal() values.
 */
public enum META_TYPE {
	META_DATETIME,
	META_RECORDEE,
	META_NR_A,
	META_NR_B,
	META_CALLID,
	META_CODEC,
	META_STREAM_SEQ,
	META_SOS,
	META_EOS, 
	META_NR_TYPE_A,
	META_NR_TYPE_B,
	META_NR_DESC_A, 
	META_NR_DESC_B, 
	META_NR_TYPE_FWD, 
	META_NR_FWD, 
	META_NR_DESC_FWD,
	META_ON_DEMAND_RECORDING_MODE // Flaga informująca, czy nagranie powstało w trybie "na żądanie".
}
