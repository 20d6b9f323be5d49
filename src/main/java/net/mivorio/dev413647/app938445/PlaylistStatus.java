/*
 * Lists the stages and outcomes of loading, expanding and saving a playlist that a manager records
 * as its last job.
 */
package net.mivorio.dev413647.app938445;

/**
 * The state of a playlist manager's last job. Each manager stores it by name() under "STATUS" in
 * its own preferences file and reads it back with valueOf, so a constant must not be renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
