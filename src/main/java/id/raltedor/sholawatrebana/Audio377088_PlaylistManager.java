/*
 * An IntentService that loads, expands and saves one playlist held in a static field, reporting
 * each outcome through local broadcasts. onHandleIntent runs each action on the worker thread and
 * records a PlaylistLoadStatus both in a volatile field and in private shared preferences, which
 * readStatus and the isXxx helpers read back. LOAD reads a PlaylistFile into a Playlist, EXPAND
 * rebuilds the current playlist from four string-array resources with a PlaylistExpander, and SAVE
 * writes it to app storage. CANCEL is intercepted in onStartCommand on the main thread, where it
 * flags cancellation and stops the active loader or expander while queued work is still running.
 */
package id.raltedor.sholawatrebana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import id.raltedor.sholawatrebana.Playlist.PlaylistExpander;
import id.raltedor.sholawatrebana.Playlist.PlaylistExpander.PlaylistExpanderState;
import id.raltedor.sholawatrebana.Playlist.PlaylistFile;
import id.raltedor.sholawatrebana.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377088_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is written on a successful LOAD or EXPAND
	 * and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
	 */
	private static Playlist					currentPlaylist;

	private LocalBroadcastManager			broadcaster;
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread; cancelled is only ever set to true, so it stays set for the rest of
	 * this instance.
	 */
	private volatile boolean				cancelled;
	private volatile PlaylistExpander		currentExpander;

	private volatile PlaylistFile			currentFileLoader;

	/**
	 * Holds the last value passed to setStatus; broadcastError copies it into the STATUS extra.
	 */
	private volatile PlaylistLoadStatus		status		= PlaylistLoadStatus.UNKNOWN;

	public Audio377088_PlaylistManager() {
		super("Audio377088_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.LOAD", null,
				context, Audio377088_PlaylistManager.class);
		loadIntent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 means no age limit in loadPlaylist, which overrides the one-day
		// default used when the extra is absent.
		loadIntent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadIntent;
	}

	/**
	 * Returns a Playlist only when the loader is not finished, is not in ERROR and passes the age
	 * check. It returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the status
	 * left at LOADING when the loader finishes or errors without throwing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;

		this.currentFileLoader = new PlaylistFile();
		if (this.currentFileLoader != null) {
			try {
				// The age is taken against the time before loading began, so the load itself does
				// not add to it.
				final long currentTimestamp = System.currentTimeMillis();
				this.currentFileLoader.load(this, filename);
				if (!(this.currentFileLoader.isFinished())
						&& (this.currentFileLoader.state != PlaylistFileState.ERROR)) {
					final long fileAgeMillisecs = currentTimestamp - this.currentFileLoader.loadedAtMillis;

					// Check the file age if there's a maximum age to enforce
					if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
						result = new Playlist(this.currentFileLoader, this);
						this.setStatus(PlaylistLoadStatus.FRESH);

						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						this.setStatus(PlaylistLoadStatus.STALE);
						result = null;
					}
				}
			} catch (final FileNotFoundException fnfe) {
				this.setStatus(PlaylistLoadStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistLoadStatus readStatus(final ContextWrapper context) {
		PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"id.raltedor.sholawatrebana.Audio377088.PlaylistManager", MODE_PRIVATE);
		// Returns UNKNOWN when nothing is stored; a stored string that is not a constant name
		// makes valueOf throw IllegalArgumentException.
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistLoadStatus.valueOf(prefs.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "id.raltedor.sholawatrebana.Audio377088.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return Audio377088_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio377088_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes to app-private storage through openFileOutput. Success leads to SAVED and a
	 * PLAYLIST_SAVED broadcast; bad arguments or any IOException lead to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistLoadStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		this.setStatus(PlaylistLoadStatus.SAVING);
		this.currentFileLoader = new PlaylistFile(playlist);
		if (this.currentFileLoader != null) {
			try {
				DataOutputStream stream = null;
				try {
					// The loader's state moves SAVING to SAVED or ERROR; onDestroy leaves it alone
					// while status is SAVING.
					this.currentFileLoader.state = PlaylistFileState.SAVING;
					stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
					this.currentFileLoader.write(stream);
					this.currentFileLoader.state = PlaylistFileState.SAVED;
				} catch (final IOException ioe) {
					this.currentFileLoader.state = PlaylistFileState.ERROR;
					throw ioe;
				} finally {
					// Close sits in a finally so the stream is closed even if flush throws; an
					// IOException here reaches the outer catch even after a complete write.
					if (stream != null) {
						try {
							stream.flush();
						} finally {
							stream.close();
						}
					}
				}

				this.setStatus(PlaylistLoadStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(intent);
				// Returning skips the error reporting below, which runs only after an IOException.
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}

			this.setStatus(PlaylistLoadStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistLoadStatus status) {
		this.status = status;

		final SharedPreferences prefs = this.getSharedPreferences(
				"id.raltedor.sholawatrebana.Audio377088.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the persisted status is current before the
				// caller goes on to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries whatever status was set last, so every caller sets the status
	 * first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.STATUS", this.status.name());

		if (filename != null) {
			intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		// These helpers read the persisted value, so they reflect the last setStatus even after
		// the service has stopped.
		return Audio377088_PlaylistManager.readStatus(context) == PlaylistLoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistLoadStatus status = Audio377088_PlaylistManager.readStatus(context);
		return (status == PlaylistLoadStatus.LOADING) || (status == PlaylistLoadStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistLoadStatus status = Audio377088_PlaylistManager.readStatus(context);
		return (status == PlaylistLoadStatus.SAVING) || (status == PlaylistLoadStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks a loader that is still LOADING or SAVING as CANCELLED unless status is SAVING,
		// which leaves a save in progress alone.
		if ((this.status != PlaylistLoadStatus.SAVING) && (this.currentFileLoader != null)
				&& ((this.currentFileLoader.state == PlaylistFileState.LOADING) || (this.currentFileLoader.state == PlaylistFileState.SAVING))) {
			this.currentFileLoader.state = PlaylistFileState.CANCELLED;
		}

		if ((this.currentExpander != null)
				&& ((this.currentExpander.state == PlaylistExpanderState.EXPANDING)
						|| (this.currentExpander.state == PlaylistExpanderState.PREPARING))) {
			this.currentExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.LOAD".equals(action)) {
			// Stored before any work, so isLoadingOrExpanding reports it at once.
			this.setStatus(PlaylistLoadStatus.LOADING);

			final String filename = intent.getStringExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME");
			// Default maximum age is one day
			final long maxAgeMillisecs = intent.getLongExtra(
					"id.raltedor.sholawatrebana.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if ((filename != null) && !("".equals(filename))) {
				Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);
				// A loader reported as finished counts as cancellation here, as does an expander
				// left cancelled by an earlier EXPAND.
				if (this.cancelled || ((this.currentFileLoader != null) && this.currentFileLoader.isFinished())
						|| ((this.currentExpander != null) && this.currentExpander.isCancelled())) {
					// Loading was cancelled
					this.setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, before the broadcast goes
						// out.
						Audio377088_PlaylistManager.currentPlaylist = loadedPlaylist;
						broadcast.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.PLAYLIST_ID",
								loadedPlaylist.playlistId);
						this.broadcaster.sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The STATUS extra tells STALE, NOT_FOUND, ERROR_LOADING and a plain LOADING
					// apart for receivers.
					broadcast.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.STATUS", this.status.name());
					broadcast.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(broadcast);
				}
			} else {
				this.setStatus(PlaylistLoadStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
			}
		} else if ("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.EXPAND".equals(action)) {
			this.setStatus(PlaylistLoadStatus.EXPANDING);

			final Playlist playlist = Audio377088_PlaylistManager.currentPlaylist;
			Playlist expandedPlaylist = null;

			if (playlist != null) {
				final String playlistId = playlist.playlistId;
				expandedPlaylist = null;
				// Each of the four ids must name a string array; when an extra is missing, 0
				// reaches getStringArray, which throws Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						"id.raltedor.sholawatrebana.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"id.raltedor.sholawatrebana.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"id.raltedor.sholawatrebana.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"id.raltedor.sholawatrebana.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME");
				// A null filename passes this check, and savePlaylist then turns it away with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								"id.raltedor.sholawatrebana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (this.cancelled) {
					expandedPlaylist = null;
					this.setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlist.playlistId);
					// Reported once: the checks below would report it again.
					return;
				} else if (playlist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// The expander takes the playlist's id and expansionSource, and the four
						// fields copied below must be set before expand runs.
						this.currentExpander = new PlaylistExpander(playlist.playlistId, playlist.expansionSource);
						if (this.currentExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							this.currentExpander.sourceFolder = playlist.sourceFolder;
							this.currentExpander.titlePrefix = playlist.titlePrefix;
							this.currentExpander.fileNamePrefix = playlist.fileNamePrefix;
							this.currentExpander.descriptionPrefix = playlist.descriptionPrefix;

							expandedPlaylist = this.currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation during expand overrides any result that was built.
				if ((this.currentExpander != null) && this.currentExpander.isCancelled()) {
					this.setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					expandedPlaylist = null;
				} else if (expandedPlaylist != null) {
					this.setStatus(PlaylistLoadStatus.EXPANDED);

					// AudioService receives the playlist as it was before expansion;
					// currentPlaylist is swapped just after.
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						Audio377088_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.playlistId);
						this.broadcaster.sendBroadcast(broadcast);
					}

					if (saveAfterExpanding) {
						// Runs on the same worker thread after the broadcast, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else {
				// EXPAND needs a current playlist from an earlier LOAD or from setCurrentPlaylist.
				this.setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
			}
		} else if ("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.SAVE".equals(action)) {
			// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again before writing.
			this.setStatus(PlaylistLoadStatus.SAVING);

			this.savePlaylist(Audio377088_PlaylistManager.currentPlaylist,
					intent.getStringExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME"));
		} else if ("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.CANCEL".equals(action)) {
			// no-op
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
		// intent arrives. A queued intent reaches onHandleIntent only after the current work ends.
		if ((intent != null)
				&& "id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;

			if (this.currentFileLoader != null) {
				this.currentFileLoader.state = PlaylistFileState.CANCELLED;
			}

			if (this.currentExpander != null) {
				this.currentExpander.cancel();
			}

			this.stopSelf();
		}

		// The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
		// which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
