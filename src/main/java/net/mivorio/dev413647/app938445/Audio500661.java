/*
 * Screen that lists the audio tracks of one playlist and drives playback of that list through a
 * bound AudioService. The playlist is built from resource arrays in onCreate, or is loaded,
 * expanded and saved by Audio500661_PlaylistManager. Results from the manager arrive as local
 * broadcasts that PlaylistManagerReceiver merges into the service's list. onStart binds the player
 * and registers the receivers, and onStop saves, unbinds and unregisters them. The fields
 * playlist, audioService, serviceBound and serviceBinding are shared by almost every method, and
 * isPlaybackActive gates most controls on whether the service plays this same list. Track
 * context-menu actions set sounds, share, show track info and manage cached downloads, some of
 * them after permission requests.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu callback, which is why refreshPlaylistView passes this three times
 * to PlaylistAdapter.
 */
public class Audio500661 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Background check that brings the cache service's per-track records into line with the files
     * on disk and, when the player is bound, with the player's live state. doInBackground returns
     * a Boolean saying whether any record was rewritten, and onPostExecute uses it to decide
     * whether to redraw the list. The activity field must be assigned before execute, because
     * doInBackground dereferences it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning screen, read from the worker thread for its playlist, cacheService and
         * audioService.
         */
        Audio500661 activity;


        /**
         * Left empty; when the task is cancelled, AsyncTask calls this instead of onPostExecute,
         * so no redraw happens after onStop cancels it.
         */
        @Override
        protected final void onCancelled() {
        }


        /**
         * Two loops with the same file checks: the first, used when the player is bound, also
         * corrects the PLAYING, STREAMING and PAUSED states, while the second only repairs the
         * cached flags.
         */
        @Override
        protected final Object doInBackground(Object ignored[]) {
            // Becomes true as soon as any setCached or setItemStatus call is made, and is boxed
            // into the task result.
            boolean synced = false;

            // Without a playlist or a bound cache service nothing is inspected and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both network answers are read once, before the loop, so every track in this pass
                // is judged against the same values.
                boolean isNetworkAvailable = NetworkState.isCacheAvailable();
                boolean isAutoDownloadEnabled = NetworkState.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    // The service's current item only counts when the service plays this same
                    // list; otherwise AudioItem.empty() is compared instead, and the current-track
                    // block further down is skipped anyway because it also requires
                    // playlistMatches.
                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // Cancellation is polled once per track, so cancel(true) from onStop stops the
                    // work at the next track.
                    for (int ic = 0; ic < count; ic++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ic);
                        // Null entries in the playlist are skipped instead of aborting the pass.
                        if (item == null) {
                            continue;
                        }
                        String reference = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentAudioItem);
                        // Only tracks the cache service already tracks have records to repair
                        // here; the current-track status update below runs whether or not the
                        // track is tracked.
                        if (activity.cacheService.isTracked(reference)) {
                            CacheItem cacheItem = activity.cacheService.getItem(reference);
                            if (cacheItem.cached) {
                                // Make sure a linked file exists
                                boolean fileExists = isNetworkAvailable && activity.cachedFileExists(cacheItem.uri);
                                if (!fileExists) {
                                    activity.cacheService.setCached(reference, false);
                                    synced = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in the DOWNLOADED state that is not yet flagged as
                                // cached is settled either way: if the file exists it becomes
                                // cached, otherwise its state falls back to NONE. Both outcomes
                                // count as a change.
                                boolean fileExists = isNetworkAvailable && activity.cachedFileExists(cacheItem.uri);
                                if (fileExists) {
                                    activity.cacheService.setCached(reference, true);
                                } else {
                                    activity.cacheService.setItemStatus(reference, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }
                            // The state comes from the record fetched at the start of this
                            // iteration.
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED track is downloaded only when auto-download is allowed, the
                            // item is cacheable and it is not a live stream. A PLAYING or
                            // STREAMING record on any track other than the service's current one
                            // is reset to STOPPED.
                            if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.trackType.isLive()) { // Don't cache live streams
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && !(playlistMatches && isCurrentItem)) {
                                // A playing status only belongs to the track the service is on
                                activity.cacheService.setItemStatus(reference, CacheItem.CacheState.STOPPED);
                                synced = true;
                            }
                        }
                        // Runs only for the service's current track. A playing service marks it
                        // STREAMING or PLAYING according to isStreaming, and a paused service
                        // marks it PAUSED. A stopped service leaves the record as it is.
                        if (playlistMatches && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(reference, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(reference, CacheItem.CacheState.PLAYING);
                                }
                                synced = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(reference, CacheItem.CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                } else {

                    // With no player bound, only the cached-flag repairs are done, because there
                    // is no live state to compare against.
                    int count = activity.playlist.size();

                    for (int ic = 0; ic < count; ic++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(ic);
                        if (item == null) {
                            continue;
                        }
                        String reference = item.uri;
                        if (activity.cacheService.isTracked(reference)) {
                            CacheItem cacheItem = activity.cacheService.getItem(reference);
                            if (cacheItem.cached) {
                                // Flag is set - need to make sure a linked file exists
                                boolean fileExists = isNetworkAvailable && activity.cachedFileExists(cacheItem.uri);
                                if (!fileExists) {
                                    activity.cacheService.setCached(reference, false);
                                    synced = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = isNetworkAvailable && activity.cachedFileExists(cacheItem.uri);
                                if (fileExists) {
                                    activity.cacheService.setCached(reference, true);
                                } else {
                                    activity.cacheService.setItemStatus(reference, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return synced;
        }


        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground only ever returns a boxed boolean, so this cast cannot fail.
            Boolean synced = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            // The whole list is redrawn only when at least one record changed, since
            // notifyDataSetChanged rebinds every visible row.
            if (synced && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    /**
     * Shared by all instances; isParentReachable asks it whether up navigation has a parent to go
     * to.
     */
    private static MivorioActivity.ParentChecker parentNavigation = new MivorioActivity.ParentChecker();

    /**
     * Text shown by the track-info dialog (id 2). fillTrackInfo fills these fields,
     * onPrepareDialog reads them, and they are saved and restored with the instance state so the
     * dialog can be rebuilt after recreation.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Assigned in cacheConnection.onServiceConnected; the code that uses it checks for null and
     * falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private boolean cacheBound;


    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the list
     * comes from the playlist manager: onStop saves it, onRestart reloads or re-expands it, and
     * the refresh menu item is offered.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once the service and the playlist are both available;
     * onServiceConnected and refreshPlaylistView each clear it after use.
     */
    private boolean startPlaybackPending;
    /**
     * Colours used to tint the controls, replaced by applyToolbarColor. accentColorOn marks active
     * controls, and toolbarIconColor marks inactive shuffle and repeat icons.
     */
    private int accentColorOn = 0xdfffffff;
    private int toolbarIconColor = 0xdfffffff;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private boolean retainingInstance;
    /**
     * A value of -1 means no request is pending. Both fields carry a sound request across the
     * permission dialogs. pendingSoundType holds the playlist position of the chosen track, as
     * passed in from onContextItemSelected, not a sound type.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * The list shown in the RecyclerView. onServiceConnected can replace it with the service's own
     * instance when the two match, so the service's current index and state show up in the list.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * serviceBound is set by onServiceConnected. serviceBinding marks a bindService call whose
     * connection has not arrived yet, so onStop knows it must unbind even before the connection is
     * made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Despite its name, this caches the current-time view (R.id.time_current) found by
     * setCurrentTimeText, and it is the view that blinks while playback is paused.
     */
    private TextView titleBlinkView;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so runnables posted from the track-info
     * callbacks touch dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle. Other code compares it with the no_track string to tell
     * whether a real title is showing, and it is saved across recreation.
     */
    private String statusText;
    private boolean titleVisible = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toastView = null;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private AudioCacheApi cacheApi;
    int appNameRes = -1;
    private int toolbarColor;
    private int rotation = -1;
    /**
     * Switches for the context-menu entries and the share action; onCreateTrackMenu,
     * onContextItemSelected and onCreateOptionsMenu all check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


    /**
     * refreshItem exists only while the options menu shows the refresh entry. refreshSpinning
     * records that the spinner was wanted before the item existed, so onCreateOptionsMenu can
     * start it later. needRefresh decides whether the refresh entry is kept.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * Scroll offset of the track-info dialog, restored when the dialog is shown again and saved
     * from the live view in onSaveInstanceState.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Track index from the AutoPlayTrack extra, with -1 meaning none; it takes priority over
     * startPlaybackPending and is consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Item whose track info is being fetched for progress dialog 3. The loader callbacks do
     * nothing once it is null, which is how cancelling the dialog or destroying the activity drops
     * late results.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoLoader;
    /**
     * Uri of the last live item whose info fetch came back empty or with a server status other
     * than 1. isNewHtml compares against it so that the fetch is not repeated for that item. The
     * empty string means the last fetch succeeded.
     */
    volatile String lastBadHtml;
    /**
     * Connection to AudioService, bound from onStart and from playTrack. On connect it adopts or
     * seeds the service's playlist and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

		@Override public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder gives access to the service through serviceRef; get() may yield null,
			// which is why the code below checks audioService before using it.
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls before the playlists are synchronised, so the seek bar and
			// buttons reflect whatever the service is already doing.
			refreshPlayerUi();

			if (audioService != null) {
				// If this list is already paused in the service, the blinking time display
				// resumes, matching what AudioServiceReceiver does on a Paused broadcast.
				if (isPlaybackActive()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			// An empty service receives this list without starting. A service holding the same
			// list makes the activity switch to the service's instance and point the adapter at
			// it. A service holding a different non-empty list is left untouched.
			if (playlist != null && audioService != null) {
				Playlist list = audioService.getPlaylist();
				if (list == null || list.size() == 0) {
					audioService.setPlaylist(playlist);
					// The error count is reset and auto-start is turned off before any play
					// request, so handing a list to the service does not by itself start playback.
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(list)) {
						playlist = list;
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist( list);
                        }
					}
				}
				// autoPlayTrack from the "AutoPlayTrack" extra wins over startPlaybackPending.
				// Both are cleared so a later reconnect does not start playback again. As in
				// refreshPlaylistView, the track starts only when the service is stopped, or paused on
				// another playlist.
				if (autoPlayTrack >= 0) {
					// && binds tighter than ||, so the track starts when the service is stopped,
					// or when it is paused on a different list. Example: the service is playing
					// any list, so nothing starts and the request is still discarded.
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// The icons come from the saved preferences, not from the service, so both show the
			// stored modes after every reconnect.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}


		@Override public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;

		}

	};
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override public final void onServiceConnected(ComponentName component, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared data file, then hands the activity-specific
            // file name to mergeAndDelete.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio500661_cache.dat");
        }

        @Override public final void  onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            // cacheApi is tied to the cache connection and is dropped with it.
            cacheApi = null;
        }

    };
    /**
     * The runnable toggles the current-time view each time BlinkController runs it. Starting from
     * titleVisible false, the first run hides the view and the second shows it again, and so on.
     * stopTitleBlink stops it and forces the view back to visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            if (titleBlinkView == null) {
                return;
            }
            if (titleVisible) {
                titleBlinkView.setVisibility(View.VISIBLE);
            } else {
                titleBlinkView.setVisibility(View.INVISIBLE);
            }
            titleVisible = !titleVisible;
        }

    });
    /**
     * Updates the seek bar and the current-time text from the service once a second, and reposts
     * itself only while the service is playing. The chain ends when playback stops, when
     * audioService is null, or when onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means there is no position. The progress is still set to -1,
                // which the seek bar clamps to its minimum, and the time shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTimeText(time);
                } else {
                    seekBar.setProgress(position);
                    String time = "0:00";
                    setCurrentTimeText(time);
                }
                if (audioService.isPlaying()) {
                    int delay = 1000;
                    seekBar.postDelayed(progressUpdater, delay);
                }
            }
        }

    };

    /**
     * Builds the share text as "title (album, artist, year)", listing only the parts that are
     * non-empty. Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A
     * remote item gets " " plus its uri appended. With no title, only the uri is used. A null item,
     * or one with neither, yields an empty string, and callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackName = name + " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += (", " + artist);
                        }
                        if (hasYear) {
                            trackName += (", " + year);
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += (", " + year);
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                } else {
                    trackName = name;
                }
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to format; the empty string passes
        // through unchanged so callers can test its length.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }


    /**
     * Needs external storage write access before handing the track to setAsSound. Request codes 1,
     * 2 and 3 map to sound types 1, 2 and 4. When the permission is missing, the request is parked
     * in the pending fields and resumed by onRequestPermissionsResult with the same request code.
     */
    private void applySoundWithPermission(int requestCode, int audioSoundType) {
        // Zero is PackageManager.PERMISSION_GRANTED.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0;
        if (permissionGranted) {
            switch (requestCode) {
                case 1:
                    setAsSound(audioSoundType, 1);
                    break;
                case 2:
                    setAsSound(audioSoundType, 2);
                    break;
                case 3:
                    setAsSound(audioSoundType, 4);
                    break;
            }
            // The request has been served, so the pending pair is cleared to keep onActivityResult
            // from replaying it.
            this.pendingRequestCode = -1;
            pendingSoundType = -1;
            return;
        }
        // True when the user has denied the permission before without blocking further prompts;
        // only then is the explanation dialog shown first.
        boolean needPermissionExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        this.pendingRequestCode = requestCode;
        pendingSoundType = audioSoundType;
        if (needPermissionExplanation) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // -2 is the negative button and -1 the positive one; only the positive button
                    // goes on to the system prompt, and any other result drops the pending
                    // request.
                    switch (which) {
                        case -2:
                            Audio500661.this.pendingRequestCode = -1;
                            pendingSoundType = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Audio500661.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            return;
                        default:
                            Audio500661.this.pendingRequestCode = -1;
                            pendingSoundType = -1;
                            return;
                    }
                }

            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface arg3) {
                    Audio500661.this.pendingRequestCode = -1;
                    pendingSoundType = -1;

                }

            });
            return;
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
    }


    /**
     * True when the string is non-null and differs from lastBadHtml. Example: lastBadHtml holds
     * uri A, so isNewHtml(A) is false and onPrepareDialog shows empty info without fetching, while
     * isNewHtml(B) is true.
     */
    private boolean isNewHtml(String strHTML) {
        boolean isNewHtml;

        isNewHtml = false;

        if (strHTML != null && !strHTML.equals(this.lastBadHtml)) {
            isNewHtml = true;
        }

        return isNewHtml;
    }

    /**
     * False for a null or empty path or when the cache service is not bound; otherwise the cache
     * service maps the stored path to a file that is checked on disk.
     */
    private boolean cachedFileExists(String cachePath) {
        return cacheService != null && cachePath != null && cachePath.length() > 0
                && new File(cacheService.getCachePath(cachePath)).exists();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age on to it.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMilliSecs) {
        Intent mngerIntent = new Intent("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.action.LOAD", null, this, Audio500661_PlaylistManager.class);
        mngerIntent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500661_playlist.json");
        mngerIntent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(mngerIntent);
    }

    /**
     * Parks the request, then explains the need for the system write-settings permission. The
     * positive button opens the system screen for this package with request code 50, and
     * onActivityResult checks again on return and resumes through applySoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int audioSoundType) {
        this.pendingRequestCode = requestCode;
        pendingSoundType = audioSoundType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio500661.this.pendingRequestCode = -1;
                        pendingSoundType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev413647.app938445"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio500661.this.pendingRequestCode = -1;
                        pendingSoundType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface arg3) {
                Audio500661.this.pendingRequestCode = -1;
                pendingSoundType = -1;

            }

        });
    }

    /**
     * Both buttons share one click listener, so the listeners tell them apart by the which value.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener onClickListener, android.content.DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }


    /**
     * Compared by identity with TrackInfo.empty(). With metadata, the stream title follows the
     * track title after two line separators, and the listener statistics fill the stream section.
     * A status other than 0 reads as online. Artist, album and year are cleared, so
     * onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String trackInfoData;

        if (trackInfo == null || trackInfo == TrackInfo.empty()) {
            trackInfoData = "";
            // audioItem must not be null: both branches read its title.
            this.trackTitle = audioItem.title;
        } else {
            String lineSep = System.getProperty("line.separator");
            String iceDataLocal;
            if (trackInfo.getSongTitle().length() > 0) {
                this.trackTitle = audioItem.title + lineSep + lineSep + trackInfo.getSongTitle();
            } else {
                this.trackTitle = audioItem.title;
            }
            iceDataLocal = (getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep) + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
            trackInfoData = iceDataLocal;
        }
        this.trackShoutcast = trackInfoData;

        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = audioItem.description;
    }


    /**
     * Clears the loader and pending item first, so the progress dialog's cancel listener and any
     * late callback find nothing to act on. The dialog swap is posted to the handler because
     * callers may run off the main thread. Progress dialog 3 is removed, the fields are filled,
     * the scroll is reset, and dialog 2 is shown, with onPrepareDialog copying the fields into its
     * views.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }


    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL and any
     * other value reset the drawable and use the inactive icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton;
        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Applies the mode to both this list and the service's list, persists it and announces it. In
     * shuffle mode the service's list is shuffled separately unless isIdenticalTo reports that it
     * matches this list, which was already shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.isIdenticalTo(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE, the key getShuffleMode reads; commit writes the value before
        // returning.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Null or empty text is ignored. The Toast is created once with empty text and then re-filled
     * for each message.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toastView == null) {
                toastView = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toastView != null) {
                toastView.setText(toastText);
                toastView.show();
            }
        }
    }


    /**
     * OFF shows the plain repeat drawable in the inactive colour. ONE_TRACK switches to the
     * repeat-one drawable, and ALL_TRACKS uses the plain drawable; both are tinted with the accent
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton;
        repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The service is updated first so the current playback follows the new mode at once; then this
     * list, the icon, the REPEAT_MODE preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }


    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when the caller
     * reports activity and the service is playing this same list.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean isPlaybackActive = isActive && isPlaybackActive();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            if (isPlaybackActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            if (isPlaybackActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }


    /**
     * A value of -1 means no colour was supplied: the accent is then taken from the primary text
     * colour of the toolbar_theme attribute, and keeps its previous value if the theme lacks it.
     * The inactive icon colour comes from the theme's secondary text colour, with the accent as
     * its fallback. Transport buttons, the title and both times get the accent, while shuffle and
     * repeat get the icon colour.
     */
    private void applyToolbarColor(int color) {
        int accentColor;
        if (color == -1) {
            accentColor = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (accentColor != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrap(this, accentColor));
                accentColorOn = accentColor;
            }
        } else {
            accentColorOn = color;
        }
        int toolbarIconThemeId;
        toolbarIconColor = accentColorOn;
        toolbarIconThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarIconThemeId != 0) {
            toolbarIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrap(this, toolbarIconThemeId), accentColorOn);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColorOn);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColorOn);
        }


        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColorOn, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColorOn);
        }


    }

    /**
     * Returns "audio_event".
     */
    private static String getEventPrefix() {

        String prefix = "Audio";

        prefix = prefix.toLowerCase();
        prefix = prefix + "_event";

        return prefix;
    }


    /**
     * Maps sound types 1, 2 and 4 to display names and throws for any other value; setAsSound only
     * ever receives those three values from the request-code mappings.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }


    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid and the item non-null, that the item is not a live stream, and, for a
     * ringtone, that the device has a phone. Each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            AudioItem itemSelected = null;

            if (this.playlist != null) {
                if (playlist.isValidIndex(position)) {
                    itemSelected = playlist.getItem(position);
                }

                if (itemSelected != null) {

                    if (itemSelected.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneAvailable() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", itemSelected);
                        service.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(service);
                        return;
                    }
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text survives into
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }



    /**
     * With the menu item present, the spinner starts now and nothing remains to replay. Without
     * it, refreshSpinning stays true so that onCreateOptionsMenu starts the spinner once the menu
     * is built.
     */
    private void startRefreshSpinner() {
        boolean spinning = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            spinning = false;
        }
        refreshSpinning = spinning;
    }


    private void stopRefreshSpinner() {


        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * The playlist object goes to the manager through its static setter before the SAVE intent
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.action.SAVE", null, this, Audio500661_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500661_playlist.json");
        Audio500661_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void setCurrentTimeText(String timeText) {
        if (titleBlinkView == null) {
            titleBlinkView = (TextView) findViewById(R.id.time_current);
        }

        if (titleBlinkView != null) {
            titleBlinkView.setText(timeText);
        }
    }


    /**
     * The view is forced back to visible after stopping, because the blink may have stopped
     * halfway through a cycle with the text hidden.
     */
    private void stopTitleBlink() {

        if (blinkTimer != null && this.titleBlinkView != null) {
            blinkTimer.stop();
            this.titleBlinkView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Marks the index as current, takes the item from the adapter, and starts the service with
     * that TRACK_INDEX only if both the item and the service exist. Setting trackTitleView to null
     * forces refreshPlayerUi to write the new now-playing title. If the connection is not yet
     * bound, a bind is started and the UI refresh waits for onServiceConnected.
     */
    private void playTrack(int trackIndex) {

        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // playlistView is set in onCreate and is used here without a null check.
        adapter = (PlaylistAdapter) playlistView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem( trackIndex);
        }

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
            } else {
                refreshPlayerUi();
            }
        }
    }


    /**
     * Hands a freshly loaded list to the service while keeping the service's place in it. If the
     * service's list is neither equal to this list nor the same as the loaded one, nothing
     * changes. Otherwise the current index is carried over, and it is recomputed when the
     * service's index no longer points at its current item.
     */
    private void merge(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but item 3 is not the item it is playing.
                    // The playing item is then looked up in the loaded list, first as an item and
                    // then by its uri; if it is found at 5, the loaded list's current index
                    // becomes 5.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached for an equal list as well, so the loaded list always takes over the
                // service's player state before it is handed over.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }


    @Override
    public final void onTrackClick(int position) {

        // Negative positions are ignored.
        if (position < 0){
            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }


    /**
     * The group id encodes the action and the item id carries the track position, which
     * onContextItemSelected decodes. Group 6 is track info, groups 1 to 3 are ringtone,
     * notification and alarm sounds, and group 4 is share. The header falls back to a generic
     * title when the item is null.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio500661_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    /**
     * Possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] activityNames = getResources().getStringArray(R.array.activity_000_classes);
        return activityNames;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Delegates to the shared static checker using the Material style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, ParentChecker.STYLE_MATERIAL);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is parked, that request is resumed; if it is still missing, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingSoundType == -1)) {
                    applySoundWithPermission(this.pendingRequestCode, this.pendingSoundType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands this list to the service and starts the current index, or
     * index 0 when there is no list. Prev and next go to the service only when it plays this list;
     * otherwise they just move this list's selection and redraw. Shuffle toggles between two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                    return;
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(this.playlist);
                        audioService.errorCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.prev:
                    if (isPlaybackActive()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }
                    return;
                case R.id.next:
                    if (isPlaybackActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                case R.id.indicator_repeat:
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }


    /**
     * The item id is the track position, and -1 goes to the superclass. Groups 1 to 3 set sounds,
     * first checking write-settings access. Group 4 shares, and group 6 opens the track-info flow.
     * Groups 11 to 19 handle downloads, cancellations, playback control, restart and deletion of
     * cached files. Unknown groups also go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        boolean selected = true;
        AudioItem itemSelected;
        Toast t;

        switch (groupId) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // The track position travels in the parameter named audioSoundType and
                        // ends up as the position argument of setAsSound.
                        applySoundWithPermission(1, index);
                        break;
                    }
                    requestWriteSettingsPermission(1, index);
                    break;
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, index);
                        break;
                    }
                    requestWriteSettingsPermission(2, index);
                    break;
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, index);
                        break;
                    }
                    requestWriteSettingsPermission(3, index);
                    break;
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    itemSelected = null;
                    intent = null;
                    if (playlist != null) {
                        itemSelected = playlist.getItem(index);
                        if (itemSelected != null) {
                            String trackName = buildNowPlayingText(itemSelected);
                            // An item that yields no text still shares something: the listening_to
                            // text built from the app name.
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {

                        track.trackType.isLive();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to pick the loader.
                        this.pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:

                AudioItem audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        // Builds a PLAY PendingIntent for this track that the download hands back
                        // once it completes, together with a nested PendingIntent that reloads the
                        // playlist file. Each of the two gets its own request code from
                        // IdGenerator, so neither matches an earlier PendingIntent of the same
                        // kind.
                        int requestCode = IdGenerator.next();
                        Playlist playlistVal = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev413647.app938445.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);

                        if (playlistVal != null) {
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_ID", playlistVal.id);
                        }

                        Intent loadIntent;


                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX", Audio500661_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev413647.app938445.extra.TITLE", title);
                        }

                        loadIntent = Audio500661_PlaylistManager.createLoadIntent(this, "Audio500661_playlist.json");

                        playIntent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent= PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayPendingIntent != null) {

                            // When the cache service is bound it is called directly; otherwise an
                            // explicit DOWNLOAD intent carries the same uri and auto-play intent
                            // to a newly started service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent1 = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", audioItem.uri);
                                intent1.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
                                intent1.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                startService(intent1);

                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            t = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            t.show();
                        }
                    }
                }
                break;
            case 12:

                audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent1 = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", audioItem.uri);
                            intent1.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
                            this.startService(intent1);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && this.playlist != null) {
                    // Pause and stop apply only when this list is the service's and the chosen
                    // position is its current index; otherwise the item does nothing.
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Restarting the playing track seeks the player to 0 and resets its cached
                // progress. For any other track only the cached progress is reset, which needs a
                // bound cache service.
                boolean needRefresh = false;
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUri(index), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent delete = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", track.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return selected;
    }


    /**
     * Setup order: inflate the controls stub and wire the buttons, set up the list, restore saved
     * state, read the auto-play extra, then choose where the playlist comes from before setting
     * the volume stream, the ad, the rotation and the colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        ViewStub viewStub;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio500661_activity_title);

        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            viewStub.setInflatedId(-1);
            View backgroundAdViewGroup = viewStub.inflate();
            if (backgroundAdViewGroup == null) {
                viewStub.setVisibility(View.GONE);
            }
        }


        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = ((ImageButton) findViewById(R.id.prev));

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = ((ImageButton) findViewById(R.id.next));

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }



        imageButton = ((ImageButton) findViewById(R.id.indicator_shuffle));

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        imageButton = ((ImageButton) findViewById(R.id.indicator_repeat));

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The local flag also becomes true when a track-info fetch was in progress; it decides
        // below whether the saved playlist may be reused.
        boolean showingTrackInfo = false;
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getResId(this);
        }


        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is missing, which means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }



        startPlaybackPending = false;

        // When the manager is idle, an expandable list is loaded through the manager, with a
        // maximum age of 0 if track info was showing and 86,400,000 ms (24 × 60 × 60 × 1000)
        // otherwise. A non-expandable list is built here from the resource arrays and shown at
        // once. When the manager is busy, its broadcast delivers the list later, and the spinner
        // shows while it expands.
        if (!Audio500661_PlaylistManager.isLoadingOrExpanding( this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio500661_track_types,
                    R.array.Audio500661_track_files);

            if (this.playlistExpandable) {
                needRefresh = true;

                long maxAgeMilliSecs;
                if (showingTrackInfo || this.showingTrackInfo) {
                    maxAgeMilliSecs = 0;
                } else {
                    maxAgeMilliSecs = 86400000L;
                }
                requestPlaylistLoad(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio500661/playlist_938445_413647_500661";

                expander = expander.expand(this,
                        R.array.Audio500661_track_files,
                        R.array.Audio500661_track_titles,
                        R.array.Audio500661_track_descriptions,
                        R.array.Audio500661_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.shuffleMode = this.getShuffleMode();

                expander.repeatMode = this.getRepeatMode();

                expander.ownerClass = this.getClass().getName();


                playlist = expander.build();

                refreshPlaylistView();

            }

        } else {

            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio500661_track_types,
                        R.array.Audio500661_track_files);
                // Only a fresh start recomputes the flag; after recreation the restored value is
                // kept.
                needRefresh = playlistExpandable;
            }

            if (Audio500661_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }


        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));



        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }


        // Theme-derived colours are used until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }


    /**
     * Dialog 2 is the track-info view; closing it by OK or cancel clears showingTrackInfo so it is
     * not restored later. Dialog 3 is the indeterminate progress shown while info loads.
     * Cancelling it stops the loader and clears pendingItem so its callback is ignored, then
     * discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio500661.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio500661.this.showingTrackInfo = false;
                    }

                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio500661.this.trackInfoLoader != null) {
                            Audio500661.this.trackInfoLoader.cancel(true);
                            Audio500661.this.trackInfoLoader = null;
                            Audio500661.this.pendingItem = null;
                            Audio500661.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * 2 is MenuItem.SHOW_AS_ACTION_ALWAYS for the share entry. The refresh entry is kept only when
     * needRefresh is set, and a spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }



    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any track-info loader and clears pendingItem, which makes pending callbacks return
     * without touching dialogs.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Cases that leave result false are offered to the superclass as well. Both shuffle entries do
     * this even after applying their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                result = false;
                break;


            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.share:
                String trackName = "";
                AudioItem currentItem;
                // Prefers the service's now-playing text unless it equals the no_track string, and
                // appends the uri for remote items. Without a track in the service, the text is
                // built from this list's current item, and the app name is the last fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName = trackName + " ";
                        }
                        trackName = trackName + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackName = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppInfo.getName(this, this.appNameRes));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackName);
                this.startActivity(intent);
                break;
            default:
                result = false;
                break;
        }

        if (!result && super.onOptionsItemSelected(menuItem)) {
            result = true;
        }

        return result;
    }


    /**
     * Saves the scroll position and player state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }


    /**
     * Dialog 2: each row (heading, separator line, text) is shown only when its field has text,
     * and hidden otherwise. Dialog 3: picks the loader for pendingItem. Live items use ItemDialog
     * for stream statistics unless the last fetch of that uri failed, assets use AssetInfoTask on
     * the asset descriptor, and other items use MetadataLoader. With no pending item the progress
     * dialog is simply removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView trackTitle;

                trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);


                if (trackTitle != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        trackTitle.setText(this.trackTitle);
                    } else {
                        trackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);

                TextView textValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(this.trackArtist);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textValue = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(this.trackAlbum);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);

                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textValue = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(this.trackYear);
                        textValue.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(this.trackShoutcast);
                        textValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                textValue = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textValue != null) {
                        textValue.setText(this.trackDescription);
                        textValue.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the description text has been
                            // laid out; otherwise there would be nothing to scroll yet. The early
                            // return skips nothing, since this is the last row.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio500661.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textValue != null) {
                        textValue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem itemSelected = this.pendingItem;
            if (itemSelected != null) {
                TrackInfoTask.Listener callback;
                if (itemSelected.trackType.isLive()) {
                    if (isNewHtml(itemSelected.uri)) {
                        this.pendingItem = itemSelected;
                        callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo( TrackInfo iceData) {
                                if (Audio500661.this.pendingItem != null) {
                                    Audio500661.this.removeDialog(3);
                                    // Missing data, the empty marker, or a status other than 1
                                    // records this uri as bad, so the next request for it skips
                                    // the fetch and shows empty info; success clears the record.
                                    if (iceData == null || iceData == TrackInfo.empty() || iceData.serverStatus != 1) {
                                        Audio500661.this.lastBadHtml = Audio500661.this.pendingItem.uri;
                                    } else {
                                        Audio500661.this.lastBadHtml = "";
                                    }
                                    Audio500661.this.showTrackInfo(Audio500661.this.pendingItem, iceData);
                                }
                            }


                        };

                        ItemDialog trackInfoLoader = new ItemDialog(callback);

                        this.trackInfoLoader = trackInfoLoader;

                        trackInfoLoader.execute(new String[]{itemSelected.uri});
                        return;
                    }
                    showTrackInfo(itemSelected, TrackInfo.empty());
                    return;
                }

                this.pendingItem = itemSelected;
                // The loaded title, artist, album and year are not used: the dialog gets
                // TrackInfo.empty(), so fillTrackInfo shows only the item's own title and
                // description.
                TrackInfoTask.MetadataListener metadataCallback = new TrackInfoTask.MetadataListener() {
                    @Override
                    public final void onMetadataLoaded(String title, String artist, String album, String year) {
                        if (Audio500661.this.pendingItem != null) {
                            Audio500661.this.removeDialog(3);
                            Audio500661.this.showTrackInfo(Audio500661.this.pendingItem, TrackInfo.empty());
                        }
                    }


                };

                if( itemSelected.isAsset()) {
                    AssetInfoTask trackInfoLoader = new AssetInfoTask(metadataCallback);
                    this.trackInfoLoader = trackInfoLoader;
                    try {
                        String sourcePath = itemSelected.uri;
                        String folderPath = playlist != null ? playlist.folder : null;

                        String assetName;

                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (folderPath != null && !"".equals( folderPath)) {
                            assetName = folderPath+"/"+sourcePath;
                        } else {
                            assetName = sourcePath;
                        }

                        trackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post( new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Audio500661.this.lastBadHtml = "";
                                }

                            });
                        }
                    }
                    return;
                }
                MetadataLoader metadataLoader = new MetadataLoader(metadataCallback);
                this.trackInfoLoader = metadataLoader;
                metadataLoader.execute(new String[]{itemSelected.uri});
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        Audio500661.this.removeDialog(3);
                    }

                });
            }
        }
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int menuItemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Uses the same code mapping as applySoundWithPermission (1, 2, 3 to types 1, 2, 4), with 0 in
     * grantResults meaning granted. The pending pair is cleared afterwards whatever the outcome,
     * even for codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingSoundType, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingSoundType, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingSoundType, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }


    /**
     * For an expandable list, the manager's stored status is checked again on return: EXPANDED
     * triggers a new expansion, and SAVED reloads the file with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio500661_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Keys match those read in onCreate. The scroll offset is taken from the live dialog only
     * while track info is showing; otherwise the last stored value is kept in the field without
     * being written.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinning );
        state.putBoolean("NeedRefreshAction", this.needRefresh);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // See which player type is selected
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bindService while the first connection is still
        // pending. onStop resets both flags when it unbinds a bound or pending connection.
        if (!serviceBound) {
            // The START action binds without a track index, so connecting alone does not begin
            // playback.
            if (!serviceBinding) {
                serviceBinding = true;
                String action = "net.mivorio.dev413647.app938445.audio.action.START";
                Intent intent = new Intent(action, null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, 1);
            }
        }

        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls do not double-register; onStop unregisters them and nulls the fields.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver( audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev413647.app938445.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }


        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver( playlistManagerReceiver, intentFilter);
            }
        }


        refreshPlayerUi();
    }



    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It restores the
     * list scroll from listIndex, written by savePlaylistState, and then consumes any pending
     * auto-play. Here startPlaybackPending obeys the same stopped, or paused on another list,
     * condition as autoPlayTrack.
     */
    private void refreshPlaylistView() {

        if( playlistView == null) {
            return;
        }

        if( playlistView.getAdapter() == null) {
            PlaylistAdapter newPlaylistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio500661 );
            playlistView.setAdapter( newPlaylistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if ( playlistAdapter != null ) {
                playlistAdapter.setPlaylist( playlist);
            }

        }

        // getPreferences uses a file private to this activity, separate from the getPrefs file
        // that holds the modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int scrollPosition = preferences.getInt("listIndex", 0);
            if( layoutManager != null) {
                layoutManager.scrollToPosition( scrollPosition);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }


    /**
     * Saves an expandable list unless the manager already reports SAVED, then cancels the cache
     * task, releases the player connection (bound or still pending) and unregisters all three
     * receivers. Setting seekBar to null ends the progressUpdater chain at its next tick.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if( playlistExpandable ) {

            if (Audio500661_PlaylistManager.readStatus(this) != PlaylistStatus.SAVED) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel( true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {

            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;

        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();

    }


    /**
     * Uses the first fully visible row, or 0 when none is fully visible, for example with an empty
     * list. The playlist's player state and current index are stored alongside it.
     */
    private void savePlaylistState() {

        if( layoutManager != null) {
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( scrollPosition == -1) {
                scrollPosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Looks up the seek bar again each time; without one nothing is updated. An active service
     * enables seeking, sets the bar's max to the duration, shows the title, position and times,
     * and starts the once-a-second updates while playing. An inactive one resets everything to
     * 0:00, shows no_track, stops the blink and redraws the list.
     */
    private void refreshPlayerUi() {

        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if the view has not been written since being
                    // cleared, if no status exists, or if it still says no_track, so an error
                    // message set by the receiver is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Calls made by setProgress are ignored; a user drag seeks the player only
                        // while this list is active, but the time text follows the thumb either
                        // way.
                        if (!fromUser) {
                            return;
                        }
                        if (audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            String progressTime = TimeFormatter.format(progress);
                            setCurrentTimeText(progressTime);
                        }
                    }

                });

                // Reached only with a non-null audioService, because the branch above checked it.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A background of -1 means no swatch colour, so the controls bar keeps its background; the
     * text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != -1) {

            toolbarColor = backgroundColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Ignores every broadcast unless the service plays this list. STATE_CHANGED updates the
     * controls for Preparing, Playing, Paused and Stopped, then redraws the list. POSITION_CHANGED
     * moves the seek bar. NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message
     * in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }
            String time;
            int position;
            if ("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
                time = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.STATE");
                intent.getIntExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlayerState constant.
                switch (AudioService.PlayerState.valueOf(time)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons( true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons( false);
                        stopTitleBlink();
                        // A stopped player blanks a real title but leaves the no_track text in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");

                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("net.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String displayTime = TimeFormatter.format(position);
                    setCurrentTimeText(displayTime);
                }
            } else if ("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
                String autoPlayTime;
                // Empty text shows no_track. When the service is stopped and a real title is on
                // screen, the title is blanked instead. Example: the state is Stopped and
                // statusText is "Song", so the title becomes "".
                if (text == null || text.length() == 0) {
                    autoPlayTime = getString(R.string.no_track);
                } else if (audioService == null
                            || (audioService.getState() != AudioService.PlayerState.Stopped)
                            || statusText == null
                            || (statusText.equals( getString(R.string.no_track)))) {
                    autoPlayTime = text;
                } else {
                    autoPlayTime = "";
                }
                setTrackTitle(autoPlayTime);
            } else if ("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the stored repeat and shuffle
     * modes, merge it into the service and redraw. LOADED also saves the list and refreshes the
     * player controls, while EXPANDED stops the spinner. NOT_LOADED falls back to expansion, and
     * an ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now.
                boolean needRestart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio500661_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    merge(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlaybackActive()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.PLAYLIST_EXPANDED". equals(
                    action)) {

                boolean needRestart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio500661_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    merge(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if( needRestart ) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                }


                stopRefreshSpinner();

            } else if ("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.PLAYLIST_SAVED". equals(
                    action)) {

            } else if ("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.broadcast.ERROR". equals(
                    action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusStr != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:

                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }


    /**
     * The manager builds the tracks from the resource array ids and, with SAVE_AFTER_EXPANDING,
     * writes the playlist file afterwards. The spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500661.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio500661_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio500661/playlist_938445_413647_500661";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();


        // The manager is given the playlist object before the intent starts. It is built without
        // expand, unlike in onCreate. The track array ids travel in the extras.
        Audio500661_PlaylistManager.setCurrentPlaylist( expander.build());


        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID", R.array.Audio500661_track_files);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio500661_track_titles);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio500661_track_descriptions);
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio500661_track_types);

        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500661_playlist.json");
        intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService( intent);
        startRefreshSpinner();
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

    /**
     * File shared by the shuffle and repeat preferences, separate from the activity-private
     * preferences used for scroll state.
     */
    private SharedPreferences getPrefs()
    {
        final String prefName = "net.mivorio.dev413647.app938445.AudioActivity";
        return getSharedPreferences( prefName, MODE_PRIVATE);
    }


    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws on a stored name that is not a
     * constant. mode stays null only if getPrefs returns null, and only then are the playlist, the
     * service and finally OFF consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences preferences;
        Playlist.RepeatMode mode = null;

        preferences = getPrefs();
        if( preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if( mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences preferences;
        Playlist.ShuffleMode mode = null;

        preferences = getPrefs();
        if( preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if( mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE, so only a device that reports no phone radio gets false.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Gate used throughout: true only when the service is bound and isSameAs says it holds this
     * activity's playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && this.playlist != null
                && (this.playlist.isSameAs( audioService.getPlaylist()));
    }

    /**
     * From API 23 write-settings access is a separate user grant checked with
     * Settings.System.canWrite; on older releases there is no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }
}
