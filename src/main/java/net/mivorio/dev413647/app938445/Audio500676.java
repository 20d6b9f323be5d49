/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport controls that drive a bound
 * player service and track menus that set sounds, share, show track info or manage cached
 * downloads. The playlist is either built at once from resource arrays in onCreate or loaded and
 * expanded by a playlist manager service. That service reports back by local broadcast to
 * PlaylistManagerReceiver, which replaces the playlist field, hands it to the player and redraws
 * the list. onStart binds the player and registers three receivers, and onStop undoes both, so the
 * two must stay paired. Shuffle and repeat modes live in a named preferences file and are read
 * back through getShuffleMode and getRepeatMode.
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

public class Audio500676 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Static, so its value is shared by every instance of this activity and outlives any single
     * one.
     */
    private static boolean enabled=true;

    /**
     * Shared by all instances; isParentReachable asks it, with the material style, whether a
     * parent screen can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the last toolbar swatch colour; onToolbarSwatchReady updates it only when it receives
     * a real colour, never for the -1 marker.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation under "StatusText", and
     * the receivers and updatePlayerUi compare it with the no_track string to decide whether to
     * refresh or blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy; nearly
     * every transport and menu action checks it for null first and does nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to starting
     * AudioCacheService with an intent carrying the track uri.
     */
    private AudioCacheService audioCacheService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; saved while the dialog shows,
     * reapplied by a posted scrollTo and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The title line of the info dialog; with the fields below it is set by showTrackInfo, shown
     * by onPrepareDialog and saved and restored by name.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the server status block for a live stream, or an empty string when no stream metadata
     * came back.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null from the menu choice until showTrackInfo or
     * a cancel clears it. It is saved as a parcelable, so a recreated activity shows dialog 3
     * again and reruns the lookup.
     */
    AudioItem trackInfoItem;
    /* package */ TrackInfoTask trackInfoTask;
    /* package */ volatile String lastBadHtml;
    /**
     * True when the resource track list can be expanded by the playlist manager; it decides
     * whether the playlist is loaded, saved and refreshed through that service instead of built in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; refreshAdapter and onServiceConnected play track 0 when it is true
     * and then reset it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built, or when the refresh item was removed; the spin helpers
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin requested while the refresh item did not exist yet, so onCreateOptionsMenu
     * can start it once the item is there; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the menu; it follows playlistExpandable when the playlist is set
     * up.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be showing; cleared by its OK and cancel handlers and
     * saved so the dialog's content survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Replaced as a whole on load and expand broadcasts, and swapped for the service's own
     * instance in onServiceConnected when both describe the same playlist, so both then share one
     * current index.
     */
    private Playlist playlist;
    /**
     * Cleared to null when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;

    /**
     * Looked up again on each updatePlayerUi and set to null in onStop, so a recreated layout
     * never keeps a stale view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayButtons swaps them,
     * and both are looked up lazily when still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the app's label resource.
     */
    int appNameRes=-1;
    /**
     * The sound request that is waiting for a permission: 1 ringtone, 2 notification, 3 alarm, and
     * -1 when nothing is pending. The same number is reused as the permission request code.
     */
    private int pendingRequestCode=-1;
    /**
     * The playlist position that the pending sound request applies to, or -1; it is cleared
     * together with pendingRequestCode in every outcome.
     */
    private int pendingRequestType=-1;
    /**
     * Read again in onStart from the podcast preferences.
     */
    private PlayerType playerType=PlayerType.STREAM;
    /**
     * One reused toast, so quick taps on shuffle or repeat replace the message shown instead of
     * queueing more toasts.
     */
    private Toast toast=null;
    /**
     * ARGB default that applyThemeColor replaces with the toolbar theme's text colour; it tints
     * the play, pause, prev, next buttons, the times and any active mode icon.
     */
    private int accentColor=0xdfffffff;
    /**
     * Tint for inactive mode icons; applyThemeColor derives it from the theme, falling back to the
     * accent colour.
     */
    private int secondaryColor=0xdfffffff;
    /**
     * True between onServiceConnected and either disconnection or onStop's unbind.
     */
    private boolean serviceBound=false;
    /**
     * Set when bindService is called and cleared only in onStop; with serviceBound it keeps
     * onStart from binding a second time before the first connection arrives.
     */
    private boolean serviceBindPending=false;
    /**
     * These flags gate both which items onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them.
     */
    private boolean ringtoneAllowed=true;
    private boolean notificationAllowed=true;
    private boolean alarmAllowed=true;
    private boolean shareAllowed=true;
    private boolean shareMenuEnabled=true;
    /**
     * Toggled on each blink tick; true means the current-time view is shown on the next tick.
     */
    private boolean blinkState=false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread;
     * task callbacks use it to reach the UI.
     */
    private final Handler handler=new Handler();

    /**
     * The display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation=-1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is used once,
     * by refreshAdapter or onServiceConnected, whichever has both playlist and service first, and
     * then reset.
     */
    private int autoPlayTrack=-1;

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type name reported to analytics by the base class.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio500676_activity_title);
    }

    /**
     * Runs the base class's delayed-ad step, then loads an ad into the content ad layout.
     */
    @Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

    /**
     * Supplies the layout for the base class to install; it contains the music_controls stub and
     * the recycler that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reports whether a parent screen can be reached, using the shared checker with the material
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, ParentChecker.STYLE_MATERIAL);
    }

    /**
     * Names of the classes that may act as this activity's parent, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Receives the toolbar colour and its text colour; rgb -1 means no swatch, so the control
     * strip keeps its current background, but the text colour is still applied, and a -1 text
     * colour makes applyThemeColor resolve one from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        if (rgb!=-1) {
            toolbarColor=rgb;
            LinearLayout musicControls=(LinearLayout) findViewById(R.id.music_controls);
            if (musicControls!=null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(bodyTextColor);
    }

    /**
     * Creates the menu and populates it with items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is trimmed below to match this screen's state; onPrepareOptionsMenu
        // later checks the active shuffle and repeat entries.
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is pinned to the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem!=null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist can be expanded; a spin that was requested
        // before the menu existed is started now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false for cases that do not set it, and those items then go on to the base class
        // too.
        boolean handled=false;

        String share;
        Intent shareIntent;
        Playlist.ShuffleMode shuffleMode=null;
        Playlist.RepeatMode repeatMode=null;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the list position and player state first, then asks the playlist manager
                // to rebuild the playlist; the answer arrives later as a PLAYLIST_EXPANDED
                // broadcast.
                savePlaybackState();
                expandPlaylist();
                String eventName = getEventName();
                String eventAction = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            }
            // Falls through into the next case: choosing off sets SEQUENTIAL here, and
            // shuffle_mode_on only fills in SHUFFLE while the mode is still null. handled stays
            // false in both, so the base class also receives the item.
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            case R.id.shuffle_mode_on: {
                if (shuffleMode==null) {
                    shuffleMode=Playlist.ShuffleMode.SHUFFLE;
                }
                setShuffleMode(shuffleMode, null);
                break;
            }
            // The three repeat cases chain by fall-through and each sets the mode only while it is
            // null, so the first case entered decides: off gives OFF, all gives ALL_TRACKS, single
            // gives ONE_TRACK. The mode is applied only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (repeatMode==null) {
                    repeatMode=Playlist.RepeatMode.OFF;
                }
            }
            case R.id.repeat_mode_all: {
                if (repeatMode==null) {
                    repeatMode=Playlist.RepeatMode.ALL_TRACKS;
                }
            }
            case R.id.repeat_mode_single: {
                if (playlist!=null) {
                    if (repeatMode==null) {
                        repeatMode=Playlist.RepeatMode.ONE_TRACK;
                    }

                    setRepeatMode(repeatMode, null);
                    handled=true;
                }
                break;
            }

            case R.id.share: {
                // Share text is chosen in order: the service's now-playing text unless it is the
                // no_track placeholder, plus the uri for a remote track; else the label of the
                // playlist's current item; else the app name. For example, title "Song" with a
                // remote item gives "listening to Song" followed by its uri.
                share="";

                if ((audioService!=null) && audioService.hasTrack()) {
                    String title=audioService.getNowPlayingText();
                    if ((title!=null) && (title.length()>0) && !title.equals(getString(R.string.no_track))) {
                        share=getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem=audioService.getCurrentItem();
                    if ((audioItem!=null) && audioItem.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += audioItem.uri;
                    }
                } else if ((playlist!=null) && (playlist.getCurrentIndex()!=-1)) {
                    share = buildTrackLabel(playlist.getCurrentItem());
                }

                // Reached when neither the service nor the playlist gave any text, so the shared
                // message names the app.
                if (share.length()==0) {
                    share = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(shareIntent);

                handled=true;
                break;
            }

            case R.id.stop: {
                if (audioService!=null) {
                    // Asks the service to stop by sending its stop action through startService,
                    // using the service's own class, instead of calling it directly.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled=true;
                break;
            }
        }
        // Returns true when this switch handled the item; otherwise the base class's answer
        // decides.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored modes, so the menu reflects the same
        // state as the shuffle and repeat icons.
        MenuItem item=menu.findItem(R.id.shuffle_mode);
        if (item!=null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu!=null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem=subMenu.findItem((shuffleMode== Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (subItem!=null) {
                    subItem.setChecked(true);
                }
            }
        }

        item=menu.findItem(R.id.repeat_mode);
        if (item!=null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu!=null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId=R.id.repeat_mode_off;
                // OFF and any other mode leave the default repeat_mode_off entry checked.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        subItemId=R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        subItemId=R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem subItem=subMenu.findItem(subItemId);
                if (subItem!=null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because the receivers registered in onStart rely on it.
        localBroadcastManager=LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio500676_activity_title);

        // The control strip is a stub inflated with music_controls; an inflated id of -1, which is
        // View.NO_ID, leaves the root's own id from that layout unchanged.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub!=null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated==null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control button uses this activity as its click listener, and onClick tells them
        // apart by view id; missing buttons are skipped.
        if (playButton==null) {
            playButton=(ImageButton) findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton==null) {
            pauseButton=(ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton=(ImageButton) findViewById(R.id.prev);
        if (prevButton!=null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton=(ImageButton) findViewById(R.id.next);
        if (nextButton!=null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton=(ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton!=null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton=(ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton!=null) {
            repeatButton.setOnClickListener(this);
        }

        // Expected in the layout; it is used without a null check here and in several later
        // methods.
        recyclerView=(RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance so the share fallbacks can name the app.
        if (appNameRes==-1) {
            appNameRes= AppInfo.getResId(this);
        }

        // Becomes true when a saved info lookup is restored, which makes the playlist load below
        // use a zero maximum age.
        boolean isGettingTrackInfo=false;
        if (savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, or the uri of the last
            // failed stream lookup would be lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was still running when the activity was destroyed;
            // dialog 3 shows again and its prepare step restarts the lookup.
            trackInfoItem=savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem!=null) {
                isGettingTrackInfo=true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText=savedInstanceState.getString("StatusText");
            // Restores the visible title right away, before the service binds and updatePlayerUi
            // can supply one.
            if (statusText!=null) {
                setTrackTitle(statusText);
            }

            // The three flags restore the spinner and the refresh item across recreation, so they
            // hold even while the manager is still busy.
            refreshSpinning=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent=getIntent();
        if (intent!=null) {
            // -1 when the extra is absent; refreshAdapter or onServiceConnected later consume it
            // once.
            autoPlayTrack=intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Sets up the playlist only when the manager is not already loading one; otherwise its
        // finished load arrives through PlaylistManagerReceiver.
        if (!Audio500676_PlaylistManager.isLoading(this)) {
            playlistExpandable =Playlist.isExpandable(this, R.array.Audio500676_track_types, R.array.Audio500676_track_files);
            if (playlistExpandable) {
                needRefreshAction =true;
                // Allows a saved playlist up to 86400000 ms, that is 24 hours, old; the value is
                // zero while track info is showing or being fetched.
                long maxAgeMilliSecs = 86400000L;
                if (showingTrackInfo || isGettingTrackInfo) {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A playlist that cannot be expanded is built at once from the resource arrays,
                // given the stored shuffle and repeat modes, and shown without waiting for the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio500676/playlist_938445_413647_500676";
                Playlist.PlaylistExpander resourceExpander = expander.expand(this, R.array.Audio500676_track_files, R.array.Audio500676_track_titles, R.array.Audio500676_track_descriptions, R.array.Audio500676_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While a load is in progress the expandable flag is worked out only on first
            // creation; after recreation the restored flags already hold.
            if (savedInstanceState == null) {
                playlistExpandable =Playlist.isExpandable(this, R.array.Audio500676_track_types, R.array.Audio500676_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner if the manager is expanding, so a rotation mid-refresh still
            // shows progress.
            if (Audio500676_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout=(LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor resolve colours from the toolbar theme before any
        // swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Stores the request, then sets the sound at once if storage write permission is granted.
     * Otherwise it asks, first showing a rationale dialog when the platform says one is due;
     * requestCode doubles as the permission request code so onRequestPermissionsResult can map the
     * answer back to the sound type.
     */
    private void applySoundWithPermission(int requestCode, int position) {
        pendingRequestCode=requestCode;
        pendingRequestType=position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // Positive asks for the permission with the stored code; negative, any other
                // button and cancelling all clear the pending request.
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio500676.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode=-1;
                        pendingRequestType=-1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already held, codes 1, 2 and 3 become ringtone, notification and
            // alarm; other codes do nothing, and the pending values are cleared either way.
            switch (requestCode) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode=-1;
            pendingRequestType=-1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode=-1;
        pendingRequestType=-1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The info view is kept in a field so onPrepareDialog can fill it; OK and cancel
                // both clear showingTrackInfo, so a later save does not restore the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and clears its item,
                // then removes the dialog so the next showDialog(3) creates and prepares it
                // afresh.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog=pd;
                break;
            }
            default: {
                dialog=super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the saved fields every time it is shown; dialog 3 starts the
        // lookup for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Filled only while the dialog should be showing; each optional section shows
                // heading, divider and text only when its value is non-empty and hides all three
                // otherwise.
                if (showingTrackInfo && (trackInfoView!=null)) {
                    TextView m=(TextView) trackInfoView.findViewById(R.id.title_text);
                    if (m!=null) {
                        // An empty or null title falls back to the no-title string.
                        m.setText((trackInfoTitle!=null) && (trackInfoTitle.length()>0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading=trackInfoView.findViewById(R.id.artist_heading);
                    View line=trackInfoView.findViewById(R.id.artist_line);
                    m=(TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist!=null) && (trackInfoArtist.length()>0)) {
                        if (heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (m!=null) {
                            m.setText(trackInfoArtist);
                            m.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.GONE);
                        }
                        if (m!=null) {
                            m.setVisibility(View.GONE);
                        }
                    }

                    heading=trackInfoView.findViewById(R.id.album_heading);
                    line=trackInfoView.findViewById(R.id.album_line);
                    m=(TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum!=null) && (trackInfoAlbum.length()>0)) {
                        if (heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (m!=null) {
                            m.setText(trackInfoAlbum);
                            m.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.GONE);
                        }
                        if (m!=null) {
                            m.setVisibility(View.GONE);
                        }
                    }

                    heading=trackInfoView.findViewById(R.id.year_heading);
                    line=trackInfoView.findViewById(R.id.year_line);
                    m=(TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear!=null) && (trackInfoYear.length()>0)) {
                        if (heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (m!=null) {
                            m.setText(trackInfoYear);
                            m.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.GONE);
                        }
                        if (m!=null) {
                            m.setVisibility(View.GONE);
                        }
                    }

                    heading=trackInfoView.findViewById(R.id.shoutcast_heading);
                    line=trackInfoView.findViewById(R.id.shoutcast_line);
                    m=(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast!=null) && (trackInfoShoutcast.length()>0)) {
                        if (heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (m!=null) {
                            m.setText(trackInfoShoutcast);
                            m.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.GONE);
                        }
                        if (m!=null) {
                            m.setVisibility(View.GONE);
                        }
                    }

                    heading=trackInfoView.findViewById(R.id.description_heading);
                    line=trackInfoView.findViewById(R.id.description_line);
                    m=(TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription!=null) && (trackInfoDescription.length()>0)) {
                        if (heading!=null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (m!=null) {
                            m.setText(trackInfoDescription);
                            m.setVisibility(View.VISIBLE);

                            // The scroll offset is applied in a posted runnable so it runs after
                            // the new text has been laid out; scrolling earlier would have no
                            // content height to scroll in.
                            final ScrollView scroll=(ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll!=null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading!=null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line!=null) {
                            line.setVisibility(View.GONE);
                        }
                        if (m!=null) {
                            m.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Copied to a final local so the callbacks below still refer to this item after
                // the field is cleared.
                final AudioItem item=this.trackInfoItem;
                if (item !=null) {
                    // Live streams are queried over the network, but a uri equal to lastBadHtml,
                    // whose last lookup returned nothing, is shown at once with empty info instead
                    // of being queried again.
                    if (item.trackType.isLive()) {
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, TrackInfo.empty());
                        } else {
                            this.trackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo trackInfo) {
                                    // A lookup that returned no data marks this uri as bad.
                                    if (trackInfo==null) {
                                        lastBadHtml=item.uri;
                                    }
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // or destroying the activity can cancel it.
                            ItemDialog task = new ItemDialog(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        this.trackInfoItem = item;
                        // For files, the metadata callback shows the dialog with
                        // TrackInfo.empty(), so the dialog shows the item's title and description
                        // and the loaded fields are not shown.
                        TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
                            @Override
                            public void onMetadataLoaded(String title, String artist, String album, String year) {
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "music" and uri "a.mp3" open "music/a.mp3". An empty or
                                // null folder, as while the playlist still loads after a rotation,
                                // leaves the uri unchanged.
                                String baseFolder = (playlist!=null) ? playlist.folder : null;
                                if ((baseFolder!=null) && !"".equals(baseFolder)) {
                                    path = baseFolder+"/"+path;
                                }
                                // openFd throws IOException for a missing asset; the catch clears
                                // the lookup and posts an empty result so the progress dialog is
                                // replaced by the info dialog.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler!=null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files go to MetadataLoader with the uri as its only
                            // parameter.
                            MetadataLoader task = new MetadataLoader(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, for example after a cancel cleared it, the progress
                    // dialog is removed through a posted runnable rather than inline during its
                    // own prepare call.
                    if (handler!=null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last one whose lookup returned no data;
     * for example, once a stream fails, the same uri returns false until lastBadHtml changes.
     */
    private boolean isNewHtml(String html) {
        return (html!=null) && !html.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores its name under
     * REPEAT_MODE with a synchronous commit; a toast is shown only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService!=null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist!=null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs=getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast!=null) && (toast.length()>0)) {
            this.showToast(toast);
        }
    }

    /**
     * Shuffles the local playlist when switching on; the service's playlist is shuffled as well
     * unless isIdenticalTo says it matches the local one, which was just shuffled. The mode name
     * is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.playlist!=null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist playlist=(audioService!=null) ? audioService.getPlaylist() : null;
        if (playlist!=null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((this.playlist==null) || !playlist.isIdenticalTo(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs=getPrefs();
        if (prefs!=null) {
            SharedPreferences.Editor editor=prefs.edit();
            if (editor!=null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast!=null) && (toast.length()>0)) {
            this.showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the others the plain repeat drawable; active
     * modes are tinted with the accent colour and OFF with the secondary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon=(ImageView) findViewById(R.id.indicator_repeat);
        if (icon!=null) {
            int filterColor;
            switch (repeatMode) {
                case OFF: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    filterColor = accentColor;
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            icon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it secondary; SHUFFLE keeps the current drawable
     * and only tints it with the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button=(ImageButton) findViewById(R.id.indicator_shuffle);
        if (button!=null) {
            int filterColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor=secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    filterColor=accentColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the toast once with empty text and then only swaps its text, so a new message
     * replaces the one on screen.
     */
    private void showToast(String toast) {
        if ((toast != null) && (toast.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast!=null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    private void updatePlayButtons(boolean start) {
        // Playing counts only when the service is playing this activity's playlist; a different
        // playlist playing still shows the play button here.
        start = start && isPlayingThisPlaylist();

        if (playButton==null) {
            playButton=(ImageButton) findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (start) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton==null) {
            pauseButton=(ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (start) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the main-thread handler.
     * The task and item are cleared first, so a state save from here on no longer restarts the
     * lookup.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String descr;

                    // Compared by reference with TrackInfo.empty(). Any other instance is treated
                    // as real stream metadata.
                    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
                        // A real result puts the stream's song title two line breaks below the
                        // item title, and builds a status block of online or offline, current and
                        // unique listeners, peak, maximum and bitrate; serverStatus other than
                        // zero counts as online.
                        String eol = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        descr = getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        // Without stream data the dialog shows only the item title and
                        // description, with the status section hidden because its text is empty.
                        trackInfoTitle = item.title;
                        descr = "";
                    }
                    trackInfoShoutcast = descr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Collapses the refresh action view and forgets any deferred spin request.
     */
    void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise it records the request so
     * onCreateOptionsMenu starts the spin later.
     */
    void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Handles a selection in a track's context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            AudioItem audioItem;
            int groupId=item.getGroupId();

            switch (groupId) {
                // Groups 1 to 3 set a ringtone, notification or alarm sound; they first need
                // permission to write system settings, then storage permission through
                // applySoundWithPermission.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares the chosen track's label, falling back to the app name when the label
                    // is empty; a missing item or playlist shows an error toast instead.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String share = buildTrackLabel(audioItem);
                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Stores the item and shows dialog 3, whose prepare step starts the lookup for
                    // it.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLive();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads a cacheable, non-live track and then plays it: the play intent is
                // wrapped in a PendingIntent for the cache service to fire when done, and carries
                // a second PendingIntent that reloads the saved playlist. Each gets its own
                // IdGenerator request code so they do not overwrite each other.
                case 11: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            int requestCode=IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("net.mivorio.dev413647.app938445.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX", Audio500676_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev413647.app938445.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio500676_PlaylistManager.createLoadIntent(this, "Audio500676_playlist.json");
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent=PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the download
                                // is started with an intent carrying the uri, the autoplay flag
                                // and the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                String eventName = getEventName();
                                String eventAction = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Downloads only, with no autoplay; live and non-cacheable items are skipped.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(position);
                    String eventName = getEventName();
                    String eventAction = getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pauses only when the service is playing this playlist and the chosen
                    // position is its current track.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18: {
                    // Resets the saved progress of a track to zero. For the service's current
                    // track in this playlist it also seeks playback to 0; other tracks need the
                    // cache service to hold their progress, and the list is redrawn only when
                    // something was reset.
                    if ((audioService != null) && (playlist != null)) {
                        boolean clear = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            clear = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            clear = true;
                        }
                        if (clear) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Deletes the cached copy, directly through a bound cache service or with a
                    // DELETE intent otherwise.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called when the context menu for a track is being built.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (canSetRingtone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Puts a bare playlist with this playlist's id and stored modes in the manager's shared slot,
     * then passes the resource array ids and file name so the service can expand and save it; the
     * result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio500676_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio500676/playlist_938445_413647_500676";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio500676_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500676_track_files);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500676_track_titles);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500676_track_descriptions);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500676_track_types);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500676_playlist.json");
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * Hands the current playlist to the manager through its shared slot and asks it to write the
     * playlist to the json file; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.action.SAVE", null, this, Audio500676_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500676_playlist.json");

        Audio500676_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the saved json file under the given age limit; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.action.LOAD", null, this, Audio500676_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500676_playlist.json");
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, which a list reports for a row without a position, are ignored.
        if (position >= 0) {
            playTrack(position);
            String eventName = getEventName();
            String eventAction = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view!=null) {
            int id=view.getId();
            int position;
            Intent transportIntent;

            switch (id) {
                // Hands the local playlist to the service and plays its current index, or index 0
                // without a playlist, starting from position 0.
                case R.id.play: {
                    if (audioService!=null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        transportIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        position=(playlist!=null) ? playlist.getCurrentIndex() : 0;
                        transportIntent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", position);
                        transportIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                        startService(transportIntent);
                        String eventName=getEventName();
                        String eventAction=getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService!=null) {
                        transportIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(transportIntent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService!=null) {
                        transportIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(transportIntent);
                    }
                    break;
                }

                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the local cursor moves and the list is redrawn, without starting playback.
                case R.id.prev: {
                    if (isPlayingThisPlaylist()) {
                        transportIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(transportIntent);
                    } else {
                        if (playlist!=null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter=recyclerView.getAdapter();
                            if (adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast=Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        transportIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(transportIntent);
                    } else {
                        if (playlist!=null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter=recyclerView.getAdapter();
                            if (adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast=Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                }

                // Toggles between sequential and shuffle with a confirming toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Cycles repeat as OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with
                // its own toast.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Moves the cursor, then starts the service on that index only if the adapter has an item
     * there and the service exists. Clearing trackTitleView makes the next updatePlayerUi take its
     * title from the service; an unbound service is bound first and the UI updates on connection.
     */
    private void playTrack(int position) {
        if (playlist!=null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter=(PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item=(adapter!=null) ? adapter.getItem(position) : null;
        if ((item!=null) && (audioService!=null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView=null;
            if (!serviceBound) {
                serviceBindPending=true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, then scrolls to
     * the position saved under "listIndex".
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio500676);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter=(PlaylistAdapter) recyclerView.getAdapter();
            if (adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs=getPreferences(MODE_PRIVATE);
        if (prefs!=null) {
            int listIndex=prefs.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both playlist and service; if the service is missing, onServiceConnected
        // does the same step later. The requested track plays only when the service is stopped, or
        // paused on another playlist; for example, paused on this playlist leaves playback alone.
        // With nothing pending the method returns early.
        if ((playlist!=null) && (audioService!=null)) {
            if (autoPlayTrack>=0) {
                boolean left = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !left)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack=-1;
            } else if (autoPlayPending) {
                boolean left = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !left)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes; list position and player
     * state use the activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev413647.app938445.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF when none is stored; a stored name that is not
     * a constant makes valueOf throw. The playlist, service and OFF fallbacks are used only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs=getPrefs();
        Playlist.RepeatMode repeatMode=(prefs!=null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        if (repeatMode==null) {
            if (playlist!=null) {
                repeatMode=playlist.repeatMode;
            } else {
                if (audioService!=null) {
                    repeatMode=audioService.getRepeatMode();
                } else {
                    repeatMode=Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs=getPrefs();
        Playlist.ShuffleMode shuffleMode=(prefs!=null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        if (shuffleMode==null) {
            if (playlist!=null) {
                shuffleMode=playlist.shuffleMode;
            } else {
                if (audioService!=null) {
                    shuffleMode=audioService.getShuffleMode();
                } else {
                    shuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index; refreshAdapter scrolls back to the saved row.
     */
    private void savePlaybackState() {
        if (layoutManager!=null) {
            int index=layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index==-1) {
                index=0;
            }
            SharedPreferences prefs=getPreferences(MODE_PRIVATE);
            if (prefs!=null) {
                SharedPreferences.Editor editor=prefs.edit();
                if (editor!=null) {
                    editor.putInt("listIndex", index);

                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();

                }
            }
        }
    }

    /**
     * Updates the progress bar once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int secs = audioService.getPosition();
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        setCurrentTime(TimeFormatter.format(secs));
                    } else {
                        seekBar.setProgress(secs);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again, then either syncs it with the service when the service plays
     * this playlist, or disables it and resets times, buttons, title and blinking.
     */
    private void updatePlayerUi() {
        seekBar=(SeekBar) findViewById(R.id.seekbar);

        if (seekBar!=null) {
            if ((audioService!=null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int trackLength = audioService.getDuration();
                    // Max is the duration and progress is the current position, so both must be in
                    // the units getPosition returns.
                    seekBar.setMax(trackLength);
                    // The title is taken from the service when the view was not looked up yet, as
                    // after playTrack, or when it still shows no_track or nothing.
                    if (trackTitleView==null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    } else {
                        if ((statusText==null) || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                    }
                    int secs=audioService.getPosition();
                    if (secs!=-1) {
                        seekBar.setProgress(secs);
                        setCurrentTime(TimeFormatter.format(secs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    secs=audioService.getDuration();
                    setTotalTime((secs!=-1) ? TimeFormatter.format(secs) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }


                // Only drags by the user seek, and only while the service plays this playlist; the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection playerConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service; the null checks below cover the case
            // where get() returns null.
            audioService =(AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound=true;

            updatePlayerUi();

            // If music is already playing, and shown as paused, start blinking
            if ((audioService!=null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // A service with no playlist or an empty one receives this activity's playlist; if it
            // already holds the same playlist, the activity adopts the service's instance so both
            // share one current index and position.
            if (playlist!=null && audioService!=null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist==null) || (audioServicePlaylist.size()==0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist=audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter=(PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter!=null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // Whichever comes last, the bind here or the playlist arriving in refreshAdapter,
                // carries out the pending autoplay, under the same stopped-or-paused check.
                if (autoPlayTrack>=0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack=-1;
                    autoPlayPending=false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending=false;
                }
            }

            // Refreshes the mode icons now that the service's modes are reachable as a fallback.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; onStop still unbinds because it also checks
            // serviceBindPending.
            serviceBound=false;
        }
    };

    /**
     * On connection the cache service selects the shared cache file and merges in this screen's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio500676_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi=null;
        }
    };

    /**
     * True only when the service holds a playlist that isSameAs reports as this one; most UI
     * updates and receiver handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Checks that the cache service knows a path for the name and that the file exists on disk;
     * empty or null names count as absent.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. Callers set the playlist
     * field to newPlaylist first, so the isEqualTo test compares with the new list. A service
     * playing some other playlist is left alone. Otherwise the current track is found in the new
     * list by item, then by uri, and becomes its current index when valid.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if ((audioService!=null) && (newPlaylist!=null)) {
            Playlist playerPlaylist=audioService.getPlaylist();
            if (playerPlaylist != null) {
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newIndex = playerPlaylist.getCurrentIndex();

                    if ((newIndex == -1) || !AudioItem.areSameTrack(playerPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem=audioService.getCurrentItem();
                        if (currentItem!=null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Carries the service's player state over so the new list shows the right state
                // for its current row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both time setters look their view up lazily and skip quietly when the layout has no such
     * view.
     */
    private void setTotalTime(String text) {
        if (totalTimeView==null) {
            totalTimeView=(TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView!=null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView==null) {
            currentTimeView=(TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView!=null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so later checks and the
     * saved state still see it.
     */
    private void setTrackTitle(String title) {
        statusText=title;

        if (trackTitleView==null) {
            trackTitleView=(TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView!=null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A colour of -1 resolves the accent from the toolbar theme's primary text colour and leaves
     * the old accent when the theme has none. The secondary colour derives from the theme with the
     * accent as fallback; accent tints the buttons and times, secondary the mode icons.
     */
    private void applyThemeColor(int bodyTextColor) {
        if (bodyTextColor==-1) {
            int ttRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (ttRes != 0) {
                bodyTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, ttRes));
                accentColor = bodyTextColor;
            }
        } else {
            accentColor=bodyTextColor;
        }

        secondaryColor= accentColor;
        int ttRes = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (ttRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, ttRes), accentColor);
        }

        ImageView play=(ImageView) findViewById(R.id.play);
        if (play!=null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause=(ImageView) findViewById(R.id.pause);
        if (pause!=null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title=(TextView) findViewById(R.id.track_title);
        if (title!=null) {
            title.setTextColor(accentColor);
        }

        TextView time=(TextView) findViewById(R.id.time_current);
        if (time!=null) {
            time.setTextColor(accentColor);
        }

        ImageView prev=(ImageView) findViewById(R.id.prev);
        if (prev!=null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next=(ImageView) findViewById(R.id.next);
        if (next!=null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle=(ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle!=null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat=(ImageView) findViewById(R.id.indicator_repeat);
        if (repeat!=null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total=(TextView) findViewById(R.id.time_total);
        if (total!=null) {
            total.setTextColor(accentColor);
        }
    }

    /**
     * Reconciles cache records with files on disk and with the player's state on a background
     * thread, returning a Boolean that says whether the list must be redrawn; its activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio500676 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refresh=false;

            if ((currentPlaylist!=null) && (activity.audioCacheService!=null)) {
                boolean cacheAvailable = NetworkState.isCacheAvailable();
                boolean autoCache = NetworkState.isAutoDownloadAllowed();

                if (activity.audioService!=null) {
                    boolean matches=activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track so no row matches as current.
                    AudioItem currentAudioItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n=activity.playlist.size();
                    for (int i=0; (i<n) && !isCancelled(); i++) {
                        AudioItem audioItem=activity.playlist.getItem(i);
                        if (audioItem!=null) {
                            String uri=audioItem.uri;
                            boolean isCurrent=audioItem.isSameTrack(currentAudioItem);

                            // A record flagged cached whose file is gone, or whose storage is
                            // unavailable, loses the flag; a DOWNLOADED record not yet flagged
                            // gains it when the file exists and otherwise returns to NONE.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }

                                CacheItem.CacheState cacheState=cacheItem.state;

                                // Queued items start downloading when automatic download is
                                // allowed; rows left marked playing or streaming that are not the
                                // service's current track are marked STOPPED.
                                if (autoCache && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!matches || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused.
                            if (matches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    refresh=true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh=true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run; records whose state is already
                    // consistent are skipped with continue, so refresh is set only when something
                    // changed.
                    int n=activity.playlist.size();
                    for (int i=0; (i<n) && !isCancelled(); i++) {
                        AudioItem audioItem=activity.playlist.getItem(i);
                        if (audioItem!=null) {
                            String uri=audioItem.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }

            return refresh;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list when the pass changed anything and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object refresh) {
            if (!isCancelled() && ((Boolean) refresh) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the player with its START action unless a bind is connected or pending, registers the
     * three local receivers once each, and brings the controls up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType=PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("net.mivorio.dev413647.app938445.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Receives broadcasts without acting on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. State changes
     * update the controls and redraw the list; position changes move the seek bar; now-playing
     * text and error messages replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateText = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                    // Preparing resets the time to 0:00, Playing runs a full UI update, Paused
                    // starts blinking the time, and Stopped resets the controls and blanks a title
                    // that is not the no_track placeholder.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateText);
                    switch (playerState) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);
                            stopBlinking();

                            // Start the playback position indicator at position zero
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Playing: {
                            updatePlayerUi();

                            updatePlayButtons(true);

                            stopBlinking();

                            break;
                        }
                        case Paused: {
                            updatePlayButtons(false);

                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayButtons(false);

                            stopBlinking();

                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; text arriving while the service
                    // is stopped and a real title is shown blanks the title instead.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) &&
                                (audioService.getState() == AudioService.PlayerState.Stopped) &&
                                ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts without acting on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            if ("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("net.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Acts on the manager's answers. A load installs the loaded playlist and saves it back, a
     * failed load starts an expand, an expand installs the expanded playlist and stops the
     * spinner, and an expand error also stops it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();

            if ("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old playlist; the service is also given the new list when it had
                // none or held the old one.
                boolean syncPlayer=(audioService!=null) && ((audioService.getPlaylist()==null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio500676_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // If music is already playing, and shown as paused, start blinking
                    if ((audioService!=null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without the save; the spinner stops even when the
                // manager produced no playlist.
                boolean syncPlayer=(audioService!=null) && ((audioService.getPlaylist()==null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio500676_PlaylistManager.getLastPlaylist();

                if (expandedPlaylist!=null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpin();
            } else if ("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev413647.app938445.Audio500676.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");

                if (statusText!=null) {
                    // Only an expand error needs action, to stop the spinner; save and load errors
                    // are ignored here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with empty parts left out, adds the uri for a remote
     * item, then wraps it in the listening_to string. For example, title "Song", artist "Ann",
     * album "Live" gives "Song (Ann, Live)". Without a title the uri is used; with neither the
     * result is empty, and callers then fall back to the app name.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        if (audioItem!=null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String comment = title + " (";

                    if (hasArtist) {
                        comment += artist;
                        if (hasAlbum) {
                            comment += ", " + album;
                        }
                        if (hasYear) {
                            comment += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            comment += album;
                            if (hasYear) {
                                comment += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                comment += year;
                            }
                        }
                    }

                    comment += ")";
                    title = comment;
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackLabel = title;
            } else {
                String path = audioItem.uri;
                if ((path != null) && (path.length() > 0)) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        if (trackLabel.length() > 0) {
            trackLabel=getString(R.string.listening_to, trackLabel);
        }
        return trackLabel;
    }

    @Override
    protected void onStop() {
        // An expandable playlist is written back unless the manager is already saving one.
        super.onStop();

        if (playlistExpandable && !Audio500676_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancels a running cache pass so it does not run on after the screen is hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is unbound
        // too. Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound || serviceBindPending) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver!=null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver!=null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drops cached views so the next onStart and updatePlayerUi look them up afresh, then
        // stops the spinner.
        trackTitleView=null;
        seekBar=null;

        stopRefreshSpin();
    }

    /**
     * Returns false only for a device whose phone type is none; a missing telephony manager counts
     * as able to set a ringtone.
     */
    private boolean canSetRingtone() {
        TelephonyManager telephonyManager=(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager!=null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * From API 23 on, writing system settings needs the user's special grant; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT>22) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending request, then on OK opens the system screen for granting this app
     * write-settings access with request code 50; onActivityResult resumes from there. Cancel and
     * dismissal clear the request.
     */
    private void requestWriteSettings(final int requestCode, int position) {
        this.pendingRequestCode=requestCode;
        this.pendingRequestType=position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev413647.app938445"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode=-1;
                pendingRequestType=-1;
            }
        });
    }

    /**
     * The same listener serves both OK and Cancel, telling them apart by the button code it
     * receives; dismissing without a button calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Back from the write-settings screen: if access was granted the stored request resumes, which
     * then checks storage permission; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode!=-1) && (pendingRequestType!=-1)) {
                    applySoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setAsSound(int position, int type) {
        // Needs mounted external storage, a valid playlist position and a non-live track; a
        // ringtone also needs telephony. The item, playlist folder and type go to
        // SetRingtoneService, whose answer comes back as a broadcast to SetRingtoneReceiver.
        boolean isExternalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (isExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLive()) {
                        String typeStr = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
                    } else {
                        if (!canSetRingtone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio500676.this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            }
        }

    /**
     * Names the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId=0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: "+type);
                }
            }

        return getString(resId);
        }

    /**
     * Stops blinking only once the time view has been looked up, and forces the view visible so it
     * is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkHelper != null) {
            if (currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible, so a paused track's
     * time flashes.
     */
    private BlinkController blinkHelper=new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView!=null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState=!blinkState;
            }
        }
    });

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the activity leaves the foreground.
        savePlaybackState();
        retainingConfig=false;
    }

    /**
     * On return to an expandable playlist, the manager's last status decides: EXPANDED expands
     * again and SAVED loads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus;
            playlistStatus = Audio500676_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup so its callback does not touch a destroyed activity.
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        trackInfoItem =null;
        audioService =null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys mirror the ones read in onCreate; the scroll offset is read from the live view
        // only while the info dialog shows, and onCreate falls back to 0 when it is absent.
        super.onSaveInstanceState(outState);

        if (trackInfoItem!=null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView!=null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll!=null) {
                trackInfoScrollY=scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingConfig=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}
}
