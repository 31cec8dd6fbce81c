/*
 * Two-valued playback state, either STOP or PLAY, with no further data.
 */
package pl.solletec.agent.client.models;

public enum PLAYER_STATUS {
    STOP, PLAY
}
