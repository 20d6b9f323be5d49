/*
 * Names the only way tracks are played, kept as the player type setting.
 */
package net.mivorio.dev413647.app938445;

/**
 * How AudioService plays a track: STREAM plays it through the media player from where it lies,
 * an asset, a file or the network. Intents and broadcasts carry it as its ordinal() under
 * PLAYER_TYPE, so STREAM is 0.
 */
public enum PlayerType {
	STREAM
}
