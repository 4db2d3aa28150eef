package com.bellaria.laguevietamala;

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
 * Serves as the click listener for the control buttons and as PlaylistAdapter's row-click and
 * context-menu callback; refreshAdapter hands this instance to the adapter three times when it
 * creates it.
 */
public class Audio600804 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuCreator {

    // -----------------------------------------------------------------------------
    // Member variables
    // -----------------------------------------------------------------------------

    private static boolean initialized = true;
    /**
     * Static, so the parent-activity answer that hasParentActivity() works out on its first call
     * is reused by later instances of this activity in the same process.
     */
    private static final AndromoActivity.ActivityState activityState = new AndromoActivity.ActivityState();    // Cached between activity instances

    /**
     * Stays -1 when this class's name is not found in the array; the share fallbacks still pass it
     * to ActivityNames.getName.
     */
    int activityIndex = -1;                                                             // Index of this activity in the activity_000_classes array, set in onCreate().
    private int backgroundColor;                                                        // Background color of the music controls
    /**
     * Starting value only: recolorControls(-1) at the end of onCreate replaces it with the toolbar
     * theme's text color when the theme attribute resolves, and applyColors can replace it again
     * later.
     */
    private int primaryColor = 0xdfffffff;                                              // Color for the prominent player controls
    private int secondaryColor = 0xdfffffff;                                            // Color for the shuffle and repeat indicators when inactive
    /**
     * Also compared against the no_track string by refreshPlayer and the service receiver to tell
     * whether a real title is showing; setTrackTitle updates it even when the title view cannot be
     * found.
     */
    private String statusText;                                                          // Current track title text, saved so it can be restored after re-creation

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Copied from the dialog's ScrollView in onSaveInstanceState, reset to 0 whenever fresh info
     * is shown, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;                                                               // Track info scroll position, for saving/restoring instance
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    String trackInfoError;                                                              // Last error message from a track info lookup
    private View trackInfoView;

    // Item whose track info is being fetched and the task fetching it
    AudioItem pendingItem;
    /**
     * Set when onPrepareDialog starts a lookup; cleared by showTrackInfo and finishTrackInfoLookup
     * when the lookup ends, and cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    PendingTask pendingTask;

    // Last stream URL for which no SHOUTcast info could be fetched
    volatile String lastBad7Html;

    private boolean playlistExpandable;                                                     // True if the playlist can be expanded by the playlist manager.
    private boolean pendingAutoPlay;                                                        // True to play the first track once the playlist is ready.
    private boolean retainingInstance;
    /**
     * Saved in the instance state, so a refresh that was running before re-creation restarts its
     * animation once onCreateOptionsMenu finds the refresh item.
     */
    private boolean startProgressWhenReady;                                                 // Set when the refresh animation is requested before the menu item exists.
    private boolean needRefresh;                                                            // True to show the "Refresh" menu item
    private MenuItem refreshItem;                                                           // Refresh menu item.

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Created each time the cache service connects and cancelled in onStop, so a sync does not run
     * on after the binding that started it is gone.
     */
    private CacheSyncTask syncTask;                                                         // Background task that syncs the cache status of the list items

    private Playlist currentPlaylist;
    private CacheController cacheController;

    /**
     * serviceBound follows the connection callbacks, while bindRequested covers the time between
     * calling bindService and receiving onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;                                      // Receives audio service broadcasts
    /**
     * cacheBound follows the connection callbacks, but onStop tests cacheBindRequested, so a cache
     * bind that has not connected yet is still undone.
     */
    boolean cacheBound;
    private boolean cacheBindRequested;
    AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;                                           // Receives SetRingtoneService broadcasts
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private CacheMode cacheMode = CacheMode.STREAM;

    // Music player UI
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One toast is reused by showToast, so tapping shuffle or repeat several times replaces the
     * text instead of queueing one toast per tap.
     */
    private Toast toast = null;                                                             // Toast that shows repeat/shuffle mode changes

    // Pending ringtone request, kept while waiting for permissions
    private int pendingType = NONE;
    /**
     * pendingType and pendingIndex hold the sound type and the row across the permission dialogs
     * and the system write-settings screen; the granted, denied and cancelled paths all set both
     * back to NONE.
     */
    private int pendingIndex = NONE;

    // Context menu items that may be shown
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    /**
     * showShareMenu decides whether onCreateOptionsMenu keeps the share action; the other flags
     * gate the matching context-menu entries, both when the menu is built and again when an entry
     * is chosen.
     */
    private boolean showShareMenu = true;

    /**
     * Toggled by the blinker task: when true the next run shows the current time, and when false
     * it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity, so Runnables posted to it from task callbacks run the
     * dialog work on the activity's thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Taken from the launching intent's AutoPlayTrack extra. The player connection and
     * refreshAdapter can each play it once they have both a playlist and a service, and each
     * resets it to -1, so the request is consumed once.
     */
    private int autoPlayIndex = -1;                                                         // Track to play once the service is connected, or -1.

    // -----------------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------------

    private static final String LAST_BAD_7_HTML = "LastBad7Html";                   // Saved instance fields
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";            // Track info dialog visibility
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";            // Track info in progress
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * These three keys go into the activity's own preferences from savePosition, not into the
     * instance Bundle; refreshAdapter reads LIST_INDEX back to restore the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";

    /**
     * Keys in the preferences file returned by prefs(); the values are enum names, which
     * getRepeatMode and getShuffleMode parse back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * NONE marks that no sound request is pending. SET_RINGTONE, SET_NOTIFICATION and SET_ALARM
     * also serve as request codes for the storage permission, which is how
     * onRequestPermissionsResult knows which sound type to set.
     */
    private static final int NONE = -1;
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    // Context menu groups
    private static final int CMENU_GROUP_RINGTONE = 1;
    /**
     * In the context menu the group id selects the action in onContextItemSelected and the item id
     * carries the row position, so these group values must stay distinct from one another.
     */
    private static final int CMENU_GROUP_NOTIFICATION = 2;
    private static final int CMENU_GROUP_ALARM = 3;
    private static final int CMENU_GROUP_SHARE = 4;
    private static final int CMENU_GROUP_TRACK_INFO = 6;
    private static final int CMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CMENU_GROUP_DOWNLOAD = 12;
    private static final int CMENU_GROUP_CANCEL = 13;
    private static final int CMENU_GROUP_PLAY = 14;
    private static final int CMENU_GROUP_PLAY_ALT = 15;
    private static final int CMENU_GROUP_PAUSE = 16;
    private static final int CMENU_GROUP_STOP = 17;
    private static final int CMENU_GROUP_RESTART = 18;
    private static final int CMENU_GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it differs
     * from the SET_* values used for the permission requests.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // -----------------------------------------------------------------------------
    // Service connections and timers
    // -----------------------------------------------------------------------------

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries the service behind a reference whose get() result can be null,
            // which is why the code below checks audioService again before using it.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;
            // Runs before the playlist exchange, so the controls show the idle no-track state
            // until the service is found to hold this playlist.
            refreshPlayer();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                startBlink();

            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // and the adapter switch to the service's instance, so index and state changes the
            // service makes show up in the list. A service with no playlist or an empty one is
            // given ours instead, and a service holding some other playlist is left untouched.
            if (currentPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0)
                {
                    // The service already has this playlist, so use its instance
                    if (currentPlaylist.isSameAs(playlist))
                    {
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit index from the launching intent wins over pendingAutoPlay. For
                // example, AutoPlayTrack=3 plays track 3 and resets autoPlayIndex to -1, so a
                // later reconnect does not play it again.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Done last, after the playlist and the service have been settled, because the mode
            // getters fall back to them.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service is reached the same way as the player service, through the
            // binder's reference, and the file switch below runs on every connection.
            cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheBound = true;

            // Switch the cache service to our cache file
            AudioCacheService service = cacheService;
            // The shared cache file is switched in one of three ways. With no cache map loaded,
            // switchFile(name, false) is called. With a map but no current file name,
            // switchFile(name, true) is called. With a different file open, that file is saved and
            // closed first, then switchFile(name, false) is called. Nothing happens when the file
            // is already current.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0)
            {
                if (service.cacheMap != null)
                {
                    if (!cacheFilename.equals(service.currentFile))
                    {
                        if (service.currentFile == null || service.currentFile.length() <= 0)
                        {
                            service.switchFile(cacheFilename, true);
                        }
                        else
                        {
                            service.requestSave(service.currentFile);
                            service.closeCache(service.currentFile);
                            service.switchFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    service.switchFile(cacheFilename, false);
                }
            }

            // Merge this activity's own cache file into the shared one
            String activityCacheFilename = "Audio600804_cache.dat";
            // The per-activity file is handed to AudioCacheLoader with MERGE_AND_DELETE only when
            // the service has not marked it not-found and it is not the file already in use.
            if (activityCacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(service, activityCacheFilename)
                    && !activityCacheFilename.equals(service.currentFile))
            {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.bellaria.laguevietamala.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.bellaria.laguevietamala.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            // Bring the list's cache status in line with the files
            syncTask = new CacheSyncTask();
            // The activity reference must be set before execute(), because doInBackground reads
            // the playlist and both services through it.
            syncTask.activity = Audio600804.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheController = null;
        }
    };

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each run shows the time if blinkOn was true and hides it otherwise, then flips the
            // flag, so successive runs alternate; a run does nothing while timeCurrent has not yet
            // been looked up.
            if (timeCurrent != null) {
                if (blinkOn)
                    timeCurrent.setVisibility(View.VISIBLE);
                else
                    timeCurrent.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Re-posts itself every 1000 ms while the service reports playing; the loop ends once
            // playback stops or once onStop has cleared seekBar.
            if (audioService != null && seekBar != null)
            {
                int progressValue = audioService.getCurrentPosition();
                // A value of -1 from getCurrentPosition means no position is known, and the label
                // then reads 0:00.
                if (progressValue != -1)
                {
                    seekBar.setProgress(progressValue);
                    setCurrentTime(TimeFormatter.format(progressValue));
                } else
                {
                    seekBar.setProgress(progressValue);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected final boolean hasParentActivity()
    {
        AndromoActivity.ActivityState state = activityState;
        if (!state.hasCachedValue)
        {
            // Worked out once and cached in the shared static state; the result depends on whether
            // ActivityUtils.getParentIntent finds a parent intent for this activity.
            state.cachedValue = (!"none".equals("none") || ActivityUtils.getParentIntent(this) != null);
            state.hasCachedValue = true;
        }
        return state.cachedValue;
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The entries are class names relative to the package, as the prefix loop in onCreate
        // shows.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio600804_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setTitle(R.string.Audio600804_activity_title);
        }

        // Inflates the control bar into the stub. NO_ID means the inflated root keeps whatever id
        // its own layout gives it, and if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // The buttons are cached in fields so updatePlayButtons can toggle them without another
        // lookup; updatePlayButtons fetches them again if they are still null.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Playlist
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the items do not change the list
        // view's own size, so it can skip relayout of the whole view.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Find the index of this activity in the list of activities
        if (activityIndex == -1)
        {
            // Finds this activity's position by comparing getClass().getName() with the package
            // plus "." plus each entry. With entries {"Main", "Audio600804"} the match is at i=1,
            // so activityIndex becomes 1; no match leaves -1.
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String thisClass = getClass().getName();
            String packageName = getPackageName();
            String fullClassPrefix = packageName + ".";

            int index = -1;
            int count = activities.length;
            for (int i=0; i<count; i++)
            {
                String fullClass = fullClassPrefix + activities[i];
                if (thisClass.equals(fullClass))
                {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // True when the saved state says the info dialog was showing or a lookup was interrupted;
        // in that case the saved-playlist load below passes a maximum age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);

            // Restore any pending track info lookup.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pendingItem means a lookup was running. The progress dialog that Activity
            // restores goes through onPrepareDialog, which starts the lookup again for this item.
            if (pendingItem != null)
                trackInfoPending = true;

            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The control bar was inflated above, so the restored title can be shown at once.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The value is -1 when the extra is absent, which leaves auto-play off.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // Three paths follow. If the playlist manager is idle and the playlist is expandable, a
        // saved copy is requested and the adapter is filled when PLAYLIST_LOADED arrives. If the
        // manager is idle and the playlist is not expandable, the playlist is built from resources
        // now. If the manager is busy, the activity waits for its broadcast and recomputes the
        // expandable flags only on a fresh start, because re-creation has restored them.
        if (!Audio600804_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefresh = true;

                // Accept a saved playlist up to a day old, unless track info is being restored
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds the same path, so a change here needs the same change
                // there.
                builder.path = "Audio600804/playlist_" + "1041903" + "_" + "875146" + "_" + "600804";
                builder.origin = Playlist.PlaylistBuilder.Origin.RESOURCES;
                Resources res = getResources();
                // Tracks come from four parallel string arrays; expandPlaylist sends the resource
                // ids of these same four arrays to the playlist manager.
                builder.addTracks(res.getStringArray(R.array.Audio600804_track_files), res.getStringArray(R.array.Audio600804_track_titles), res.getStringArray(R.array.Audio600804_track_descriptions), res.getStringArray(R.array.Audio600804_track_types));
                builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the user's last choice
                // carries over to a freshly built playlist.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                currentPlaylist = builder.build();

                // Only this branch binds the adapter during onCreate; the other two paths leave
                // that to the playlist-manager broadcast.
                refreshAdapter();
            }
        }
        else
        {
            // The playlist manager is already working on the playlist
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this);

            // If the manager is expanding, the refresh animation starts; before the options menu
            // exists, this only sets startProgressWhenReady.
            if (Audio600804_PlaylistManager.isExpanding(this))
                startRefresh();
        }

        // Set audio controls to change media volume while our activity is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 makes recolorControls take the primary color from the toolbar theme.
        recolorControls(-1);
    }

    @Override
    protected final void applyColors(int background, int primary)
    {
        // -1 leaves the background color unchanged. Only primary then recolors the controls.
        if (background != -1)
        {
            backgroundColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
	            layout.setBackgroundColor(backgroundColor);
        }
        recolorControls(primary);
    }

    /**
     * Recolor the player controls.
     *
     * @param color The primary color, or -1 to take it from the toolbar theme.
     */
    private void recolorControls(int color)
    {
        // With -1 the primary color comes from the toolbar theme's text color; if the theme
        // attribute does not resolve, primaryColor keeps its earlier value.
        if (color == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrap(this, themeResId));
            }
        }

        else
        {
            primaryColor = color;
        }

        // The secondary color starts equal to the primary one and is replaced by the theme's
        // secondary text color, derived from the primary, when the toolbar theme resolves; shuffle
        // and repeat use it while they are inactive.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, themeResId), primaryColor);
        }

        ImageView iv;

        // Play, pause, prev, next and the time and title texts take the primary color. The shuffle
        // and repeat indicators take the secondary color until updateShuffleIcon or
        // updateRepeatIcon tints them for an active mode.
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Track title
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(primaryColor);

        // Current time
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(primaryColor);

        // Prev/next arrows
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        // Total time
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(primaryColor);
    }

    private static String eventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        cacheMode = PodcastPreferences.getCacheMode(this);

        // Bind to audio service
        if (!serviceBound && !bindRequested)
        {
            // The flag is set before bindService is called, so a second onStart that comes before
            // onServiceConnected does not issue another bind.
            bindRequested = true;
            Intent playerIntent = new Intent("com.bellaria.laguevietamala.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.bellaria.laguevietamala.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBindRequested)
        {
            // BIND_AUTO_CREATE creates the cache service if it is not already running.
            cacheBindRequested = true;
            bindService(new Intent("com.bellaria.laguevietamala.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver that handles playback state transitions
        if (audioServiceReceiver == null)
        {
            // Receivers are registered with the LocalBroadcastManager, so they hear only
            // broadcasts sent through it inside this app. Each is created once and nulled in
            // onStop, which lets the next onStart register a fresh one.
            IntentFilter intentFilter = new IntentFilter("com.bellaria.laguevietamala.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bellaria.laguevietamala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bellaria.laguevietamala.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bellaria.laguevietamala.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bellaria.laguevietamala.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Create broadcast receiver that handles ringtone set messages
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bellaria.laguevietamala.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bellaria.laguevietamala.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Create broadcast receiver that handles playlist status updates
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // If the player service has not connected yet, this shows the idle state;
        // onServiceConnected calls refreshPlayer again once it has connected.
        refreshPlayer();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is reloaded here. An EXPANDED status starts a fresh
        // expansion and returns, a SAVED status reloads the saved copy if it is at most a day old,
        // and any other status leaves the current list alone.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio600804_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);      // Max age 24 hours
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position and playlist state each time the activity leaves the
        // foreground, so refreshAdapter can scroll back to the same place.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save an expandable playlist unless the manager is already busy with it
        if (playlistExpandable && !Audio600804_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // After cancel, AsyncTask delivers the result to onCancelled instead of onPostExecute, so
        // the list is not redrawn once the activity has stopped.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from service
        if (serviceBound)
        {
            // Unbinding happens only after a completed connection, and both flags are reset so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Each receiver is unregistered and nulled, which is what allows onStart to register it
        // again.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends progressUpdater's loop, which checks for it; refreshPlayer
        // and setTrackTitle look up both views again.
        trackTitleView = null;
        seekBar = null;

        // Ends the refresh animation and clears startProgressWhenReady, so a later menu rebuild
        // does not restart it.
        stopRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled and the pending item dropped, and audioService is cleared
        // so later code in this instance no longer reaches the service.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining this instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            // The item being looked up is saved as a Parcelable under GETTING_TRACK_INFO, so
            // onCreate can restart the lookup after re-creation.
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        // Saved under LAST_BAD_7_HTML and read back in onCreate() under the same key.
        outState.putString(LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing and its view exists;
        // otherwise the key is absent and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Start the playlist manager service and tell it to expand this activity's playlist.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.bellaria.laguevietamala.Audio600804.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600804_PlaylistManager.class);

        // A playlist without tracks, carrying the fixed path, the modes and the owner, is handed
        // to the manager as its current playlist before the EXPAND request starts; the manager
        // gets the tracks through the resource ids added below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio600804/playlist_" + "1041903" + "_" + "875146" + "_" + "600804";
        builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio600804_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.bellaria.laguevietamala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600804_track_files);
        expandIntent.putExtra("com.bellaria.laguevietamala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600804_track_titles);
        expandIntent.putExtra("com.bellaria.laguevietamala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600804_track_descriptions);
        expandIntent.putExtra("com.bellaria.laguevietamala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600804_track_types);

        // loadPlaylist, savePlaylist and the load intent built for download-and-play use the same
        // file name, so they all work on one saved copy.
        expandIntent.putExtra("com.bellaria.laguevietamala.PlaylistManager.extra.FILENAME", "Audio600804_playlist.json");
        expandIntent.putExtra("com.bellaria.laguevietamala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The animation is stopped again by the PLAYLIST_EXPANDED broadcast or by an
        // ERROR_EXPANDING status.
        startRefresh();
    }

    /**
     * Stops display of circular refresh progress animation.
     */
    private void stopRefresh()
    {
        // Collapsing the action view ends the progress animation, and clearing the flag keeps a
        // later onCreateOptionsMenu from starting it again.
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Show the current playlist in the list and start any pending auto play.
     */
    private void refreshAdapter()
    {
        // Does nothing before onCreate has set up the list.
        if (recycler == null) return;

        // The first call creates the adapter with this activity as click listener and context-menu
        // creator; later calls only swap the adapter's playlist.
        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Scrolls back to the first fully visible row that savePosition stored, or to the top
            // when nothing was stored.
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play starts only when the service is stopped, or is paused on a different playlist;
        // in every other case the request is dropped. For example, with the service playing
        // another playlist, isStopped() and isPaused() are both false, so nothing plays, and
        // autoPlayIndex is still reset to -1.
        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = (currentPlaylist != null && currentPlaylist.isSameAs(otherPlaylist));
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                Playlist otherPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = (currentPlaylist != null && currentPlaylist.isSameAs(otherPlaylist));
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Called when the user taps a track in the list.
     *
     * @param index The index of the track to play; negative values are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        eventName();
        getString(R.string.Audio600804_activity_title);
    }

    /**
     * Make the specified track current and start playing it.
     *
     * @param index Index of the track to play.
     */
    private void playTrack(int index)
    {
        if (currentPlaylist != null)
        {
            // The playlist's current index changes first, even when the checks below stop the play
            // request.
            currentPlaylist.setCurrentIndex(index);
        }

        final AudioItem audioItem;
        // The item is looked up through the adapter's playlist, which refreshAdapter keeps set to
        // currentPlaylist; without an adapter, an item or a service, nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        if (adapter != null)
            audioItem = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
        else
            audioItem = null;

        if (audioItem != null && audioService != null)
        {
            // Before the play action is sent, the service is given this playlist and its retry
            // count and auto-resume are reset.
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // Start playback at specified track index.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.bellaria.laguevietamala.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlayer look the view up again and write
            // the new track's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind it and
            // onServiceConnected refreshes the controls; otherwise the controls are refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayer();
            }
        }
    }

    private SharedPreferences prefs()
    {
        // A named preferences file, separate from the per-activity getPreferences file that
        // savePosition and refreshAdapter use.
        return getSharedPreferences("com.bellaria.laguevietamala.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Set a new repeat mode and remember it.
     *
     * @param mode The new repeat mode. This cannot be {@code null}.
     * @param msg  Message to show in a toast, or {@code null}.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefsRepeatMode = prefs();
        if (prefsRepeatMode != null)
        {
            SharedPreferences.Editor editor = prefsRepeatMode.edit();
            if (editor != null)
            {
                // Saved by enum name, which getRepeatMode parses with valueOf; commit() writes the
                // change to storage before returning.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }

        }

        // The options menu passes null, so only the indicator button shows a toast.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Set a new shuffle mode and remember it.
     *
     * @param mode The new shuffle mode. This cannot be {@code null}.
     * @param msg  Message to show in a toast, or {@code null}.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles our playlist every time, even if it was already
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Give the service's playlist the same shuffle order as ours when the sizes match
                boolean done = false;
                // The service's playlist copies our shuffle order when its item count equals the
                // order's size or it has no items; otherwise it shuffles on its own. For example,
                // an order of 10 entries is copied to a 10-item service playlist, while a 12-item
                // one is shuffled separately.
                if (currentPlaylist != null && currentPlaylist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size()))
                {
                    // A new ArrayList is made, so later changes to either order do not affect the
                    // other.
                    servicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                    done = true;
                }
                if (!done)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefsPlaylistMode = prefs();
        if (prefsPlaylistMode != null)
        {
            SharedPreferences.Editor editor = prefsPlaylistMode.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Use the saved repeat mode, otherwise the playlist's or the service's.
        SharedPreferences prefsRepeatMode = prefs();
        // When preferences are available, the saved name (or OFF when none is saved) goes through
        // valueOf, which throws IllegalArgumentException for a name that is not a RepeatMode
        // constant. The fallback below runs only when prefs() returns null.
        Playlist.RepeatMode mode = prefsRepeatMode != null ? Playlist.RepeatMode.valueOf(prefsRepeatMode.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Use the saved shuffle mode, otherwise the playlist's or the service's.
        Playlist.ShuffleMode mode;
        SharedPreferences prefsPlaylistMode = prefs();
        // Follows the same rule as getRepeatMode, with SEQUENTIAL as the default when nothing is
        // saved.
        mode = prefsPlaylistMode != null ? Playlist.ShuffleMode.valueOf(prefsPlaylistMode.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null)
        {
            if (currentPlaylist != null)
                mode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Save the list position and playlist state so they can be restored later.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example in an empty list, and 0 is stored in that case.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (currentPlaylist != null)
                    {
                        // The playlist's player state and current index are stored together with
                        // the scroll position.
                        editor.putString(PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon set; when showShareMenu is off,
        // the item is removed.
        if (showShareMenu)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // The refresh item is kept for startRefresh and stopRefresh, and a refresh requested
            // before the menu existed starts its animation now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefresh();
            }
        }
        else
        {
            // With no refresh item, startRefresh only records startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Runs each time the menu opens: SEQUENTIAL checks the off item, and any other
                // mode checks the on item.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Check the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // ONE_TRACK and ALL_TRACKS map to their own items; any other mode checks the off
                // item.
                switch (repeatMode)
                {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: itemId = R.id.repeat_mode_off;
                }
                MenuItem menuItem = repeatMenu.findItem(itemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // ok decides whether super also receives the item. The shuffle cases leave it false, and
        // the repeat cases set it only when a playlist exists.
        boolean ok = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // -1 means the playlist has no current track, which is reported in a toast instead
                // of scrolling.
                if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ok = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ok = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ok = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter scrolls back to
                // it when the new list arrives.
                savePosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio600804_activity_title);

                ok = true;
                break;

            case R.id.share:
            {
                String audioTitle = "";
                // The service's now-playing text is preferred unless it is empty or equals the
                // no_track string, and the URL is appended for a remote item. With now-playing
                // text X and remote URL u, the share text is listening_to(X), then a space, then
                // u.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        audioTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        // Append the stream URL
                        if (audioTitle.length() > 0)
                            audioTitle += " ";
                        audioTitle += audioItem.url;
                    }

                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                {
                    // Nothing is loaded in the player, so describe the playlist's current track
                    audioTitle = describeItem(currentPlaylist.getCurrentItem());
                }

                // With no track at all, the text names this activity instead.
                if (audioTitle.length() == 0)
                {
                    audioTitle = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));          // Name our activity
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, audioTitle);
                startActivity(share);
                ok = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                ok = true;
                break;

            default:
                break;
        }
        return ok || super.onOptionsItemSelected(item);
    }

    /**
     * @return True only if the activity's playlist is the one the player service is using.
     */
    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds this playlist by isSameAs, whether it is playing, paused
        // or stopped; callers use it to decide whether service actions apply to this list.
        return (audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get no menu; the row position becomes each entry's item id,
        // and the group id selects the action.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) return;

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CMENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry is offered only when the device reports a phone type.
        if (showRingtoneItem && isPhoneAvailable())
            menu.add(CMENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (showNotificationItem)
            menu.add(CMENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmItem)
            menu.add(CMENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareItem)
            menu.add(CMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

        // Playback items: the current track of the playlist the service plays can be paused while
        // it plays, stopped and restarted while it plays or is paused; any other row, or a
        // current track that isn't playing, played.
        boolean isCurrentTrack = isPlayingThisPlaylist() && currentPlaylist.isCurrentIndex(position);
        // isCurrentTrack can only be true when isPlayingThisPlaylist found audioService non-null,
        // so the isPlaying() and isPaused() calls after it are reached only while a service
        // exists.
        if (!isCurrentTrack || !audioService.isPlaying())
            menu.add(CMENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        if (isCurrentTrack && audioService.isPlaying())
            menu.add(CMENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
        {
            menu.add(CMENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(CMENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }

        // Cache items, offered by the row's cache state
        if (item != null && cacheService != null)
        {
            // Cancel is offered while the URL is queued or downloading, and delete once the file
            // is downloaded. Download and download-and-play are offered for any other downloadable
            // item that is not a live stream. Nothing is offered without a cache service.
            CacheItem.Status status = cacheService.getItem(item.url).status;
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                menu.add(CMENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel);
            else if (cacheService.isDownloaded(item.url))
                menu.add(CMENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
            else if (item.isDownloadable() && !item.type.isLiveStream())
            {
                menu.add(CMENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                menu.add(CMENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // An item id of -1 is not one of this menu's row entries, so the item goes to the base
        // class.
        if (position == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        boolean ok;
        AudioItem audioItem;
        Intent intent;

        switch (group)
        {
            case CMENU_GROUP_SHARE:
                intent = null;
                // The flag is checked again on selection, as are the ringtone, notification and
                // alarm flags below.
                if (showShareItem)
                {
                    if (currentPlaylist != null)
                    {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null)
                        {

                            // describeItem gives the listening_to text for the row, with album,
                            // artist and genre details and, for a remote item, its URL.
                            String trackName = describeItem(audioItem);
                            if (trackName.length() == 0)
                                trackName = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));                  // Name our activity

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case CMENU_GROUP_PLAY:
                playTrack(position);
                eventName();
                getString(R.string.Audio600804_activity_title);
                break;

            case CMENU_GROUP_PLAY_ALT:
                playTrack(position);
                eventName();
                getString(R.string.Audio600804_activity_title);
                break;

            case CMENU_GROUP_RINGTONE:
                // Setting a sound runs as a chain. Without WRITE_SETTINGS the user is sent to the
                // settings screen, and onActivityResult resumes with checkStoragePermission. With
                // it, the storage permission is checked, and setRingtone runs once both are
                // granted.
                if (showRingtoneItem)
                {
                    if (canWriteSettings())
                        checkStoragePermission(SET_RINGTONE, position);

                    else
                        requestWriteSettings(SET_RINGTONE, position);
                }
                break;

            case CMENU_GROUP_NOTIFICATION:
                if (showNotificationItem)
                {
                    if (canWriteSettings())
                        checkStoragePermission(SET_NOTIFICATION, position);

                    else
                        requestWriteSettings(SET_NOTIFICATION, position);
                }
                break;

            case CMENU_GROUP_ALARM:
                if (showAlarmItem)
                {
                    if (canWriteSettings())
                        checkStoragePermission(SET_ALARM, position);

                    else
                        requestWriteSettings(SET_ALARM, position);
                }
                break;

            case CMENU_GROUP_TRACK_INFO:
                if (currentPlaylist != null)
                {
                    final AudioItem tappedItem = currentPlaylist.getItem(position);
                    if (tappedItem != null)
                    {
                        tappedItem.type.isLiveStream();
                        // Only records the item and shows the progress dialog; onPrepareDialog for
                        // that dialog starts the actual lookup.
                        pendingItem = tappedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CMENU_GROUP_PAUSE:
                // Pause, like stop below, is sent only when the row is the current track of the
                // playlist the service holds; other rows are ignored.
                if (audioService != null && currentPlaylist != null)
                {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = (currentPlaylist.isSameAs(otherPlaylist));

                    ok = false;
                    if (isSamePlaylist)
                        ok = currentPlaylist.isCurrentIndex(position);

                    if (ok)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                }
                break;

            case CMENU_GROUP_STOP:
                if (audioService != null && currentPlaylist != null)
                {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = (currentPlaylist.isSameAs(otherPlaylist));

                    ok = false;
                    if (isSamePlaylist)
                        ok = currentPlaylist.isCurrentIndex(position);

                    if (ok)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }

                }
                break;

            case CMENU_GROUP_RESTART:
                if (audioService != null && currentPlaylist != null)
                {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    boolean isSamePlaylist = (currentPlaylist != null && currentPlaylist.isSameAs(otherPlaylist));

                    ok = false;
                    // The current track is rewound with seekTo(0) and its stored cache position
                    // reset. For any other row only the stored position is reset, which needs the
                    // cache service. The list is redrawn whenever either step ran.
                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(position))
                    {
                        // Rewind the current track
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setPosition(currentPlaylist.getItemKey(position), 0);
                        ok = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPosition(currentPlaylist.getItemKey(position), 0);
                        ok = true;
                    }

                    if (ok)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                }
                break;

            case CMENU_GROUP_DOWNLOAD:
                if (currentPlaylist != null)
                {
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        // Live streams are skipped. Without a bound cache service, a DOWNLOAD
                        // action starts the service with AUTOPLAY false.
                        if (!audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                                cacheService.download(audioItem.url);
                            else
                            {
                                // No cache service so start it. Don't autoplay.
                                intent = new Intent("com.bellaria.laguevietamala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.bellaria.laguevietamala.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case CMENU_GROUP_DOWNLOAD_AND_PLAY:
                if (currentPlaylist != null)
                {
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            // Each tap takes fresh request codes from RequestCodes.next().
                            // PendingIntent.getService with flags 0 returns an existing matching
                            // PendingIntent with its old extras, so reusing a code could hand back
                            // an earlier track index.
                            int requestCode = RequestCodes.next();

                            String audioItemTitle = audioItem.title;

                            // Intent that plays the track once it has been downloaded
                            Intent autoPlayIntent = new Intent("com.bellaria.laguevietamala.audio.action.PLAY", null, this, AudioService.class);

                            // The play intent names the row, the player type, the playlist id and
                            // the playlist-manager prefix, plus the title when there is one.
                            autoPlayIntent.putExtra("com.bellaria.laguevietamala.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.bellaria.laguevietamala.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                autoPlayIntent.putExtra("com.bellaria.laguevietamala.extra.PLAYLIST_ID", currentPlaylist.id);
                            autoPlayIntent.putExtra("com.bellaria.laguevietamala.extra.PLAYLIST_MANAGER_PREFIX", Audio600804_PlaylistManager.getActionPrefix());

                            if (audioItemTitle != null && !audioItemTitle.isEmpty())
                                autoPlayIntent.putExtra("com.bellaria.laguevietamala.extra.TITLE", audioItemTitle);

                            // Lets the service load the playlist
                            Intent loadIntent = Audio600804_PlaylistManager.createLoadIntent(this, "Audio600804_playlist.json");
                            // A second PendingIntent, which wraps a playlist-manager load of the
                            // saved playlist file, travels inside the play intent.
                            autoPlayIntent.putExtra("com.bellaria.laguevietamala.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntentToSend = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            // With a cache service, the download is queued directly with the play
                            // PendingIntent; without one, the cache service is started with
                            // AUTOPLAY true and the PendingIntent as an extra.
                            if (autoPlayIntentToSend != null)
                            {
                                if (cacheService != null)
                                {
                                    // Download track, autoplay immediately
                                    cacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntentToSend);
                                }
                                else
                                {
                                    final String fromUri = audioItem.url;
                                    intent = new Intent("com.bellaria.laguevietamala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.bellaria.laguevietamala.extra.AUTOPLAY", true);
                                    intent.putExtra("com.bellaria.laguevietamala.extra.AUTOPLAY_INTENT", autoPlayIntentToSend);

                                    startService(intent);
                                }

                                eventName();
                                getString(R.string.Audio600804_activity_title);

                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case CMENU_GROUP_CANCEL:
                // Cancel the download if the item is queued or downloading.
                if (currentPlaylist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem cancelItem = currentPlaylist.getItem(position);
                        if (cancelItem != null)
                        {
                            AudioCacheService svc = cacheService;
                            String fromUri = cancelItem.url;

                            // The status is read straight from the cache map. Only a queued or
                            // downloading URL gets a CANCEL sent to FileDownloader, with the URL,
                            // the current time and the cache file name.
                            if (svc.cacheMap != null && fromUri != null && fromUri.length() > 0)
                            {
                                CacheItem.Status status = svc.cacheMap.getStatus(fromUri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                                {
                                    Intent i = new Intent("com.bellaria.laguevietamala.FileDownloader.action.CANCEL", null, svc.getApplicationContext(), FileDownloader.class);

                                    i.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", fromUri);
                                    i.putExtra("com.bellaria.laguevietamala.extra.TIMESTAMP", System.currentTimeMillis());
                                    i.putExtra("com.bellaria.laguevietamala.extra.AUDIO_CACHE_FILENAME", svc.currentFile);

                                    svc.startService(i);
                                }
                            }
                        }
                    }
                }
                break;

            case CMENU_GROUP_DELETE:
                if (currentPlaylist != null)
                {
                    audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        // With a bound cache service the file is deleted directly; otherwise a
                        // DELETE action starts the service with the URL.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.url);

                        else
                        {
                            // No cache service so start it.
                            intent = new Intent("com.bellaria.laguevietamala.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.bellaria.laguevietamala.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks stopped it from doing anything.
        return true;
    }

    /**
     * Checks the WRITE_EXTERNAL_STORAGE permission. If it is granted the ringtone is set,
     * otherwise the permission is requested, with an explanation first if needed.
     *
     * @param type The type of sound to set.
     * @param index The list position of the item to use.
     */
    private void checkStoragePermission(final int type, final int index)
    {
        // The request is recorded before any dialog appears, so the permission result and the
        // dialog's cancel paths can use or clear it.
        pendingType = type;
        pendingIndex = index;

        // Without the permission, the system may ask for an explanation first. The explanation
        // dialog's OK button requests the permission, while its cancel button, any other button
        // and back all clear the pending request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // pendingType is the request code, so SET_NOTIFICATION (2) comes back
                            // to onRequestPermissionsResult as case 2 and sets a TYPE_NOTIFICATION
                            // sound.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result is handled in onRequestPermissionsResult().
                                ActivityCompat.requestPermissions(Audio600804.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = NONE;
                                pendingIndex = NONE;
                                break;

                            default:
                                pendingType = NONE;
                                pendingIndex = NONE;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = NONE;
                        pendingIndex = NONE;
                    }
                });
            }
            else
            {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                // When the permission is already granted, the sound is set at once and the pending
                // request is cleared.
                case SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = NONE;
            pendingIndex = NONE;
        }
    }

    /**
     * Helper method to display a confirmation dialog.
     *
     * @param msg
     * The text message.
     *
     * @param listener
     * The dialog callback listener.
     *
     * @param onCancelListener
     * The cancel callback listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the SET_* type, and the first grant result decides. An empty array,
        // which a cancelled request produces, sets nothing.
        switch (requestCode)
        {
            case SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes passed to the base
        // class.
        pendingType = NONE;
        pendingIndex = NONE;
    }

    /**
     * Asks the user to grant the WRITE_SETTINGS permission, which is needed to set a ringtone.
     * Once it is granted, {@link #checkStoragePermission(int, int)} is called from onActivityResult().
     */
    private void requestWriteSettings(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;

        // OK opens the system screen for this app's write-settings permission, and
        // onActivityResult picks up from there.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.bellaria.laguevietamala"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = NONE;
                        pendingIndex = NONE;
                        break;

                    default:
                        pendingType = NONE;
                        pendingIndex = NONE;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = NONE;
                pendingIndex = NONE;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Below API level M there is no separate grant to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Android M needs this to set ringtone.
            return (Settings.System.canWrite(this));
        }
        else return true;
    }

    /**
     * Clears the finished lookup, as showTrackInfo() does.
     */
    void finishTrackInfoLookup()
    {
        pendingTask = null;
        pendingItem = null;
    }

    void prepareTrackInfoDialog()
    {
        // Makes the next info dialog start scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog built earlier, so the next showDialog() builds it with the new fields.
     */
    void updateTrackInfoFields()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Fill in the track info fields from the item and the fetched stream info, then show the
     * track info dialog in place of the progress dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result)
    {
        // The lookup state is cleared at once on the calling thread, while the dialog work is
        // posted to the handler so it runs on the activity's thread.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String LINE_SEPARATOR = System.getProperty("line.separator");

                    // result is compared to LoadResult.empty() by reference. A null or empty
                    // result shows only the item title and no stream block.
                    if (result != null && result != LoadResult.empty())
                    {
                        StringBuilder sb = new StringBuilder();
                        // With a song title, the heading becomes the item title, a blank line and
                        // the song: an item titled Radio playing Song A gives Radio, two line
                        // separators, then Song A.
                        if (result.getSongTitle().length() > 0)
                        {
                            sb.append(audioItem.title);
                            sb.append(LINE_SEPARATOR);
                            sb.append(LINE_SEPARATOR);
                            sb.append(result.getSongTitle());

                            trackTitle = sb.toString();
                        }
                        else
                            trackTitle = audioItem.title;

                        sb.setLength(0);
                        // The stream block lists online or offline (decided by whether
                        // streamStatus is non-zero), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, one per line.
                        sb.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(LINE_SEPARATOR);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(LINE_SEPARATOR);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(LINE_SEPARATOR);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(LINE_SEPARATOR);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackShoutcast = sb.toString();
                    }
                    else
                    {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are blanked so values from an earlier lookup do not
                    // linger; the description comes from the item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows the info dialog once the progress dialog has been removed;
                    // onPrepareDialog copies the fields into its views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatus(audioItem.url);
                }
            });
        }
    }

    /**
     * @param url The stream URL.
     * @return True unless the URL is null or is the last one for which no stream info could be fetched.
     */
    private boolean isNewStatus(String url)
    {
        boolean ok = false;
        // For example, after a failed fetch has set lastBad7Html to a URL u, isNewStatus(u) is
        // false and onPrepareDialog shows the title without fetching again; any other non-null URL
        // gives true.
        if ((url != null) && !url.equals(lastBad7Html))
        {
            ok = true;
        }
        return ok;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                {
                    // The inflated view is kept in a field because onPrepareDialog fills it and
                    // onSaveInstanceState reads its scroll offset.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    // OK and cancel both clear showingTrackInfo, so onPrepareDialog and the saved
                    // state treat the dialog as closed.
                    dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog pd = new ProgressDialog(this);
                    pd.setMessage(getString(R.string.getting_track_info));
                    pd.setIndeterminate(true);
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog stops the running lookup and drops
                            // the dialog; when no task is running, nothing happens here.
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    dialog = pd;
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each section is shown with its heading and divider when its text is non-empty,
                // and hidden otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    View heading;
                    View line;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        if (trackTitle != null && trackTitle.length() > 0)
                            tv.setText(trackTitle);
                        else
                            tv.setText(getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null)
                {
                    final AudioItem tappedItem = pendingItem;
                    // Live streams fetch stream info, unless the URL is the last one that failed,
                    // in which case the dialog shows only the title. Other items read track info
                    // from the asset or from the remote file.
                    if (tappedItem.type.isLiveStream())
                    {
                        if (!isNewStatus(tappedItem.url))
                        {
                            showTrackInfo(tappedItem, LoadResult.empty());
                        }
                        else
                        {
                            pendingItem = tappedItem;

                            LoadResultArrivedListener callback = new LoadResultArrivedListener() {
                                @Override
                                public final void onLoadResultArrived(Object input, Object output)
                                {
                                    LoadResult result = (LoadResult)output;
                                    // A null result records this URL as failed before the dialog
                                    // is shown, so the next request for it skips the fetch.
                                    if (result == null)
                                        lastBad7Html = tappedItem.url;
                                    showTrackInfo(tappedItem, result);
                                }
                            };

                            // Fetch the SHOUTcast info of the stream.
                            FetchTrackInfoTask task = new FetchTrackInfoTask(callback);
                            // The task is stored so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            pendingTask = task;
                            task.execute(tappedItem.url);
                        }
                    }
                    else
                    {
                        pendingItem = tappedItem;

                        LoadResultArrivedListener callback = new LoadResultArrivedListener()
                        {
                            @Override
                            public final void onLoadResultArrived(Object input, Object output)
                            {
                                // For assets and remote files, the TrackInfo result goes to a
                                // TrackInfoDialogFiller for this item.
                                new TrackInfoDialogFiller(Audio600804.this, tappedItem).onTrackInfo((TrackInfo)output);
                            }
                        };

                        if (tappedItem.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingTask = task;
                            try
                            {
                                String filename = tappedItem.url;
                                String folder = currentPlaylist.folder;
                                // The asset path is the playlist folder plus the file name; for
                                // example, folder music and file a.mp3 give music/a.mp3, and with
                                // no folder the file name is used alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                AssetFileDescriptor descr = getAssets().openFd(path);
                                task.execute(descr);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();
                                // If the asset cannot be opened, the lookup is cleared and a
                                // title-only dialog is posted instead.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new TitleOnlyTrackInfoDialog(this, tappedItem));
                            }
                        }

                        else
                        {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            pendingTask = task;
                            task.execute(tappedItem.url);
                        }
                    }
                }
                else
                {
                    // With no pending item, as when a restored progress dialog has nothing to look
                    // up, the dialog is removed in a posted Runnable, after the current show has
                    // finished.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                }
                break;
        }
    }

    // -----------------------------------------------------------------------------
    // Set Ringtone
    // -----------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
            {
                // The permission is checked directly rather than through resultCode. If it is
                // granted and a request is pending, the storage step follows; otherwise the
                // request is cleared. The case then falls through to default.
                if (canWriteSettings()) {
                    // Permission was granted.
                    if (pendingType != NONE && pendingIndex != NONE) {
                        checkStoragePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = NONE;
                    pendingIndex = NONE;
                }
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Determines if the device has a phone.
     *
     * @return
     * {@code false} only if the telephony manager reports no phone type.
     */
    private boolean isPhoneAvailable()
    {
        boolean phoneAvailable;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            // PHONE_TYPE_NONE means the device reports no phone; a missing TelephonyManager is
            // treated as a phone being present.
            phoneAvailable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else        // Can't get a reference to the telephony manager for some reason
            phoneAvailable = true;

        return phoneAvailable;
    }

    /**
     * Sets the specified track as ringtone, notification sound or alarm sound.
     * Live streams cannot be used.
     *
     * @param index
     * The index of the track in the playlist.
     *
     * @param type
     * One of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setRingtone(int index, int type)
    {
        // Requires mounted external storage, a playlist, a valid index and an item that is not a
        // live stream; a ringtone also needs a phone. Each failed check shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (currentPlaylist != null)
            {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index))
                {
                    item = currentPlaylist.getItem(index);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // If no phone, can't set ringtone. OK to set any other.
                        if (isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // SetRingtoneService gets the item, the playlist folder and the
                            // RingtoneManager type; its outcome comes back as a RINGTONE_SET or
                            // ERROR broadcast.
                            Intent i = new Intent(this, SetRingtoneService.class);

                            i.putExtra("com.bellaria.laguevietamala.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.bellaria.laguevietamala.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            i.putExtra("com.bellaria.laguevietamala.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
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
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Convert a ringtone type to its text label.
     *
     * @param type
     * The ringtone type.
     *
     * @return Text label to use in Toast message.
     */
    private String typeLabel(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Callers pass only the three RingtoneManager types; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Describe the specified item for sharing: its title with album, artist and genre,
     * followed by its URL for remote items, or just its URL if it has no title.
     *
     * @param item The item to describe.
     * @return The "listening to" text for the item.
     */
    private String describeItem(AudioItem item)
    {
        // Worked example: title T with no album, artist A and genre G gives T (A, G), and for a
        // remote item with URL u it becomes T (A, G) u. An item with no title falls back to its
        // URL.
        String ret = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean album_OK = (album != null && album.length() > 0);
                boolean artist_OK = (artist != null && artist.length() > 0);
                boolean genre_OK = (genre != null && genre.length() > 0);

                if (album_OK || artist_OK || genre_OK)
                {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");

                    // Album [, Artist] [, Genre]
                    if (album_OK)
                    {
                        sb.append(album);
                        if (artist_OK)
                        {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (genre_OK)
                        {
                            sb.append(", ");
                            sb.append(genre);
                        }
                    }

                    // Artist [, Genre]
                    else if (artist_OK)
                    {
                        sb.append(artist);
                        if (genre_OK)
                        {
                            sb.append(", ");
                            sb.append(genre);
                        }
                    }

                    // Genre
                    else if (genre_OK)
                    {
                        sb.append(genre);
                    }

                    sb.append(")");

                    title = sb.toString();
                }

                if (item.isRemote())
                {
                    // Append the URL
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.url;
                }

                ret = title;
            }
            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                    ret = item.url;
            }
        }

        // Every result, including an empty one, is wrapped in the listening_to format.
        return getString(R.string.listening_to, ret);
    }

    // -------------------------------------------------------------------------------------------------
    // Music Player User Interface
    // -------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int vid = v.getId();
            if (vid == R.id.play)
            {
                if (audioService != null)
                {
                    // Make sure the service uses our playlist
                    audioService.setPlaylist(currentPlaylist);
                    // Before playing, the service is given this playlist and a zero retry count,
                    // and the current track index is sent, or 0 when there is no playlist.
                    audioService.retryCount = 0;

                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("com.bellaria.laguevietamala.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.bellaria.laguevietamala.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);

                    eventName();
                    getString(R.string.Audio600804_activity_title);
                }
            }

            else if (vid == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }

            else if (vid == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            }

            else if (vid == R.id.prev)
            {
                // When the service holds this playlist, prev and next go to the service. Otherwise
                // only our playlist's current index moves and the list is redrawn, without playing
                // anything.
                if (isPlayingThisPlaylist())
                {
                    Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }

                else if (currentPlaylist != null)
                {
                    currentPlaylist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

            else if (vid == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }

                else if (currentPlaylist != null)
                {
                    currentPlaylist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }

            else if (vid == R.id.indicator_shuffle)
            {
                // SEQUENTIAL turns shuffle on, and any other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (vid == R.id.indicator_repeat)
            {
                // Cycle repeat modes
                Playlist.RepeatMode repeat = getRepeatMode();
                // Each tap moves the mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                switch (repeat)
                {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    /**
     * Receives music player service broadcasts and keeps the player UI in sync with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another list's
            // player events do not change these controls.
            if (!isPlayingThisPlaylist()) return;

            // Handle state transitions
            if ("com.bellaria.laguevietamala.broadcast.STATE_CHANGED".equals(action))
            {
                final String newValue = intent.getStringExtra("com.bellaria.laguevietamala.extra.STATE");
                intent.getIntExtra("com.bellaria.laguevietamala.extra.PLAYER_TYPE", 0);
                // valueOf needs the name of an existing State, so a missing or unknown extra makes
                // it throw.
                AudioService.State state = AudioService.State.valueOf(newValue);
                switch (state)
                {
                    // Preparing shows the pause button, stops the blink and resets the progress.
                    // Stopped shows play and clears a real title. Playing refreshes the whole
                    // player. Paused shows play and blinks the time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        refreshPlayer();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Update list view
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // The list is redrawn after each state change so the rows reflect the new state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            // Handle progress updates.
            else if ("com.bellaria.laguevietamala.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.bellaria.laguevietamala.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.bellaria.laguevietamala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.bellaria.laguevietamala.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and a real title is
                // showing, the title is blanked instead of replaced.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitle(nowPlaying);
            }

            else if ("com.bellaria.laguevietamala.broadcast.ERROR".equals(action))
            {
                // Errors from the service replace the title text.
                String error = intent.getStringExtra("com.bellaria.laguevietamala.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for set ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.bellaria.laguevietamala.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.bellaria.laguevietamala.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager service when a playlist is loaded, expanded or saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before currentPlaylist is replaced: true when the service has no
                // playlist or holds one that isSameAs the old list.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));

                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager's playlist replaces ours and keeps the modes just read; syncQueue
                // hands it to the service before the adapter is rebound.
                Playlist playlist = Audio600804_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncQueue(currentPlaylist);

                    refreshAdapter();

                    updateModeIcons();
                    // Loading ends by saving the playlist back through the manager.
                    savePlaylist();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    refreshPlayer();

                    // Update blink state in case music is paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlink();
                    }
                }
            }

            else if ("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED, except that the refresh animation is stopped and
                // no save is started here, because expandPlaylist already asks the manager to save
                // after expanding.
                boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));

                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist playlist = Audio600804_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncQueue(currentPlaylist);

                    refreshAdapter();

                    updateModeIcons();

                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                }
                stopRefresh();
            }

            else if ("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }

            else if ("com.bellaria.laguevietamala.Audio600804.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.bellaria.laguevietamala.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf parses the status name. Saving and loading errors end here, and an
                    // expansion error stops the refresh animation.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            // Stop the progress animation in the action bar.
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Give the player service the new playlist, keeping the service's current track selected in it.
     */
    private void syncQueue(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Callers have already assigned the new playlist to currentPlaylist, so current
                // and playlist are the same object there, and this compares the service's playlist
                // with it field by field.
                Playlist current = currentPlaylist;
                boolean same = true;
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        // same stays true when the service holds the very same object or when
                        // every listed field matches by ObjectUtils.equals; one differing field
                        // makes it false.
                        if (!ObjectUtils.equals(servicePlaylist.source, current.source) || !ObjectUtils.equals(servicePlaylist.id, current.id)
                                || !ObjectUtils.equals(servicePlaylist.owner, current.owner) || !ObjectUtils.equals(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equals(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equals(servicePlaylist.refreshMode, current.refreshMode)
                                || !ObjectUtils.equals(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equals(servicePlaylist.expandable, current.expandable)
                                || !ObjectUtils.equals(servicePlaylist.items, current.items) || !ObjectUtils.equals(servicePlaylist.shuffleOrder, current.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // If the service's playlist is not isSameAs the new one, it is left as it is
                    // and the method returns without handing anything over.
                    if (!servicePlaylist.isSameAs(playlist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept if that row is still the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first by equals and then by URL ignoring case. For example, an item whose
                    // URL differs from row 4's only in letter case is found at 4 in the second
                    // pass.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        if (item != null)
                        {
                            if (playlist.items != null)
                            {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (item.equals(playlist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                            {
                                String url = item.url;
                                if (playlist.items != null && url != null)
                                {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (url.equalsIgnoreCase(playlist.items.get(i).url))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (playlist.isValidIndex(index))
                        playlist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's player state before the service is
                // given it.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives this one.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean cachedFileExists(String filename)
    {
        // False without a cache service or a file name; otherwise the file at the service's path
        // for the name is checked on storage.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Brings the cache status of the playlist items in line with the files on storage and the player state.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio600804 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's playlist and services directly;
            // the loops stop early once the task is cancelled.
            Playlist playlist = activity.currentPlaylist;
            boolean ok = false;
            if (playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media counts as mounted, because only whether the file is present is
                // checked.
                boolean mounted = (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));

                boolean connected = ConnectionChecker.isConnected();
                if (activity.audioService != null)
                {
                    // When the service holds this playlist, its current item is the track to mark
                    // as playing or paused; otherwise AudioItem.none() takes its place.
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isCurrentPlaylist)
                        currentTrack = activity.audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.none();

                    final int count = activity.currentPlaylist.size();
                    ok = false;
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            // The current track is matched by normalized URL, ignoring case.
                            boolean isSameTrack = (currentTrack != null && item.url != null && currentTrack.url != null && AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentTrack.url)));

                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached item whose file is gone, or whose storage is unmounted,
                                // is marked not kept. A DOWNLOADED item is marked kept when its
                                // file is present and reset to NONE when it is not.
                                if (cacheItem.available) {
                                    // The file is gone
                                    if (!(mounted && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.cacheService.setKept(uri, false);
                                        ok = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (mounted && activity.cachedFileExists(cacheItem.filename))
                                        activity.cacheService.setKept(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);

                                    ok = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // While connected, queued downloads are started, except for live
                                // streams and items that cannot be downloaded. A PLAYING or
                                // STREAMING status on a track the service is not playing is set
                                // back to STOPPED.
                                if (connected && status == CacheItem.Status.QUEUED) {
                                    // Start queued downloads, except for live streams
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.url);
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isSameTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    ok = true;
                                }
                            }

                            // Reflect the player state on the current track
                            if (isCurrentPlaylist && isSameTrack) {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped track keeps its
                                // status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    ok = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    ok = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run, and no playing status is
                    // touched.
                    final int count = activity.currentPlaylist.size();
                    ok = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (mounted && activity.cachedFileExists(cacheItem.filename))
                                        continue;
                                    activity.cacheService.setKept(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                        continue;
                                    if (mounted && activity.cachedFileExists(cacheItem.filename))
                                        activity.cacheService.setKept(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                ok = true;
                            }
                        }
                    }
                }
            }

            // ok is true when any status changed, and onPostExecute uses it to decide on a redraw.
            return ok;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean update = (Boolean) result;
            // Redraws only when something changed and the list still exists.
            if (!isCancelled() && update && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // -----------------------------------------------------------------------------
    // View stuff
    // -----------------------------------------------------------------------------

    /**
     * Start the refresh animation in the action bar, or remember to start it once the menu item exists.
     */
    private void startRefresh()
    {
        // With the refresh item present, the animation starts now; otherwise
        // startProgressWhenReady makes onCreateOptionsMenu start it later.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Update the player controls from the audio service.
     */
    private void refreshPlayer()
    {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With no service, or a service holding another playlist, the controls show the idle
            // state: a disabled seek bar, 0:00 times, the no_track title and the play button.
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar's range is the service's duration, and its progress is the
                    // current position.
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is rewritten only when the title view was not cached, no text is
                    // showing, or no_track is showing, so a title or error set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progressValue = audioService.getCurrentPosition();
                    if (progressValue != -1)
                    {
                        seekBar.setProgress(progressValue);
                        setCurrentTime(TimeFormatter.format(progressValue));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // Starts the once-a-second progress loop while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updatePlayButtons also checks the playlist, so the pause button shows only while
                // the service plays this list.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     *
     * @param maxAgeInMs The maximum age of the saved playlist.
     */
    private void loadPlaylist(long maxAgeInMs)
    {
        Intent loadIntent = new Intent("com.bellaria.laguevietamala.Audio600804.PlaylistManager.action.LOAD", null, this, Audio600804_PlaylistManager.class);
        loadIntent.putExtra("com.bellaria.laguevietamala.PlaylistManager.extra.FILENAME", "Audio600804_playlist.json");
        // The manager is given the saved file name and the oldest age to accept; the outcome
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        loadIntent.putExtra("com.bellaria.laguevietamala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMs);
        startService(loadIntent);
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.bellaria.laguevietamala.Audio600804.PlaylistManager.action.SAVE", null, this, Audio600804_PlaylistManager.class);
        saveIntent.putExtra("com.bellaria.laguevietamala.PlaylistManager.extra.FILENAME", "Audio600804_playlist.json");
        // The playlist to save is handed over through the manager's static current playlist before
        // the SAVE request starts.
        Audio600804_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Show either the play or the pause button.
     *
     * @param playing True to show the pause button, false to show the play button
     */
    private void updatePlayButtons(boolean playing)
    {
        // The pause button is only shown while this playlist is playing.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only retints the icon in the primary color and keeps the drawable
                // already set.
                case SHUFFLE:
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted
            // in the primary color, and OFF and any other mode in the secondary color.
            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Show a message in a toast, reusing the same toast.
     * @param msg
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // The toast is made once with empty text and then reused, with its text replaced
            // before each show.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String msg)
    {
        // The view is looked up lazily and cached, and nothing is shown while it cannot be found.
        if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(msg);
    }

    private void setCurrentTime(String msg)
    {
        if (timeCurrent == null) timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(msg);
    }

    private void setTrackTitle(String msg)
    {
        statusText = msg;           // Remember most recently requested text, so it can be restored
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(msg);
    }

    private void resetProgress()
    {
        // Finds the seek bar again if onStop cleared it.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlink()
    {
        if (blinker != null)
        {
            // The running flag keeps a second start from posting the task twice; the first toggle
            // comes after blinker.interval.
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopBlink()
    {
        // Needs timeCurrent to have been found, and leaves the time visible so stopping does not
        // leave it hidden.
        if (blinker != null && timeCurrent != null)
        {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Empty override without a super call, so the base class's handling does not run.
     */
    @Override
    protected void onUserLeaveHint() {
    }

}
