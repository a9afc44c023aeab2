/*
 * Plays one playlist at a time with a single MediaPlayer. Commands arrive as started intents whose
 * actions the getters return, and onStartCommand maps them onto play, pause, stop and moves
 * through the Playlist. playCurrent builds a fresh player per track and prepares it
 * asynchronously, and onPrepared, onCompletion and onError move the state on. Every change goes
 * through setState, which mirrors it into the playlist and sends a local broadcast. A static
 * reference to the created instance lets the playlist manager hand over playlists from its worker
 * thread.
 */
package id.raltedor.sholawatrebana;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: an asset from the playlist's folder, a file or
 * a web address. Bound clients read its state; the screen drives it with the actions its getters
 * return. Each change is broadcast to the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String		PREFIX		= "id.raltedor.sholawatrebana.";

	/** The created service, which the playlist manager's calls reach. */
	private static AudioService		running;

	/** Where a track resumes once prepared, when autoResume is set. */
	int								startPosition;
	/**
	 * One-shot: onPrepared clears it after use, so only the next prepared track seeks to
	 * startPosition.
	 */
	private boolean					autoResume;
	/** The PLAYER_TYPE of the last play request, handed on with each state change. */
	private int						playerType;
	private Playlist				playlist;
	private MediaPlayer				player;
	private AudioItem				currentItem;
	private State					state		= State.Stopped;
	private LocalBroadcastManager	broadcaster;

	/**
	 * Called by the playlist manager on its worker thread with a playlist it loaded; a running
	 * service with no playlist takes it.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		AudioService.offerPlaylist(playlist);
	}

	/**
	 * Called by the playlist manager on its worker thread with a playlist it is about to replace
	 * with its expansion; a running service with no playlist takes it.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		AudioService.offerPlaylist(playlist);
	}

	private static void offerPlaylist(final Playlist playlist) {
		// Posting to the main looper makes this write happen on the main thread, where the
		// service's lifecycle and player callbacks run; the null check means a playlist already in
		// use is never replaced.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final AudioService service = AudioService.running;
				if ((service != null) && (service.playlist == null)) {
					service.playlist = playlist;
				}
			}
		});
	}

	String getPlayAction() {
		return AudioService.PREFIX + "audio.action.PLAY";
	}

	String getPauseAction() {
		return AudioService.PREFIX + "audio.action.PAUSE";
	}

	String getStopAction() {
		return AudioService.PREFIX + "audio.action.STOP";
	}

	String getPrevAction() {
		return AudioService.PREFIX + "audio.action.PREV";
	}

	String getNextAction() {
		return AudioService.PREFIX + "audio.action.NEXT";
	}

	Playlist getPlaylist() {
		return this.playlist;
	}

	void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
	}

	void setAutoResume(final boolean autoResume) {
		this.autoResume = autoResume;
	}

	State getState() {
		return this.state;
	}

	boolean isPlaying() {
		return this.state == State.Playing;
	}

	boolean isPaused() {
		return this.state == State.Paused;
	}

	boolean isStopped() {
		return this.state == State.Stopped;
	}

	boolean hasTrack() {
		return this.currentItem != null;
	}

	boolean isStreaming() {
		return this.hasTrack() && this.currentItem.isWebLink();
	}

	AudioItem getCurrentItem() {
		return this.currentItem;
	}

	/** -1 until the track is prepared. */
	int getCurrentPosition() {
		// Preparing counts as not started, because asking an unprepared player for its position or
		// duration is not valid.
		return this.isStarted() ? this.player.getCurrentPosition() : -1;
	}

	/** -1 until the track is prepared. */
	int getDuration() {
		return this.isStarted() ? this.player.getDuration() : -1;
	}

	void seekTo(final int position) {
		if (this.isStarted()) {
			// The broadcast carries the requested position, not one read back from the player.
			this.player.seekTo(position);
			final Intent intent = AudioService.broadcast("POSITION_CHANGED");
			intent.putExtra(AudioService.PREFIX + "extra.SEEK_POSITION", position);
			this.broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The current track's title, or its address when it has none; "no track" without one.
	 */
	String getNowPlayingText() {
		if (this.currentItem == null) {
			return this.getString(R.string.no_track);
		}
		return ((this.currentItem.title != null) && (this.currentItem.title.length() > 0)) ? this.currentItem.title
				: this.currentItem.uri;
	}

	Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the modes fall back to OFF and SEQUENTIAL, and setRepeatMode does
		// nothing.
		return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(final Playlist.RepeatMode mode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
		AudioService.running = this;
	}

	@Override
	public void onDestroy() {
		this.releasePlayer();
		AudioService.running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent gives a null action, which matches no command, so nothing happens.
		final String action = (intent != null) ? intent.getAction() : null;
		if (this.getPlayAction().equals(action)) {
			// The player type is kept only to be echoed in each later STATE_CHANGED broadcast; a
			// missing track index becomes -1, which play treats as no valid index.
			this.playerType = intent.getIntExtra(AudioService.PREFIX + "extra.PLAYER_TYPE", 0);
			this.play(intent.getIntExtra(AudioService.PREFIX + "extra.TRACK_INDEX", -1));
		} else if (this.getPauseAction().equals(action)) {
			// Pause is ignored unless playing, so a preparing or stopped player is left alone.
			if (this.isPlaying()) {
				this.player.pause();
				this.setState(State.Paused);
			}
		} else if (this.getStopAction().equals(action)) {
			this.stop();
		} else if (this.getPrevAction().equals(action)) {
			// The playlist decides whether there is a previous or next track; when there is none,
			// the current track keeps playing.
			if ((this.playlist != null) && this.playlist.moveToPrevious()) {
				this.playCurrent();
			}
		} else if (this.getNextAction().equals(action)) {
			if ((this.playlist != null) && this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
				this.playCurrent();
			}
		}
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Plays the track at the index, or the first in play order when the index is not valid. The
	 * paused current track resumes.
	 */
	private void play(final int index) {
		if (this.playlist == null) {
			return;
		}
		// Resuming needs all three checks: paused, the same index, and the same address at that
		// index. A playlist whose entry changed is played afresh rather than resumed.
		if (this.isPaused() && (index == this.playlist.getCurrentIndex())
				&& AudioItem.isSameTrack(this.currentItem, this.playlist.getItem(index))) {
			this.player.start();
			this.setState(State.Playing);
			return;
		}
		this.playlist.setCurrentIndex(index);
		// For an index outside the playlist, moveToNext picks the first track in play order; if it
		// finds none, nothing plays.
		if (this.playlist.isValidIndex(index) || this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
			this.playCurrent();
		}
	}

	private void playCurrent() {
		// The old player is released first, so only one MediaPlayer exists at a time.
		this.releasePlayer();
		this.currentItem = this.playlist.getCurrentItem();
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			if (this.currentItem.isAsset()) {
				// Asset addresses are relative to the playlist's folder, as in the screen.
				final String folder = this.playlist.folder;
				// Example: folder "music" and address "a.mp3" open the asset "music/a.mp3"; with
				// no folder the address is used as it is.
				final String path = ((folder != null) && !folder.isEmpty()) ? folder + "/" + this.currentItem.uri
						: this.currentItem.uri;
				// The descriptor is closed as soon as setDataSource returns, which MediaPlayer
				// allows.
				try (AssetFileDescriptor descriptor = this.getAssets().openFd(path)) {
					this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
							descriptor.getLength());
				}
			} else {
				this.player.setDataSource(this.currentItem.uri);
			}
			// The state and track broadcasts go out before prepareAsync, so receivers learn of the
			// new track before it plays; playback starts only in onPrepared.
			this.setState(State.Preparing);
			this.broadcaster.sendBroadcast(AudioService.broadcast("TRACK_CHANGED"));
			this.broadcastNowPlaying(this.getNowPlayingText());
			this.player.prepareAsync();
		} catch (final IOException | RuntimeException e) {
			e.printStackTrace();
			this.fail();
		}
	}

	/**
	 * Stops and reports the track that could not be played.
	 */
	private void fail() {
		// The message is built before stop, because stop clears the current track and the text
		// would then fall back to the no-track string.
		final String message = this.getString(R.string.error_unable_to_play, this.getNowPlayingText());
		this.stop();
		final Intent intent = AudioService.broadcast("ERROR");
		intent.putExtra(AudioService.PREFIX + "extra.ERROR_MESSAGE", message);
		this.broadcaster.sendBroadcast(intent);
	}

	private void stop() {
		this.releasePlayer();
		this.currentItem = null;
		this.setState(State.Stopped);
		this.broadcastNowPlaying("");
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		// The saved position applies only when autoResume was set and the position is above zero;
		// otherwise the track starts from the beginning.
		if (this.autoResume && (this.startPosition > 0)) {
			mediaPlayer.seekTo(this.startPosition);
		}
		this.autoResume = false;
		mediaPlayer.start();
		this.setState(State.Playing);
	}

	/**
	 * Goes on with the track that follows as the repeat mode and play order say, or stops.
	 */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		// When the playlist gives no next track for TRACK_ENDED, the service stops and clears the
		// current track.
		if ((this.playlist != null) && this.playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
			this.playCurrent();
		} else {
			this.stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		this.fail();
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
		// well.
		return true;
	}

	private boolean isStarted() {
		return (this.player != null) && ((this.state == State.Playing) || (this.state == State.Paused));
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	private void setState(final State state) {
		this.state = state;
		// The state is also mirrored into the playlist's playerState when there is a playlist.
		if (this.playlist != null) {
			this.playlist.playerState = state;
		}
		final Intent intent = AudioService.broadcast("STATE_CHANGED");
		intent.putExtra(AudioService.PREFIX + "extra.STATE", state.name());
		intent.putExtra(AudioService.PREFIX + "extra.PLAYER_TYPE", this.playerType);
		this.broadcaster.sendBroadcast(intent);
	}

	private void broadcastNowPlaying(final String text) {
		final Intent intent = AudioService.broadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(AudioService.PREFIX + "extra.NOW_PLAYING_TEXT", text);
		this.broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcast(final String name) {
		final Intent intent = new Intent(AudioService.PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
