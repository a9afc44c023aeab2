package id.raltedor.sholawatrebana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for every player bar button, and its own row click and
 * context menu listener for the PlaylistAdapter built in refreshPlaylistView, so all user input
 * arrives in the methods below.
 */
public class Audio377088 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog. onCreateDialog builds each dialog once and
     * onPrepareDialog fills it on every showing: id 2 lists the collected track info, and id 3 is
     * the spinner shown while that info loads.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 serve both as the permission request code and as the tag kept in
     * pendingRequestCode, which picks the ringtone, notification or alarm sound type once storage
     * access is granted.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Result code of the system write-settings screen, told apart in onActivityResult from the
     * permission codes above.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /** Cached result of the ad support check. */
    private static AndromoActivity.FlagCache adSupportCache = new AndromoActivity.FlagCache();

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when the class is not listed, and the share fallbacks pass it to ActivityNames.getName.
     */
    int activityIndex = -1;

    /** Shows the share action in the toolbar. */
    private boolean shareAction = false;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state so the
     * title survives recreation, and refreshPlayerUi and the receivers compare it with the
     * no_track string to decide whether to overwrite it.
     */
    private String statusText;

    /** Last stream address remembered for the track info dialog. */
    volatile String lastBadHtml;

    /** If playlist should be expanded every time the activity is started. */
    private boolean playlistExpandable;

    /** If an autoPlay was attempted when playlist was not ready. */
    private boolean pendingPlaylistRefresh;

    /** Set while the activity instance is retained for a configuration change. */
    private boolean retainingInstance;

    /** Track to play automatically, taken from the starting Intent. */
    private int autoPlayTrack = -1;

    /** Display rotation at creation time. */
    private int displayRotation = -1;

    /** Playlist attributes. */
    protected RecyclerView playlistView;
    /**
     * Used by savePlaybackState to record the first fully visible row and by refreshPlaylistView
     * to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private CacheController metadataLoader;
    /** Task that syncs cache status with the playlist. */
    private CacheSyncTask cacheSyncTask;

    /**
     * While a write-settings or storage permission prompt is open, pendingRequestCode holds the
     * sound type code (1 to 3) and pendingPermissionType holds the playlist index of the chosen
     * track; -1 in both means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /** Menu item to display animation on when refreshing the toolbar. */
    private MenuItem refreshMenuItem;
    /** If refresh progress should start once the menu item exists. */
    private boolean progressActive;
    /** If playlist is expandable and needs the refresh button. */
    private boolean needsRefresh;

    /** Content view for Audio track information dialog. */
    private View trackInfoView;

    /**
     * Playlist currently shown. It may be null until the playlist manager answers, and it is
     * replaced wholesale by PlaylistManagerReceiver; every user of it checks for null first.
     */
    private Playlist playlist;
    /**
     * Toolbar background color, kept from applyToolbarColors and also painted behind the music
     * controls.
     */
    private int color;
    /**
     * Tints for the player bar icons and texts. Both are overwritten by applyThemeColors in
     * onCreate and again by each applyToolbarColors call.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Each flag gates one entry of the track context menu in onCreateItemContextMenu and the
     * matching branch in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * A single reused Toast, so rapid shuffle or repeat taps replace the shown text instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;

    /** Info dialog bookkeeping. */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the dialog in
     * onSaveInstanceState and reapplied in onPrepareDialog when a description is shown.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being loaded. A non-null value is parcelled into the saved state, so a
     * recreated activity restarts the load when the loading dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * The trackInfo texts are written by showTrackInfoDialog or by the metadata callbacks and read
     * by onPrepareDialog; a null or empty value hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Metadata loader now running. It is cancelled by onDestroy or by cancelling the loading
     * dialog, and cleared when its result is shown.
     */
    MetadataTask metadataTask;

    //******************************************************************************
    //** Audio/Video Playback Support
    //******************************************************************************

    /** Image buttons for music controls. */
    private ImageButton playButton;
    /**
     * Play and pause share one slot in the player bar; updateControlButtons makes exactly one of
     * them visible.
     */
    private ImageButton pauseButton;

    /** Seek bar and time views of the music controls. */
    private SeekBar seekBar;
    /**
     * These views are looked up lazily on first use. onStop and playTrack clear titleView, and
     * onStop clears seekBar, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /** Player type from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Bookkeeping for progress animation. */
    private boolean blinkVisible = false;

    /** Bound service connection for Audio player. */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and cleared when onStop unbinds, so onStart does not issue a
     * second bind while the first is still connecting.
     */
    private boolean bindPending = false;

    /** Broadcast receiver and Intent filter for AudioService. */
    private AudioServiceReceiver audioReceiver;
    /** Broadcast receiver and Intent filter for SetRingtoneService. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Broadcast receiver and Intent filter for PlaylistManager. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Broadcast manager, which sends broadcasts to activities. */
    private LocalBroadcastManager broadcastManager;

    /** Handler for posting work to the UI thread. */
    private final Handler handler = new Handler();
    /**
     * Drives the blinking time display while paused: startBlinking posts its task after its
     * interval and marks it running, and stopProgressAnimation removes the task and clears the
     * flag.
     */
    private ProgressBlinker progressBlinker;
    /** Runnable that facilitates updating seekbar progress during playback. */
    private Runnable progressUpdater;

    /** Audio player service. */
    private AudioService audioService;
    /**
     * Entered once the AudioService bind completes. It refreshes the player bar, reconciles the
     * service's playlist with this one, runs any queued auto play, and then redraws the shuffle
     * and repeat icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service, and its get() may give null, which is
            // why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so the seek bar, times and buttons reflect the service's state before the
            // playlist handling below can start a new track.
            refreshPlayerUi();

            /* Blink the time display while paused. */
            if ((null != audioService)
                && isPlayingPlaylist()
                && (AudioService.State.Paused == audioService.getState()))
            {
                startBlinking();
            }

            if (null != playlist)
            {
                if (null != audioService)
                {
                    // Three outcomes: the service has no playlist or an empty one and gets ours;
                    // the service holds a version of the same playlist and we adopt its instance;
                    // or the service plays some other playlist and it is left alone.
                    Playlist currentList = audioService.getPlaylist();

                    /* Just in case service is already playing, make sure playlist is what we expect. */
                    if ((null == currentList)
                        || (currentList.getCount() == 0))
                    {
                        // startPosition 0 and no auto resume mean the handed-over playlist does
                        // not pick up a stored position on its own.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    else
                    {
                        /* Make sure current playlist is the most recent version. */
                        if (playlist.isSamePlaylist(currentList))
                        {
                            // The service's instance already carries the live current index and
                            // player state, so it replaces ours and the adapter is pointed at it
                            // too.
                            playlist = currentList;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (null != adapter)
                            {
                                adapter.setPlaylist(currentList);
                            }
                        }
                    }

                    // A track requested by the starting intent wins over a pending refresh, which
                    // plays the first track; both are reset so a later rebind does not play again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingPlaylistRefresh = false;
                    }
                    else if (pendingPlaylistRefresh)
                    {
                        playTrack(0);
                        pendingPlaylistRefresh = false;
                    }
                }
            }

            /* Now update indicators. */
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        } // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared here; the service reference stays set until
            // onDestroy.
            serviceBound = false;
        }

    }; // ServiceConnection

    /** Bound service connection for AudioCache. */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Entered once the AudioCacheService bind completes. It makes sure the shared cache file is
     * loaded into the service, merges this activity's own cache file into it if one exists, and
     * then starts a cache sync against the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            /* Load the shared audio cache file. */
            AudioCacheService cacheService = audioCacheService;
            // First the shared file, then this activity's own file, both held in the same local
            // variable.
            String cacheFilename = "audio_cache.dat";
            if ((cacheFilename.length() > 0))
            {
                // Three cases: the service has a map from another file, which is registered under
                // that file's name and saved before the shared file is loaded; it has a map but no
                // current file name, so loadFile gets true; or it has no map yet, so loadFile gets
                // false.
                if (null != cacheService.cacheMap)
                {
                    /* Service has a cache map, but if not already done, still must load the file. */
                    if (!cacheFilename.equals(cacheService.currentFilename))
                    {
                        if ((null == cacheService.currentFilename)
                            || (cacheService.currentFilename.length() <= 0))
                        {
                            cacheService.loadFile(cacheFilename, true);
                        }
                        else
                        {
                            // For example, if the service currently holds "other.dat", that map is
                            // registered and a save of "other.dat" is requested before its
                            // contents are swapped for the shared file.
                            AudioCacheService.registerMap(
                                cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.requestSave(cacheService.currentFilename);
                            cacheService.loadFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    /* Service does not have a cache map, so load file. */
                    cacheService.loadFile(cacheFilename, false);
                }
            }
            cacheFilename = "Audio377088_cache.dat";

            /* If this activity's own cache file exists, merge and delete it. */
            cacheService = audioCacheService;
            // The merge runs only when the service has not already found the file missing and the
            // file is not the one it currently holds; AudioCacheLoader gets the file name and the
            // merge-and-delete flag in its intent.
            if ((cacheFilename.length() > 0) && !AudioCacheService.wasNotFound(cacheService, cacheFilename)
                    && !cacheFilename.equals(cacheService.currentFilename))
            {
                Intent cacheIntent = new Intent(cacheService, AudioCacheLoader.class);
                cacheIntent.putExtra("id.raltedor.sholawatrebana.extra.FILENAME", cacheFilename);
                cacheIntent.putExtra("id.raltedor.sholawatrebana.extra.MERGE_AND_DELETE", true);

                /* Start the loader service that loads and merges the file. */
                cacheService.startService(cacheIntent);
            }
            // Does nothing if the playlist has not arrived yet; refreshPlaylistView starts the
            // sync again once it has.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            metadataLoader = null;
        }

    }; // cacheServiceConnection

    /**
     * Below API 23 (M) settings can be written without asking the user, so true is returned; from
     * API 23 on, Settings.System.canWrite reports whether this app has been allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Builds the share text for a track: the title with whichever of artist, album and year are
     * present, joined by ", " in that order inside parentheses, and then the address for web
     * links. Without a title the address alone is used. The result is always passed through the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String ret = "";
        if ((null != item))
        {
            String title = item.title;
            if ((null != title) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // A field counts as present only when it is non-null and non-empty, so "" behaves
                // like null.
                boolean hasArtist = ((null != artist) && (artist.length() > 0));
                boolean hasAlbum = ((null != album) && (album.length() > 0));
                boolean hasYear = ((null != year) && (year.length() > 0));

                if (hasArtist || hasAlbum || hasYear)
                {
                    // For example, title "Song", artist "A", no album and year "1999" give "Song
                    // (A, 1999)"; with only an album "B" the result is "Song (B)".
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += (", " + album);
                            if (hasYear)
                            {
                                title += (", " + year);
                            }
                        }
                        else if (hasYear)
                        {
                            title += (", " + year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += (", " + year);
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // A web link's address is appended after one space, for example "Song (A) "
                // followed by the address.
                if (item.isWebLink())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                ret = title;
            }
            else
            {
                /* Fall back to the address when there is no title. */
                title = item.uri;
                // A null item, or one with no title and no address, leaves ret empty, and the
                // format call below still wraps that empty text.
                if ((null != title) && (title.length() > 0))
                {
                    ret = item.uri;
                }
            }
        }

        ret = getString(R.string.listening_to, ret);

        return ret;
    }

    //******************************************************************************
    //** Android lifecycle methods
    //******************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The blinker and progress poller are created before anything else, because the service
        // connection and the receivers may call into them as soon as onStart binds.
        super.onCreate(savedInstanceState);
        // The blinker calls blinkProgress on each tick, toggling the current time view while
        // playback is paused.
        progressBlinker = new ProgressBlinker(new Runnable() {
            @Override
            public void run() {
                blinkProgress();
            }
        });

        // Polls the service for the play position and shows it. A position of -1 shows "0:00". The
        // poll reposts itself only while the service reports playing, so pausing or stopping ends
        // the chain, and refreshPlayerUi starts it again.
        progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                /* Get current position from service and display it. */
                if ((null != audioService))
                {
                    if (null != seekBar)
                    {
                        int position = audioService.getCurrentPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        /* Update seekbar progress every second. */
                        if (audioService.isPlaying())
                        {
                            // When isPlaying turns false no repost happens, so the chain ends on
                            // its own without being cancelled.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        // Needed by onStart to register the three receivers and by onStop to unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        final ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
        {
            actionBar.show();
            actionBar.setTitle(R.string.Audio377088_activity_title);
        }

        /* Inflate and show the music controls. */
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls live in a ViewStub and are inflated here, before the buttons, seek
        // bar and time views below are looked up.
        if (null != viewStub)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View stubView = viewStub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (null == stubView)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updateControlButtons toggles them; the other
        // buttons only need their click listener.
        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton)
        {
            nextButton.setOnClickListener(this);
        }

        /* Set up shuffle. */
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton)
        {
            shuffleButton.setOnClickListener(this);
        }

        /* Set up repeat. */
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton)
        {
            repeatButton.setOnClickListener(this);
        }

        /* Setup playlist adapter. */
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        /* Using this setting improves performance by fixing RecyclerView size. */
        playlistView.setHasFixedSize(true);
        // A vertical list; refreshPlaylistView later attaches the adapter and restores the saved
        // scroll position.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        /* Calculate the index of this activity within its group. */
        if (activityIndex == -1)
        {
            // Walks the activity class list until package name + "." + entry matches this class.
            // For example, entries ["Home", "Audio377088"] give index 1; with no match the loop
            // ends at the array length, which becomes -1 below.
            int index = 0;
            String[] aboutClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = this.getClass().getName();
            String compareClass = this.getPackageName() + ".";
            for (String next : aboutClasses)
            {
                if (thisClass.equals(compareClass + next))
                    break;
                ++index;
            }

            if (index >= aboutClasses.length)
                index = -1;

            activityIndex = index;
        }

        /* Restore saved state, if provided. */
        Intent intent;
        boolean isGettingTrackInfo = false;
        // The keys read here are the ones written in onSaveInstanceState. A saved pendingTrackItem
        // means a track info load was in progress, and that lowers the accepted playlist age
        // further down.
        if (null != savedInstanceState)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status back into the title view; refreshPlayerUi later decides
            // whether the service text replaces it.
            if (null != statusText)
            {
                setTrackTitle(statusText);
            }

            /* If playlist is expanding, a refresh action was present. */
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* Retrieve parameter, if provided during Intent. */
        intent = getIntent();
        if (null != intent)
        {
            // -1 when the starting intent names no track. onServiceConnected or
            // refreshPlaylistView plays a set value once both the service and the playlist exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create; onServiceConnected and refreshPlaylistView only play track 0 when
        // it is true.
        pendingPlaylistRefresh = false;

        /* Load or make playlist, unless it is currently being expanded. */
        boolean isExpanding = Audio377088_PlaylistManager.isLoadingOrExpanding(this);
        // While the manager is loading or expanding, no new request is made, because its broadcast
        // will deliver the playlist to PlaylistManagerReceiver.
        if (!isExpanding)
        {
            // Expandable playlists come from the playlist manager and reach the activity
            // asynchronously; all others are built right here from resource arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                /* Set it immediately to expandable, so onCreateOptionsMenu() signals refresh. */
                needsRefresh = true;

                /* Only use a stored playlist younger than a day, unless track info is being shown. */
                boolean performLoad = (!showingTrackInfo && !isGettingTrackInfo);
                // 0 is passed while track info is showing or loading.
                long maxAgeMillis = performLoad ? DateUtils.DAY_IN_MILLIS : 0;

                // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver call expandPlaylist.
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                /* Set this playlist info without using the playlist manager. */
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);

                // The path, the four parallel resource arrays of files, titles, descriptions and
                // types, and the preference-based modes make up the whole playlist, built
                // synchronously and shown at once.
                playlistBuilder.path = "Audio377088/playlist_844027_660548_377088";
                playlistBuilder.origin = Playlist.Builder.Origin.LOCAL;
                Resources res = getResources();
                playlistBuilder.setTracks(
                    res.getStringArray(R.array.Audio377088_track_files),
                    res.getStringArray(R.array.Audio377088_track_titles),
                    res.getStringArray(R.array.Audio377088_track_descriptions),
                    res.getStringArray(R.array.Audio377088_track_types)
                );
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = getClass().getName();

                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flags are computed again; after recreation the
            // values restored above are kept.
            if (null == savedInstanceState)
            {
                playlistExpandable = (Playlist.isExpandable(this));
                needsRefresh = playlistExpandable;
            }

            // Starts the refresh animation, or defers it to onCreateOptionsMenu if the menu does
            // not exist yet.
            if (Audio377088_PlaylistManager.isExpanding(this))
            {
                /* Playlist expansion still in progress so show refresh action when ready. */
                updateRefreshAction();
            }
        }

        /* Set to media volume instead of call volume. */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attaches the content ad into its layout slot; reloadAds repeats this for the same slot.
        AdManager.attachContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        /* Remember the screen orientation. */
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (null != d)
        {
            displayRotation  = d.getRotation();
        }

        // -1 asks applyThemeColors to take the foreground color from the toolbar theme.
        applyThemeColors(-1);
    } // onCreate

    @Override
    protected void onResume()
    {
        super.onResume();
    } // onResume

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    protected void onPause()
    {
        /* Save playback state on any call to pause, because this process could be killed. */
        super.onPause();

        // The list position, player state and current track are written on every pause, because
        // the process may be killed without onStop or onDestroy running.
        savePlaybackState();

        retainingInstance = false;
    } // onPause

    @Override
    protected void onDestroy()
    {
        // A metadata task still loading is cancelled so it no longer reports to this instance.
        // pendingTrackItem was already saved in onSaveInstanceState, so a recreated activity can
        // restart the load.
        if (null != metadataTask)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    } // onDestroy

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a preference change made elsewhere takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind to audio service to gain access to player. */
        if (!serviceBound && !bindPending)
        {
            // The START action with player type 0 is both the bind intent and, through
            // BIND_AUTO_CREATE, the trigger that creates the service if it is not running.
            bindPending = true;
            Intent intent = new Intent("id.raltedor.sholawatrebana.audio.action.START", null,
                Audio377088.this, AudioService.class);
            intent.putExtra("id.raltedor.sholawatrebana.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection loads the cache files and starts
        // the cache sync.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /* Initialize receiver for AudioService events. */
        if (null == audioReceiver)
        {
            // The receivers are registered with the local broadcast manager, so only broadcasts
            // sent within this app's process reach them.
            IntentFilter filter = new IntentFilter("id.raltedor.sholawatrebana.broadcast.STATE_CHANGED");
            filter.addAction("id.raltedor.sholawatrebana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("id.raltedor.sholawatrebana.broadcast.POSITION_CHANGED");
            filter.addAction("id.raltedor.sholawatrebana.broadcast.TRACK_CHANGED");
            filter.addAction("id.raltedor.sholawatrebana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created only while its field is null; onStop unregisters it and
            // nulls the field, so each start registers a fresh instance exactly once.
            audioReceiver = new AudioServiceReceiver();
            if (null != audioReceiver)
            {
                /* Immediately activate the receiver. */
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        /* Initialize receiver for SetRingtoneService events. */
        if (null == ringtoneReceiver)
        {
            IntentFilter filter = new IntentFilter("id.raltedor.sholawatrebana.SetRingtoneService.RINGTONE_SET");
            filter.addAction("id.raltedor.sholawatrebana.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver)
            {
                /* Immediately activate the receiver. */
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /* Initialize receiver for PlaylistManager events. */
        if (null == playlistManagerReceiver)
        {
            // These actions belong to this activity's own playlist manager, so broadcasts for
            // other playlists are not received.
            IntentFilter filter = new IntentFilter("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver)
            {
                /* Immediately activate the receiver. */
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        /* Synchronize seek bar and time TextViews with current playback. */
        refreshPlayerUi();

    } // onStart

    @Override
    protected void onRestart()
    {
        super.onRestart();

        /* Reload playlist in case it has been updated since last usage. */
        if (playlistExpandable)
        {
            // Runs only for manager-backed playlists, since a playlist built from the resource
            // arrays in onCreate cannot change while the activity is stopped.
            AdManager.reset();

            /* Check to see if we need to finish up a load attempt. */
            PlaylistLoadStatus status = Audio377088_PlaylistManager.readStatus(this);
            // EXPANDED means the manager finished an expansion while the activity was stopped and
            // its broadcast was missed, so the expansion is requested again; SAVED reloads the
            // stored copy that is at most a day old. Other statuses change nothing.
            if (status == PlaylistLoadStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistLoadStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    } // onRestart

    @Override
    protected void onStop()
    {
        super.onStop();

        /* Save the playlist, unless the playlist manager is saving or expanding it. */
        if (playlistExpandable
            && !Audio377088_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is saving or expanding, so this activity's copy does not
            // race the manager's own write.
            savePlaylist();
        }

        /* If a sync task is still running, cancel it. */
        if (null != cacheSyncTask)
        {
            // Cancelling makes the background loop stop at its next isCancelled check, and
            // onPostExecute then does not redraw the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /* Unbind the service completely upon exit; we will be notified upon new bind. */
        if (serviceBound)
        {
            // bindPending is reset too, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (null != audioReceiver)
        {
            /* Unregister the activated receiver to use it again later. */
            broadcastManager.unregisterReceiver(audioReceiver);
            // Nulling the field lets onStart create and register a new receiver.
            audioReceiver = null;
        }

        if (null != ringtoneReceiver)
        {
            /* Unregister the activated receiver to use it again later. */
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistManagerReceiver)
        {
            /* Unregister the activated receiver to use it again later. */
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        /* Clear references to activity elements that may have changed because
         * activity restarting. */
        titleView = null;
        // The seek bar is looked up again by refreshPlayerUi on the next start.
        seekBar = null;

        /* Stop any more calls from refresh click action. */
        stopRefreshAction();

    } // onStop

    /**
     * Called when the user hits the Back button.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    } // onBackPressed

    @Override
    protected void onUserLeaveHint()
    {
    } // onUserLeaveHint

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState); // Always call the superclass first

        /* Bundle track info dialog data. */
        if (pendingTrackItem != null)
        {
            // Only written while a load is in progress; onCreate reads its presence as "a track
            // info load was running".
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (null != trackInfoView))
        {
            // The scroll offset is read live from the dialog only while it is showing; otherwise
            // the last stored value is written.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // onSaveInstanceState

    /**
     * Called when the activity is kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is kept for a configuration change; onPause clears the mark
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    //******************************************************************************
    //** Overrides methods
    //******************************************************************************

    @Override
    public final String[] getActivityClasses()
    {
        // The same array that onCreate searches to compute activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getTabName()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio377088_activity_title);
    }

    @Override
    protected final boolean isAdEnabled()
    {
        // The result is cached in a static FlagCache, so the first instance computes it and every
        // later instance of this class in the process reuses it.
        AndromoActivity.FlagCache cache = Audio377088.adSupportCache;
        if (!cache.computed)
        {
            cache.value = !"none".equals("none") || (AdProviders.forActivity(this) != null);
            cache.computed = true;
        }
        return cache.value;
    }

    @Override
    protected final void inflateContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadAds()
    {
        super.reloadAds();
        AdManager.attachContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyToolbarColors(int backgroundColor, int foregroundColor)
    {
        // -1 means no background color was given; the current color and the controls' background
        // are then kept.
        if (backgroundColor != -1)
        {
            color = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls)
            {
                controls.setBackgroundColor(color);
            }
        }
        // The foreground color goes on to applyThemeColors, where -1 again means "derive from the
        // toolbar theme".
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the system write-settings screen. If writing is now allowed, the stored
        // ringtone request continues with the storage permission check; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both values were stored by requestWriteSettingsPermission before the settings
                // screen opened.
                if ((pendingRequestCode != -1) && (pendingPermissionType != -1))
                {
                    requestRingtonePermission(pendingRequestCode, pendingPermissionType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated fresh on each call, so items removed below are removed from this
        // copy only.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAction)
        {
            /* Force the Share button into the ActionBar, and show it. */
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            /* Do not render share button because it is not enabled. */
            menu.removeItem(R.id.share);
        }

        /* Save the MenuItem so we can animate a refresh icon when playlist is expanding. */
        if (needsRefresh)
        {
            // The refresh item is kept only for expandable playlists; updateRefreshAction and
            // stopRefreshAction expand and collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            /* Start the progress that was requested before the menu existed. */
            if (progressActive)
            {
                updateRefreshAction();
            }
        }
        else
        {
            // With no refresh item, a later updateRefreshAction only records progressActive.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.buildOptionsMenu(inflater, menu);
    } // onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        // Each case sets result; false hands the item to the superclass below.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved first, then the playlist is rebuilt from the resource
                // arrays by the playlist manager, and the refresh animation starts.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio377088_activity_title);
                result = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one, result is false and the
                // superclass gets the item.
                if (null != playlist)
                {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (null != playlist)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (null != playlist)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.share: {
                // The share text prefers the service's live text; it falls back to the playlist's
                // current item, and then to the activity's name in the listening_to format.
                String shareString = "";
                // The service text is used only when non-empty and not the no_track placeholder; a
                // web link still appends its address after a space.
                if ((null != audioService) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((null != title) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((null != audioItem) && audioItem.isWebLink()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                } else if ((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    // Used when the service has no track, but the playlist has a current track
                    // selected.
                    shareString = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
                startActivity(sharingIntent);
                result = true;
            }
            break;

            case R.id.shuffle_mode_off:
                // Both shuffle items set result to false, so the superclass also receives the item
                // after the mode is applied.
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                // The stop action is sent as a service intent; without a service reference nothing
                // is sent but the item still counts as handled.
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio377088.this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result)
        {
            /* The user's action isn't handled here, so invoke the superclass. */
            return super.onOptionsItemSelected(item);
        }

        return true;

    } // onOptionsItemSelected

    @Override
    public void onClick(View view)
    {
        // Each branch returns once handled. For play and pause, a missing service means the click
        // falls through every later check and does nothing.
        if (null != view)
        {
            int id = view.getId();

            // Play hands this playlist to the service and starts the play action at the playlist's
            // current index, or 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (null != audioService)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio377088.this, audioService.getClass());
                    intent.putExtra("id.raltedor.sholawatrebana.extra.TRACK_INDEX",
                            (null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.raltedor.sholawatrebana.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio377088_activity_title);
                    return;
                }
            }

            if (id == R.id.pause)
            {
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio377088.this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }

            if (id == R.id.stop)
            {
                if (null != audioService)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio377088.this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }

            // While the service plays this playlist, prev and next go to the service; otherwise
            // only the local playlist's current index moves and the list is redrawn to show it.
            if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                        Audio377088.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (null != playlist)
                {
                    // The cursor moves without playing anything.
                    playlist.moveToPrevious();

                    /* Force UI refresh of the list. */
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else
                {
                    /* Display a helpful message that the playlist is empty. */
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                        Audio377088.this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (null != playlist)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    /* Force UI refresh of the list. */
                    final RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                else
                {
                    /* Display a helpful message that the playlist is empty. */
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between its two states, and a toast confirms the new one.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // each new mode.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case OFF:
                    /* Set to repeat current track. */
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    /* Set to repeat all tracks. */
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    /* Set to turn repeat off. */
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }

                return;
            }
        }
    } // onClick

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio item that matches the stored shuffle mode, then the one matching the
        // stored repeat mode, before the menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item)
        {
            SubMenu subMenu = item.getSubMenu();

            if (null != subMenu)
            {
                MenuItem subItem = subMenu.findItem(
                    ((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on));
                if (null != subItem)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (null != item)
        {
            SubMenu subMenu = item.getSubMenu();

            if (null != subMenu)
            {
                int subItemId;
                final Playlist.RepeatMode mode = this.getRepeatMode();

                switch (mode)
                {
                // Any repeat mode not listed is shown as OFF.
                default:
                case OFF:
                    subItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    subItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    subItemId = R.id.repeat_mode_all;
                    break;
                }

                final MenuItem subItem = subMenu.findItem(subItemId);
                if (null != subItem)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        /* Start the service to play the selected track. */
        playTrack(position);

        getEventName();
        getString(R.string.Audio377088_activity_title);
    } // onItemClick

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the playlist position; onContextItemSelected decodes both.
        if ((null != playlist) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (null != item)
            {
                menu.setHeaderTitle(item.title);
                // The info entry is added only for a non-null item, whose title also heads the
                // menu.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, so devices without a phone do not offer it.
            if (ringtoneEnabled && isTelephonyAvailable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    } // onCreateItemContextMenu

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 marks an item
        // that did not come from this list.
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Group 6 sets the track and shows the loading dialog; onPrepareDialog for that dialog
        // starts the actual metadata load.
        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            /* Show track info. */
            if (null != playlist)
            {
                // Info is offered for any track type; onPrepareDialog chooses stream, asset or
                // file loading.
                AudioItem track = playlist.getItem(itemId);
                if (null != track)
                {
                    track.type.isLiveStream();
                    pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Labeled so that "break menuGroups" inside the nested switch skips the trailing event
        // lines and goes straight to the final return true; a plain break leaves only the inner
        // switch.
        menuGroups:
        switch (groupId)
        {
        case 1:
            // The sound entries need write-settings access first; requestWriteSettingsPermission
            // sends the user to the system screen, and onActivityResult then continues with the
            // same code and index.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(REQUEST_PERMISSION_RINGTONE, itemId);
                    return true;
                }
                requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, itemId);
                return true;
            }
            break;

        case 2:
            if (notificationEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                    return true;
                }
                requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, itemId);
                return true;
            }
            break;

        case 3:
            if (alarmEnabled)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(REQUEST_PERMISSION_ALARM, itemId);
                    return true;
                }
                requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, itemId);
                return true;
            }
            break;

        case 4:
            if (shareEnabled)
            {
                // shareIntent stays null when the playlist or the track is missing; a toast
                // explains which, and the code falls to the final return true.
                Intent shareIntent = null;
                if (null != playlist)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (null != track)
                    {
                        // Uses the same format as the toolbar share, so a selected row shares like
                        // the current track would.
                        String shareString = buildNowPlayingText(track);
                        if (shareString.length() == 0)
                        {
                            shareString = getString(R.string.listening_to,
                                    ActivityNames.getName(this, activityIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (null != shareIntent)
                {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

        default:
            {
                // Groups 11 to 19 cover cache and playback actions; any other group goes to the
                // superclass.
                switch (groupId)
                {
                case 11:
                    /* Download and play. */
                    if (null != playlist)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if ((null != track) && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // Download and play: the play intent is wrapped in a PendingIntent and
                            // handed to the cache service, which fires it once the download
                            // completes. Live streams and tracks that are not downloadable are
                            // skipped.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("id.raltedor.sholawatrebana.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("id.raltedor.sholawatrebana.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("id.raltedor.sholawatrebana.extra.PLAYER_TYPE", 0);
                            if (null != currentPlaylist)
                            {
                                playIntent.putExtra("id.raltedor.sholawatrebana.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("id.raltedor.sholawatrebana.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio377088_PlaylistManager.getActionPrefix());
                            if ((null != title) && !title.isEmpty())
                            {
                                playIntent.putExtra("id.raltedor.sholawatrebana.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio377088_PlaylistManager.createLoadIntent(this,
                                    "Audio377088_playlist.json");
                            // A separate request code from RequestCodes.next() keeps the load
                            // PendingIntent distinct from the play PendingIntent built next.
                            playIntent.putExtra("id.raltedor.sholawatrebana.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Flags 0 means an existing PendingIntent with the same request code
                            // and intent is reused as it is.
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (null != pendingPlay)
                            {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent starts the service with
                                // AUTOPLAY and the same PendingIntent.
                                if (null != audioCacheService)
                                {
                                    audioCacheService.download(track.uri, false, true, pendingPlay);
                                    // Leaves only the inner switch, so the event lines run and the
                                    // method returns true.
                                    break;
                                }
                                Intent downloadIntent = new Intent("id.raltedor.sholawatrebana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("id.raltedor.sholawatrebana.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                                break;
                            }
                            // Reached only when no PendingIntent could be built.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break menuGroups;

                case 12:
                    /* Download only. */
                    if (null != playlist)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if ((null != track) && track.isDownloadable() && !track.type.isLiveStream())
                        {
                            // Download only: either a direct call on the bound service or a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (null != audioCacheService)
                            {
                                audioCacheService.downloadFile(track.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("id.raltedor.sholawatrebana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("id.raltedor.sholawatrebana.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("id.raltedor.sholawatrebana.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break menuGroups;

                case 13:
                    /* Cancel a queued or running download. */
                    if ((null != playlist) && (null != audioCacheService))
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (null != track)
                        {
                            AudioCacheService cacheService = audioCacheService;
                            String uri = track.uri;
                            // Cancelling needs the cache map to know the status; only QUEUED or
                            // DOWNLOADING entries are cancelled, and any other status falls out
                            // through break menuGroups.
                            if ((null != cacheService.cacheMap) && (null != uri) && (uri.length() > 0))
                            {
                                CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(uri);
                                if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
                                {
                                    // The FileDownloader is started from the cache service's
                                    // application context, with the address, the current time and
                                    // the cache file name in use.
                                    Intent cancelIntent = new Intent("id.raltedor.sholawatrebana.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("id.raltedor.sholawatrebana.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("id.raltedor.sholawatrebana.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("id.raltedor.sholawatrebana.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break menuGroups;

                case 14:
                case 15:
                    // Both groups play the track, then the event lines run.
                    playTrack(itemId);
                    break;

                case 16:
                    /* Pause the current track. */
                    if ((null != audioService) && (null != playlist)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        // Pause and stop act only when the item is the current track of the
                        // playlist the service is playing; otherwise the click is consumed without
                        // effect.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break menuGroups;

                case 17:
                    /* Stop the current track. */
                    if ((null != audioService) && (null != playlist)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break menuGroups;

                case 18:
                    /* Rewind the track to its start. */
                    if ((null != audioService) && (null != playlist))
                    {
                        // If the item is the track now playing, the service seeks to 0 as well;
                        // for any other track only its cache entry value is reset to 0.
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (null != audioCacheService)
                            {
                                // The cache entry is reset too, so both the player and the cache
                                // show the start.
                                audioCacheService.setItemValue(playlist.getItemUri(itemId), 0);
                            }
                            rewound = true;
                        }
                        else if (null != audioCacheService)
                        {
                            audioCacheService.setItemValue(playlist.getItemUri(itemId), 0);
                            rewound = true;
                        }

                        if (rewound)
                        {
                            // The list is redrawn so the row shows the reset; without an adapter,
                            // the final return true is reached instead.
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (null != adapter)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break menuGroups;

                case 19:
                    /* Delete the cached file. */
                    if (null != playlist)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (null != track)
                        {
                            if (null != audioCacheService)
                            {
                                // With the cache service bound, its delete is called directly;
                                // otherwise a DELETE intent starts the service for that address.
                                audioCacheService.delete(track.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("id.raltedor.sholawatrebana.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("id.raltedor.sholawatrebana.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break menuGroups;

                default:
                    return super.onContextItemSelected(item);
                }

                // Reached only through a plain break in the inner switch, as for the
                // download-and-play and play groups.
                getEventName();
                getString(R.string.Audio377088_activity_title);
                return true;
            }
        }

        // Groups 1 to 4 with their feature turned off, and any group that used break menuGroups,
        // end here and still count as handled.
        return true;
    } // onContextItemSelected

    /**
     * Selects the track in the playlist, then, if both a track at that index and the service
     * exist, hands the playlist to the service and starts playback at that index. With no service
     * only the selection moves.
     */
    private void playTrack(final int index)
    {
        /* Set the current track index and send track info to update the service. */
        if (null != playlist)
        {
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter's playlist, which onServiceConnected may have swapped
        // for the service's instance.
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        AudioItem item = null;
        if (null != adapter)
        {
            Playlist lst = adapter.playlist;
            if (lst != null)
            {
                item = lst.getItem(index);
            }
        }

        // Both checks must pass; for an index with no item the service is not touched.
        if ((null != item) && (null != audioService))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play action names the service class explicitly, so the same intent can also
            // serve as the bind intent below.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio377088.this, audioService.getClass());
            intent.putExtra("id.raltedor.sholawatrebana.extra.TRACK_INDEX", index);
            startService(intent);

            /* Leave the title up to broadcasts from the service. */
            titleView = null;

            /* If service wasn't bound yet, bind it and update the UI once connected.
             * Otherwise safe to update immediately. */
            if (!serviceBound)
            {
                // When not yet bound, onServiceConnected refreshes the UI after connecting; when
                // bound, the refresh runs at once.
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    } // playTrack

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Managed dialogs: this runs once per id until removeDialog, and the same instance is
        // reused and refilled by onPrepareDialog.
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
                // Kept in a field so onPrepareDialog, onSaveInstanceState and setTrackInfoTexts
                // can reach the dialog's views.
                trackInfoView = LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info,	null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                // OK and cancel both clear showingTrackInfo, so a later recreation does not show
                // the dialog again.
                return builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            /* Clear the showing flag and allow the dialog to dismiss. */
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            /* Clear the showing flag and allow the dialog to dismiss. */
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

        case DIALOG_GETTING_TRACK_INFO:
            {
                /* Allow user to cancel loading dialog and attempt. */
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling stops the load and removes the dialog only while a task is running;
                // with no task, the cancel just closes it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // removeDialog drops the instance, so the next showDialog builds a new
                        // one.
                        if (null != metadataTask)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            /* Remove the dialog, as it is no longer needed. */
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            }

        default:
            break;
        }

        // Unknown ids go to the superclass.
        return super.onCreateDialog(id);
    } // onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a dialog is shown, including the reshow after a configuration change, so
        // all content is rebuilt from the fields.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The info dialog is filled only while showingTrackInfo is set; each optional row
            // (artist, album, year, stream info, description) shows its heading, rule line and
            // text when its field is non-empty and hides all three otherwise.
            if ((showingTrackInfo) && (null != trackInfoView))
            {
                /* Populate dialog Views. */
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView)
                {
                    textView.setText((null != trackInfoTitle) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // The title row is always shown and uses track_has_no_title when the title is
                // missing.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0))
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0))
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((null != trackInfoYear) && (trackInfoYear.length() > 0))
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0))
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0))
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        /* Allow scroll position to be restored. */
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView)
                        {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling before layout would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after the description, the last row, is filled.
                        return;
                    }
                }
                else
                {
                    if (null != headingView)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks the loader by track type: a live stream reads stream metadata, an asset opens
            // its descriptor from the app assets, and anything else reads the file at its address.
            // With no item the error task closes the dialog.
            final AudioItem item = this.pendingTrackItem;
            if (null != item)
            {
                // A stream whose address equals lastBadHtml, or has no address, is not queried;
                // the dialog then shows the title and description only.
                if (item.type.isLiveStream())
                {
                    /* Don't repeat the request for the last remembered address. */
                    if (isNewBadHtml(item.uri))
                    {
                        this.pendingTrackItem = item;

                        /* Set up callback and loader. */
                        final AudioTrackLoadCallback callback;
                        // The callback receives the result and reports it back to this activity.
                        callback = new AudioTrackLoadCallback(this, item);
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        metadataTask = streamTask;
                        streamTask.execute(
                            new String[] { item.uri });
                    }
                    else
                    {
                        // The empty metadata object makes showTrackInfoDialog show the title
                        // alone.
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    this.pendingTrackItem = item;

                    /* Set up callback and loader. */
                    final AudioTrackInfoCallback callback;
                    callback = new AudioTrackInfoCallback(this, item);
                    // Assets are looked up relative to the playlist's folder.
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try
                        {
                            // For example, folder "music" and address "a.mp3" give "music/a.mp3";
                            // a null or empty folder leaves the address unchanged.
                            String relPath = item.uri;
                            String folder = playlist.folder;
                            if ((null != folder) && !"".equals(folder))
                            {
                                relPath = folder + "/" + relPath;
                            }

                            // openFd throws IOException when the asset is missing or stored
                            // compressed, which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(relPath);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // State is cleared so neither onDestroy nor a recreation acts on the
                            // failed load.
                            metadataTask = null;
                            this.pendingTrackItem = null;

                            /* Report the error on the UI thread. */
                            if (null != handler)
                            {
                                handler.post(new AudioTrackResetTask(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other track is read from its address by FileMetadataTask.
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]
                            { item.uri });
                    }
                }
            }
            else
            {
                /* Nothing to load, so let the error task close the dialog. */
                if (null != handler)
                {
                    // Posted so it runs after onPrepareDialog has returned.
                    handler.post(new AudioTrackErrorTask(this));
                }
            }
        }
    } // onPrepareDialog

    /**
     * Carries on a storage permission request made in requestRingtonePermission. On grant, the
     * track stored in pendingPermissionType is set as the sound type matching the request code; on
     * denial nothing happens. The pending state is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_RINGTONE:
            {
                // An empty grantResults means the request was interrupted, and that counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission was granted. */
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_PERMISSION_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission was granted. */
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_PERMISSION_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission was granted. */
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, so a denied request cannot be replayed.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Remembers the request, then asks the user to confirm before the system write-settings screen
     * opens; its result comes back to onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingPermissionType = itemIndex;

        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI opens the settings screen for this app directly.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                Uri.parse("package:id.raltedor.sholawatrebana"));

                            // onActivityResult checks canWriteSettings when the screen closes,
                            // whichever way the user left it.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
            });
    }

    /**
     * Shows a message with a confirm and a cancel button; both buttons use the same click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        // Back or an outside tap does not call the click listener, so the separate cancel listener
        // is what clears the state in those cases.
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the stream info of the item and shows the track info dialog.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata)
    {
        /* Once metadata retrieved, no need to keep awaiting item. */
        metadataTask = null;
        // Cleared before posting, so the load counts as finished even if the activity goes away
        // before the post runs.
        pendingTrackItem = null;

        if (null != handler)
        {
            // The metadata callbacks may call in from outside the UI thread, so all dialog and
            // field work is posted to the handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    /* Dismiss loading dialog. */
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String contentText = "";
                    // Compared by reference with the shared empty instance. For example, stream
                    // title "Live" and item title "Radio" give "Radio", two line breaks, then
                    // "Live".
                    if ((null != metadata) && (metadata != StreamMetadata.empty()))
                    {
                        String contentTitle = metadata.getTitle();
                        String newLine = System.getProperty("line.separator");
                        if (contentTitle.length() > 0)
                        {
                            contentTitle = item.title + newLine + newLine + contentTitle;
                        }
                        else
                        {
                            contentTitle = item.title;
                        }
                        trackInfoTitle = contentTitle;

                        // One line each: online or offline status (status 0 is offline), current
                        // and unique listeners, peak, maximum, and bitrate.
                        contentText = getString((metadata.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            + newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are emptied so rows left from an earlier file track
                    // stay hidden; the description comes from the playlist item.
                    trackInfoShoutcast = contentText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    /* Now display track info dialog. */
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The scroll offset is reset first, so a new stream opens at the top.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the loaded stream data, or the title alone when there is none.
     */
    static void applyStreamMetadata(Audio377088 owner, AudioItem item, TrackData trackData)
    {
        // A null result is shown as empty metadata, giving a title-only dialog.
        owner.showTrackInfoDialog(item, (null != trackData) ? trackData : StreamMetadata.empty());
    }

    /**
     * Empties the texts of the track info dialog and scrolls it back to the top, so a new track
     * does not show the last one's info.
     */
    static void clearTrackInfoViews(Audio377088 owner)
    {
        // Only the dialog's views are emptied; the trackInfo fields keep their values, so
        // onPrepareDialog refills the views from them.
        owner.trackInfoScrollY = 0;
        setTrackInfoTexts(owner, "", "", "", "", "", "");
    }

    /**
     * Puts the track info fields in the dialog's texts, while the dialog exists.
     */
    static void updateTrackInfoViews(Audio377088 owner)
    {
        // Writes nothing when the dialog view was never created.
        setTrackInfoTexts(owner, owner.trackInfoTitle, owner.trackInfoArtist, owner.trackInfoAlbum,
                owner.trackInfoYear, owner.trackInfoShoutcast, owner.trackInfoDescription);
    }

    /**
     * Ends the track info load: no task runs and no item awaits its info, so a configuration
     * change does not start it again.
     */
    static void endTrackInfoLoad(Audio377088 owner)
    {
        // Clearing both also keeps onSaveInstanceState from saving a pending item.
        owner.metadataTask = null;
        owner.pendingTrackItem = null;
    }

    private static void setTrackInfoTexts(Audio377088 owner, String... texts)
    {
        // The texts must come in this same order, and each call passes all six.
        final int[] ids = { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text };
        if (null != owner.trackInfoView)
        {
            // Does nothing before onCreateDialog has built the dialog view.
            for (int i = 0; i < ids.length; i++)
            {
                ((TextView) owner.trackInfoView.findViewById(ids[i])).setText(texts[i]);
            }
        }
    }

    /**
     * Returns whether the address differs from the last remembered one.
     */
    private boolean isNewBadHtml(String address)
    {
        // A null address gives false, so an item without one is shown title-only instead of
        // queried.
        return ((null != address) && !address.equals(lastBadHtml));
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the stored playlist file; the result arrives through
        // PlaylistManagerReceiver.
        Intent intent = new Intent("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.LOAD", null, this,
                Audio377088_PlaylistManager.class);
        intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME", "Audio377088_playlist.json");
        // The manager is told the largest accepted age of the stored file: a day on normal starts,
        // 0 while track info is open or loading.
        intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.SAVE", null, this,
                Audio377088_PlaylistManager.class);
        intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME", "Audio377088_playlist.json");
        // The playlist is handed over through a static setter before the service starts, because
        // the SAVE intent carries only the file name.
        Audio377088_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView()
    {
        // The view is created in onCreate; the check covers a call made before then.
        if (null == playlistView)
        {
            return;
        }

        if (null == playlistView.getAdapter())
        {
            // The first call creates the adapter with this activity as both row click and context
            // menu listener; later calls only swap its playlist.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (null != adapter)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // The cache sync starts again for the new playlist, so row icons match the cache.
        startCacheSync();

        /* Restore the list position. */
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (null != preferences)
        {
            // The row saved by savePlaybackState, or 0 if nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto play runs only once both the playlist and the service are present; otherwise the
        // request waits for onServiceConnected.
        if ((null != playlist) && (null != audioService))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays only when the service is stopped, or paused on a
                // different playlist. For example, if the service is already playing this
                // playlist, the request is dropped so playback is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh there is nothing to play, and the flag is left as it
                // is.
                if (!pendingPlaylistRefresh)
                {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }
            // Cleared after either path, so the same request does not play twice.
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Syncs the cache with the playlist once both the cache service and the playlist are there.
     */
    private void startCacheSync()
    {
        // Needs both the cache service and the playlist; whichever arrives last triggers the sync.
        if ((null != audioCacheService) && (null != playlist))
        {
            // Each call builds a new task, and the field keeps only the latest one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file, so the shuffle and repeat modes are stored as enum names
        // outside this activity's own preferences.
        return getSharedPreferences("id.raltedor.sholawatrebana.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (null != preferences)
        {
            // The stored text must be an enum constant name, because valueOf throws otherwise; OFF
            // is used when nothing is stored.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            mode = null;
        }

        // Reached only without preferences: the playlist's mode, then the service's, then OFF.
        if (null == mode)
        {
            if (null != playlist)
            {
                return playlist.repeatMode;
            }
            if (null != audioService)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (null != preferences)
        {
            // Stored under "PLAYLIST_MODE"; SEQUENTIAL is the default when nothing is stored.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            mode = null;
        }

        // Same fallbacks as repeat: the playlist, the service, then SEQUENTIAL.
        if (null == mode)
        {
            if (null != playlist)
            {
                return playlist.shuffleMode;
            }
            if (null != audioService)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState()
    {
        if (null != layoutManager)
        {
            // -1 is returned when no row is completely visible, for example an empty list or one
            // taller than the screen, and is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (null != preferences)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (null != playlist)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns, even if the process is killed right after.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service currently holds this playlist; most player bar updates and
        // receiver events depend on it.
        return (null != audioService) && (null != playlist) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A phone type of NONE means no telephony radio, so ringtones are not offered; a missing
        // manager counts as available.
        return (null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateRefreshAction()
    {
        boolean startLater;
        // With the menu item present, its action view is expanded at once; otherwise
        // progressActive asks onCreateOptionsMenu to do it later.
        if (null != refreshMenuItem)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        else
        {
            /* Start the progress once the menu item exists. */
            startLater = true;
        }
        progressActive = startLater;
    }

    private void stopRefreshAction()
    {
        // Collapsing is skipped when the menu has no refresh item, but the deferred start is
        // always cancelled.
        if (null != refreshMenuItem)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private void refreshPlayerUi()
    {
        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar)
        {
            // Active state only when the service plays this playlist; any other case shows the
            // idle state below.
            if ((null != audioService) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar's range is the track duration, so its progress values are play
                    // positions.
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached, no status is
                    // known, or the placeholder is shown, so a broadcast title or an error message
                    // stays in place.
                    if ((null == titleView) || (null == statusText)
                        || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the position is unknown, and it is shown as "0:00".
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second poll only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Installed on every refresh; only user drags seek, and the time text follows the
                // drag even if the playlist changed meanwhile.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (null != audioService))
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // The play and pause buttons match the service state.
                updateControlButtons(audioService.isPlaying());
                return;
            }

            // Idle state: the seek bar is disabled at 0, the times read "0:00", the title shows
            // no_track, any blinking is stopped, and the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updateControlButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressAnimation();

            final RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (null != adapter)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Shows the pause button while playing this playlist, else the play button. */
    private void updateControlButtons(boolean playing)
    {
        // Pause shows only when playing and when the playing list is this one; for example,
        // Preparing passes true, and another playlist playing still shows play.
        boolean showPause = playing && isPlayingPlaylist();

        if (null == playButton)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button)
        {
            int tint;
            // SHUFFLE keeps the current image and tints it primary; SEQUENTIAL and any other mode
            // use the shuffle image in the secondary color.
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = secondaryColor;
                break;

            case SHUFFLE:
                tint = primaryColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != view)
        {
            int tint;
            // ONE_TRACK uses the repeat-one image; OFF and ALL_TRACKS use the plain repeat image,
            // and only the tint, primary or secondary, tells them apart.
            switch (mode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = secondaryColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = primaryColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                tint = primaryColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            // The tint with SRC_IN is set last, so it replaces any filter set earlier in the
            // switch.
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode goes to both copies, because the service may hold another instance of this
        // playlist after the load and sync code has run.
        if (null != this.playlist)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Turning shuffle on always reshuffles our order; turning it off only changes the
                // mode.
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (null != audioService)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (null != servicePlaylist)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                /* Reuse this playlist's order when it fits the service's playlist. */
                boolean copied = false;
                // The service reuses our order when the sizes match or it has no items. For
                // example, our order of 5 and 5 service items are copied; 6 service items make it
                // shuffle on its own.
                if ((null != this.playlist) && (null != this.playlist.shuffleOrder)
                    && ((null == servicePlaylist.items) || (servicePlaylist.items.size() == 0)
                        || (this.playlist.shuffleOrder.size() == servicePlaylist.items.size())))
                {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                // Stored so that getShuffleMode and the next created playlist get the same mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void applyRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Service, playlist, icon and preferences are all updated, so every later getRepeatMode
        // call agrees.
        if (null != audioService)
        {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != message) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        if ((null != message) && (message.length() > 0))
        {
            // The toast is created once with empty text and then only retargeted.
            if (null == toast)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int foregroundColor)
    {
        // -1 derives the foreground from the toolbar theme's text color; with no toolbar theme,
        // primaryColor keeps its earlier value.
        if (foregroundColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                primaryColor = foregroundColor;
            }
        }
        else
        {
            primaryColor = foregroundColor;
        }

        // The secondary color starts equal to primary and is replaced by the toolbar theme's
        // secondary text color when a toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarTheme),
                    primaryColor);
        }

        // Play, pause, prev, next, title and times take the primary color; shuffle and repeat take
        // the secondary color until their update methods tint them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle)
        {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (null != timeCurrent)
        {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null != prev)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (null != next)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (null != timeTotal)
        {
            timeTotal.setTextColor(primaryColor);
        }
    }

    private void setTotalTimeText(String text)
    {
        // The lookup is retried while the view is missing, for example before the controls are
        // inflated.
        if (null == totalTimeView)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (null == currentTimeView)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // The text is recorded even when no view is found, so onSaveInstanceState and
        // refreshPlayerUi still see it.
        statusText = text;
        if (null == titleView)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView)
        {
            titleView.setText(text);
        }
    }

    private String getSoundTypeName(int type)
    {
        int nameId;
        // Maps the sound type to its display name for the error toasts; any type other than
        // ringtone, notification or alarm throws IllegalArgumentException.
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /** Asks SetRingtoneService to use the track at the index as the given sound type. */
    private void setAsSound(int index, int type)
    {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for ringtones; the first failing check shows its toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (null != playlist)
            {
                AudioItem item;
                // An out-of-range index gives the same "could not get the item" toast as a null
                // item.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }

                if (null != item)
                {
                    // A live stream has no fixed file, so it cannot become a sound.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isTelephonyAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist folder for asset lookup, and the
                    // sound type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("id.raltedor.sholawatrebana.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("id.raltedor.sholawatrebana.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("id.raltedor.sholawatrebana.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /** Toggles the current time view while playback is paused. */
    private void blinkProgress()
    {
        if (null != currentTimeView)
        {
            // blinkVisible names the state for this tick and then flips, so calls alternate
            // visible and invisible; INVISIBLE keeps the layout space.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }

    private void startBlinking()
    {
        if (null != progressBlinker)
        {
            ProgressBlinker blinker = progressBlinker;
            // The running flag keeps a second call from posting a second task.
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopProgressAnimation()
    {
        if ((null != progressBlinker) && (null != currentTimeView))
        {
            ProgressBlinker blinker = progressBlinker;
            // Removes any queued tick, and the view is then made visible so a stop never leaves
            // the time hidden.
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Whether the cached file exists in storage. */
    private boolean cachedFileExists(String fileName)
    {
        // Resolves the name through the cache service's file path; with no service or an empty
        // name the answer is false.
        return (null != audioCacheService) && (null != fileName) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a new playlist to the service while keeping its current track selected. If the
        // service has a playlist that differs field by field from ours, newPlaylist must be the
        // same playlist, or the method returns without handing it over. The service's track is
        // then found by index, by equality, then by address, and its state is copied.
        if ((null != audioService) && (null != newPlaylist))
        {
            final Playlist currentList = audioService.getPlaylist();
            if (null != currentList)
            {
                Playlist.checkState();

                /* Compare the service's playlist with this one field by field. */
                boolean isEqual = true;
                // Both receiver callers assign the new playlist to the field first, so in practice
                // this compares the service's playlist with the new one.
                if (playlist != currentList)
                {
                    if (null != playlist)
                    {
                        Playlist other = playlist;
                        // The lists differ if any of name, id, source path, folder, modes, load
                        // type, owner class, items or shuffle order differ.
                        if (!EqualityUtils.areEqual(currentList.name, other.name)
                            || !EqualityUtils.areEqual(currentList.playlistId, other.playlistId)
                            || !EqualityUtils.areEqual(currentList.sourcePath, other.sourcePath)
                            || !EqualityUtils.areEqual(currentList.folder, other.folder)
                            || !EqualityUtils.areEqual(currentList.shuffleMode, other.shuffleMode)
                            || !EqualityUtils.areEqual(currentList.loadType, other.loadType)
                            || !EqualityUtils.areEqual(currentList.repeatMode, other.repeatMode)
                            || !EqualityUtils.areEqual(currentList.ownerClassName, other.ownerClassName)
                            || !EqualityUtils.areEqual(currentList.items, other.items)
                            || !EqualityUtils.areEqual(currentList.shuffleOrder, other.shuffleOrder))
                        {
                            isEqual = false;
                        }
                    }
                    else
                    {
                        isEqual = false;
                    }
                }

                // Equal lists need no index search; only the player state is copied below.
                if (!isEqual)
                {
                    // A different playlist is not replaced, so the service keeps playing what it
                    // was given.
                    if (!currentList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    /* Find the service's current track in the new playlist. */
                    int updateIndex = currentList.getCurrentIndex();
                    // "break found" leaves with the index of an address match; "break matched"
                    // leaves only the inner block with the index of an equal item, and the address
                    // search is then skipped.
                    found:
                    {
                        // The old index is kept when the service's playlist item at it is the same
                        // track as the one the service is playing; for example, index 2 stays 2.
                        if ((updateIndex == -1)
                            || !AudioItem.isSameTrack(currentList.getItem(updateIndex), audioService.getCurrentItem()))
                        {
                            final AudioItem pickedItem = audioService.getCurrentItem();
                            if (null != pickedItem)
                            {
                                // Equality search first; the loop sets updateIndex to the match,
                                // and -1 means no item was equal.
                                matched:
                                {
                                    if (null != newPlaylist.items)
                                    {
                                        int size = newPlaylist.items.size();
                                        for (updateIndex = 0; updateIndex < size; updateIndex++)
                                        {
                                            if (pickedItem.equals(newPlaylist.items.get(updateIndex)))
                                            {
                                                break matched;
                                            }
                                        }
                                    }
                                    updateIndex = -1;
                                }

                                // Then a case-insensitive address match, which finds a track whose
                                // other fields changed.
                                if (updateIndex == -1)
                                {
                                    String pickedUri = pickedItem.uri;
                                    if ((null != newPlaylist.items) && (null != pickedUri))
                                    {
                                        int size = newPlaylist.items.size();
                                        for (updateIndex = 0; updateIndex < size; updateIndex++)
                                        {
                                            if (pickedUri.equalsIgnoreCase(newPlaylist.items.get(updateIndex).uri))
                                            {
                                                break found;
                                            }
                                        }
                                        updateIndex = -1;
                                    }
                                    else
                                    {
                                        updateIndex = -1;
                                    }
                                }
                            }
                            else
                            {
                                updateIndex = -1;
                            }
                        }
                    }

                    // Only a valid index is applied; -1 leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(updateIndex))
                    {
                        newPlaylist.setCurrentIndex(updateIndex);
                    }
                }

                /* Always update playback status. */
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //******************************************************************************
    //** Event reporting methods library
    //******************************************************************************

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles AudioService broadcasts while the service plays this playlist: state changes update
     * the title, buttons, seek bar and blinking; position changes move the seek bar; title changes
     * and errors set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so they do not overwrite this player
            // bar.
            if (!isPlayingPlaylist())
                return;

            /* Update title, buttons, and/or track progress when the state changes. */
            if ("id.raltedor.sholawatrebana.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("id.raltedor.sholawatrebana.extra.STATE");
                intent.getIntExtra("id.raltedor.sholawatrebana.extra.PLAYER_TYPE", 0);

                // The state name must be a valid constant, because valueOf throws otherwise.
                AudioService.State state =
                    AudioService.State.valueOf(stateName);

                switch (state)
                {
                // Preparing shows pause at once and resets the position to 0.
                case Preparing:
                    if (null != audioService)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updateControlButtons(true);
                    stopProgressAnimation();
                    if (null != seekBar)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // The seek bar is looked up again if onStop had cleared it.
                case Stopped:
                    if (null == seekBar)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (null != seekBar)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updateControlButtons(false);
                    stopProgressAnimation();
                    // The title is blanked unless it already shows the no_track placeholder.
                    if ((null != statusText)
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // refreshPlayerUi restarts the one-second position poll.
                case Playing:
                    refreshPlayerUi();
                    updateControlButtons(true);
                    stopProgressAnimation();
                    break;
                // The time display blinks until the next state change stops it.
                case Paused:
                    updateControlButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                /* Update adapter icons to indicate which track is playing. */
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Each state change redraws the rows so the playing track's icon follows.
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            /* Update seekbar progress in response to a seek operation. */
            if ("id.raltedor.sholawatrebana.broadcast.POSITION_CHANGED".equals(action))
            {
                if (null != seekBar)
                {
                    // 0 when the extra is missing.
                    int seekPos = intent.getIntExtra("id.raltedor.sholawatrebana.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }

            /* Update the Now Playing display. */
            else if ("id.raltedor.sholawatrebana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("id.raltedor.sholawatrebana.extra.NOW_PLAYING_TEXT");
                // An empty title text becomes the no_track placeholder.
                if ((null == titleText) || (titleText.length() == 0))
                {
                    titleText = getString(R.string.no_track);
                }
                else
                {
                    // Once stopped, a non-empty title is blanked the same way as in the Stopped
                    // state, unless the placeholder is already shown.
                    if ((null != audioService)
                        && (audioService.getState() == AudioService.State.Stopped)
                        && (null != statusText)
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            }

            /* Track changes need no handling here. */
            else if ("id.raltedor.sholawatrebana.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            /* Show player errors in the title. */
            else if ("id.raltedor.sholawatrebana.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("id.raltedor.sholawatrebana.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title.
                if (null != errorMessage)
                {
                    setTrackTitle(errorMessage);
                }
            }

        } // onReceive

    } // AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    } // AudioCacheServiceReceiver

    /**
     * Receives broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isRingtoneSet = ("id.raltedor.sholawatrebana.SetRingtoneService.RINGTONE_SET".equals(action));
            if (!isRingtoneSet)
            {
                "id.raltedor.sholawatrebana.SetRingtoneService.ERROR".equals(action);
            }
        }

    } // SetRingtoneReceiver

    /**
     * Sets the chosen track as ringtone, notification or alarm once WRITE_EXTERNAL_STORAGE is
     * granted. Already granted runs it at once; after an earlier denial a rationale dialog comes
     * first; otherwise the system prompt is shown, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestRingtonePermission(final int requestCode, final int itemIndex)
    {
        /* Flag that permission request is needed. */
        pendingRequestCode = requestCode;
        pendingPermissionType = itemIndex;

        // The code and index are stored first, because the rationale dialog and the system prompt
        // both read them back later.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // True after the user denied once without choosing "don't ask again".
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                /* The user has already denied the initial request, but may
                 * explicitly ask for permission again. */
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code becomes the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(
                                    Audio377088.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                        }
                    });

                return;
            }
            else
            {
                // The method returns here; the pending state must stay set for
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);

                /* Continues in onRequestPermissionsResult(). */
                return;
            }
        }
        else
        {
            /* If we have permission, custom request code identifies it is safe to proceed. */
            switch (pendingRequestCode)
            {
                // For example, code 2 with index 4 sets track 4 as the notification sound. Any
                // other code does nothing.
                case REQUEST_PERMISSION_RINGTONE:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        /* No more requests. */
        pendingRequestCode = -1;
        // Reached only on the already-granted path; the other paths returned above.
        pendingPermissionType = -1;

    } // requestRingtonePermission

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED install the manager's playlist with the
     * stored modes, sync it to the service and refresh the list and icons; NOT_LOADED starts an
     * expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED also saves the playlist and refreshes the player bar, while EXPANDED relies
            // on SAVE_AFTER_EXPANDING and ends the refresh animation.
            boolean isPlaylistLoaded = ("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action));
            if (isPlaylistLoaded)
            {
                // Decided before the field is replaced: the service is updated only if it has no
                // playlist or holds the one shown until now.
                boolean updateAudioService = (null != audioService)
                    && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static slot, not in the intent.
                Playlist loadedPlaylist = Audio377088_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the adapter refresh, so the selected track
                    // can follow the service's current item before the list is drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    /* Now safe to save playlist because loading is complete. */
                    savePlaylist();

                    // This push also covers the case where the service had no playlist at all.
                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    /* Blink the time display while paused. */
                    if ((null != audioService)
                        && isPlayingPlaylist()
                        && (audioService.getState() == AudioService.State.Paused))
                    {
                        startBlinking();
                    }
                }
                return;
            }

            // No stored playlist could be used, so it is rebuilt from the resource arrays.
            if ("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            if ("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same order as for LOADED: decide, replace, sync, redraw, push.
                final boolean updateAudioService = (null != audioService)
                    && ((null == audioService.getPlaylist()) || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio377088_PlaylistManager.getCurrentPlaylist();
                if (null != expandedPlaylist)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even if the manager returned no playlist.
                stopRefreshAction();
                return;
            }

            boolean isPlaylistSaved = ("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action));
            if (!isPlaylistSaved
                && "id.raltedor.sholawatrebana.Audio377088.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name must be a PlaylistLoadStatus constant, because valueOf throws
                // otherwise.
                String statusName = intent.getStringExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.STATUS");
                if (null != statusName)
                {
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    // Only expansion errors need the UI reset; load and save errors are ignored
                    // here.
                    case ERROR_EXPANDING:
                        stopRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

    } // PlaylistManagerReceiver

    /**
     * Rebuilds the playlist from the four track resource arrays through the playlist manager. The
     * builder creates an empty shell with path, modes and owner class, the manager receives the
     * array resource ids, fills in the tracks, saves, and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("id.raltedor.sholawatrebana.Audio377088.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio377088_PlaylistManager.class);
        // The application context keeps the service intent from holding this activity.
        final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio377088/playlist_844027_660548_377088";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();

        /* Store the new playlist in PlaylistManager until it is expanded. */
        final Playlist newPlaylist = playlistBuilder.build();
        // Parked in the manager's static slot until the expansion fills it.
        Audio377088_PlaylistManager.setCurrentPlaylist(newPlaylist);

        // Resource ids are sent rather than the arrays, so the service reads the strings itself.
        intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio377088_track_files);
        intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio377088_track_titles);
        intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio377088_track_descriptions);
        intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio377088_track_types);
        intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.FILENAME", "Audio377088_playlist.json");
        // The manager saves after expanding, so the EXPANDED handler does not call savePlaylist.
        intent.putExtra("id.raltedor.sholawatrebana.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // updateRefreshAction then starts the spinner or defers it until the menu exists.
        startService(intent);

        /* Update the action bar. */
        updateRefreshAction();
    } // expandPlaylist

    //******************************************************************************
    //** Support methods library
    //******************************************************************************

    /** Syncs the cache status of the playlist's tracks with the stored files and the player. */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set before execute; the background loop reads the activity's playlist and services
         * through it.
         */
        Audio377088 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks the playlist in the background and brings each track's cache entry in line with
         * the files on disk and the player. It returns true when any entry changed, which tells
         * onPostExecute to redraw the list.
         */
        @Override
        protected final Object doInBackground(final Object... params)
        {
            boolean result = false;
            final Playlist playlist = activity.playlist;

            // A null playlist or no cache service returns false and nothing is redrawn.
            if ((null != playlist) && ((null != activity.audioCacheService)))
            {
                // Storage counts as readable when mounted, even read-only, because only file
                // existence is checked.
                String extState = Environment.getExternalStorageState();
                boolean extSaved = Environment.MEDIA_MOUNTED.equals(extState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState);
                // Queued downloads start only on Wi-Fi.
                boolean checkWifi = Connectivity.isWifiConnected();

                if (null != activity.audioService)
                {
                    // With the service present, playing statuses are also reconciled; without it,
                    // only file state is checked, in the loop further down.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in, so no track here
                    // matches.
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.getCount();
                    result = false;
                    for (int i = 0; (i < len) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item)
                        {
                            String key = item.uri;
                            // Addresses are normalised and compared case-insensitively; a null
                            // address on either side means no match.
                            boolean isPlayingKey = ((null != playingItem) && (null != item.uri) && (null != playingItem.uri))
                                ? (AudioItem.normalizeUri(item.uri)
                                .equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri))) : false;

                            // Tracks without a cache entry are only checked by the playing step
                            // below.
                            if (activity.audioCacheService.hasEntry(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // A saved entry whose file is gone, or whose storage is
                                // unavailable, is marked unsaved.
                                if (cacheItem.saved)
                                {
                                    if (!(extSaved && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        /* The file is gone. */
                                        activity.audioCacheService.setSaved(key, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry not yet marked saved becomes saved if the
                                    // file exists, or falls back to NONE if it does not.
                                    if (extSaved && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setSaved(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }

                                /* Kick off queued items if appropriate connectivity available. */
                                CacheItem.CacheStatus status = cacheItem.status;
                                // The status is read from the entry fetched above, before any
                                // setStatus in this pass.
                                if (checkWifi && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isPlaying || !isPlayingKey))
                                {
                                    // A track marked PLAYING or STREAMING that is not the one now
                                    // playing is reset to STOPPED.
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            /* Set the cached status of the current item. */
                            if (isPlaying && isPlayingKey)
                            {
                                // The track now playing gets STREAMING or PLAYING while playing,
                                // or PAUSED; if the service is neither playing nor paused, its
                                // entry is left as it is.
                                CacheItem.CacheStatus playingStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playingStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else
                                    {
                                        playingStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(key, playingStatus);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only file state is synced, so playing statuses are left
                    // untouched.
                    int len = activity.playlist.getCount();
                    result = false;
                    for (int i = 0; (i < len) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item)
                        {
                            String key = item.uri;
                            if (activity.audioCacheService.hasEntry(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // Same file rules as above: a missing saved file becomes unsaved;
                                // a DOWNLOADED file becomes saved or falls back to NONE.
                                if (cacheItem.saved)
                                {
                                    if (extSaved && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(key, false);
                                }
                                else
                                {
                                    // Entries that are neither saved nor DOWNLOADED are skipped
                                    // without changing the result.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (extSaved && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setSaved(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after a change was made.
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        } // doInBackground

        @Override
        protected final void onPostExecute(Object booleanResult)
        {
            // The background result is always a Boolean.
            boolean refreshAdapter = ((Boolean) booleanResult).booleanValue();

            /* Refresh the list if anything was updated. */
            if ((!isCancelled()) && refreshAdapter)
            {
                // The list is redrawn only if the task was not cancelled and at least one entry
                // changed.
                if (null != activity.playlistView)
                {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (null != adapter)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } // onPostExecute
    } // CacheSyncTask

}
