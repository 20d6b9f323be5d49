/*
 * Shows a list of audio tracks and works as the on-screen remote for a bound AudioService, which
 * it drives through binder calls and explicit intents. Player broadcasts over
 * LocalBroadcastManager keep the seek bar, times, title and play/pause buttons in step. The
 * playlist is either built at once from resource arrays or obtained from
 * Audio500671_PlaylistManager, which loads, expands and saves it as JSON and answers through
 * broadcasts that PlaylistManagerReceiver handles. onStart binds the player service and registers
 * the three receivers, and onStop saves, cancels the cache task, unbinds and unregisters them.
 * Shuffle and repeat choices persist in a private SharedPreferences file and are applied to both
 * the local playlist and the service's playlist. Context menu groups start track-info lookups,
 * sharing, cache and playback actions, and ringtone setting, which first passes write-settings and
 * storage permission steps.
 */
package net.mivorio.dev413647.app938445;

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
import android.graphics.Color;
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

/**
 * The activity answers clicks on the transport buttons and the adapter's track click and track
 * menu callbacks. refreshPlaylistView passes this same activity three times when it builds the
 * PlaylistAdapter.
 */
public class Audio500671 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    /**
     * Assigned in onCreate, before onStart registers any receiver. The receivers, click handlers
     * and refresh helpers read its adapter to redraw rows.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;


    /**
     * Holds -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Set only when audioConnection connects and cleared in onDestroy. It stays null until the
     * bind completes, so callers check it, or call isPlayingPlaylist, before use.
     */
    private AudioService audioService;

    /**
     * Local broadcasts stay inside the app process. onStart registers the receivers below with it,
     * and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;


    /**
     * Each receiver field is null while unregistered. onStart creates and registers one only when
     * its field is null, and onStop unregisters it and nulls the field, so none is registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Takes the swatch color in onToolbarSwatchReady when that swatch is not WHITE, and becomes
     * the controls background.
     */
    private int toolbarColor;

    /**
     * Only one of play and pause is visible at a time, switched in updatePlayPauseButtons. Both
     * are looked up lazily when still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * The text views are looked up on first use by the set*Text helpers. onStop clears titleView
     * and seekBar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * refreshPlayerUi attaches a new instance each time the service is playing this activity's
     * playlist. Progress is in the unit of the service's getPosition, because the bar's max is set
     * from getDuration.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek. Programmatic setProgress calls from progressUpdater and
            // from the position broadcasts arrive with fromUser false, so they never feed back
            // into the service.
            if (fromUser) {
                if (audioService != null) {
                    // The service seeks only when it is on this activity's playlist. Otherwise
                    // only the current-time label follows the thumb.
                    if (isPlayingPlaylist())
                        audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        }

        /**
         * Seeking happens on every progress change, so the touch start and stop events need no
         * handling.
         */
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    /**
     * onStop cancels the running sync and drops the reference.
     */
    private CacheSyncTask cacheTask;

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it at once. Through it
         * the task reads the activity's playlist, audio service and cache service.
         */
        Audio500671 activity;

        /**
         * Runs off the main thread and returns the changed flag boxed as Object. onPostExecute
         * casts it back to Boolean.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true as soon as any cache flag or item status is written during the pass, so
            // the list is redrawn only when something moved.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and network state are sampled once per run. A change during the loop is
                // picked up only by the next run.
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean mobileConnected = NetworkState.isMobileConnected();
                // With the player service bound, the pass also starts queued downloads and
                // reconciles playing states. Without it, the else branch checks only the cached
                // and downloaded flags.
                if (activity.audioService != null) {
                    // isPlaying here means the service holds this playlist, not that audio is
                    // running. When it holds another list, currentItem is the placeholder from
                    // AudioItem.empty().
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled. Writes already made to the
                    // cache service stay in place.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem feedItem = activity.playlist.getItem(i);
                        if (feedItem != null) {
                            String fileUrl = feedItem.uri;
                            boolean isCurrentItem = feedItem.isSameTrack(currentItem);
                            // URLs the cache service does not track skip the cache fixups, but the
                            // current item can still receive a play state below.
                            if (activity.audioCacheService.isTracked(fileUrl)) {
                                CacheItem dli = activity.audioCacheService.getItem(fileUrl);
                                // Items marked cached lose the flag unless the cache storage
                                // is available and the cached file exists. Without that storage
                                // every such flag is cleared on this pass.
                                if (dli.cached) {
                                    boolean validFile = cacheAvailable && activity.cacheFileExists(dli.uri);
                                    if (!validFile) {
                                        activity.audioCacheService.setCached(fileUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (dli.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download with no offline flag gets the flag when
                                    // the cache storage is available and the file exists. Otherwise
                                    // its state drops back to NONE. Either way the row has changed.
                                    boolean validFile = cacheAvailable && activity.cacheFileExists(dli.uri);
                                    if (validFile) {
                                        activity.audioCacheService.setCached(fileUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = dli.state;
                                // A queued item starts downloading only when isMobileConnected
                                // reported true for this run, and only for a cacheable track that
                                // is not live.
                                if (mobileConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (feedItem.isCacheable() && ! feedItem.trackType.isLive())
                                        activity.audioCacheService.downloadFile(feedItem.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlaying || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while audio
                            // runs, or PAUSED. A preparing or stopped service leaves its status as
                            // it was. While audio runs, every pass reports a change.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Same cached-flag and downloaded-state checks as the bound branch, without
                    // queued downloads or play states, because there is no player to consult.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem feedItem = activity.playlist.getItem(i);
                        if (feedItem != null) {
                            String fileUrl = feedItem.uri;
                            if (activity.audioCacheService.isTracked(fileUrl)) {
                                CacheItem dli = activity.audioCacheService.getItem(fileUrl);
                                if (dli.cached) {
                                    boolean validFile = cacheAvailable && activity.cacheFileExists(dli.uri);
                                    if (!validFile) {
                                        activity.audioCacheService.setCached(fileUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (dli.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = cacheAvailable && activity.cacheFileExists(dli.uri);
                                    if (validFile) {
                                        activity.audioCacheService.setCached(fileUrl, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * A cancelled run skips onPostExecute, so nothing is redrawn and the result is dropped.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Checked again on the main thread, because a cancel may land after doInBackground has
            // already finished.
            if (!isCancelled()) {
                // The whole list is redrawn, since any number of rows may have changed during the
                // pass.
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The runnable applies this value and then flips it, so successive ticks alternate: the first
     * run sets INVISIBLE, the next VISIBLE, and so on.
     */
    private boolean titleBlinkVisible = false;

    /**
     * The runnable toggles the current-time view. startBlink starts it while paused, and
     * showTitleBlink stops it for every other state.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Stops blinking and forces the time label visible, so a blink that was cut off mid-cycle
     * never leaves the label hidden.
     */
    private void showTitleBlink() {
        if (blinkRunner != null) {
            if (currentTimeView != null) {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // The current time blinks while playback is paused
    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run there. The track-info
     * callbacks use it to move dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second and reposts itself on the seek bar only while the
     * service reports playing. After a pause the chain stops, and refreshPlayerUi restarts it on
     * the next Playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the label falls back to
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
     * expanded list, or by the service's own instance when onServiceConnected finds the service on
     * the same list.
     */
    private Playlist playlist;

    /**
     * Track index taken from the launching intent, or -1 for none. onServiceConnected or
     * refreshPlaylistView consumes it, whichever first sees both the playlist and the service, and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, the next service connection or playlist refresh plays track 0 and clears the
     * flag. onCreate starts it as false.
     */
    private boolean refreshPending;

    /**
     * True when the track arrays need expanding through the playlist manager. Only then does the
     * activity load and save the JSON playlist and keep the refresh menu item. It survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * These flags gate the context menu entries and the share action. onCreateTrackMenu and
     * onContextItemSelected both check them, so a disabled action can be neither shown nor run.
     */
    private boolean shareEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
     * bound, are ignored.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        String eventType = sendAnalyticsEvent();
        String eventTitle = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                // A null item still gets a generic header and the action entries, but no info
                // entry, since there is nothing to look up.
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(GROUP_ITEM_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }


                // The ringtone entry appears only when isPhoneCapable reports a telephony radio.
                // Notification and alarm sounds need none.
                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GROUP_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUP_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lower-cases the type, so "Audio" becomes "audio_event".
     */
    private static String sendAnalyticsEvent() {
        String type = "Audio";
        String event = type.toLowerCase() + "_event";
        return event;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio500671_activity_title);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio500671_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Passes a maximum age of 86400000 ms, which is 24 hours, for the saved playlist
                // file.
                loadPlaylistWithAge(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means the app name resource is not resolved yet. onCreate then replaces it with the app's
     * label resource.
     */
    int appNameRes = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio500671_activity_title);

        // The music_controls layout replaces the stub. Because the inflated id is NO_ID, the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their listeners.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null)
            buttonPrev.setOnClickListener(this);
        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null)
            buttonNext.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Initialize recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that item changes do not alter the RecyclerView's own size, which lets it skip
        // a full layout pass on adapter updates.
        recyclerView.setHasFixedSize(true);

        // LinearLayoutManager is used here, this will layout the elements in a similar fashion
        // to the way ListView would layout elements. The RecyclerView.LayoutManager defines how
        // elements are laid out.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once. It names the app in the fallback share text when no track can be
        // described.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getResId(this);
        }

        boolean hadTrackInfo;
        // A non-null trackInfoItem means a track-info lookup was still running at save time. It
        // counts as hadTrackInfo, so the playlist load below uses a max age of 0.
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = hadTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoItem != null )
                hadTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Shows the restored title at once, before the service connects and refreshPlayerUi
            // can set it.
            if (statusText != null)
                setTrackTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            hadTrackInfo = false;
        }

        Intent intent = getIntent();
        if( intent != null ) {
            // The default of -1 means no track is to start automatically.
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }


        refreshPending = false;

        // When the manager is already loading or expanding, for example across a rotation, no new
        // request starts. Its broadcast delivers the playlist later.
        if (!Audio500671_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio500671_track_types, R.array.Audio500671_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // On a fresh launch neither track-info flag is set, so the saved JSON is accepted
                // up to 86400000 ms old. While a track-info dialog is showing or was being
                // fetched, the max age is 0.
                loadPlaylistWithAge(!showingTrackInfo && !hadTrackInfo ? 86400000L : 0L);
            }
            else {
                // A list that needs no expanding is built at once from the four resource arrays
                // with the stored modes, without the manager or the refresh menu.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses this same playlist id.
                builder.playlistId = "Audio500671/playlist_938445_413647_500671";
                Playlist.PlaylistExpander resourceBuilder = builder.expand(this, R.array.Audio500671_track_files, R.array.Audio500671_track_titles, R.array.Audio500671_track_descriptions, R.array.Audio500671_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();


                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are worked out again. On
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio500671_track_types, R.array.Audio500671_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While expanding, the refresh menu item shows progress, or remembers to show it once
            // the menu exists.
            if (Audio500671_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);


        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE tells applyThemeColors to take the toolbar theme's primary text color rather than
        // use WHITE itself.
        applyThemeColors(Color.WHITE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while non-null, because onCreate reads its presence as an unfinished lookup.
        if (trackInfoItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog shows.
        // Otherwise the last known value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        final String[] classNames;
        classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, ParentChecker.STYLE_MATERIAL);
    }

    /**
     * A named file shared by the shuffle and repeat getters and setters. It is separate from
     * getPreferences, which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev413647.app938445.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Writes the first fully visible row, the player state and the current track index, using
     * commit, so the write is finished when it returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. setRepeatMode writes mode.name(), so the value
     * round-trips, and valueOf throws on any name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatText);
        }
        // Reached only when no preferences object was obtained. The mode then comes from the
        // playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Works like getRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default. valueOf throws on a
     * stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistModeText);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the local playlist, then the service's playlist, then the indicator,
     * then preferences, and finally shows the toast if there is one.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When isIdenticalTo matches the local playlist, which was just shuffled above, no
            // second shuffle is done. Any other service list is shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !servicePlaylist.isIdenticalTo(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // A null or empty message shows no toast, which is how the menu paths set the mode
        // silently.
        if (!(toastMessage == null || toastMessage.length() == 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The service takes the mode through its setter, the local playlist through its field, and the
     * mode is then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (!(toastMessage == null || toastMessage.length() == 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both indicators are driven from the stored preferences, so they show the user's last choice
     * even before a playlist arrives.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Registers a playlist shell with the manager, then asks the manager service to expand it from
     * the four resource arrays and save it afterwards. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, and meanwhile the refresh item shows progress.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio500671_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio500671/playlist_938445_413647_500671";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // The builder never calls expand here. It carries only the id, source, modes and owner
        // class.
        Audio500671_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500671_track_files);
        playlistIntent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500671_track_titles);
        playlistIntent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500671_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500671_track_types);

        playlistIntent.putExtra(EXTRA_FILENAME, "Audio500671_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        updateRefreshMenu();
    }

    /**
     * Asks the manager to read the saved JSON if it is not older than the given age.
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answers, and the second triggers expandPlaylist.
     */
    private void loadPlaylistWithAge(final long milliseconds) {
        Intent playlistIntent = new Intent("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.action.LOAD", null, this, Audio500671_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_FILENAME, "Audio500671_playlist.json");
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, milliseconds);
        startService(playlistIntent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistWasPlaying has to be worked out before the field is replaced, because
                // isSameAs compares against the old playlist. It is true when the service has no
                // playlist at all or is on the one being replaced, and only then is the service
                // switched to the new list.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap, so the stored choice
                // overrides any modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio500671_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // Hands the loaded list, with the current modes, back to the manager to save.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }


                    // Brings the controls in line with the new list, and starts the blinking time
                    // if the service is paused on it.
                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources. The result comes back
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but with no save here, because expandPlaylist already asked
                // the manager to save after expanding. The refresh progress is hidden even when no
                // playlist came back.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio500671_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if (!"net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name, and valueOf throws on any other
                // text. Only ERROR_EXPANDING changes the UI, by hiding the refresh progress.
                String statusText = intent.getStringExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(statusText);
                    switch (pStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                        break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // When the service's list equals the old local playlist, the index mapping is
                // skipped and only the player state and list are handed over.
                if (!audioPlaylist.isEqualTo((Object) playlist)) {
                    // The service holds some other playlist, so it is left alone and the method
                    // returns before setPlaylist.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the service's current item.
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by uri. For example, a current track at index 4 that sits at index
                    // 2 in the new list gives index 2.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that isValidIndex rejects (such as -1 when nothing was found) leaves
                    // the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's player state, such as Playing or Paused, onto the list that
                // is about to replace its own.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service is bound and the new list is non-null, except for the
            // early return above for an unrelated playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one. It then
     * scrolls to the saved row and, with the service bound, acts on a pending auto-play or refresh
     * request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio500671);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            // listIndex is written by savePlaybackState on each pause, so the list reopens at the
            // last first visible row.
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // Here an auto-play track starts only when the service is preparing, or paused on a
            // different playlist, and the request is consumed either way. onServiceConnected, by
            // contrast, also starts it on a stopped service.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (refreshPending) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !playingThis)) {
                        playTrackAt(0);
                    }
                }
                else {
                    // Nothing is pending, so refreshPending is left as it is.
                    return;
                }
            }

            refreshPending = false;
        }
    }

    /**
     * Publishes the current playlist as the manager's static current list before starting SAVE,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.action.SAVE", null, this, Audio500671_PlaylistManager.class);

        playlistIntent.putExtra(EXTRA_FILENAME, "Audio500671_playlist.json");

        Audio500671_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Builds "Title (Artist, Album, Year)", leaving out parts that are missing or empty, and
     * appends a space and the uri for remote items. For example, title "Song" with only album "LP"
     * and year "1999" gives "Song (LP, 1999)".
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean validArtist = itemArtist != null && itemArtist.length() > 0;
                boolean validAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean validYear = itemYear != null && itemYear.length() > 0;
                if ( validArtist || validAlbum || validYear) {
                    title += " (";
                    if (validArtist) {
                        title += itemArtist;
                        if (validAlbum) {
                            title += ", " + itemAlbum;
                        }
                        if (validYear) {
                            title += ", " + itemYear;
                        }
                    }
                    else if (validAlbum) {
                        title += itemAlbum;
                        if (validYear) {
                            title += ", " + itemYear;
                        }
                    }
                    else if (validYear) {
                        title += itemYear;
                    }

                    title += ")";
                }

                description = title;

                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        description += " ";

                    description += audioItem.uri;
                }
            }
            else {
                // An item without a title is described by its uri alone, whether or not it is
                // remote.
                String urlText = audioItem.uri;
                if (urlText != null && urlText.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // A description is wrapped in the listening_to string. An empty one stays empty, so the
        // callers fall back to the app name.
        String status = description.length() > 0 ? getString(R.string.listening_to, description) : description;

        return status;
    }

    /**
     * One Toast is reused so that repeated messages replace the text instead of queueing separate
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The last title text that was set. It is saved in instance state and compared with the
     * no_track string to decide whether the service's text may overwrite it.
     */
    private String statusText;

    private void setTrackTitleText(String text) {
        // The text is recorded even when the view cannot be found, so it can still be saved and
        // restored.
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * serviceBindRequested is set when bindService is called, and serviceBound once the connection
     * arrives. onStop unbinds when either is set, so a bind still waiting to connect is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder. If its reference yields null, audioService stays
            // null and the checks below skip the service work.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            }

            // There are three cases. An empty service gets this playlist without autostart. The
            // same list makes the activity adopt the service's instance and point the adapter at
            // it. A different, non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopts the instance the service returned, so later index and state reads in
                    // the activity come from that object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A request that arrived before the service was bound is carried out here and
                // consumed, so the refresh path does not play it again. It starts only when the
                // service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are drawn from stored preferences once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * audioCacheService is set only by cacheConnection. CacheSyncTask and cacheFileExists skip
     * their cache work while it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)(serviceBinder.serviceRef.get());
            cacheBound = true;

            // selectFile is called with the shared cache file before mergeAndDelete is given this
            // activity's own cache file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio500671_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheApi is dropped. audioCacheService keeps its reference.
            cacheApi = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service is on a different playlist, so playback started
     * from another screen does not change these controls.
     */
    public class AudioServiceReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
                // EXTRA_STATE must name an AudioService.PlayerState. A missing extra makes valueOf
                // throw NullPointerException, and unknown text throws IllegalArgumentException.
                String newState = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch(AudioService.PlayerState.valueOf(newState)) {
                    // A new track is loading, so the title comes from the service, pause is shown
                    // and the bar resets to 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlayerUi reads the duration and position and restarts the one-second
                    // polling.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // Resets the bar and the time. A track title is blanked, while the no_track
                    // message stays as it is.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    default:
                        break;
                }

                // Each state change redraws every row so the per-row play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar field is set. onStop clears it at
                // the same time as it unregisters this receiver.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(pos);

                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, any other text is
                // replaced by "" unless the title is unset or already no_track. For example,
                // stopped with statusText "Song" gives a blank title.
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                setTrackTitleText(text);
            }
            else if (!"net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A broadcast without a message leaves the
                // title unchanged.
                String status = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (status != null) {
                    setTrackTitleText(status);
                }
            }
        }
    }

    /**
     * SHUFFLE tints the icon with primaryColor and keeps its current drawable. SEQUENTIAL and any
     * other mode reset the drawable and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. Both repeating modes end tinted with primaryColor
     * by the final SRC_IN filter, while OFF and any other mode use secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows pause only when playing is requested and the service is on this playlist. Otherwise
     * play is shown, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility((playing)? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility((playing)? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the local index first. If the adapter has no item there or the service is not bound,
     * nothing else happens. Otherwise the service gets this playlist without autostart and a play
     * intent for that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // make sure right playlist is playing
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                // An explicit intent aimed at the service's runtime class, carrying the service's
                // own play action string.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(playIntent);

                // Cleared so the next title update looks the view up again.
                titleView = null;
                // If not yet bound, a bind is requested with the same intent, and refreshPlayerUi
                // runs from onServiceConnected. Otherwise the UI refreshes now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlayerUi();
            }
        }
    }

    /**
     * Group ids must differ from the other GROUP_* values (1 to 4) and from the numeric groups 11
     * to 19, because onContextItemSelected dispatches on the group id alone.
     */
    protected static final int GROUP_ITEM_INFO = 6;

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);

                    String eventType = sendAnalyticsEvent();
                    String eventTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, it moves to the previous track. Otherwise
                // only the local index moves and the rows redraw, with no playback. With no
                // playlist there is only a toast.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same rule as prev. A local advance is marked MANUAL for the playlist's advance
                // logic.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Two-way toggle: SEQUENTIAL turns into SHUFFLE, and any other mode turns into
                // SEQUENTIAL, each with its own toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                String toast = "";
                switch (mode) {
                    case SEQUENTIAL:
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        toast = getString(R.string.audio_shuffle_is_on);
                        break;
                    default:
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        toast = getString(R.string.audio_shuffle_is_off);
                        break;
                }
                setShuffleMode(mode, toast);
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, announcing each new
                // mode with a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The track-info dialog fields. fillStreamInfo, the metadata listener or the asset failure
     * path fill them, onPrepareDialog reads them, and they are saved in instance state so the
     * dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup requested by showing the progress dialog is pending. It is cleared
     * when the result is shown or the lookup is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * The last live-stream uri whose lookup returned null. It is saved in instance state, and
     * isNewHtml makes later requests for the same uri skip the lookup.
     */
    volatile String lastBadHtml;

    /**
     * This is true for any non-null value that differs from lastBadHtml, including when
     * lastBadHtml is null.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(Audio500671.this.lastBadHtml));
    }

    /**
     * False when no cache service is bound or the path is null or empty. Otherwise it checks that
     * a file exists at the location the cache service maps the path to.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * The running lookup. Cancelling the progress dialog or onDestroy cancels it.
     */
    TrackInfoTask infoTask;

    private void fillStreamInfo(AudioItem feedItem, TrackInfo trackInfo) {
        String status;
        // A null info, or the TrackInfo.empty() instance, gives just the item title and no status
        // section.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineFeed = System.getProperty("line.separator");
            // A non-empty song title is appended after two line separators. For example, item
            // "Radio X" with song "Track" gives "Radio X", a blank line, then "Track".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? feedItem.title + lineFeed + lineFeed + trackInfo.getSongTitle() : feedItem.title;

            // The status block lists online or offline (serverStatus non-zero means online), then
            // current and unique listeners, peak, maximum and bitrate, one per line.
            status = getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += lineFeed;
            status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            status += lineFeed;
            status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            status += lineFeed;
            status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            status += lineFeed;
            status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else {
            trackInfoTitle = feedItem.title;
            status = "";
        }

        // Artist, album and year are cleared so values from an earlier metadata lookup do not show
        // for a stream.
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = feedItem.description;
    }

    /**
     * Clears the task and the pending item on the calling thread, then on the main handler removes
     * the progress dialog, fills the fields and opens the info dialog scrolled to the top.
     */
    private void showTrackInfoAsync(final AudioItem feedItem, final TrackInfo trackInfo) {
        Audio500671.this.infoTask = null;
        Audio500671.this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // creates it again and runs a new lookup through onPrepareDialog.
                    removeDialog(3);
                    fillStreamInfo(feedItem, trackInfo);
                    trackInfoScrollY = 0;

                    Audio500671.this.showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(feedItem.uri);
                }
            });
        }
    }

    /**
     * Inflated each time the info dialog is created. onSaveInstanceState reads the scroll offset
     * from it.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills the content only while it is set.
     */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio500671.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio500671.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // The dialog is removed rather than kept, so a later request gets a
                            // fresh one.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Artist, album, year, status and description each show a heading, divider and
                // text only when their value is non-empty. Otherwise all three views are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);

                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);

                    }

                    View status7Label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View status7Divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView statusPlayerView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (status7Label != null)
                            status7Label.setVisibility(View.VISIBLE);
                        if (status7Divider != null)
                            status7Divider.setVisibility(View.VISIBLE);
                        if (statusPlayerView != null) {
                            statusPlayerView.setText(trackInfoShoutcast);
                            statusPlayerView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (status7Label != null)
                            status7Label.setVisibility(View.GONE);
                        if (status7Divider != null)
                            status7Divider.setVisibility(View.GONE);
                        if (statusPlayerView != null)
                            statusPlayerView.setVisibility(View.GONE);
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs later, after the new text is in
                            // place, and returns to the saved offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                } );
                            }
                        }
                    }
                    else {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // A pending item picks its lookup by kind: live streams go to ItemDialog, assets
                // to AssetInfoTask on the asset's file descriptor, and anything else to
                // MetadataLoader with the uri.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (item.trackType.isLive()) {
                        // Live stream info is fetched only for a URI that differs from
                        // lastBadHtml. Otherwise the dialog shows with empty stream info.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    // A lookup that returned no data marks this uri as bad.
                                    if (trackInfo == null) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfoAsync(item, trackInfo);
                                }
                            };
                            ItemDialog task = new ItemDialog(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A uri that failed before shows the dialog at once with empty stream
                        // info.
                        showTrackInfoAsync(item, TrackInfo.empty());
                        return;
                    }

                    trackInfoItem = item;
                    TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
                        @Override
                        public void onMetadataLoaded(String title, String artist, String album, String year) {
                            // Runs once metadata is in. It clears the pending lookup, removes the
                            // progress dialog and falls back to the item title when no title was
                            // found.
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Local assets sit under the playlist folder: folder "audio" with uri
                            // "a.mp3" opens "audio/a.mp3". A null or empty folder, as while the
                            // playlist still loads after a rotation, uses the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }
                            // openFd throws an IOException for a missing asset or one stored
                            // compressed. The catch below then shows the dialog with the item's
                            // title and description only.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    MetadataLoader loader = new MetadataLoader(listener);
                    infoTask = loader;
                    loader.execute(new String[]{item.uri});
                }
                else {
                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * WHITE is a sentinel. It becomes the toolbar theme's primary text color when the
     * toolbar_theme attribute resolves, and otherwise primaryColor keeps its previous value. Any
     * other color is used as given.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == Color.WHITE) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, themeResId));
                primaryColor = accentColor;
            }
        }
        else {
            primaryColor = accentColor;

        }

        // secondaryColor defaults to primaryColor and is replaced by the theme's secondary text
        // color when the theme resolves.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, themeResId), primaryColor);
        }

        // The transport buttons, title and times use primaryColor and the indicators
        // secondaryColor. The shuffle and repeat indicator updates retint those later according to
        // the mode.
        ImageView playButton =  (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton =  (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle =  (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime =  (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton =  (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton =  (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator =  (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator =  (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime =  (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A WHITE swatch leaves the controls background unchanged. The text color becomes the
        // accent.
        if (swatch != Color.WHITE) {
            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE, meaning a device with no
     * voice radio, gives false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tManager =  (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True whenever the bound service's playlist isSameAs this one, whether audio is playing,
     * paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Maps the three RingtoneManager types to their display names and throws on any other value.
     * The permission paths pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId = R.string.ringtone;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        String typeName = getString(resId);
        return typeName;
    }

    /**
     * Group ids that onCreateTrackMenu assigns and onContextItemSelected dispatches on.
     */
    protected static final int GROUP_SET_RINGTONE = 1;
    protected static final int GROUP_SET_NOTIFICATION = 2;
    protected static final int GROUP_SET_ALARM = 3;
    protected static final int GROUP_SHARE = 4;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context ctx, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, a non-live track,
     * and telephony when a ringtone is asked for. Each failed check shows its own toast. Only then
     * is SetRingtoneService started with the item, folder and type.
     */
    private void setRingtoneFromPlaylist(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first three codes are both the pending request type and the permission request code. 50
     * is the startActivityForResult code for the write-settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The pending request type and list position, with -1 for none. They are set before any dialog
     * or system request and reset when the flow completes or is declined, so a valid position 0 is
     * never taken for empty.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Starting values, replaced by applyThemeColors.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Before Android M (API 23) no write-settings permission exists, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package, and the answer returns through onActivityResult with code 50. Cancel or dismissal
     * clears the pending request.
     */
    private void startWriteSettingsRequest(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionResult = position;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev413647.app938445"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * When storage permission is missing, a rationale dialog or a direct system request follows,
     * using the type as the request code, and onRequestPermissionsResult finishes the job. With
     * permission present, the sound is set at once and the pending state cleared.
     */
    private void startRingtoneRequest(final int requestType, final int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionResult = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio500671.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            return;
        }

        switch (requestType) {
            case REQUEST_RINGTONE:
                setRingtoneFromPlaylist(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtoneFromPlaylist(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtoneFromPlaylist(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent files) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionResult != -1)
                        startRingtoneRequest(pendingPermissionRequest, pendingPermissionResult);
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, files);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ringtoneManagerType = 0;
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneManagerType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneFromPlaylist(pendingPermissionResult, ringtoneManagerType);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneManagerType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneFromPlaylist(pendingPermissionResult, ringtoneManagerType);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ringtoneManagerType = RingtoneManager.TYPE_ALARM;
                    setRingtoneFromPlaylist(pendingPermissionResult, ringtoneManagerType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }


    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only once. onStop resets both flags, so each onStart after a stop binds again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // INFO: Register Broadcast Receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");

            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");

            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.ERROR");
            // A filter category does not block intents that carry no category, because matching
            // requires only that each intent category appear in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev413647.app938445.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500671.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlayerUi();
    }

    /**
     * Looks the seek bar up again on every call. When the service is on this playlist and has a
     * track, it sets max, position, times and title and resumes polling. Otherwise it shows a
     * disabled, idle player titled no_track.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title was set or it shows
                    // no_track, so an error message shown as the title remains.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    String time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Each refresh attaches a fresh listener, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showTitleBlink();

                // The rows are redrawn so no row keeps a play marker after the player goes idle.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With the refresh item present, its action view expands to show progress. Before the menu
     * exists, progressWhenReady remembers the request, and onCreateOptionsMenu calls this again
     * once the item is found, which expands it and clears the flag.
     */
    private void updateRefreshMenu() {
        boolean canStop = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
            canStop = true;

        progressWhenReady = canStop;
    }

    /**
     * Collapses the refresh progress and clears the deferred request, so a later menu rebuild does
     * not show it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // A save starts only when the manager is neither saving nor expanding.
            if (!Audio500671_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // INFO: Unregister Broadcast Receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are found again after a restart through the lazy lookups and refreshPlayerUi.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Null until the menu is created, and whenever the refresh action is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set by updateRefreshMenu when progress was asked for before the menu existed, and saved in
     * instance state.
     */
    private boolean progressWhenReady;

    /**
     * Saved in instance state. It decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);


        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    // Handle action bar item clicks here.
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled;

        final int id = item.getItemId();

        // Answers every request with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            // Saves the scroll position and current track, then rebuilds the playlist from
            // resources through the manager.
            savePlaybackState();
            expandPlaylist();

            String eventType = sendAnalyticsEvent();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.repeat_mode_all) {
            // The repeat menu items need a playlist. Without one they fall through to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
                handled = false;
        }
        else if (id == R.id.share) {
            // With the service holding a track, the text uses its now-playing text plus the uri of
            // a remote item. Otherwise it comes from describeItem on the playlist's current item,
            // and as a last resort it names the app.
            String status = "";
            if (audioService != null && audioService.hasTrack()) {
                String text = audioService.getNowPlayingText();
                // Empty text and the no_track text add no listening_to line.
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    status = getString(R.string.listening_to, text);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (status.length() > 0)
                        status += " ";
                    status += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                status = describeItem(currentItem);
            }
            if (status.length() == 0) {
                status = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
            }

            final String EXTRA_LABEL = "android.intent.extra.TEXT";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(EXTRA_LABEL, status);

            startActivity(shareIntent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            // The mode is applied, and the item is still passed on to super, since handled stays
            // false.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }
        else {
            handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the shuffle label
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int currentShuffle = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem check = shuffleSubMenu.findItem(currentShuffle);
                if (check != null)
                    check.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int currentItemId;
                switch (mode) {
                    case OFF:
                        currentItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        currentItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem check = repeatSubMenu.findItem(currentItemId);
                if (check != null)
                    check.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case GROUP_SET_RINGTONE:
                // A disabled group breaks out and ends as consumed at the final return.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        startRingtoneRequest(REQUEST_RINGTONE, index);
                    else
                        startWriteSettingsRequest(REQUEST_RINGTONE, index);
                    return true;
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        startRingtoneRequest(REQUEST_NOTIFICATION, index);
                    else
                        startWriteSettingsRequest(REQUEST_NOTIFICATION, index);
                    return true;
                }
                break;
            case GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        startRingtoneRequest(REQUEST_ALARM, index);
                    else
                        startWriteSettingsRequest(REQUEST_ALARM, index);
                    return true;
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent actionIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String status = describeItem(audioItem);

                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                            }

                            String EXTRA_LABEL = "android.intent.extra.TEXT";
                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(EXTRA_LABEL, status);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                        return true;
                    }
                }
                break;
            // Records the item and shows the progress dialog, whose onPrepareDialog starts the
            // lookup. It reports the item as handled even when there is no playlist.
            case GROUP_ITEM_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isLive = audioItem.trackType.isLive();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // For a cacheable, non-live item, a PLAY PendingIntent is built carrying the index,
            // playlist id, manager prefix, title and a pending LOAD intent, and a download with
            // autoplay is started. Fresh request codes from IdGenerator keep these PendingIntents
            // from matching earlier ones, since extras are not compared.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev413647.app938445.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX", Audio500671_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio500671_PlaylistManager.createLoadIntent(this, "Audio500671_playlist.json");
                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service starts the download by direct call. Otherwise a
                        // DOWNLOAD intent carries the same autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                        }
                        else {
                            Intent downloadIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(downloadIntent);
                        }
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Downloads without playing, through the bound cache service when there is one, and
            // otherwise through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service. Otherwise it breaks and ends as consumed.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the row is the current index of the playlist the
            // service holds.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            // Rewinds to 0. For the service's current track it seeks and resets the stored
            // progress, and for any other row it resets only the stored progress, then redraws the
            // list.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, and otherwise
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached after a break, so the selection counts as consumed even when nothing was done.
        return true;
    }

    private static boolean analyticsEnabled = true;

    /**
     * Shared by all instances. isParentReachable checks reachability of the parent screen through
     * it.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The launching intent's auto-play index, read in onCreate with -1 as default. The
     * notification flag is read there too.
     */
    public static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Extra names shared with the player service's intents and broadcasts.
     */
    public static final String EXTRA_STATE = "net.mivorio.dev413647.app938445.extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev413647.app938445.extra.PLAYER_TYPE";
    public static final String EXTRA_TRACK_INDEX = "net.mivorio.dev413647.app938445.extra.TRACK_INDEX";

    public static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "net.mivorio.dev413647.app938445.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE";

    /**
     * The maximum age of the saved playlist file, in milliseconds, sent with LOAD.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    public static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    public static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

    public static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    public static final String KEY_STATUS_TEXT = "StatusText";
    public static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    public static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The name of the playlist JSON file, sent with each LOAD, SAVE and EXPAND request.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME";
}
