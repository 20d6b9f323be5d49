package net.mivorio.dev413647.app938445;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio500666 extends MivorioActivity
  implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
  /**
   * PLAYLIST_PATH and PLAYLIST_ID are joined to give the expander's playlistId, so onCreate and
   * expandPlaylist build the same id for the same list.
   */
  private static final String PLAYLIST_PATH = "Audio500666/";
  private static final String PLAYLIST_ID = "playlist_938445_413647_500666";
  /**
   * Name of the file the playlist manager loads from and saves to; the load, save and expand
   * intents all pass it, as does the reload PendingIntent built for download-and-play.
   */
  private static final String PLAYLIST_FILENAME = "Audio500666_playlist.json";

  /**
   * Managed dialog ids: showDialog creates each once through onCreateDialog, and onPrepareDialog
   * fills it before every showing, including when it is restored after a rotation.
   */
  private static final int TRACK_INFO_DIALOG_ID = 2;
  /**
   * Indeterminate progress dialog shown while a track's metadata or stream status is looked up;
   * preparing it is what starts the lookup.
   */
  private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending sound request.
   */
  private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

  // Context menu groups
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE = 1;
  /**
   * Context menu group ids. Each item's id is the track index, so one group id serves every row
   * and onContextItemSelected switches on the group to pick the action.
   */
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION = 2;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_SET_ALARM = 3;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_SHARE = 4;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_INFO = 6;
  /**
   * Groups from here to DELETE_FILE are not added by onCreateTrackMenu; onContextItemSelected
   * still handles them by group id when a menu carries them.
   */
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_FOR_DOWNLOAD_AND_PLAY_FILE = 11;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_FOR_DOWNLOAD_FILE = 12;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_FOR_CANCEL_DOWNLOAD = 13;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_FOR_PLAY_TRACK = 14;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_FOR_STREAM_TRACK = 15;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_FOR_PLAY_PAUSE = 16;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_FOR_STOP = 17;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_FOR_RESTART = 18;
  private static final int LIST_CONTEXT_MENU_ITEM_GROUP_FOR_DELETE_FILE = 19;

  // Permission request codes
  private static final int REQUEST_SET_RINGTONE = 1;
  /**
   * Codes used both as ActivityCompat permission request codes and as the stored
   * permissionRequestCode; onRequestPermissionsResult and ensureStoragePermission map each to its
   * SOUND_TYPE value.
   */
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;

  // Sound types passed to SetRingtoneService
  private static final int SOUND_TYPE_RINGTONE = 1;
  /**
   * Values sent as the ringtone type extra to SetRingtoneService; getSoundTypeName turns each into
   * a display name and throws for any other value.
   */
  private static final int SOUND_TYPE_NOTIFICATION = 2;
  private static final int SOUND_TYPE_ALARM = 4;

  private static boolean enabled = true;

  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable()
  {
    // Delegates the check to the shared ParentChecker with the material style constant.
    return parentChecker.isReachable(this, ParentChecker.STYLE_MATERIAL);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from a string array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * -1 means the app name resource is not resolved yet; onCreate fills it once, and the share
   * actions use it for the fallback text when no track text exists.
   */
  int appNameRes = -1;

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio500666_activity_title);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Background cache reconciliation task; onStop cancels it and clears the field.
   */
  private CacheSyncTask cacheTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  private AudioCacheApi cacheApi;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
   * refreshList or onServiceConnected first has both a playlist and a service consumes it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * When true, the next refreshList or service connection starts track 0 under the rules each
   * applies, then clears it; onCreate sets it false.
   */
  private boolean refreshPending;

  private ImageButton playButton, pauseButton;

  private SeekBar seekBar;
  private TextView currentTimeView, totalTimeView, trackTitleView;

  private AudioService audioService;
  /**
   * serviceBound is set once the connection arrives, serviceBinding as soon as bindService is
   * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
   * bind still in flight is also released.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  /**
   * Default colours until applyToolbarTheme replaces them; playback controls use activeColor and
   * the shuffle and repeat indicators use inactiveColor when off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Pending sound request across the permission dialogs: -1 in both means none. They are set
   * before any dialog opens and cleared on cancel, denial or completion.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * One Toast reused by showToast so rapid messages replace each other instead of queueing.
   */
  private Toast toast = null;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Flags gating which entries onCreateTrackMenu adds and which groups onContextItemSelected acts
   * on; shareActionEnabled decides whether the toolbar share action is kept.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Visibility to apply on the next blink tick; each tick applies it and flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so runnables posted from lookup callbacks run on the thread that
   * built the activity.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation read in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Reads the mode from the named preferences file, default OFF. Enum.valueOf returns a constant
   * or throws, so the fallbacks to the playlist, then the service, then OFF only run when getPrefs
   * gives null; an unknown stored name throws IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      // The key matches what setRepeatMode writes.
      mode = Playlist.RepeatMode.valueOf(prefs.getString(
        "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same scheme as getRepeatMode: the stored PLAYLIST_MODE name wins, default SEQUENTIAL, and the
   * fallbacks only apply without preferences.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      mode = Playlist.ShuffleMode.valueOf(prefs.getString(
        "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Records the list scroll position and playback cursor in the activity-private preferences from
   * getPreferences, a file separate from getPrefs. Called from onPause and before a manual
   * refresh, so refreshList can scroll back after the list is rebuilt.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // The first fully visible row is saved; with no such row, for example an empty list,
      // NO_POSITION is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION)
      {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if (playlist != null)
          {
            // Player state and current index are written only when a playlist exists; listIndex is
            // written either way.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the value is on disk before the activity can be
          // stopped.
          editor.commit();
        }
      }
    }
  }

  /**
   * Puts the current playlist into the list, restores the saved scroll position and then decides
   * whether to start playback. A requested track, or track 0 for a pending refresh, starts only
   * when the service is stopped, or paused on another playlist. Example: autoPlayTrack 3 with the
   * service paused on a different playlist plays track 3; paused on this playlist, nothing plays
   * but the request is still cleared. Without a playlist or service nothing is consumed, so
   * onServiceConnected can act later.
   */
  private void refreshList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        // The activity is passed for the context and both listener parameters, since it implements
        // OnTrackClickListener and OnTrackMenuListener.
        recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist,
          R.layout.audio_list_row_audio500666));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          // An existing adapter is reused and only given the new playlist, keeping the
          // RecyclerView's adapter instance stable across reloads.
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        // Reads the row saved by savePlaybackState; 0 when none was saved.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (playlist != null && audioService != null)
      {
        if (autoPlayTrack >= 0)
        {
          boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() ||
                (audioService.isPaused() && !playingCurrentPlaylist))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        }
        else if (refreshPending)
        {
          boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() ||
                (audioService.isPaused() && !playingCurrentPlaylist))
          {
            playTrack(0);
          }
        }
        else
        {
          // Nothing was requested, so the method ends without touching refreshPending, which is
          // already false here.
          return;
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Receives the AudioService once bindService in onStart or playTrack connects. It refreshes the
   * player controls, then reconciles playlists: a service without a playlist is given this one,
   * and a service already holding the same playlist has its instance adopted here so track index
   * and state agree. Pending autoplay requests are then applied.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The service instance is taken from the binder's serviceRef.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      // Start updating the seek bar and current position
      refreshPlayerUi();
      // Paused on this playlist makes the current time blink, matching the Paused branch of
      // AudioServiceReceiver.
      if (audioService != null && isPlayingCurrentPlaylist() &&
          audioService.getState() == AudioService.PlayerState.Paused)
      {
        if (blinkHelper != null)
        {
          blinkHelper.start();
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          // pendingPosition 0 and auto start off hand over the list without starting playback.
          audioService.setPlaylist(playlist);
          audioService.pendingPosition = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSameAs(servicePlaylist))
        {
          // The local reference is replaced by the service's instance, so later index and state
          // changes made by the service show in the list.
          playlist = servicePlaylist;
          audioService.pendingPosition = 0;
          audioService.setAutoStart(false);

          // The adapter is switched to the same instance so rows reflect the service's current
          // track.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // As in refreshList, a requested track starts only when the service is stopped, or paused on
        // another playlist. Unlike refreshList, a pending refresh here starts track 0 without that
        // check.
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() ||
                (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending)
        {
          playTrack(0);
          refreshPending = false;
        }
      }
      // Indicators are redrawn from the stored modes now that a service is available for the
      // fallback.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Connection to the audio cache service. On connect it selects the cache file and merges a
   * per-activity cache file into it; on disconnect it clears the flag and cacheApi.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      audioCacheService.selectFile("audio_cache.dat");

      // Merge any previous cache file with current.
      audioCacheService.mergeAndDelete("Audio500666_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      cacheApi = null;
    }
  };

  /**
   * Each tick shows or hides the current time label according to blinkVisible and then flips it,
   * so successive ticks alternate. BlinkController decides when ticks run; start() is called when
   * playback is paused on this playlist.
   */
  private BlinkController blinkHelper = new BlinkController(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Stops the blink controller and leaves the current time visible; called whenever playback is
   * stopped, preparing, playing or has no track, so a label hidden mid-blink is not left hidden.
   */
  private void startBlinkingText()
  {
    if (blinkHelper != null && currentTimeView != null)
    {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Copies the service position into the seek bar and current time label once a second. It reposts
   * itself only while playing, so the chain ends after a pause or stop, and refreshPlayerUi or the
   * Playing broadcast starts it again. It also ends when seekBar is null, as after onStop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position; the label shows 0:00, and the -1 passed to
          // setProgress is clamped to 0 by ProgressBar.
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
          if (audioService.isPlaying())
          {
            // Only repeat if playing
            seekBar.postDelayed(this, 1000);
          }
          return;
        }
      }
    }
  };

  /**
   * View inflated for the track info dialog in onCreateDialog and filled in onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Track info dialog state. These fields are saved in onSaveInstanceState and restored in
   * onCreate, so a rotation re-shows the same text at the same scroll position without a new
   * lookup.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Running lookup task, if any; cancelled from the progress dialog's cancel listener and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * The last stream uri whose status lookup returned nothing; isNewHtml skips another lookup for
   * it. volatile so a write from a lookup callback is seen by the main thread.
   */
  volatile String lastBadHtml;
  /**
   * Item whose info the progress dialog is fetching; onPrepareDialog starts a lookup only when it
   * is non-null, and showTrackInfo clears it.
   */
  AudioItem pendingTrackInfoItem;

  private int toolbarSwatch;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing. refreshPlayerUi
   * and the receivers compare it to the no_track string to decide whether a title may be
   * overwritten or blanked.
   */
  private String statusText;

  /**
   * True when the playlist comes from the playlist manager rather than being built in onCreate; it
   * gates onRestart's reload and onStop's save.
   */
  private boolean playlistExpandable;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;
  /**
   * Set when stopRefreshAnimation ran before the refresh menu item existed; onCreateOptionsMenu
   * then replays it once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; true only for expandable playlists.
   */
  private boolean needRefreshAction;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio500666_activity_title);

    // The player controls are inflated from a stub. NO_ID leaves the inflated root with the id
    // from its own layout instead of one set by the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPauseButtons toggles their visibility
    // often; the other buttons are only wired once.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton button;
    button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    // The list and its layout manager are set up before any playlist loading below, because
    // refreshList and savePlaybackState use both.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved only once; the -1 check keeps a value that is already set.
    if (appNameRes == -1)
    {
      appNameRes = AppInfo.getResId(this);
    }

    // Restores the dialog and refresh state written by onSaveInstanceState; the keys must match
    // those written there exactly.
    if (savedInstanceState != null)
    {
      // Restore value of members from saved state
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The restored title is shown again right away, before any service connection can supply
      // one.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      // Restored so a refresh still running before rotation redraws its progress action when the
      // new menu is built.
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 means no track was requested; refreshList or onServiceConnected starts a requested
      // track later.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;
    // When the manager is not already loading, this activity starts the load itself; otherwise it
    // waits for the manager's broadcasts.
    if (!Audio500666_PlaylistManager.isLoading(this))
    {
      // Load playlist in normal fashion
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio500666_track_types, R.array.Audio500666_track_files);
      // Expandable playlists are loaded by the manager service and arrive asynchronously through
      // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the refresh action is offered for them.
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // 24 h in milliseconds: 24*60*60 = 86,400 is multiplied by 1000L, giving 86,400,000 ms as
        // a long.
        long maxAgeMillis = 24 * 60 * 60 * 1000L; // 24 hours
        // If we were showing track info, playlist is already good.
        if (showingTrackInfo || pendingTrackInfoItem != null)
        {
          // While the track info dialog is open or pending, a max age of 0 is passed instead.
          maxAgeMillis = 0;
        }
        loadPlaylistIfStale(maxAgeMillis);
      }
      else
      {
        // Non-expandable playlists are built synchronously from the four resource arrays, given
        // the stored modes and this class as owner, and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_PATH + PLAYLIST_ID;
        Playlist.PlaylistExpander loaded = expander.expand(this,
            R.array.Audio500666_track_files,
            R.array.Audio500666_track_titles,
            R.array.Audio500666_track_descriptions,
            R.array.Audio500666_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClass = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    }
    else
    {
      // On a fresh launch the expandable flag is computed here; after a rotation it was restored
      // from saved state instead.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio500666_track_types, R.array.Audio500666_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio500666_PlaylistManager.isExpanding(this))
      {
        // An expansion in progress is shown on the refresh action; the menu item does not exist
        // yet, so this only records startProgressWhenReady for onCreateOptionsMenu.
        stopRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // Set up the toolbar theme.
    applyToolbarTheme(-1);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);
  }

  /**
   * Builds the toolbar menu: share is forced into the toolbar with an icon or removed, and refresh
   * is kept only for expandable playlists. refreshMenuItem is kept so the refresh animations can
   * find it later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled)
    {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null)
      {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // An expansion started before the menu existed is shown now that the item is found.
      if (startProgressWhenReady)
      {
        stopRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Delegates to the superclass's three-argument overload with the inflater rather than the
    // one-argument onCreateOptionsMenu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Runs before each showing of the menu, so the checked shuffle and repeat entries always follow
   * the stored modes rather than the last tap.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu shuffleMenu = menuItem.getSubMenu();
      if (shuffleMenu != null)
      {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the "on" entry.
        MenuItem shuffleMenuItem = shuffleMenu.findItem(
            shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleMenuItem != null)
        {
          shuffleMenuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu repeatMenu = menuItem.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();

        // Defaults to the off entry should the switch match no case.
        int repeatModeID = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case OFF:
            repeatModeID = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatModeID = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeID = R.id.repeat_mode_all;
            break;
        }
        MenuItem repeatMenuItem = repeatMenu.findItem(repeatModeID);
        if (repeatMenuItem != null)
        {
          repeatMenuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns true for handled items. Shuffle entries leave handled false, so after changing the
   * mode the item also goes to the superclass, whose answer is returned. Repeat entries count as
   * handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        // No navigation happens; the user only sees the no_current_track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.refresh:
      {
        // Trigger refresh and spinner
        savePlaybackState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share:
      {
        String trackText = "";
        // Without a loaded track in the service, the text comes from the playlist's current item
        // through buildNowPlayingText.
        if (audioService == null || !audioService.hasTrack())
        {
          // Get selected track
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem track = playlist.getCurrentItem();
            trackText = buildNowPlayingText(track);
          }
        }
        else {
          // With a track, the service's now-playing text is used unless empty or the no_track
          // string. Example: text "Song" on a remote item gives listening_to("Song") followed by a
          // space and the item's uri.
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 &&
              !nowPlayingText.equals(getString(R.string.no_track)))
          {
            trackText = getString(R.string.listening_to, nowPlayingText);
          }

          AudioItem trackItem = audioService.getCurrentItem();
          if (trackItem != null)
          {
            if (trackItem.isRemote())
            {
              if (trackText.length() > 0)
              {
                trackText += " ";
              }
              trackText += trackItem.uri;
            }
          }
        }
        // An empty result falls back to listening_to with the app name.
        String text = trackText.length() == 0 ?
            getString(R.string.listening_to, AppInfo.getName(this, appNameRes))
            : trackText;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);

        handled = true;
        break;
      }
      case R.id.stop:
      {
        if (audioService != null)
        {
          // Stop is sent as a startService command to the service class, not as a direct call on
          // the bound instance.
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
    }

    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
      {
        return true;
      }
      return false;
    }

    return true;
  }

  /**
   * Coming back from the stopped state reloads expandable playlists according to the manager's
   * status: an expanded list is expanded again, and a saved one is reloaded if older than 24 h.
   * Other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio500666_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        long maxAgeMillis = 24 * 60 * 60 * 1000L; // 24 hours
        loadPlaylistIfStale(maxAgeMillis);
      }
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // The player type preference is read on each start, so a change made elsewhere applies on
    // return.
    streamMode = PodcastPreferences.getPlayerType(this);

    // Binds only when neither bound nor binding, so repeated onStart calls do not bind twice;
    // onStop resets both flags.
    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      Intent serviceIntent = new Intent("net.mivorio.dev413647.app938445.audio.action.START", null,
          this, AudioService.class);
      // PLAYER_TYPE is sent as 0 in the bind intent.
      serviceIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection,
          Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop unregisters and nulls
    // it, so receivers are never registered twice with the LocalBroadcastManager.
    if (audioServiceReceiver == null)
    {
      // Player broadcasts: state, now-playing text, position, track change and error, all handled
      // by AudioServiceReceiver.
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver,
            intentFilter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(setRingtoneReceiver,
            intentFilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      // Playlist manager results: loaded, not loaded, saved, expanded and error, handled by
      // PlaylistManagerReceiver.
      IntentFilter intentFilter = new IntentFilter(
          "net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistManagerReceiver,
            intentFilter);
      }
    }
    // Redraws the controls from whatever service state is known; before the connection arrives
    // this shows the no-track state, and onServiceConnected redraws again.
    refreshPlayerUi();
  }

  /**
   * The empty body means the superclass's onUserLeaveHint does not run for this activity.
   */
  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Collapses the refresh item's action view and drops any pending request to expand it. Called
   * when an expansion finishes or fails and from onStop.
   */
  private void startRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Expands the refresh item's action view to mark an expansion in progress. Without the menu
   * item, it records startProgressWhenReady so onCreateOptionsMenu expands it once the menu
   * exists.
   */
  private void stopRefreshAnimation()
  {
    boolean pending = true;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Redraws the player controls from the service. If the service is missing or playing another
   * playlist, the seek bar is disabled and the no-track state shown; otherwise position, duration,
   * title and buttons come from the service and a seek listener is installed. The seek bar is
   * looked up again because onStop clears the field.
   */
  private void refreshPlayerUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService == null || !isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);

        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlinkingText();

        // The list is redrawn so no row keeps showing a playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when the title view was dropped, as
          // playTrack and onStop do, or no real title is shown, so an error message set by the
          // ERROR broadcast is not overwritten.
          if (trackTitleView == null ||
              statusText == null ||
              statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          String currentTimeText;
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1)
          {
            seekBar.setProgress(currentPosition);
            currentTimeText = TimeFormatter.format(currentPosition);
          }
          else
          {
            seekBar.setProgress(0);
            currentTimeText = "0:00";
          }
          setCurrentTimeText(currentTimeText);

          String totalTimeText = "0:00";
          int totalDuration = audioService.getDuration();
          // -1 means the duration is unknown, so the total stays 0:00.
          if (totalDuration != -1)
          {
            totalTimeText = TimeFormatter.format(totalDuration);
          }
          setTotalTimeText(totalTimeText);

          if (audioService.isPlaying())
          {
            // Only start progress updates if playing
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service plays this playlist; otherwise just
            // the label follows the thumb.
            if (fromUser && audioService != null)
            {
              if (isPlayingCurrentPlaylist())
              {
                audioService.seekTo(progress);
              }
              String label = TimeFormatter.format(progress);
              setCurrentTimeText(label);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        };
        seekBar.setOnSeekBarChangeListener(listener);
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Creates the managed dialogs once per id. The info dialog's view is kept in trackInfoView for
   * onPrepareDialog to fill; its OK and cancel both clear showingTrackInfo so it is not re-shown
   * after a rotation.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case TRACK_INFO_DIALOG_ID:
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(final DialogInterface dialog, final int which)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(final DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            })
            .create();
      case GETTING_TRACK_INFO_DIALOG_ID:
        // Cancelling the progress dialog stops the lookup and removes the dialog, so the next
        // showDialog creates a new one and onPrepareDialog starts a fresh lookup. Without a
        // running task the cancel does nothing more.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(final DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Fills the info dialog from the stored fields before every showing, including restores after
   * rotation, and for the progress dialog starts the lookup for pendingTrackInfoItem. Each info
   * section is shown only when its text is non-empty and hidden entirely otherwise.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG_ID)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView textView = (TextView) trackInfoView
            .findViewById(R.id.title_text);
        if (textView != null)
        {
          // An empty or missing title shows the track_has_no_title string instead.
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View heading = trackInfoView
            .findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView
            .findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView
            .findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null)
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (heading != null)
          {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView
                .findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Restore the previous scroll position once laid out
              scrollView.post(new Runnable()
              {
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
          {
            heading.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == GETTING_TRACK_INFO_DIALOG_ID)
    {
      final AudioItem trackInfoItem = pendingTrackInfoItem;
      if (trackInfoItem != null)
      {
        // Live streams get a status lookup from their uri, unless that uri was the last to return
        // nothing, in which case the dialog opens with empty info straight away.
        if (trackInfoItem.trackType.isLive())
        {
          if (isNewHtml(trackInfoItem.uri))
          {
            pendingTrackInfoItem = trackInfoItem;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
              @Override
              public void onTrackInfo(TrackInfo trackInfo)
              {
                // A lookup that returned no data marks this uri as bad.
                if (trackInfo == null)
                {
                  lastBadHtml = trackInfoItem.uri;
                }
                showTrackInfo(trackInfoItem, trackInfo);
              }
            };
            // Kept in trackInfoTask so the progress dialog's cancel and onDestroy can stop it.
            ItemDialog task = new ItemDialog(listener);
            trackInfoTask = task;
            task.execute(new String[] {trackInfoItem.uri});
          }
          else
          {
            showTrackInfo(trackInfoItem, TrackInfo.empty());
          }
        }
        else
        {
          pendingTrackInfoItem = trackInfoItem;
          // The listener shows the dialog through showTrackInfo with empty info, so the item's own
          // title and description are displayed.
          TrackInfoTask.MetadataListener callback = new TrackInfoTask.MetadataListener()
          {
            @Override
            public void onMetadataLoaded(String title, String artist, String album, String year)
            {
              showTrackInfo(trackInfoItem, TrackInfo.empty());
            }
          };
          if (trackInfoItem.isAsset())
          {
            AssetInfoTask loader = new AssetInfoTask(callback);
            trackInfoTask = loader;
            try
            {
              String assetName = trackInfoItem.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Assets inside a folder are opened as "folder/name". Example: folder "sounds" and
              // uri "a.mp3" open "sounds/a.mp3". A playlist still loading after a rotation gives
              // no folder.
              if (folder != null && !"".equals(folder))
              {
                // Use path/name
                assetName = folder + "/" + assetName;
              }
              // Opens the asset through an AssetFileDescriptor for the loader; a missing asset
              // throws IOException, handled below.
              AssetFileDescriptor afd = getAssets().openFd(assetName);
              loader.execute(new AssetFileDescriptor[] {afd});
            }
            catch (IOException e)
            {
              // On failure the lookup state is cleared and the info dialog opened without stream
              // data. It is posted so it runs after onPrepareDialog has returned.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    showTrackInfo(trackInfoItem, null);
                  }
                });
              }
            }
          }
          else
          {
            // Non-asset items are loaded from their uri.
            MetadataLoader loader = new MetadataLoader(callback);
            trackInfoTask = loader;
            loader.execute(new String[] {trackInfoItem.uri});
          }
        }
      }
      else
      {
        // Bad state - dismiss
        if (handler != null)
        {
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
            }
          });
        }
      }
    }
  }

  /**
   * Turns a lookup result into the info dialog's fields and shows it. The task fields are cleared
   * at once on the calling thread; dialog work is posted to the handler so it runs on the
   * activity's thread. null or the empty() instance gives the plain title and no stream section;
   * the identity check matches only the object empty() returns.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
          if (trackInfo == null || trackInfo == TrackInfo.empty())
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else
          {
            final String lineEnd = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0)
            {
              // Title followed by song
              trackInfoTitle = item.title + lineEnd + lineEnd +
                  trackInfo.getSongTitle();
            }
            else
            {
              // Just track title
              trackInfoTitle = item.title;
            }

            // Five lines: online when serverStatus is non-zero, offline for 0, then current and
            // unique listeners, peak, maximum and bitrate, each filled into its string resource.
            trackInfoShoutcast = getString(trackInfo.serverStatus != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) +
                lineEnd +
                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners) +
                lineEnd +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                lineEnd +
                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                lineEnd +
                getString(R.string.metadata_bitrate, trackInfo.bitrate);
          }
          // Artist, album and year are cleared, so onPrepareDialog hides those sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          trackInfoDescription = item.description;
          // A new dialog starts at the top; only a rotation restores a saved scroll position.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          // showingTrackInfo is set before showDialog so onPrepareDialog fills the view.
          showDialog(TRACK_INFO_DIALOG_ID);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * True unless the uri is null or equals the last uri whose lookup returned nothing. Only one uri
   * is remembered: after a fails and then b fails, a is looked up again.
   */
  private boolean isNewHtml(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * False when the cache service is not bound or the name is empty; otherwise checks the file at
   * the path the cache service gives for that name.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Starts the given track: the local cursor is moved first, the row's item is read from the
   * adapter, and the service receives the playlist and a play command carrying the index. An index
   * the adapter does not return an item for sends nothing. trackTitleView is dropped so the next
   * refreshPlayerUi rewrites the title.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.pendingPosition = 0;
        audioService.setAutoStart(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        serviceIntent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        trackTitleView = null;
        // If the connection was lost, the play intent is also used to bind again; otherwise the
        // controls are redrawn at once.
        if (!serviceBound)
        {
          serviceBinding = true;
          bindService(serviceIntent, playerConnection,
              Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlayerUi();
        }
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Saved here because onStop may never follow if the process is killed while paused.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // The playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio500666_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding covers a bind still in flight as well as a completed one; both flags are reset so
    // onStart binds again.
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Cached views are dropped so the next start looks them up afresh.
    trackTitleView = null;
    seekBar = null;
    // Collapses the refresh action, as nothing reports expansion progress while stopped.
    startRefreshAnimation();
  }

  @Override
  protected void onDestroy()
  {
    // A running lookup is cancelled before teardown so its callback cannot post dialogs to a
    // destroyed activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being retained over a configuration change; onPause clears it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * True only when both service and playlist exist and isSameAs matches them. It gates most UI
   * reactions, so broadcasts about another activity's playlist leave these controls alone.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null &&
          playlist.isSameAs(audioService.getPlaylist());
  }

  // Hands the loaded playlist to the service, keeping the service's current track and state
  private void syncServicePlaylist(Playlist loadedPlaylist)
  {
    // If the service playlist equals the local one, only the player state is copied. If it differs
    // and is not the same list as the loaded one, nothing is changed because the service is
    // playing something else. Otherwise the service's current track is located in the loaded list
    // so the cursor survives the reload.
    if (audioService != null && loadedPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        if (!servicePlaylist.isEqualTo((Object) playlist))
        {
          if (!servicePlaylist.isSameAs(loadedPlaylist))
          {
            return;
          }
          // The service's own index is reused when the item there still matches the playing item.
          // Example: current index 4 holding the playing track sets index 4 on the loaded list.
          int loadedTrackIndex = servicePlaylist.getCurrentIndex();
          if (loadedTrackIndex == -1 ||
                !AudioItem.areSameTrack(servicePlaylist.getItem(loadedTrackIndex),
              audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              // Otherwise the playing item is searched in the loaded list by item, then by uri; -1
              // or an invalid result leaves the loaded cursor unchanged.
              loadedTrackIndex = loadedPlaylist.indexOf(currentItem);
              if (loadedTrackIndex == -1)
              {
                loadedTrackIndex = loadedPlaylist.indexOf(currentItem.uri);
              }
            }
            else
            {
              loadedTrackIndex = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(loadedTrackIndex))
          {
            loadedPlaylist.setCurrentIndex(loadedTrackIndex);
          }
        }
        loadedPlaylist.playerState = audioService.getState();
      }
      // Reached whenever service and loaded playlist exist, except in the early return above; a
      // service without a playlist receives this one directly.
      audioService.setPlaylist(loadedPlaylist);
      audioService.pendingPosition = 0;
    }
  }

  /**
   * Applies player broadcasts to the controls, but only while the service plays this activity's
   * playlist. State changes switch the buttons, blinking and title and then redraw the list so row
   * states follow; position, text and error broadcasts update single views.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist())
      {
        // Ignore, current playlist is someone else's
        return;
      }
      if ("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.STATE");
        intent.getIntExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
        // The state string must name an AudioService.PlayerState constant; valueOf throws
        // otherwise.
        AudioService.PlayerState streamingState = AudioService.PlayerState.valueOf(state);
        switch (streamingState)
        {
          case Stopped:
          {
            if (seekBar == null)
            {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startBlinkingText();

            // A real title is blanked on stop, but the no_track text is left in place.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // The pause button shows while preparing, so the user can stop a slow start.
            updatePlayPauseButtons(true);
            startBlinkingText();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          case Playing:
          {
            // refreshPlayerUi rereads duration and position and restarts the progress updates.
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            startBlinkingText();
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            if (blinkHelper != null)
            {
              blinkHelper.start();
            }
            break;
          }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The broadcast's SEEK_POSITION, 0 if absent, is used directly without asking the
          // service.
          int position = intent.getIntExtra("net.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying =
            intent.getStringExtra("net.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. While stopped, a non-empty text blanks a real title
        // instead of replacing it, matching the Stopped branch.
        if (nowPlaying == null ||
            nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.no_track);
        }
        else if (audioService != null &&
              (audioService.getState() == AudioService.PlayerState.Stopped))
        {
          if (statusText != null &&
              !statusText.equals(getString(R.string.no_track)))
          {
           nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      }
      else if ("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("net.mivorio.dev413647.app938445.broadcast.ERROR".equals(action))
      {
        // The error message replaces the title; a broadcast without a message changes nothing.
        String message = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Applies playlist manager results. A loaded or expanded playlist replaces the local one while
   * keeping the current shuffle and repeat modes, is synced to the service, then shown. NOT_LOADED
   * falls back to expanding from resources, and a failed expansion ends the refresh indicator.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before the local playlist is replaced, so it compares the service against the
        // playlist this activity had been showing.
        boolean notifyService = audioService != null &&
            (audioService.getPlaylist() == null ||
              audioService.getPlaylist().isSameAs(playlist));

        // Save current state
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio500666_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Syncing first lets the loaded list take the service's current track and state before
          // the list is drawn.
          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded list is saved back through the manager, which also makes it the manager's
          // current playlist.
          savePlaylist();

          if (notifyService)
          {
            audioService.setPlaylist(playlist);
            audioService.pendingPosition = 0;
          }
          // The controls are redrawn and blinking resumed, since the playlist instance changed
          // under them.
          refreshPlayerUi();

          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.PlayerState.Paused)
          {
            if (blinkHelper != null)
            {
              blinkHelper.start();
            }
          }
        }
      }
      else if ("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same handling as a load, without the save, since the expand request already asked the
        // manager to save afterwards.
        boolean notifyService = audioService != null &&
            (audioService.getPlaylist() == null ||
              audioService.getPlaylist().isSameAs(playlist));

        // Save current state
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio500666_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (notifyService)
          {
            audioService.setPlaylist(playlist);
            audioService.pendingPosition = 0;
          }
        }
        // Ends the refresh indicator even when the manager had no playlist to hand back.
        startRefreshAnimation();
      }
      else if ("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String s = intent.getStringExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
        if (s != null)
        {
          // The status string must name a PlaylistStatus constant. Only ERROR_EXPANDING needs a UI
          // change, because only expansions show the refresh indicator.
          PlaylistStatus status = PlaylistStatus.valueOf(s);
          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              startRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  @Override
  public void onTrackClick(int index)
  {
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    if (index < 0)
    {
      return;
    }
    playTrack(index);
    buildEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateTrackMenu(ContextMenu menu, int index)
  {
    // An invalid index leaves the menu empty. Each entry's item id is the row index, which
    // onContextItemSelected reads back.
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        // Show title from list (not stream)
        menu.setHeaderTitle(item.title);
        menu.add(LIST_CONTEXT_MENU_ITEM_GROUP_INFO, index, 0,
            R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only on devices with telephony.
      if (ringtoneMenuEnabled && hasTelephony())
      {
        menu.add(LIST_CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE, index, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
        menu.add(LIST_CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION, index, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
        menu.add(LIST_CONTEXT_MENU_ITEM_GROUP_SET_ALARM, index, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
        menu.add(LIST_CONTEXT_MENU_ITEM_GROUP_SHARE, index, 0,
            R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Sets the control colours. swatch -1 takes the toolbar theme's primary text colour as active,
   * if the theme attribute resolves (resId 0 means it does not, leaving activeColor unchanged).
   * inactiveColor starts equal to active and is replaced by the theme's secondary text colour when
   * available. Playback buttons, title and times get active; shuffle and repeat start inactive
   * until their indicators are updated.
   */
  private void applyToolbarTheme(int swatch)
  {
    if (swatch == -1)
    {
      // Use the toolbar theme's text color
      int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
        swatch = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, resId));
        activeColor = swatch;
      }
    }
    else
    {
      activeColor = swatch;
    }
    inactiveColor = activeColor;

    int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (resId != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryTextColor(
          ThemeUtils.wrap(this, resId), activeColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * The item id carries the track index, and -1 goes to the superclass. Handled groups return
   * true, including cases that stop early through break: a menu entry whose precondition fails
   * still counts as handled, except for the default case.
   */
  @Override
  public boolean onContextItemSelected(MenuItem mi)
  {
    int index = mi.getItemId();
    if (index != -1)
    {
      switch (mi.getGroupId())
      {
        case LIST_CONTEXT_MENU_ITEM_GROUP_INFO:
        {
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              // Remembers the item and opens the progress dialog; onPrepareDialog then starts the
              // lookup for it.
              item.trackType.isLive();
              pendingTrackInfoItem = item;
              showDialog(GETTING_TRACK_INFO_DIALOG_ID);
            }
          }
          break;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE:
        {
          if (!ringtoneMenuEnabled)
          {
            break;
          }

          // The write-settings permission is checked first; the storage step runs now if allowed,
          // or after the user returns from the settings screen. true is returned while the request
          // waits on the user.
          if (canWriteSettings())
          {
            ensureStoragePermission(REQUEST_SET_RINGTONE, index);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
          }
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION:
        {
          if (!notificationMenuEnabled)
          {
            break;
          }

          if (canWriteSettings())
          {
            ensureStoragePermission(REQUEST_SET_NOTIFICATION, index);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
          }
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_SET_ALARM:
        {
          if (!alarmMenuEnabled)
          {
            break;
          }

          if (canWriteSettings())
          {
            ensureStoragePermission(REQUEST_SET_ALARM, index);
          }
          else
          {
            requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
          }
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_SHARE:
        {
          if (!shareMenuEnabled)
          {
            break;
          }

          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              String trackText = buildNowPlayingText(item);
              // An empty text falls back to listening_to with the app name, as in the toolbar
              // share.
              String text = trackText.length() == 0 ?
                  getString(R.string.listening_to,
                      AppInfo.getName(this, appNameRes))
                  : trackText;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null)
          {
            startActivity(shareIntent);
            return true;
          }
          break;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_FOR_DELETE_FILE:
        {
          if (playlist == null) break;
          AudioItem item = playlist.getItem(index);
          if (item == null) break;
          // With a bound cache service the file is deleted directly; otherwise a DELETE command is
          // sent to the cache service with the uri.
          if (audioCacheService != null)
          {
            audioCacheService.deleteCachedFile(item.uri);
            return true;
          }
          Intent serviceRequest = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
          serviceRequest.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI",
              item.uri);
          startService(serviceRequest);
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_FOR_CANCEL_DOWNLOAD:
        {
          if (playlist == null || audioCacheService == null) break;
          AudioItem item = playlist.getItem(index);
          if (item == null) break;
          audioCacheService.cancelDownload(item.uri);
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_FOR_DOWNLOAD_FILE:
        {
          if (playlist == null) break;
          AudioItem item = playlist.getItem(index);
          // No individual stream downloads
          if (item == null || !item.isCacheable() || item.trackType.isLive()) break;
          if (audioCacheService != null)
          {
            audioCacheService.downloadFile(item.uri);
            return true;
          }
          Intent serviceRequest = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
              null, getApplicationContext(), AudioCacheService.class);
          serviceRequest.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
          serviceRequest.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
          startService(serviceRequest);
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_FOR_DOWNLOAD_AND_PLAY_FILE:
        {
          if (playlist == null) break;
          AudioItem item = playlist.getItem(index);
          // No individual stream downloads
          if (item == null || !item.isCacheable() || item.trackType.isLive()) break;

          // Download then play: a PLAY intent for the service carries the track index, playlist
          // id, manager prefix and title, plus a PendingIntent that reloads this playlist from its
          // file first. Distinct request codes from IdGenerator keep each PendingIntent separate;
          // with flags 0, an equal intent under the same code would reuse the earlier
          // PendingIntent and its old extras.
          final int requestCode = IdGenerator.next();
          Playlist trackList = playlist;
          String trackTitle = item.title;
          Intent autoPlayIntent = new Intent("net.mivorio.dev413647.app938445.audio.action.PLAY",
              null, this, AudioService.class);
          autoPlayIntent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
          autoPlayIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
          if (trackList != null)
          {
            autoPlayIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_ID", trackList.id);
          }
          autoPlayIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX",
              Audio500666_PlaylistManager.getActionPrefix());
          if (trackTitle != null && !trackTitle.isEmpty())
          {
            autoPlayIntent.putExtra("net.mivorio.dev413647.app938445.extra.TITLE", trackTitle);
          }

          // The service reloads the playlist itself before playing
          Intent loadIntent = Audio500666_PlaylistManager.createLoadIntent(this,
              PLAYLIST_FILENAME);
          PendingIntent loadPlaylistIntent = PendingIntent.getService(
              this, IdGenerator.next(), loadIntent, 0);
          autoPlayIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT",
              loadPlaylistIntent);

          PendingIntent autoPlayPendingIntent =
              PendingIntent.getService(
                  this, requestCode, autoPlayIntent, 0);

          // If no PendingIntent is available, the user is told and no download starts.
          if (autoPlayPendingIntent == null)
          {
            Toast.makeText(this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
            return true;
          }
          // The cache service gets the PendingIntent to fire when the download ends, directly when
          // bound or through a DOWNLOAD command otherwise.
          if (audioCacheService != null)
          {
            audioCacheService.startDownload(item.uri,
                false, true, autoPlayPendingIntent);
          }
          else
          {
            Intent intent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                null, getApplicationContext(),
                AudioCacheService.class);
            intent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI",
                item.uri);
            intent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
            intent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT",
                autoPlayPendingIntent);
            startService(intent);
          }
          buildEventName();
          getActivityTitleForAnalytics();
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_FOR_PLAY_TRACK:
        case LIST_CONTEXT_MENU_ITEM_GROUP_FOR_STREAM_TRACK:
        {
          playTrack(index);
          buildEventName();
          getActivityTitleForAnalytics();
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_FOR_STOP:
        {
          if (audioService == null || playlist == null) break;
          // Stop and pause act only when the row is the service's current track in this playlist;
          // other rows fall through to return true without effect.
          boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index);
          if (!trackIsCurrent)
          {
            break;
          }
          audioService.pendingPosition = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_FOR_PLAY_PAUSE:
        {
          if (audioService == null || playlist == null) break;
          boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index);
          if (!trackIsCurrent)
          {
            break;
          }
          audioService.pendingPosition = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        case LIST_CONTEXT_MENU_ITEM_GROUP_FOR_RESTART:
        {
          if (audioService == null || playlist == null) break;
          // The current track seeks to 0 and its stored progress is reset; any other row only has
          // its stored progress reset, and only when the cache service is bound.
          boolean trackIsCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(index);
          boolean cacheUpdated = false;
          if (trackIsCurrent)
          {
            audioService.pendingPosition = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(index), 0);
            }
            cacheUpdated = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            cacheUpdated = true;
          }
          // The list is redrawn only when something was reset, so rows show the cleared progress.
          if (cacheUpdated)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          break;
        }
        default: return super.onContextItemSelected(mi);
      }
      return true;
    }
    return super.onContextItemSelected(mi);
  }

  /**
   * Second step of setting a sound: records the request, then asks for storage write permission if
   * missing, through a rationale dialog when Android suggests one. If permission is already
   * granted, the sound is set now and the pending request cleared.
   */
  private void ensureStoragePermission(int requestCode, int index)
  {
    permissionRequestCode = requestCode;
    pendingTrackIndex = index;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // The stored code is used, which equals requestCode since it was set on entry.
                ActivityCompat.requestPermissions(Audio500666.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(message, listener, cancelListener);
        // The sound is set later in onRequestPermissionsResult().
      }
      else
      {
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
        // The sound is set later in onRequestPermissionsResult().
      }
    }
    else
    {
      switch (requestCode)
      {
        case REQUEST_SET_RINGTONE:
          setAsSound(index, SOUND_TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION:
          setAsSound(index, SOUND_TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM:
          setAsSound(index, SOUND_TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void setAsSound(int trackIndex, int type)
  {
    // Refuses unless external storage is mounted. Then checks the index, refuses live streams, and
    // refuses ringtones on devices without telephony, before handing the item, playlist folder and
    // type to SetRingtoneService. Its result arrives as a broadcast to SetRingtoneReceiver.
    String state = Environment.getExternalStorageState();
    // Make sure external storage is mounted
    if (android.os.Environment.MEDIA_MOUNTED.equals(state))
    {
      AudioItem item;
      if (playlist != null)
      {
        // An invalid index gives null, which leads to the could-not-get-item message.
        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.trackType.isLive())
          {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasTelephony() && type == SOUND_TYPE_RINGTONE)
          {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Display name for a SOUND_TYPE value; callers here pass only the three constants, so the throw
   * marks a value outside them.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    switch (type)
    {
      case SOUND_TYPE_RINGTONE:
      {
        resId = R.string.ringtone;
        break;
      }
      case SOUND_TYPE_NOTIFICATION:
      {
        resId = R.string.notification_sound;
        break;
      }
      case SOUND_TYPE_ALARM:
      {
        resId = R.string.alarm_sound;
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(resId);
  }

  /**
   * Registered in onStart for SetRingtoneService's success and error actions; neither branch takes
   * any action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("net.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Writes the dialog, refresh and title state that onCreate reads back under the same keys. The
   * info item is written only when non-null, so a restore without one reads null.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is open; otherwise
    // the last stored value is saved.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Only the superclass runs here; this activity restores its fields in onCreate.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Handles the player control buttons.
   */
  @Override
  public void onClick(View v)
  {
    if (v == null)
    {
      return;
    }

    int id = v.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands the service this playlist and the current index, 0 without a playlist, so
        // play always starts this activity's list.
        audioService.setPlaylist(playlist);
        audioService.pendingPosition = 0;
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        serviceIntent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX",
            (playlist != null) ? playlist.getCurrentIndex() : 0);
        serviceIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);
        buildEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      // While the service plays this playlist, prev and next go to the service; otherwise only the
      // local cursor moves and the list redraws, so the next play starts from there.
      if (isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getPrevAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        // Change track before playback
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(Audio500666.this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between the two modes with a toast naming the new one.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Repeat cycles OFF, then one track, then all tracks, then OFF again, with a toast for each.
      switch (repeatMode)
      {
        case OFF:
        {
          // Turn it on - repeat current song
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              getString(R.string.repeating_current_song));
          break;
        }
        case ONE_TRACK:
        {
          // Turn it on - repeat all songs
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              getString(R.string.repeating_all_songs));
          break;
        }
        case ALL_TRACKS:
        {
          // Turn it off - no repeat
          setRepeatMode(Playlist.RepeatMode.OFF,
              getString(R.string.repeat_is_off));
          break;
        }
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button is shown only when the flag is true and the service plays this playlist;
    // exactly one of the two buttons is visible.
    playing = playing && isPlayingCurrentPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playing)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (playing)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Applies a shuffle mode to the local playlist and the service's playlist, redraws the
   * indicator, stores the mode and shows the toast if one was given. Menu entries pass null, so
   * they change the mode silently.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    // The service playlist is reshuffled only when isIdenticalTo reports it different from the
    // local one, so a list already shuffled above is not shuffled a second time.
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
        (playlist == null || !servicePlaylist.isIdenticalTo(playlist)))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Stored under the key getShuffleMode reads, so the mode survives restarts and applies to
        // later playlists.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0)
    {
      showToast(toast);
    }
  }

  /**
   * SEQUENTIAL resets the icon and uses the inactive colour; SHUFFLE keeps the icon and uses the
   * active colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
        {
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        }
        case SHUFFLE:
        {
          color = activeColor;
          break;
        }
        default:
        {
          button.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a repeat mode to the service, then the local playlist, redraws the indicator, stores
   * it under the key getRepeatMode reads, and shows the toast if given.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0)
    {
      showToast(toast);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      int color;
      switch (repeatMode)
      {
        case OFF:
        {
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        }
        case ONE_TRACK:
        {
          // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon.
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        }
        case ALL_TRACKS:
        {
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }
        default:
        {
          imageView.setImageDrawable(getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      // Final tint: active for either repeat mode, inactive for OFF.
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Named private preferences file holding the shuffle and repeat modes, separate from the
   * getPreferences file that holds scroll position and cursor.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(
        "net.mivorio.dev413647.app938445.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Asks the manager service to load the saved playlist file if it is no older than maxAgeMillis.
   * The answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes this activity
   * expand from resources.
   */
  private void loadPlaylistIfStale(long maxAgeMillis)
  {
    Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.action.LOAD",
        null, this, Audio500666_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.action.SAVE",
        null, this, Audio500666_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    // The playlist is handed to the manager before the SAVE command starts, because the command
    // carries only the file name.
    Audio500666_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void setTrackTitle(String trackTitle)
  {
    // statusText is updated even without a view, so saved state and title checks still see the
    // latest text.
    statusText = trackTitle;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the write-settings screen: if writing is now allowed and a request is still
    // pending, continue to the storage step; otherwise drop the request.
    if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
    {
      if (canWriteSettings())
      {
        // Permission granted, continue with the pending request
        if (permissionRequestCode != -1 && pendingTrackIndex != -1)
        {
          ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean canWriteSettings()
  {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      // Writing system settings needs a separate user grant from API 23 on; earlier versions
      // always allow it.
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * First step of setting a sound when settings cannot be written: records the request and, after
   * confirmation, opens the system screen for this package with a result code. Cancelling or
   * declining clears the request.
   */
  private void requestWriteSettingsPermission(int requestCode, int index)
  {
    permissionRequestCode = requestCode;
    pendingTrackIndex = index;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent requestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            // The screen is opened for the package named in the uri; it has to be this app's
            // package for canWrite to report the grant on return.
            requestIntent.setData(Uri.parse("package:net.mivorio.dev413647.app938445"));
            startActivityForResult(requestIntent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(message, listener, cancelListener);
    // The request continues in onActivityResult().
  }

  private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
  {
    // The same listener serves OK and Cancel and tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Completes the storage step: on a grant the pending track is set as the matching sound; on
   * denial nothing happens. grantResults is empty when the request was interrupted, so the length
   * is checked. Pending state is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_SET_RINGTONE:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM:
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Reuses one Toast, so a second message replaces the first instead of waiting behind it.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(
      Context.TELEPHONY_SERVICE);
    // A null manager counts as telephony present; only PHONE_TYPE_NONE means no telephony.
    return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int accent)
  {
    // -1 means no swatch; the controls background is coloured only for a real one. The accent goes
    // to applyToolbarTheme, where -1 means the theme colours.
    if (swatch != -1)
    {
      toolbarSwatch = swatch;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarSwatch);
      }
    }
    applyToolbarTheme(accent);
  }

  /**
   * Seeds the manager with an empty shell playlist carrying this list's id, source, modes and
   * owner, then asks it to fill it from the four resource arrays and save afterwards. The result
   * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh action shows progress until then.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500666.PlaylistManager.action.EXPAND",
        null, getApplicationContext(),
        Audio500666_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.playlistId = PLAYLIST_PATH + PLAYLIST_ID;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = getClass().getName();
    Audio500666_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio500666_track_files);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio500666_track_titles);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio500666_track_descriptions);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio500666_track_types);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    stopRefreshAnimation();
  }

  private static String buildEventName()
  {
    // Always returns "audio_event": "Audio" lowercased plus the suffix.
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds "title (album, artist, year)" with empty parts left out. Remote items get " " plus
   * the uri. Example: title "Song", album "A", artist "B" gives "Song (A, B)". Without a title the
   * uri alone is used. A non-empty result is wrapped in the listening_to string; an empty one
   * stays empty, and callers fall back to the app name.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String trackText = "";
    if (item != null)
    {
      String name = item.title;
      if (name != null && name.length() > 0)
      {
        trackText = name;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear)
        {
          trackText += " (";
          // Title (album, artist, year)
          if (hasAlbum)
          {
            trackText += album;
            if (hasArtist)
            {
              trackText += ", " + artist;
            }
            if (hasYear)
            {
              trackText += ", " + year;
            }
          }
          else
          {
            if (hasArtist)
            {
              trackText += artist;
              if (hasYear)
              {
                trackText += ", " + year;
              }
            }
            else
            {
              if (hasYear)
              {
                trackText += year;
              }
            }
          }
          trackText += ")";
        }
        if (item.isRemote())
        {
          if (trackText.length() > 0)
          {
            trackText += " ";
          }
          trackText += item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          trackText = item.uri;
        }
      }
    }
    return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
  }

  /**
   * Reconciles the cache service's records with files on disk and with the player, off the main
   * thread. It reads its owner through the activity field, which must be set before execute.
   * Returns whether any record changed, so onPostExecute redraws the list only then; cancellation
   * stops the loop between items.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio500666 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        // When caching is not available, every cached entry counts as missing.
        boolean downloadAllowed = NetworkState.isCacheAvailable();
        boolean queuedDownloadAllowed = NetworkState.isAutoDownloadAllowed();
        if (activity.audioService != null)
        {
          boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // With the service on another playlist, the current item is AudioItem.empty(), and
          // isCurrentSong only holds when isSameTrack matches it.
          AudioItem currentItem = playingCurrentPlaylist ?
            activity.audioService.getCurrentItem() : AudioItem.empty();
          int numItems = activity.playlist.size();
          for (int j = 0; j < numItems && !isCancelled(); j++)
          {
            AudioItem audioItem = activity.playlist.getItem(j);
            if (audioItem == null) continue;
            String uri = audioItem.uri;
            boolean isCurrentSong = audioItem.isSameTrack(currentItem);
            if (activity.audioCacheService.isTracked(uri))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              if (cacheItem.cached)
              {
                // A cached record whose file is gone, or cannot be checked, is unmarked.
                if (!(downloadAllowed && activity.isCachedFilePresent(cacheItem.uri)))
                {
                  // Cached file was deleted outside the app
                  activity.audioCacheService.setCached(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                // A finished download is marked cached if its file is present, otherwise reset to
                // NONE.
                if (downloadAllowed && activity.isCachedFilePresent(cacheItem.uri))
                {
                  activity.audioCacheService.setCached(uri, true);
                } else
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              CacheItem.CacheState cacheState = cacheItem.state;
              // Queued downloads resume when auto download is allowed, skipping streams and items
              // that cannot be cached.
              if (queuedDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
              {
                if (audioItem.isCacheable() &&
                      !audioItem.trackType.isLive())
                {
                  activity.audioCacheService.downloadFile(audioItem.uri);
                }
              }
              else if (cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING)
              {
                // A row still marked playing or streaming but no longer the service's current
                // track is set to STOPPED.
                if (!playingCurrentPlaylist || !isCurrentSong)
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            if (playingCurrentPlaylist)
            {
              if (isCurrentSong)
              {
                // The current row's status follows the player: streaming or playing while playing,
                // paused while paused.
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setItemStatus(uri,
                        CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri,
                        CacheItem.CacheState.PLAYING);
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setItemStatus(uri,
                      CacheItem.CacheState.PAUSED);
                }
                else
                {
                  // Don't bother if we're not playing or paused.
                  continue;
                }
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player, only the file checks run.
          int numItems = activity.playlist.size();
          for (int j = 0; j < numItems && !isCancelled(); j++)
          {
            AudioItem audioItem = activity.playlist.getItem(j);
            if (audioItem == null)
            {
              continue;
            }
            String uri = audioItem.uri;
            if (activity.audioCacheService.isTracked(uri))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              if (cacheItem.cached)
              {
                if (downloadAllowed && activity.isCachedFilePresent(cacheItem.uri))
                {
                  continue;
                }
                // Cached file was deleted outside the app
                activity.audioCacheService.setCached(uri, false);
                changed = true;
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if (downloadAllowed && activity.isCachedFilePresent(cacheItem.uri))
                {
                  activity.audioCacheService.setCached(uri, true);
                } else
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Runs on the main thread; skipped after cancellation or when nothing changed.
     */
    @Override
    protected final void onPostExecute(Object changed)
    {
      if (!isCancelled() && (Boolean) changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    /**
     * onReceive takes no action for any broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
}
