/*
 * Activity that shows a list of audio tracks and drives playback through a bound AudioService,
 * with play, pause, seek, shuffle and repeat controls. onCreate either builds the playlist at once
 * from resource arrays or asks Audio500585_PlaylistManager to load or expand it. The manager's
 * result arrives as a local broadcast in PlaylistManagerReceiver, which installs the playlist,
 * hands it to the service and refreshes the list. onStart binds the playback service and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters them. Ringtone requests,
 * track-info lookups and cache actions keep their pending state in fields, so they survive
 * permission prompts, background tasks and activity recreation.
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

/**
 * An activity representing a list of audio files.
 */
public class Audio500585 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    /**
     * Keys for the instance-state bundle; onSaveInstanceState writes them and onCreate reads them
     * back, so the track-info dialog, the refresh spinner and the status text survive recreation.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are keys in the activity-private preferences
     * written by savePlaybackState; refreshList reads LIST_INDEX back to restore the scroll
     * position. AUTO_PLAY_TRACK is an intent extra that onCreate reads.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Managed-dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. It must differ from the codes 1 to 3,
     * which onRequestPermissionsResult uses as ringtone types.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the app-name resource is not resolved yet; onCreate fills it in, and the share
     * fallbacks use it.
     */
    private int appNameRes = -1;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;
    private int swatchColor;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A ringtone request held across a permission prompt: the type (1 ringtone, 2 notification, 3
     * alarm) and the playlist index. -1 in either field means nothing is pending. Each prompt path
     * resets both once it finishes.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Start values; applyThemeColors overwrites both from the toolbar theme or the swatch text
     * color. Controls use accentColor, and inactive shuffle and repeat icons use iconColor.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindPending is
     * set when bindService is called. Together they keep onStart from binding twice and tell
     * onStop whether an unbind is needed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Each flag gates one context-menu entry in onCreateTrackMenu and its handler in
     * onContextItemSelected. shareMenuEnabled decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the blink; the titleBlinker runnable flips it on every tick.
     */
    private boolean titleVisible = false;

    /**
     * Created during construction on the main thread, so posted runnables run there. Task
     * callbacks use it to touch dialogs from the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Text shown by the track-info dialog. showTrackInfo fills it, onPrepareDialog displays it,
     * and the instance-state bundle carries it across recreation. trackInfoScrollY is the vertical
     * scroll offset of the dialog's ScrollView.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * pendingItem is the item whose info is being looked up, and pendingTask is the lookup running
     * for it. Both are cleared when the result is shown, the progress dialog is cancelled, or the
     * activity is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup returned no info; isNewHtml compares against it so
     * the lookup is not repeated. It is volatile because a task callback writes it, so the write
     * is seen across threads.
     */
    volatile String lastBadHtml;

    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AUTO_PLAY_TRACK extra, or -1. It is consumed once, in
     * onServiceConnected or in refreshList, whichever finds both the playlist and the service
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * playlistExpandable is true when the playlist comes from the playlist manager rather than
     * being built directly from resources. reloadPending asks for track 0 to start once the
     * playlist and the service are both ready; onCreate resets it.
     */
    private boolean playlistExpandable;
    private boolean reloadPending;

    /**
     * Set when a configuration-change instance is retained, and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * A non-null receiver is currently registered: onStart creates and registers it, and onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Playback service connection. On connect it syncs the playlist between the activity and the
     * service, and runs any requested auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder exposes the service through serviceRef, and get() may yield null, so
            // every step below checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // The UI is refreshed before the playlist is synced, so the controls show the
            // service's current state straight away.
            updatePlaybackUi();

            // When the service sits paused on this playlist the blinker is stopped, as in the
            // Paused branch of AudioServiceReceiver.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();

                // An empty service receives this playlist without autostart. If the service
                // already holds the same list, the activity adopts the service's instance instead,
                // so the current index and player state are shared by both, and the adapter is
                // pointed at it.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playQueueIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(temp)) {
                    playlist = temp;
                    audioService.playQueueIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }

                // A track requested through the AUTO_PLAY_TRACK extra takes precedence over a
                // pending reload. Both are cleared, so each fires only once per request. The track
                // starts only when the service is stopped, or paused on another list.
                if (autoPlayTrack >= 0) {
                    // Example: if the service is paused on another list, the requested track
                    // starts; if it is playing or paused on this list, the request is dropped so
                    // the current playback is not interrupted.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }

            }

            // The indicators read the stored preferences, not the service, so they match what the
            // menus show.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. bindPending is still set from the bind call, so onStop
            // still unbinds this connection.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // Points the cache service at the shared cache file, then passes the activity's own
            // cache file name to mergeAndDelete.
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio500585_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            // cacheApi belongs to the lost connection and is dropped with it.
            cacheApi = null;
        }

    };

    // Toggles the visibility of the current time view while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current-time view and flips titleVisible; it does
            // nothing until the view has been looked up. Example: titleVisible false hides the
            // view and sets the flag to true, and the next tick shows it again.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second and reposts itself only while the service is
     * playing. Once playback stops the loop ends, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known. setProgress clamps -1 to the seek
                    // bar's minimum of 0, and the label shows 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A single toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * onCreate creates both; the adapter is attached later by refreshList.
     */
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily and cached. onStop and playTrack clear titleView, and
     * onStop clears progressBar, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar progressBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * refreshInProgress marks a spinner request made before the refresh menu item existed;
     * onCreateOptionsMenu applies it. refreshEnabled decides whether the refresh item is kept, and
     * refreshItem is null when the item was removed.
     */
    private boolean refreshInProgress;
    private boolean refreshEnabled;
    private MenuItem refreshItem;

    /**
     * trackInfoView is the layout inflated in onCreateDialog and reused by onPrepareDialog.
     * showingTrackInfo marks the info dialog as open so recreation can show it again. statusText
     * mirrors the title text and is saved with the instance state.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    private String statusText;

    /**
     * Builds the share text for one item: the title, then any album, artist and year in
     * parentheses, then the url when the item has one. Example: title "Song", album "Live", artist
     * "Band" and a url give "Song (Live, Band) <url>". With no title the url alone is used; with
     * neither, an empty string, so that callers fall back to the app name. A non-empty result
     * passes through the listening_to string.
     */
    private String describeTrack(AudioItem item) {

        String trackDescription = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            trackDescription = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Present fields are joined with ", " in the order album, artist, year; missing ones
            // are skipped. Example: artist "Band" and year "1999" with no album give "Song (Band,
            // 1999)".
            if (hasAlbum || hasArtist || hasYear) {
                trackDescription = trackDescription + " (";
                if (hasAlbum) {
                    trackDescription = trackDescription + album;
                    if (hasArtist) {
                        trackDescription = trackDescription + ", " + artist;
                    }
                    if (hasYear) {
                        trackDescription = trackDescription + ", " + year;
                    }
                }
                else if (hasArtist) {
                    trackDescription = trackDescription + artist;
                    if (hasYear) {
                        trackDescription = trackDescription + ", " + year;
                    }
                }
                else if (hasYear) {
                    trackDescription = trackDescription + year;
                }
                trackDescription = trackDescription + ")";
            }
            // The uri is added only for remote items, so a local item with a title shares its
            // title part alone.
            if (item.isRemote()) {
                if (trackDescription.length() > 0) {
                    trackDescription = trackDescription + " ";
                }
                trackDescription = trackDescription + item.uri;
            }
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            trackDescription = item.uri;
        }
        if (trackDescription.length() > 0) {
            trackDescription = getString(R.string.listening_to, trackDescription);
        }
        return trackDescription;
    }

    /**
     * A wrapper for the setRingtone method that checks for the necessary permission.
     *
     * @param type  the request type: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param index the index of the item in the playlist
     */
    private void setRingtoneWithPermission(int type, int index) {
        // The request is stored first because the permission result callback receives only the
        // request code, and needs pendingIndex to find the item.
        pendingType = type;
        pendingIndex = index;

        // Storage permission is checked separately from write-settings permission;
        // onContextItemSelected checks write settings before calling this.
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // The rationale is shown when the system asks for one. OK requests the permission with
            // pendingType as the request code, so onRequestPermissionsResult can map codes 1 to 3
            // back to ringtone types.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system's permissions dialog:
                                ActivityCompat.requestPermissions(Audio500585.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any button other than OK, drops the pending request.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or an outside touch drops the request as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // Show the system's permissions dialog:
                ActivityCompat.requestPermissions(Audio500585.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // The permission is already held, so the type maps straight to a RingtoneManager
            // constant; any type other than 1 to 3 does nothing. The pending request is cleared
            // either way.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }


    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only up to
     * ageMillisecs old. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass 86400000 (24 × 60 × 60 × 1000, one day), or 0 when a fresh playlist is wanted.
     */
    private void loadPlaylist(long ageMillisecs) {

        Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.action.LOAD",
                null,
                Audio500585.this,
                Audio500585_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME",
                "Audio500585_playlist.json");

        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);

        startService(intent);
    }

    /**
     * Explains why a permission is required.
     */
    private void showPermissionRationale(String title,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by its which argument; the cancel
        // listener covers dismissal without a button.
        new AlertDialog.Builder(Audio500585.this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the result of a track-info lookup. It clears the pending lookup at once, then posts
     * the dialog work to the main-thread handler, so it works on whichever thread delivers the
     * callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds it anew and onPrepareDialog runs again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No info, or the empty marker, leaves only the item title and hides the
                    // stream statistics section.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else {
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune". The statistics become five lines: status,
                        // current and unique listeners, peak, maximum, and bitrate.
                        String br = System.getProperty("line.separator");
                        String title = item.title;

                        if (trackInfo.getSongTitle().length() > 0) {
                            title = title + br + br + trackInfo.getSongTitle();
                        }
                        trackTitle = title;
                        trackShoutcast = getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + br
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections;
                    // the description comes from the playlist item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new result starts the info dialog at the top; only a restored dialog keeps
                    // its saved scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(Audio500585.DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * True only for a non-null uri that differs from the last one marked bad. Example: with
     * lastBadHtml "u1", "u1" gives false, "u2" gives true and null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the url is empty; otherwise checks that a file
     * exists at the cache service's path for the url. CacheSyncTask calls this from its background
     * thread.
     */
    private boolean isCachedFileCheck(String url) {
        boolean result = false;
        if (cacheService != null && url != null && url.length() > 0) {
            File file = new File(cacheService.getCachePath(url));
            result = file.exists();
        }
        return result;
    }

    /**
     * Stores the request, then explains the need for write-settings access. OK opens the system
     * screen for this package, and onActivityResult resumes the request when that screen returns.
     */
    private void requestWriteSettingsPermission(final int type, int index) {

        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the system's ACTION_MANAGE_WRITE_SETTINGS dialog:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev413647.app938445"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is retexted and shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Treats the device as a phone unless telephony reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * With the refresh item present, its action view is expanded to show progress and nothing is
     * deferred. Without it, refreshInProgress is set so onCreateOptionsMenu shows the progress
     * once the item exists.
     */
    private void showRefreshProgress() {
        boolean result = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            result = false;
        }
        refreshInProgress = result;
    }

    /**
     * Also clears any deferred request, so a later menu build does not show a spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Looks up the view on first use; the text is dropped if the layout has no such view.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Applies icon and text colors derived from the toolbar theme or the given color.
     */
    private void applyThemeColors(int newColor) {
        // -1 means "derive the color": it becomes the primary text color of the toolbar theme, and
        // accentColor stays unchanged if there is no such theme. -1 equals opaque white
        // (0xFFFFFFFF), so white passed as a color is treated as this request.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.wrap(this, toolbarTheme);
                newColor = ThemeUtils.getPrimaryTextColor(themedContext);
                accentColor = newColor;
            }
        }
        else {
            accentColor = newColor;
        }

        // iconColor starts equal to the accent and becomes the theme's secondary text color when a
        // toolbar theme exists; it tints only the shuffle and repeat icons.
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.wrap(this, toolbarTheme);
            iconColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }

    }

    /**
     * Same lazy lookup as setTotalTimeText; the blinker works on the same cached view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Asks SetRingtoneService to set a playlist item as a ringtone, notification or alarm sound.
     *
     * @param index the index of the item to be set as ringtone
     * @param type  the ringtone type - RingtoneManager.TYPE_RINGTONE,
     *              RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     */
    private void setRingtone(int index, int type) {

        // Every check that fails ends in a long toast. The order of checks is: external storage
        // mounted, a playlist present, a valid index, not a live stream, and, for a ringtone only,
        // a phone device.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The service receives the item, the playlist folder and the type. Its
                        // outcome comes back as the RINGTONE_SET or ERROR broadcast registered in
                        // onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any value other than ringtone, notification
     * or alarm throws IllegalArgumentException. All callers here pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The current index is set on the activity's playlist before it is handed to the service, so
     * the service starts from that index. Nothing is sent unless the adapter has an item at the
     * index and a service instance exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playQueueIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // If the connection is not bound, it binds with the same play intent and returns; the
            // UI refresh then happens in onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onTrackClick(int index) {

        // A negative index means no row and is ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Tracker
        {
            String category = Audio500585.getAnalyticsEventName();
            String action = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Only offer a ringtone if the device is a phone
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio500585_activity_title);
    }

    /**
     * @return the analytics event name
     */
    private static String getAnalyticsEventName() {
        // The result is "audio_event": the lowercased name plus "_event".
        String activityName = "Audio";
        String result = activityName.toLowerCase() + "_event";
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities are listed in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material style.
        return parentChecker.isReachable(this, ParentChecker.STYLE_MATERIAL);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setRingtoneWithPermission(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                // Nothing to do
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Named preference file for the shuffle and repeat modes. It is separate from getPreferences,
     * which holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev413647.app938445.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to "OFF"; valueOf throws IllegalArgumentException on
     * a name that is not a RepeatMode. The fallbacks to the playlist, the service and OFF apply
     * only when there are no preferences. Example: a stored "ONE_TRACK" gives ONE_TRACK.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist first, so the play intent's TRACK_INDEX refers to
                // it; without a playlist the index is 0.
                audioService.setPlaylist(playlist);
                audioService.playQueueIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Analytics
                String category = Audio500585.getAnalyticsEventName();
                String action = getActivityTitleForAnalytics();

            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {

            // The service is not on this playlist, so the local current index moves back and the
            // list is redrawn to show the new selection; nothing plays.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        }
        else if (id == R.id.next) {

            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        }
        else if (id == R.id.indicator_shuffle) {

            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (id == R.id.indicator_repeat) {

            // Each tap moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS to OFF, with a toast naming the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }

        }

    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its player state and current
     * index to the activity-private preferences. commit writes synchronously, so the values are on
     * disk before the activity stops. Runs in onPause and before a refresh.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt(Audio500585.LIST_INDEX, position);

                    if (playlist != null) {
                        editor.putString(Audio500585.PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(Audio500585.CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Turning shuffle on also reorders the activity's playlist at once.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        // The service's playlist takes the mode too. It is reshuffled only when isIdenticalTo says
        // it is not the activity's own playlist, which was already shuffled above, so a shared
        // instance is not shuffled twice.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is persisted so getShuffleMode, the menus and the indicator agree after
                // a restart. A null or empty message skips the toast, as the menu handlers use.
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // Unlike shuffle, repeat is set through the service's own setter, then on the activity's
        // playlist, then stored.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs the activity's, whether or not it is
     * playing; false without a service or a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track and player state
     * when the service already plays the same playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Gives a freshly loaded playlist to the service. It carries over the service's current
        // track and player state, and leaves the service alone when it plays an unrelated list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist equals the activity's current one, the index
                // transfer is skipped. When it differs and is also not the same list as
                // newPlaylist, the service is playing another list and is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3, but the track playing is "b.mp3", now at
                    // index 5 in the new list; the item lookup, or failing that the uri lookup,
                    // yields 5. An index that stays invalid leaves newPlaylist's own current
                    // index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied in every case where the service already had a
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playQueueIndex = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;
        // The item id is the playlist index set in onCreateTrackMenu; -1 means an entry not built
        // there, which goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Ringtone types need write-settings access first; that path ends in
            // setRingtoneWithPermission, which checks storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case 4:
                if (shareEnabled) {

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            // Uses the same description as the toolbar share. An empty description
                            // falls back to "listening to" plus the app name, and the text goes to
                            // a plain-text ACTION_SEND chooser.
                            String trackDescription = describeTrack(item2);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // Storing pendingItem before showDialog matters: onPrepareDialog reads it
                        // to start the lookup.
                        item2.trackType.isLive();
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 11:    // Download & Play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntent.getService with the same code and an equal intent returns
                        // the existing one instead of a new one.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = item2.title;
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix, the title and a pending load intent for the playlist
                        // file. It is wrapped so the cache service can fire it once the download
                        // completes.
                        Intent playIntent = new Intent("net.mivorio.dev413647.app938445.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_ID",
                                    current.id);
                        }
                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio500585_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio500585_PlaylistManager.createLoadIntent(this,
                                "Audio500585_playlist.json");
                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY carries the same pending play intent.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            // break leads to the tracking block, returning true; the toast below
                            // runs only when no PendingIntent was created.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                return true;

            case 12:    // Download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    // Only cacheable, non-live items are downloaded; the download runs with
                    // AUTOPLAY false, so it does not start playback.
                    if (item2 != null && item2.isCacheable() && !item2.trackType.isLive()) {
                        // If the cache service is bound, use it. Otherwise start it with an intent
                        if (cacheService != null) {
                            cacheService.downloadFile(item2.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item2.uri);
                            cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            case 13:    // Cancel Download
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                return true;

            // Both ids start the track like a row tap, then break to the tracking block.
            case 14:    // Play
            case 15:
                playTrack(index);
                break;

            case 16:    // Pause
                // Pause and stop act only when the service plays this playlist and the index is
                // valid; the index itself does not choose the track.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                    audioService.playQueueIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pause);
                }
                return true;

            case 17:    // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                    audioService.playQueueIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stop);
                }
                return true;

            case 18:    // Clear Bookmark
                // On the playing list the player seeks to 0 and the saved progress resets; on
                // another list only the saved progress in the cache service resets, and only when
                // it is bound. The list is redrawn only if something changed.
                boolean needUpdate = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                        audioService.playQueueIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        needUpdate = true;
                    }
                    else {
                        // Clear the saved position in the cache service
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:    // Delete Cached File
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the service to do it.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item2.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        if (result) {
            // Tracker
            {
                String category = Audio500585.getAnalyticsEventName();
                String action = getActivityTitleForAnalytics();
            }
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained first, because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio500585_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With NO_ID the inflated layout keeps its own id, so onToolbarSwatchReady can later
            // find the controls as R.id.music_controls.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every control routes to onClick; a missing button is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        list = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getResId(this);
        }

        boolean needPlaylist = false;

        // Track Info bundle
        {

            if (savedInstanceState != null) {

                // A saved pendingItem means a lookup was running when the activity was destroyed,
                // so a fresh playlist is needed for onPrepareDialog to restart it.
                showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
                lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

                pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
                if (pendingItem != null) {
                    needPlaylist = true;
                }

                trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
                trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
                trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
                trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
                trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
                trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
                trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

                // The status text is restored before the service connects; updatePlaybackUi keeps
                // it unless it is empty or the no_track text.
                statusText = savedInstanceState.getString(STATUS_TEXT);
                if (statusText != null) {
                    setTrackTitle(statusText);
                }

                refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
                refreshEnabled = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
                playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
            }

        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;
        // If the manager is busy, for example after a rotation during a load, its broadcast will
        // arrive without a new request; otherwise a load is started, or the playlist is built
        // here.
        if (!Audio500585_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio500585_track_types, R.array.Audio500585_track_files);
            if (playlistExpandable) {
                refreshEnabled = true;

                // Accept a saved playlist up to a day old
                boolean useCache = true;

                // If getting a track's info or displaying it, have a fresh playlist
                if (showingTrackInfo || needPlaylist) {
                    useCache = false;
                }

                // 86400000 ms is one day; 0 makes no saved copy young enough.
                loadPlaylist(useCache ? 86400000L : 0L);
            }
            else {

                // A non-expandable playlist is built at once from resources and shown. Its
                // playlistId and ownerClass match those used in expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio500585/playlist_938445_413647_500585";
                Playlist.PlaylistExpander resourceBuilder = builder.expand(this,
                        R.array.Audio500585_track_files,
                        R.array.Audio500585_track_titles, R.array.Audio500585_track_descriptions,
                        R.array.Audio500585_track_types);
                // The built playlist takes its modes from preferences, and the owner class is this
                // activity.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // On a restore, playlistExpandable and refreshEnabled were already read from the
            // bundle; only a fresh start computes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio500585_track_types, R.array.Audio500585_track_files);
                refreshEnabled = playlistExpandable;
            }

            // While an expand is running, the refresh spinner is shown, or deferred until the menu
            // exists.
            if (Audio500585_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);

        // Content Ad
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.loadAd(this, layout);
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView, because onPrepareDialog fills it on
            // every show. OK and cancel clear showingTrackInfo, so a later recreation does not
            // reopen the dialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner while the lookup runs. Cancelling it stops the task and
                // removes the dialog, so the next showDialog builds it anew and onPrepareDialog
                // starts a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface d) {
                        if (pendingTask != null) {

                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(Audio500585.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon, or removed when sharing is
        // disabled.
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

        // A spinner deferred by showRefreshProgress is applied now that the refresh item exists.
        if (refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Same ad load as in onCreate, run when the base class signals a delayed load.
        super.onDelayedAdLoad();

        // Content Ad
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdHelper.loadAd(this, layout);
        }
    }

    @Override
    protected void onDestroy() {

        // The running lookup is cancelled. onSaveInstanceState has already run, so a recreated
        // instance still gets pendingItem from the bundle and restarts the lookup.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // true consumes the event. The shuffle items apply their mode and still pass to the
        // superclass, and the repeat items do so only when there is no playlist.
        boolean selectionDone = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            // Tracker
            {
                String category = Audio500585.getAnalyticsEventName();
                String action = getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null);
            selectionDone = false;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null);
            selectionDone = false;
        }

        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
            }
            else {
                selectionDone = false;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
            }
            else {
                selectionDone = false;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
            }
            else {
                selectionDone = false;
            }
        }

        else if (id == R.id.share) {

            String trackDescription = "";

            // With an active track, the share text is the service's now-playing text unless that
            // is the no_track text, plus the uri for a remote item. Example: "Tune" playing from a
            // remote url gives "listening to Tune" followed by that url.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, title);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + item2.uri;
                }
            }
            // This is for an inactive service
            else {
                // With no track in the service, the playlist's current item is described by
                // describeTrack, and an empty result falls back to the app name below.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    trackDescription = describeTrack(item2);
                }
            }

            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
            }

            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(sendIntent);
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else {
            selectionDone = false;
        }

        if (selectionDone) {
            return true;
        }

        boolean result = super.onOptionsItemSelected(item);
        if (result) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and playback state are saved every time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // onPrepareDialog runs on every showDialog; with the flag off or no inflated view, the
            // info dialog keeps whatever it showed before.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String title = trackTitle;
                // An empty or null title shows the track_has_no_title text instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                tv.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section has a heading, a divider and a text view, all hidden together
            // when the value is empty or null. The artist, album, year, stream and description
            // sections follow the same scheme.
            if (trackArtist == null || trackArtist.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum == null || trackAlbum.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear == null || trackYear.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast == null || trackShoutcast.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription == null || trackDescription.length() == 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog lays out its content;
                    // scrollTo before layout has nothing to scroll. It only happens in the branch
                    // where a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Starts the lookup for the item stored by onContextItemSelected or restored from the
            // bundle. The callback of whichever task starts ends in showTrackInfo, which removes
            // this dialog.
            final AudioItem item = pendingItem;
            if (item != null) {

                if (item.trackType.isLive()) {

                    // A live stream not already marked bad is queried with an ItemDialog task; a
                    // null result marks the url bad, so the next request skips the query. A url
                    // already marked bad shows the empty result at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A lookup that returned no data marks this url as bad.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };

                        ItemDialog task = new ItemDialog(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                pendingItem = item;

                // The loaded title, artist, album and year are not passed on: the dialog shows the
                // item's own title and description, without the stream statistics.
                TrackInfoTask.MetadataListener callback = new TrackInfoTask.MetadataListener() {
                    @Override
                    public void onMetadataLoaded(String title, String artist, String album, String year) {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;

                    try {
                        String name = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" with url "a.mp3" opens "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3". A playlist still loading after a rotation
                        // gives no folder.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                        // The asset's file descriptor is opened here, on the UI thread, and handed
                        // to the task; a missing asset throws IOException.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The failure clears the lookup, and the dialog removal and toast are
                        // posted, so they run after this prepare call returns.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio500585.this, getString(R.string.track_info_not_available, item.title), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }

                MetadataLoader loader = new MetadataLoader(callback);
                pendingTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }

            // No pending item, for example a restore without a running lookup, so the spinner is
            // removed once this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(Audio500585.DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entry for the stored modes; anything other than SEQUENTIAL
                // counts as shuffle on, and any repeat mode other than ONE_TRACK or ALL_TRACKS
                // checks "off".
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL resets the icon and uses iconColor; SHUFFLE keeps the current icon and
            // uses the accent; any other value resets to the inactive look and returns early.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // OFF uses the plain repeat icon in iconColor; ONE_TRACK switches to the repeat-one
            // icon; ONE_TRACK and ALL_TRACKS end tinted with the accent.
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // The request code is the ringtone type chosen in setRingtoneWithPermission, and
        // pendingIndex names the item.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the stopped state refreshes ads and re-reads the manager's status: an
        // EXPANDED status re-expands, and a SAVED status reloads a copy up to a day old.
        // Non-expandable playlists are kept as built.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio500585_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag lasts until the next onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved so a lookup cut off by recreation restarts; onCreate treats its
        // presence as a need for a fresh playlist.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise any earlier value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshEnabled);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so changes made in settings apply.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 0, and playbackConnection completes the
        // setup when the service connects.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("net.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered through the local broadcast manager. The null checks keep a
        // receiver that is still registered from being added twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this shows the idle state: disabled seek bar, 0:00 and the
        // no_track text.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and no load or expand is in
        // progress, so a partial list does not overwrite the file.
        if (playlistExpandable && !Audio500585_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindPending) {
            // The flags guard the unbind, since unbinding a connection that was never bound throws
            // IllegalArgumentException. A bind still waiting for its connection, or one whose
            // service disconnected, is released too. bindPending is reset so the next onStart
            // binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up afresh; hiding the spinner also
        // clears any deferred request.
        titleView = null;
        progressBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {

        // -1 means no swatch: the controls keep their background, and the text color alone is
        // applied.
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // A textColor of -1 makes applyThemeColors derive the color from the toolbar theme.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows the current playlist in the list and starts any pending automatic playback.
     */
    private void refreshList() {

        // Binds the current playlist to the list and restores the saved scroll position. It then
        // starts an auto-play or reload request when the service is preparing, or paused on
        // another list. Called after each new playlist is built or received.
        if (list == null) {
            return;
        }

        if (list.getAdapter() == null) {
            // The first call creates the adapter with this activity as the click and menu
            // listener; later calls swap the playlist into the existing adapter.
            list.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio500585));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState, 0 when none.
            int index = prefs.getInt(Audio500585.LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Here an auto-play starts when the service is preparing, or paused on another list;
            // onServiceConnected requires stopped instead. Either way autoPlayTrack is cleared, so
            // the request fires at most once.
            if (autoPlayTrack >= 0) {
                boolean hot = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !hot)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no reload pending, the method returns here and the flag stays as it is.
                if (!reloadPending) {
                    return;
                }

                boolean hot = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !hot)) {
                    playTrack(0);
                }
            }
            reloadPending = false;

        }

    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.action.SAVE",
                null,
                Audio500585.this,
                Audio500585_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME",
                "Audio500585_playlist.json"
        );

        // The playlist object goes to the manager through its static holder; the intent carries
        // only the file name.
        Audio500585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources and save it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.action.EXPAND",
                null,
                Audio500585.this.getApplicationContext(),
                Audio500585_PlaylistManager.class);

        // The seed playlist holds the id, source, stored modes and owner class, while the intent
        // passes the resource arrays to expand. The result arrives as PLAYLIST_EXPANDED or ERROR,
        // and either one hides the spinner started here.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio500585/playlist_938445_413647_500585";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio500585_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio500585_track_files);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio500585_track_titles);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio500585_track_descriptions);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio500585_track_types);

        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME",
                "Audio500585_playlist.json"
        );

        // The request is to save it to a file, not to return it asynchronously
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setTrackTitle(String title) {

        // statusText is updated even when the view is missing, so the text survives until the view
        // exists and is saved with the instance state.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startTitleBlink() {
        // Starts the blinker and shows the time view at once, so the first phase starts visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi() {

        {
            // The seek bar is looked up again on each call; without it the method does nothing.
            progressBar = (SeekBar) findViewById(R.id.seekbar);
            if (progressBar == null) {
                return;
            }
            // With no service, or a service on another list, the controls are reset to the idle
            // state and the list is redrawn, so row indicators drop any playing state.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                progressBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is replaced only when no status is shown or it is the no_track
                    // text, so an error message or a cleared title stays.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 means unknown and shows 0:00. The seek bar's
                    // maximum is the duration, so positions and seeks use the same units.
                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        progressBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    }
                    else {
                        progressBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int total = audioService.getDuration();
                    if (total != -1) {
                        timeString = TimeFormatter.format(total);
                    }
                    else {
                        timeString = "0:00";
                    }
                    setTotalTimeText(timeString);

                    // Starts the one-second polling loop of progressUpdater while playing.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {

                        // A user drag seeks the service only when it plays this playlist; the time
                        // label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only when playing and the service is on this playlist. Example:
        // playing=true on another list still shows play.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the player's state, on a background thread. It returns true when any record changed, so
     * onPostExecute redraws the list. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, cache service and audio service the task reads.
         */
        Audio500585 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {

                // With the cache unavailable every file check is false, so each item marked cached
                // loses that flag.
                boolean fileAccessAllowed = NetworkState.isCacheAvailable();
                boolean onWifi = NetworkState.isWifiConnected();

                if (activity.audioService != null) {
                    AudioItem current;
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise the empty item serves as a placeholder to compare against.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayingCurrentPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); j++) {

                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {

                            String url = item.uri;
                            boolean isCurrentFile = item.isSameTrack(current);

                            if (activity.cacheService.isTracked(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached item whose file is gone loses the cached flag. A
                                // DOWNLOADED item not yet marked cached becomes cached if its file
                                // exists, or goes back to NONE if not. Both outcomes count as a
                                // change.
                                if (cacheItem.cached) {

                                    boolean check = fileAccessAllowed &&
                                            activity.isCachedFileCheck(cacheItem.uri);
                                    // If the user deleted the file, remove the
                                    // keep file flag
                                    if (!check) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean check = fileAccessAllowed &&
                                            activity.isCachedFileCheck(cacheItem.uri);
                                    if (check) {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // state was read before the updates above; on Wi-Fi, QUEUED items
                                // that are cacheable and not live start downloading.
                                CacheItem.CacheState state = cacheItem.state;
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrentPlaylist || !isCurrentFile) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; stopped leaves it unchanged.
                            if (isPlayingCurrentPlaylist && isCurrentFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                // Initial sync
                else {

                    // Without the audio service only the file checks run; no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int j = 0; j < count && !isCancelled(); j++) {

                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {

                            String url = item.uri;

                            if (activity.cacheService.isTracked(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {

                                    boolean check = fileAccessAllowed &&
                                            activity.isCachedFileCheck(cacheItem.uri);
                                    // If the user deleted the file, remove the
                                    // keep file flag
                                    if (!check) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean check = fileAccessAllowed &&
                                            activity.isCachedFileCheck(cacheItem.uri);
                                    if (check) {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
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

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            // The result is unboxed as Boolean; the list is redrawn only when the task was not
            // cancelled and something changed.
            Boolean different = (Boolean) result;
            if (!isCancelled() && different && activity.list != null) {
                RecyclerView.Adapter adapter = activity.list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // **************************************************************************
    // Receivers
    // **************************************************************************

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about a playlist other than this one are ignored, so they do not change
            // this activity's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {

                String status = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.STATE");
                intent.getIntExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown STATE extra.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(status);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                        break;

                    // Preparing shows the pause button at once and resets progress to 0:00 while
                    // the title blinks.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        // On stop, a real track title is blanked, while the no_track text stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full refresh, which also restarts the one-second progress
                    // polling.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        startTitleBlink();

                        break;
                    default:
                        // Nothing to do
                        break;
                }

                {
                    // Every state change redraws the rows so their play indicators match.
                    RecyclerView.Adapter adapter = list.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            else if ("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position defaults to 0 when absent; nothing changes before the seek
                    // bar is looked up.
                    int position = intent.getIntExtra("net.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTimeText(timeString);
                }
            }

            else if ("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text. When the service is stopped and a real
                // title is shown, the title is blanked instead, as in the Stopped branch above.
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    status = "";
                }
                setTrackTitle(status);
            }

            else if ("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }

            else if ("net.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it unchanged.
                String error = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // hot is computed before the playlist is replaced: it is true when the service has no
            // playlist or holds the old one, meaning it should take the new one.
            if ("net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean hot;
                if (audioService == null) {
                    hot = false;
                }
                else {
                    hot = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                // The modes stored in preferences override those in the loaded file.
                Playlist.RepeatMode savedRepeatMode = Audio500585.this.getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = Audio500585.this.getShuffleMode();

                Playlist newPlaylist = Audio500585_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // The new playlist goes to the service, then the list and indicators are
                    // refreshed, and the playlist is saved again with the current modes.
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (hot) {
                        audioService.setPlaylist(playlist);
                        audioService.playQueueIndex = 0;
                    }

                    // As in onServiceConnected, a service paused on this list stops the blinker.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.stop();
                                }
                            }
                        }
                    }
                }
            }

            else if ("net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the playlist is built again from resources.
                expandPlaylist();
            }

            else if ("net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as PLAYLIST_LOADED except the save, since expandPlaylist already
                // asked for it. The spinner is hidden whether or not a playlist arrived.
                boolean hot;
                if (audioService == null) {
                    hot = false;
                }
                else {
                    hot = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode savedMode2 = Audio500585.this.getRepeatMode();
                Playlist.ShuffleMode savedMode = Audio500585.this.getShuffleMode();

                Playlist newPlaylist = Audio500585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedMode2;
                    playlist.shuffleMode = savedMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (hot) {
                        audioService.setPlaylist(playlist);
                        audioService.playQueueIndex = 0;
                    }

                }
                hideRefreshProgress();
            }

            else if ("net.mivorio.dev413647.app938445.Audio500585.PlaylistManager.broadcast.ERROR".equals(action)) {
                String string = intent.getStringExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
                if (string != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus; only an
                    // expanding error stops the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(string);
                    switch (status) {

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
