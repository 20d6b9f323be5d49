/*
 * Runs an audio playlist screen: a RecyclerView of tracks with sticky player controls. It is
 * driven by a bound AudioService and by Audio500670_PlaylistManager, which receives LOAD, EXPAND
 * and SAVE requests and answers through local broadcasts. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them. The playlist is built from
 * resource arrays or replaced when a manager broadcast arrives, then reconciled with the service's
 * own playlist. Shuffle and repeat choices persist in shared preferences. Menu actions that set
 * sounds pass through permission requests that carry the pending choice in fields.
 */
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import net.mivorio.dev413647.app938445.AudioService.PlayerState;
import net.mivorio.dev413647.app938445.Playlist.AdvanceReason;
import net.mivorio.dev413647.app938445.Playlist.PlaylistSource;
import net.mivorio.dev413647.app938445.Playlist.RepeatMode;
import net.mivorio.dev413647.app938445.Playlist.ShuffleMode;

/**
 * Listens to the control buttons itself and receives row clicks and row context-menu requests from
 * PlaylistAdapter, which refreshList constructs with this activity as both listeners.
 */
public class Audio500670 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Resource id of the app name, -1 until onCreate resolves it through AppInfo.getResId; both
	 * share actions use it for the fallback "listening to" text.
	 */
	int appNameRes = -1;
	private int toolbarColor;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it whether the parent screen can be reached in material style.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	private String statusText;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track position waiting for a
	 * permission round trip, or -1 when nothing waits. They outlive the settings screen and the
	 * permission prompt, and the end of each of those flows sets both back to -1.
	 */
	private int pendingPermissionType = -1, pendingPermissionTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Audio500670.CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private AudioService audioService;

	private Toast toast = null;
	/**
	 * Tint colors for the control bar, overwritten by applyTheme. primaryColor colors the play,
	 * pause and skip buttons and the time texts and marks an active shuffle or repeat mode;
	 * secondaryColor marks an inactive one.
	 */
	private int primaryColor = 0xdfffffff, secondaryColor = 0xdfffffff;

	/**
	 * Feature switches read by onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu; a
	 * false value hides the matching entry and makes its handler do nothing.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True when Playlist.isExpandable reports that the track resource arrays need expansion. The
	 * playlist then comes from the playlist manager, is saved again in onStop, and is reloaded or
	 * re-expanded in onRestart; the flag is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. autoPlayPending asks whichever
	 * of onServiceConnected and refreshList first runs with both a playlist and a service to play
	 * track 0. retainingInstance is true from onRetainCustomNonConfigurationInstance until the
	 * next onPause.
	 */
	private boolean needRefreshAction, autoPlayPending, retainingInstance;
	/**
	 * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu can
	 * start the refresh progress once the menu item is found; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * serviceBound turns true in onServiceConnected, and serviceBindRequested turns true when
	 * bindService is called. Together they keep onStart from binding twice and tell onStop whether
	 * unbindService is due.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBindRequested = false;
	private boolean titleBlinkVisible = false;
	/**
	 * Each run flips the current-time text between visible and invisible, so successive runs make
	 * it blink. It is started when playback pauses on this playlist and stopped by stopBlinking,
	 * which leaves the text visible.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks change
	 * the dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 when absent;
	 * onServiceConnected or refreshList consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private View trackInfoLayout;
	/**
	 * Texts shown in the track info dialog (id 2). fillTrackInfo sets them, onPrepareDialog
	 * displays them, and onSaveInstanceState together with onCreate carries them across
	 * recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * URI of the last live stream whose info request returned null. isNewHtml compares against it
	 * so the same stream is not fetched again. volatile makes a write from another thread visible
	 * to the next reader.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the info dialog. It is saved only while the dialog shows, restored after
	 * the description is laid out, and reset to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows. Non-null means a
	 * fetch is wanted or running, and it is saved as a Parcelable so a recreated activity fetches
	 * it again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask currentInfoTask;
	/**
	 * Views found lazily; onStop drops trackTitleView and seekBar so the next lookup finds the
	 * current layout.
	 */
	private ImageButton playButton, pauseButton;
	private MenuItem refreshMenuItem;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;

	/**
	 * The list shown here. It may be replaced by a loaded or expanded playlist, or by the
	 * service's own instance when both describe the same list.
	 */
	private Playlist playlist;

	/*
	 * Derived classes can override this method to change the recyclerView item
	 * click action. Override to do nothing to disable the click action.
	 */
	@Override
	public void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry's item id is the row position and its group id names
	 * the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
	 * onContextItemSelected reads back. Nothing is added for an invalid position or a missing
	 * playlist. The info entry needs a non-null item, and the ringtone entry needs a device with a
	 * phone.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int position)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && isPhoneAvailable())
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio500670_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, ParentChecker.STYLE_MATERIAL);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * A toolbarColor of -1 means no swatch color, so the control bar keeps its background.
	 * actionButtonColor goes to applyTheme, where -1 falls back to the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int actionButtonColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(this.toolbarColor);
		}
		applyTheme(actionButtonColor);
	}

	/**
	 * Wires the controls and the list, and restores the saved track-info and status state. It then
	 * decides how the playlist is obtained: built at once from resource arrays, requested from the
	 * playlist manager, or left to a load the manager already has in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio500670_activity_title);

		// Sticky player controls
		ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// Inflates the control bar into the stub. With an inflated id of View.NO_ID, the inflated
		// root keeps the id from its own layout; if inflation yields no view, the stub is hidden.
		if (playerControlsStub != null)
		{
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			View v = playerControlsStub.inflate();
			if (v == null)
			{
				playerControlsStub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		// Pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);

		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		// The list uses a vertical LinearLayoutManager, whose scroll position savePlaybackState
		// reads and refreshList sets.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getResId(this);

		boolean restoringTrackInfo;
		// restoringTrackInfo turns true when the info dialog was showing or a fetch was pending,
		// which makes the playlist load below use a max age of 0.
		if (savedInstanceState != null)
		{
			// Restore the track info state.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, or the values come
			// back as null, false or 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status text is shown again at once, before the service reconnects and
			// refreshPlaybackUi may replace it.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager reports that it is loading, no new request is sent here; the playlist
		// is then taken from a later LOADED or EXPANDED broadcast in PlaylistManagerReceiver, if
		// one arrives.
		boolean pmLoading = Audio500670_PlaylistManager.isLoading(this);
		if (!pmLoading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio500670_track_types, R.array.Audio500670_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, the same value onRestart passes as
				// MAX_AGE_MILLISECS. It becomes 0 when track info was showing or being restored.
				long interval = (showingTrackInfo || restoringTrackInfo) ? 0 : (24 * (60 * (60 * 1000))); // Max one day
				loadPlaylist(interval);
			}
			else
			{
				// Not expandable, so the playlist is built synchronously and shown by refreshList.
				// It gets the fixed id, the AUTOMATIC source, the stored shuffle and repeat modes,
				// and this class name as owner.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistId = "Audio500670/playlist_938445_413647_500670";
				playlistExpander = playlistExpander
					.expand(this, R.array.Audio500670_track_files, R.array.Audio500670_track_titles, R.array.Audio500670_track_descriptions, R.array.Audio500670_track_types);
				playlistExpander.source = PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleModePref();
				playlistExpander.repeatMode = getRepeatModePref();
				playlistExpander.ownerClass = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		}
		else
		{
			// A fresh start recomputes expandability, while a restored one keeps the saved flags.
			// While the manager is expanding, the menu may not exist yet, so showRefreshItem only
			// records progressWhenReady for onCreateOptionsMenu.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio500670_track_types, R.array.Audio500670_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio500670_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize and load ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		// Remember the display rotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyTheme take the toolbar theme's primary text color; onToolbarSwatchReady
		// may recolor the controls later.
		applyTheme(-1);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore the app visual state.
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is written only while the info
	 * dialog shows and its scroll view exists; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save visual state.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoLayout != null)
			{
				View mainView = trackInfoLayout.findViewById(R.id.scrollview);
				if (mainView != null)
				{
					trackInfoScrollY = mainView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position and the playlist's player state and current index on
		// every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists refresh here. A stored EXPANDED status runs the expansion
		// again, and SAVED reloads with a one-day max age (86,400,000 ms); other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio500670_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// cancel(true) also interrupts the task's worker thread if it is running; the pending item
		// and service reference are dropped after it.
		if (this.currentInfoTask != null)
		{
			this.currentInfoTask.cancel(true);
			this.currentInfoTask = null;
		}

		pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Reads the player type, binds to AudioService once, registers the three local receivers, and
	 * then draws the playback controls. The service is usually not connected yet at that point, so
	 * refreshPlaybackUi shows the idle state until onServiceConnected calls it again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// Sends the START action with player type 0, and BIND_AUTO_CREATE creates the service
			// if needed. serviceBindRequested is set first, so a second onStart before the
			// connection does not bind again.
			Intent intent = new Intent("net.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the activity as audio service receiver and listen to its messages.
		if (audioServiceReceiver == null)
		{
			// Receivers are registered with the LocalBroadcastManager, so only broadcasts sent
			// inside this process reach them. Each one is created once per start and removed in
			// onStop.
			IntentFilter filter = new IntentFilter("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev413647.app938445.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving, stops
	 * the cache sync, unbinds and unregisters, drops the cached views and collapses the refresh
	 * progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio500670_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when a bind was requested but not yet connected; both flags are reset so
		// the next onStart binds again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Keeps the share item always visible when it is enabled. The refresh item stays only when
	 * needRefreshAction is set, and a refresh started before the menu existed (progressWhenReady)
	 * is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshItem();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
	 * mode other than SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu sub;
		int markedId;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			sub = item.getSubMenu();
			if (sub != null)
			{
				markedId = R.id.shuffle_mode_off;
				if ((getShuffleModePref() != ShuffleMode.SEQUENTIAL))
				{
					markedId = R.id.shuffle_mode_on;
				}
				item = sub.findItem(markedId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			sub = item.getSubMenu();
			if (sub != null)
			{
				markedId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatModePref();
				switch (mode)
				{
					case OFF:
						markedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						markedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						markedId = R.id.repeat_mode_all;
						break;
				}
				item = sub.findItem(markedId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i = null;
		boolean handled = false;

		switch (item.getItemId())
		{
			// Always answers with a no-current-track toast.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				// Saves the scroll position and playlist state before the manager replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				handled = true;
				// Share text, in order of preference: first the service's now-playing text, unless
				// it is empty or equals the no_track string, followed by a remote item's URI. Next
				// comes the playlist's current item through buildNowPlayingText, and last
				// "listening to" with the app name. For example, now-playing text T and remote URI
				// U give the listening_to string formatted with T, a space, then U.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String t = audioService.getNowPlayingText();
					if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, t);
					}
					// Get url if it exists.
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += ai.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					String appName = AppInfo.getName(this, appNameRes);
					shareText = getString(R.string.listening_to, appName);
				}
				i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(i);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			// Repeat changes need a playlist; without one the item is passed to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Sends the service's own stop action as a started-service command.
			case R.id.stop:
				handled = true;
				if (audioService != null)
				{
					Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svc);
				}
				break;
		}

		// Items not handled here, or skipped for lack of a playlist, go to the superclass.
		if (!handled)
		{
			boolean result = super.onOptionsItemSelected(item);
			if (result)
				handled = true;
		}

		return handled;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position set in onCreateTrackMenu, and the group
		// id selects the action.
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				// Groups 1 to 3 first need permission to write system settings (API 23 and up). If
				// it is granted, the storage step runs now; otherwise the choice waits in the
				// pending fields until onActivityResult receives request code 50.
				case 1: // Ringtone
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2: // Notification sound
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3: // Alarm sound
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Shares one row using its now-playing text, or "listening to" with the app name
				// when that text is empty. A missing playlist or item gives an error toast
				// instead.
				case 4: // Share
					if (shareMenuEnabled)
					{
						Intent intent = null;
						String text = null;
						if (playlist != null)
						{
							AudioItem ai = playlist.getItem(position);
							if (ai != null)
							{
								text = buildNowPlayingText(ai);
								if (text.length() == 0)
								{
									String appName = AppInfo.getName(this, appNameRes);
									text = getString(R.string.listening_to, appName);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
				// Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
				// the fetch from pendingTrackItem.
				case 6: // Show track info
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(position);
						if (ai != null)
						{
							if (ai.trackType.isLive())
							{
								this.pendingTrackItem = ai;
								showDialog(3);
							}
							else
							{
								this.pendingTrackItem = ai;
								showDialog(3);
							}
						}
					}
					break;
				// Builds a PLAY command for AudioService with this track, playlist id, manager
				// prefix and title, plus a playlist LOAD intent. Both are wrapped in
				// PendingIntents and handed to the cache service as the autoplay intent of a
				// download. Live or non-cacheable items do nothing.
				case 11: // Download and Play
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null)
						{
							boolean cacheable = item1.isCacheable() && !item1.trackType.isLive();
							if (cacheable)
							{
								int requestCode = IdGenerator.next();

								Playlist cP = playlist;
								String cTitle = item1.title;

								Intent intent = new Intent("net.mivorio.dev413647.app938445.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", position);
								intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);

								if (cP != null)
									intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_ID", cP.id);
								intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX", Audio500670_PlaylistManager.getPrefix());

								if (cTitle != null && !cTitle.isEmpty())
									intent.putExtra("net.mivorio.dev413647.app938445.extra.TITLE", cTitle);

								String filename = "Audio500670_playlist.json";
								Intent pmLoadIntent = Audio500670_PlaylistManager.createLoadIntent(this, filename);
								// PendingIntent.getService with flags 0 returns an existing
								// PendingIntent when the request code and an equal intent match,
								// so the codes from IdGenerator.next() decide whether a new one is
								// made.
								PendingIntent pmLoadPending = PendingIntent.getService(this, IdGenerator.next(), pmLoadIntent, 0);
								intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT", pmLoadPending);
								PendingIntent pending = PendingIntent.getService(this, requestCode, intent, 0);
								if (pending != null)
								{
									// Uses the bound cache service directly when connected;
									// otherwise it starts that service with a DOWNLOAD intent
									// carrying the same URI and autoplay intent.
									if (cacheService != null)
									{
										cacheService.startDownload(item1.uri, false, true, pending);
									}
									else
									{
										Intent cacheIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item1.uri);
										cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
										cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", pending);
										startService(cacheIntent);
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									// Without a PendingIntent, the error toast ends the handling
									// and the analytics calls are skipped.
									return true;
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				// Plain download with no autoplay, behind the same cacheable and non-live check.
				case 12: // Download
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null)
						{
							boolean cacheable = item1.isCacheable() && !item1.trackType.isLive();
							if (cacheable)
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(item1.uri);
								}
								else
								{
									Intent cacheIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item1.uri);
									cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: // Cancel download
					if (playlist != null && cacheService != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null)
						{
							cacheService.cancelDownload(item1.uri);
						}
					}
					break;
				case 14: // Stream and Play
				case 15: // Play
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only on the row the service is currently playing from this
				// playlist. Auto start is turned off before the command is sent.
				case 16: // Pause
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(svc);
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(svc);
					}
					break;
				// Resetting the active track seeks the service to 0 and zeroes its cached
				// progress. Any other track only has its cached progress zeroed, which needs the
				// cache service. Rows are redrawn only when something was reset.
				case 18: // Reset
					if (audioService != null && playlist != null)
					{
						boolean activeRemote = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean reset = false;
						if (activeRemote)
						{
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(position), 0);
							reset = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
								reset = true;
							}
						}
						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound cache service, or with a DELETE intent
				// when it is not connected.
				case 19: // Delete
					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(item1.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item1.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Unknown groups go to the superclass, as do items whose id is -1.
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Managed dialogs: id 2 is the track info popup and id 3 the indeterminate progress shown
	 * while info loads. removeDialog discards a created instance, so the next showDialog builds it
	 * anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dlg;
		ProgressDialog progressDlg;

		switch (id)
		{
			case 2: // Track info popup
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll offset.
				trackInfoLayout = LayoutInflater.from(Audio500670.this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this)
					.setView(trackInfoLayout)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing by button or by cancel clears showingTrackInfo, so the popup
							// is not restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				return dlg;
			case 3: // Track info progress
				progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress stops the fetch and forgets the item, so
						// onSaveInstanceState no longer saves it.
						if (currentInfoTask != null)
						{
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDlg;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2: // Track info popup
				// Each section is shown only when its text is non-empty; otherwise its heading,
				// separator line and text are all hidden. An empty or null title falls back to the
				// track_has_no_title string.
				if (showingTrackInfo && trackInfoLayout != null)
				{
					TextView textView = (TextView) trackInfoLayout.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(R.string.track_has_no_title);
					}
					View headingView = trackInfoLayout.findViewById(R.id.artist_heading);
					View lineView = trackInfoLayout.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoLayout.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoLayout.findViewById(R.id.album_heading);
					lineView = trackInfoLayout.findViewById(R.id.album_line);
					textView = (TextView) trackInfoLayout.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoLayout.findViewById(R.id.year_heading);
					lineView = trackInfoLayout.findViewById(R.id.year_line);
					textView = (TextView) trackInfoLayout.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoLayout.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoLayout.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoLayout.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoLayout.findViewById(R.id.description_heading);
					lineView = trackInfoLayout.findViewById(R.id.description_line);
					textView = (TextView) trackInfoLayout.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoLayout.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text is laid out;
								// ScrollView clamps scrollTo to the current content height.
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
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // Track info progress
				// Starts the fetch for the pending item. The progress dialog stays until
				// showTrackInfo removes it, or until a failure or a missing item posts
				// removeDialog(3).
				final AudioItem ai = pendingTrackItem;
				if (ai != null)
				{
					if (ai.trackType.isLive())
					{
						// Live streams are fetched only when the URL differs from
						// lastBadHtml. The same URL shows empty info without a network call.
						if (isNewHtml(ai.uri))
						{
							pendingTrackItem = ai;
							ItemDialog dlg = new ItemDialog(new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(TrackInfo trackInfo)
								{
									if (trackInfo == null)
										lastBadHtml = ai.uri;
									showTrackInfo(ai, trackInfo);
								}
							});
							this.currentInfoTask = dlg;
							dlg.execute(ai.uri);
						}
						else
						{
							showTrackInfo(ai, TrackInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = ai;
						// For stored tracks the listener ignores the loaded title, artist, album
						// and year and passes TrackInfo.empty(), so the popup lists only the
						// playlist title and description.
						TrackInfoTask.MetadataListener callback = new TrackInfoTask.MetadataListener()
						{
							@Override
							public void onMetadataLoaded(String title, String artist, String album, String year)
							{
								showTrackInfo(ai, TrackInfo.empty());
							}
						};

						if (ai.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(callback);
							currentInfoTask = task;
							try
							{
								// Assets sit under the playlist folder when one is set; for
								// example, folder music and uri a.mp3 open music/a.mp3.
								String fn = ai.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									fn = folder + '/' + fn;
								}
								AssetFileDescriptor afd = getAssets().openFd(fn);
								task.execute(afd);
							}
							catch (IOException ex)
							{
								// A missing asset clears the fetch state and removes the progress
								// dialog. The removal is posted so it runs after onPrepareDialog
								// returns.
								ex.printStackTrace();
								currentInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							MetadataLoader task = new MetadataLoader(callback);
							currentInfoTask = task;
							task.execute(ai.uri);
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed once this call returns.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Gives the service this playlist and plays its current index, or index 0 when
				// there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
					intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on this playlist, the skip goes to the service. Otherwise
				// only the local current index moves and the rows are redrawn, without playback.
				if (isServiceOnThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isServiceOnThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any other stored mode turns shuffle off.
				ShuffleMode nextMode;
				ShuffleMode mode = getShuffleModePref();
				String msg = null;
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					nextMode = ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					nextMode = ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(nextMode, msg);
			}
			else if (id == R.id.indicator_repeat)
			{
				String msg = null;
				RepeatMode nextMode;
				RepeatMode mode = getRepeatModePref();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming the new
				// mode.
				switch (mode)
				{
					case OFF:
						msg = getString(R.string.repeating_current_song);
						nextMode = RepeatMode.ONE_TRACK;
						break;
					case ONE_TRACK:
						msg = getString(R.string.repeating_all_songs);
						nextMode = RepeatMode.ALL_TRACKS;
						break;
					case ALL_TRACKS:
						msg = getString(R.string.repeat_is_off);
						nextMode = RepeatMode.OFF;
						break;
					default:
						return;
				}
				setRepeatMode(nextMode, msg);
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder exposes the service through serviceRef; once it is stored,
			// refreshPlaybackUi can show the service's state.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null)
			{
				// Playback paused on this playlist makes the current time blink at once.
				if (isServiceOnThisPlaylist())
				{
					if (audioService.getState() == PlayerState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
			// Synchronize the service playlist with this one.
			if (playlist != null && audioService != null)
			{
				// An empty or missing service playlist receives this one without starting
				// playback. When both describe the same list, the activity adopts the service's
				// instance so the current index and player state agree, and the adapter shows it
				// without new views. A different non-empty list is left alone.
				Playlist existing = audioService.getPlaylist();
				if (existing == null || existing.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(existing))
				{
					// Load service playlist.
					playlist = existing;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					// Update adapter source, no rebind of views
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(existing);
				}

				// autoPlayTrack comes from the launch intent and is consumed once. refreshList
				// consumes it as well, whichever first runs with both a playlist and a service.
				// Here it starts only when the service is stopped, or paused on another list.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn from the stored preferences whether or not a playlist exists.
			updateShuffleIndicator(getShuffleModePref());
			updateRepeatIndicator(getRepeatModePref());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Points the cache service at the shared cache file, then merges this screen's own
			// cache file into it through mergeAndDelete.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio500670_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheApi = null;
		}
	};

	private AudioCacheApi cacheApi;

	/**
	 * Stores the first fully visible row in this activity's private preferences as listIndex, for
	 * refreshList to scroll back to; it is 0 when no row is fully visible, as in an empty list. It
	 * also stores the playlist's player state name and current index. commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		SharedPreferences pf = getPreferences(Context.MODE_PRIVATE);
		if (pf != null)
		{
			SharedPreferences.Editor editor = pf.edit();
			if (editor != null)
			{
				// Save list scroll position
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					// Save playlist state
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist URI with the
	 * files on disk and with the service's playback state. It reads the activity's fields from the
	 * worker thread, needs activity set before execute, and returns a Boolean that tells
	 * onPostExecute whether to redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio500670 activity;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null)
			{
				// Both switches come from NetworkState. With caching off, no file counts as
				// present, so every tracked cached flag is cleared.
				boolean cacheEnabled = NetworkState.isCacheAvailable();
				boolean downloadEnabled = NetworkState.isAutoDownloadAllowed();
				if (activity.audioService != null)
				{
					// Playback statuses are only rewritten when the service holds this playlist.
					// Otherwise AudioItem.empty() stands in as the current item, so no item counts
					// as current.
					boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem curItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameTrack(curItem);
							// A cached flag without a readable file is cleared. A DOWNLOADED state
							// without the flag becomes cached when the file exists, or NONE when
							// it does not.
							if (activity.cacheService.isTracked(url))
							{
								CacheItem ci = activity.cacheService.getItem(url);
								if (ci.cached)
								{
									if (!(cacheEnabled && activity.cachedFileExists(ci.uri)))
									{
										activity.cacheService.setCached(url, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.cachedFileExists(ci.uri))
									{
										activity.cacheService.setCached(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = ci.state;
								// QUEUED items are downloaded when auto download is allowed and
								// the item is cacheable and not live. A PLAYING or STREAMING
								// status on an item the service is not playing becomes STOPPED.
								if (downloadEnabled && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.trackType.isLive())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
								{
									if (!serviceHasPlaylist || !isCurrentItem)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED; when
							// the service is neither playing nor paused, the status is left as it
							// is.
							if (serviceHasPlaylist && isCurrentItem)
							{
								// Update the current item.
								CacheItem.CacheState status;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										status = CacheItem.CacheState.STREAMING;
									else
										status = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									status = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(url, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the cached flag and the DOWNLOADED state are
					// reconciled; items that need no change are skipped with continue.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.isTracked(url))
							{
								CacheItem ci = activity.cacheService.getItem(url);
								if (ci.cached)
								{
									if (cacheEnabled && activity.cachedFileExists(ci.uri))
									{
										continue;
									}
									activity.cacheService.setCached(url, false);
								}
								else
								{
									if (ci.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && activity.cachedFileExists(ci.uri))
									{
										activity.cacheService.setCached(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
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
		protected void onPostExecute(Object o)
		{
			// Skips the redraw after cancellation, when nothing changed, or when the list view is
			// gone. The result is unboxed from the Boolean that doInBackground returned.
			boolean valid = !this.isCancelled();
			if (valid && (Boolean) o)
			{
				if (activity.recyclerView == null)
					valid = false;
				if (valid)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * False without a bound cache service or with a null or empty path; otherwise checks the file
	 * at the cache service's path for that URI.
	 */
	private boolean cachedFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Publishes the playlist through the manager's static setter before sending SAVE. The filename
	 * is the same one that LOAD and EXPAND use.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.action.SAVE", null, this, Audio500670_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500670_playlist.json");
		Audio500670_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist file with maxAgeMillis as its age limit.
	 * PlaylistManagerReceiver handles LOADED by installing the list and NOT_LOADED by expanding.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.action.LOAD", null, this, Audio500670_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500670_playlist.json");
		intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Publishes a playlist built from the expander without calling expand, carrying this screen's
	 * id, source, modes and owner. It then asks the manager to expand from the four resource
	 * arrays and save afterwards. The refresh progress shows until an EXPANDED or ERROR_EXPANDING
	 * broadcast, or onStop, hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio500670_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistId = "Audio500670/playlist_938445_413647_500670";
		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleModePref();
		playlistExpander.repeatMode = getRepeatModePref();
		playlistExpander.ownerClass = getClass().getName();
		Audio500670_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500670_track_files);
		intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500670_track_titles);
		intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500670_track_descriptions);
		intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500670_track_types);
		intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500670_playlist.json");
		intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshItem();
	}

	/**
	 * True only when a service is bound and its playlist is the same list as this one according to
	 * isSameAs. Most playback controls and service broadcasts are gated on it.
	 */
	private boolean isServiceOnThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Creates the adapter once, with this activity as context, click listener and menu listener;
	 * later calls only swap its playlist. It then scrolls to the saved listIndex. autoPlayTrack,
	 * or track 0 when autoPlayPending, plays when the service reports isActive or is paused on a
	 * different list; either way the request is consumed.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio500670));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences pf = getPreferences(Context.MODE_PRIVATE);
		if (pf != null)
		{
			int index = pf.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isActive())
				{
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused() && !sameList)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isActive())
				{
					playTrack(0);
				}
				else if (audioService.isPaused() && !sameList)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Before that, progressWhenReady
	 * records the request for onCreateOptionsMenu; it is false whenever the item was found.
	 */
	private void showRefreshItem()
	{
		boolean start = false;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
		{
			start = true;
		}
		progressWhenReady = start;
	}

	/**
	 * Collapses the refresh action view and drops any recorded request.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * SHUFFLE tints the button with primaryColor. SEQUENTIAL, like any other value, resets the
	 * icon and uses secondaryColor.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. For ALL_TRACKS, the theme colorPrimary filter is
	 * replaced right after by primaryColor with SRC_IN, so both active modes end up in
	 * primaryColor and OFF in secondaryColor.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView ib = (ImageView) findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					ib.setColorFilter(color);
					color = primaryColor;
					break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleModePref());
		updateRepeatIndicator(getRepeatModePref());
	}

	/**
	 * Clears the fetch state at once. Then, on the main thread, it removes the progress dialog,
	 * fills the info fields, resets the scroll to the top and shows the info popup.
	 */
	@SuppressWarnings("deprecation")
	private void showTrackInfo(final AudioItem ai, final TrackInfo trackInfo)
	{
		this.currentInfoTask = null;
		this.pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(ai, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(ai.uri);
				}
			});
		}
	}

	/**
	 * A TrackInfo identical to TrackInfo.empty() gives no listener section. With a description,
	 * the title becomes title, two line separators, then the description, e.g. "Song\n\nLive"
	 * where the separator is "\n". Artist, album and year are always blanked, which hides their
	 * rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo trackInfo)
	{
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
				: item.title;
			// Five lines: the server status (online when serverStatus is non-zero), current and
			// unique listeners, peak, maximum and bitrate, each from a formatted string resource.
			shoutcast = new StringBuilder()
				.append(getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL never counts as new.
	 */
	private boolean isNewHtml(String url)
	{
		boolean isNewUrl = (url != null && !url.equals(lastBadHtml));

		return isNewUrl;
	}

	/**
	 * Moves the playlist's current index, then plays only when the adapter has an item at that
	 * index and a service is present. The service gets this playlist with auto start off, followed
	 * by a PLAY command with the index. If serviceBound is false, the same intent binds the
	 * service; otherwise the controls are redrawn.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		int position = index;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = adapter != null ? adapter.getItem(position) : null;
		if (ai != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropped so the title view is looked up again on the next update.
			trackTitleView = null;
			if (!serviceBound)
			{
				// Need to bind the service
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * type is 1 for ringtone, 2 for notification and 4 for alarm. It needs mounted external
	 * storage, a playlist and a valid index; live streams are refused, and a ringtone also needs a
	 * phone. SetRingtoneService receives the item, its folder and the type, and
	 * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.trackType.isLive())
					{
						int resId = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(resId, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = null;
						if (isPhoneAvailable() || type != 1)
						{
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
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
			int resId = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(resId, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Without a TelephonyManager the device is treated as having a phone; otherwise
	 * PHONE_TYPE_NONE means no phone.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps sound types 1, 2 and 4 to their names and throws for any other value; every caller in
	 * this class passes one of those three.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Stores the pending choice, then asks the user to open the system write-settings screen for
	 * this package. The result returns to onActivityResult with request code 50, and declining or
	 * cancelling clears the pending choice.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev413647.app938445"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Before API 23, writing settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;

	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * Second step for groups 1 to 3. The storage permission request uses the group as its request
	 * code so onRequestPermissionsResult can map it back, and a rationale dialog asks first when
	 * the system calls for one. With the permission already granted, the sound is set at once and
	 * the pending choice cleared.
	 */
	private void handleStoragePermission(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio500670.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(Audio500670.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			// Permission request codes 1, 2 and 3 map to ringtone, notification and alarm sound types.
			switch (type)
			{
				case 1:
					setAsSound(trackIndex, 1);
					break;
				case 2:
					setAsSound(trackIndex, 2);
					break;
				case 3:
					// Group 3 (alarm) is sound type 4 in setAsSound.
					setAsSound(trackIndex, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50: // Write Settings (SDK >= 23)
				// On return from the settings screen, the pending choice continues to the storage
				// step if writing is now allowed; otherwise it is dropped. Every result is also
				// passed to the superclass.
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						handleStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the groups from handleStoragePermission, mapped to sound types
		// 1, 2 and 4 for the pending track. A denied or empty result does nothing, and the pending
		// choice is cleared for every code.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTrack, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTrack, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermissionTrack, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Builds a share text: the title with whichever of artist, album and year exist in
	 * parentheses, then the URI for remote items, or the URI alone when there is no title. For
	 * example, title Song, artist Ann, no album and year 1999 give "Song (Ann, 1999)". A non-empty
	 * result is wrapped in the listening_to string; otherwise the result is an empty string.
	 */
	private String buildNowPlayingText(AudioItem ai)
	{
		String text = "";
		if (ai != null)
		{
			String title = ai.title;
			if (title != null && title.length() > 0)
			{
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							title += album;
							if (hasYear)
								title += ", " + year;
						}
						else
						{
							if (hasYear)
								title += year;
						}
					}
					title += ")";
				}
				text = title;
				if (ai.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += ai.uri;
				}
			}
			else
			{
				title = ai.uri;
				if (title != null && title.length() > 0)
				{
					text = ai.uri;
				}
			}
		}
		if (text.length() > 0)
		{
			text = getString(R.string.listening_to, text);
		}
		return text;
	}

	/**
	 * Hands a newly loaded playlist to the service; with no service playlist, it is simply set. If
	 * the service's playlist is neither equal to this screen's playlist nor the same list as the
	 * loaded one, nothing changes. Otherwise the loaded copy takes the service's current index,
	 * then the service's player state, before it replaces the service's playlist.
	 */
	private void syncServicePlaylist(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				if (!current.isEqualTo(playlist))
				{
					if (!current.isSameAs(loaded))
						return;
					int index = current.getCurrentIndex();
					// The service's index is used only when its item matches what the service is
					// actually playing. An index of -1, or a slot holding another track, forces a
					// search of the loaded list, first by item and then by URI.
					if (index == -1 || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = loaded.indexOf(item);
							if (index == -1)
								index = loaded.indexOf(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An invalid index, including -1, leaves the loaded list's own current index.
					if (loaded.isValidIndex(index))
						loaded.setCurrentIndex(index);
				}
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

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
	 * Handles manager answers. LOADED and EXPANDED install the new playlist with the stored modes,
	 * sync it to the service and redraw; NOT_LOADED starts an expansion; ERROR with
	 * ERROR_EXPANDING hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean updateService = true;
			if ("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced, so it compares the service with the old
				// list. No service, or a service on another list, means the service is not updated
				// below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				RepeatMode repeatMode = getRepeatModePref();
				ShuffleMode shuffleMode = getShuffleModePref();
				Playlist loaded = Audio500670_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					// Stored preferences override the modes carried by the loaded playlist.
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded playlist, now carrying the preference modes, is sent back to the
					// manager to be saved.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// Resumes blinking when the service is paused on the newly installed list.
					if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == PlayerState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}
			else if ("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				RepeatMode repeatMode = getRepeatModePref();
				ShuffleMode shuffleMode = getShuffleModePref();
				Playlist loaded = Audio500670_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The expansion is over, so the refresh progress stops even when no playlist came
				// back.
				hideRefreshItem();
			}
			else if ("net.mivorio.dev413647.app938445.Audio500670.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status name that PlaylistStatus does not define.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reflects AudioService broadcasts in the controls and ignores all of them while the service
	 * is on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isServiceOnThisPlaylist())
				return;
			if ("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.STATE");
				intent.getIntExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a name that PlayerState does not define, and for a
				// missing extra (null).
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state)
				{
					// Playing runs the full refresh, which restarts the one-second progress
					// updates, and stops the blinking.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						if (titleBlinker != null)
							titleBlinker.start();
						break;
					// Stopped resets the seek bar and time, and blanks the title unless it already
					// reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
				}
				// Rows are redrawn after every state change, including states not listed above.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action))
			{
				// Ignored while seekBar is null, for example after onStop has cleared it.
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("net.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped, a new text blanks
				// the title unless the title currently reads no_track.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlayerState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("net.mivorio.dev413647.app938445.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Leaves the time visible after stopping, since the blinker may have hidden it; without the
	 * time view, nothing is stopped.
	 */
	private void stopBlinking()
	{
		if (titleBlinker != null)
		{
			if (currentTimeView != null)
			{
				titleBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText mirrors the title so it can be saved and compared with no_track.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void updatePlayButtons(boolean playing)
	{
		// The pause button shows only while this playlist is playing; otherwise the play button
		// shows.
		boolean isPlaying = playing && isServiceOnThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the stored name, SEQUENTIAL by default; valueOf throws for a stored name that
	 * ShuffleMode does not define. The playlist, service and SEQUENTIAL fallbacks apply only when
	 * getPrefs returns null.
	 */
	private ShuffleMode getShuffleModePref()
	{
		ShuffleMode mode = null;
		SharedPreferences pf = getPrefs();
		if (pf != null)
		{
			mode = ShuffleMode.valueOf(pf.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same pattern for repeat, with OFF as the default.
	 */
	private RepeatMode getRepeatModePref()
	{
		RepeatMode mode = null;
		SharedPreferences pf = getPrefs();
		if (pf != null)
		{
			mode = RepeatMode.valueOf(pf.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to the local and the service playlist, reshuffling each on SHUFFLE. The
	 * service list is not shuffled again when isIdenticalTo matches it with the just-shuffled
	 * local one. The indicator, the stored preference and an optional toast follow.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !p.isIdenticalTo(playlist))
					p.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences pf = getPrefs();
		if (pf != null)
		{
			SharedPreferences.Editor editor = pf.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Repeat goes to the service through setRepeatMode and to the local playlist by field, then to
	 * the indicator and the preferences.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg)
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
		SharedPreferences pf = getPrefs();
		if (pf != null)
		{
			SharedPreferences.Editor editor = pf.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
	 * activity's own getPreferences file, which holds scroll and playlist state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev413647.app938445.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Looks the seek bar up again on each call. With the service on this playlist it mirrors the
	 * track's duration, position, times, title and buttons; otherwise it resets everything to the
	 * idle no_track state.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServiceOnThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's text replaces the title only when no title view is cached yet,
					// no text is shown, or it reads no_track, so a restored or error text
					// survives.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int pos = audioService.getPosition();

					// -1 means no position is known, which is shown as 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();

					if (dur != -1)
						setTotalTime(TimeFormatter.format(dur));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying())
					{
						// Starts the one-second progress updates while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist;
						// programmatic setProgress calls arrive with fromUser false.
						if (fromUser && audioService != null)
						{
							if (isServiceOnThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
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
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Polls the service once a second while it plays and stops rescheduling itself once it no
	 * longer does. A position of -1 shows as 0:00 and is passed to setProgress, which clamps it to
	 * 0.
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
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reuses one Toast, so a quick series of mode changes replaces the text instead of queueing
	 * new toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 takes the toolbar theme's primary text color, and keeps the current
	 * primaryColor when no toolbar theme is set; any other value becomes primaryColor.
	 * secondaryColor is derived from the theme and primaryColor, and both are applied to the
	 * control views.
	 */
	private void applyTheme(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarTheme), primaryColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryColor);
	}
}
