/*
 * AsyncTask's own cancel(boolean) fulfils this for both the file-tags task and the stream-stats
 * task.
 */
package id.raltedor.sholawatrebana;

/**
 * A running track-info load, which the screen cancels when it is no longer wanted.
 */
interface MetadataTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
