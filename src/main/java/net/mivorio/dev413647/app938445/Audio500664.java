/*
 * Shows one audio playlist in a RecyclerView under a bar of playback controls, and drives a bound
 * AudioService mostly by sending it play, pause, stop, prev and next intents, plus a few direct
 * calls. The playlist is either built at once from resource arrays, or, when expandable, loaded or
 * expanded by Audio500664_PlaylistManager; the result comes back as a local broadcast and is then
 * copied into `playlist`, handed to the service and shown in the list. onStart binds the service
 * and registers the broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them. A per-track context menu offers track info dialogs, setting a track as ringtone,
 * notification or alarm sound after permission checks, sharing, and cache actions. Shuffle and
 * repeat modes are kept in shared preferences and mirrored into both the local and the service
 * playlist.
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

/**
 * The activity is its own click listener for every control-bar button and also the adapter's
 * listener for track taps and per-track context menus; onCreate attaches the buttons, and
 * refreshPlaylistView passes `this` to the adapter for both roles.
 */
public class Audio500664 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

  /**
   * Set in onCreate. refreshPlaylistView and savePlaybackState use the layout manager to restore
   * and save the scroll position under the "listIndex" preference.
   */
  protected RecyclerView     recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Stays -1 until onCreate resolves it through AppInfo.getResId; the share actions use it to fall
   * back to the app name when no track text is available.
   */
  int         appNameRes    = -1;
  /**
   * Holds the last toolbar swatch that onToolbarSwatchReady applied as the control-bar background.
   */
  private int         swatchColor;

  /**
   * Set only by cacheServiceConnection. Each cache menu action either calls it directly or, when
   * it is null, sends the same request to AudioCacheService as an intent.
   */
  private AudioCacheService cacheService;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Set when the service connection delivers the service and cleared in onDestroy; nearly every
   * control checks it for null and does nothing without it.
   */
  private AudioService           audioService;
  private AudioCacheApi          cacheApi;
  private SetRingtoneReceiver    setRingtoneReceiver;
  /**
   * controlColor tints active controls and indicatorColor tints inactive shuffle and repeat
   * indicators; both start at the same default until applyToolbarTheme replaces them.
   */
  private int     controlColor   = 0xdfffffff;
  private int     indicatorColor = 0xdfffffff;

  private AudioServiceReceiver audioServiceReceiver;
  /**
   * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set just
   * before bindService so that onStart and playTrack don't bind twice; onStop unbinds when either
   * flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private Playlist               playlist;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private boolean           cacheServiceBound;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask     cacheTask;

  /**
   * Carry a ringtone request across permission dialogs: the code holds the sound kind (1 ringtone,
   * 2 notification, 3 alarm) and pendingRingtoneType holds the track index. Both are -1 when no
   * request is waiting, and every dialog outcome resets them.
   */
  private int         pendingRequestCode   = -1;
  private int         pendingRingtoneType  = -1;
  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerType  playerType           = PlayerType.STREAM;

  /**
   * Seeds all five feature flags below, so every context-menu sound, share and share-action entry
   * starts enabled.
   */
  static private boolean           defaultEnabled          = true;
  private boolean           ringtoneEnabled         = defaultEnabled;
  private boolean           notificationEnabled     = defaultEnabled;
  private boolean           alarmEnabled            = defaultEnabled;
  private boolean           shareEnabled            = defaultEnabled;
  private boolean           shareActionEnabled      = defaultEnabled;
  /**
   * Mirrors the text last put into the title view by setTrackTitle; it is saved in the bundle and
   * compared with the no_track string to decide whether the title may be replaced.
   */
  private String            currentTitle;
  /**
   * True when the playlist is managed by Audio500664_PlaylistManager; it makes onRestart reload or
   * re-expand and onStop save the playlist.
   */
  private boolean           playlistExpandable;
  /**
   * When true, track 0 starts once both the service and the playlist exist; onCreate resets it to
   * false.
   */
  private boolean           startPlaybackPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean           retainingInstance;

  /**
   * needRefreshAction keeps the refresh menu item in the options menu. refreshProgressActive
   * remembers a progress request made before that menu item existed, so onCreateOptionsMenu can
   * show it later.
   */
  private boolean            needRefreshAction;
  private MenuItem           refreshMenuItem;
  private boolean            refreshProgressActive;


  /**
   * Holds the URI of the last live stream whose info lookup returned nothing; isNewHtml compares
   * against it to skip another lookup for the same stream. The field is volatile, so a write on
   * one thread is seen by reads on another.
   */
  volatile String            lastBadHtml;

  private boolean            textBlinkVisible       = false;
  /**
   * Each run flips the current-time label between visible and invisible, which makes it blink
   * while BlinkController keeps calling it.
   */
  private BlinkController    blinkController        = new BlinkController(new Runnable() {

    @Override
    public void run() {
      // The label is looked up lazily by setCurrentTimeText, so it may still be null here.
      if (currentTimeView != null) {
        if (textBlinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        textBlinkVisible = !textBlinkVisible;
      }
    }
  });
  /**
   * Created during field initialisation on the main thread, so the runnables posted by the track
   * info callbacks run on the UI thread, where dialogs may be shown and removed.
   */
  private final     Handler       handler                 = new Handler();
  /**
   * Updates the seek bar and current-time label from the service once a second; it reschedules
   * itself only while the service reports playing, so a pause or stop ends the loop after one more
   * tick.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none, and the label then reads "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Each tick posts the next one only after this check.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Records the display rotation read in onCreate; -1 until then.
   */
  private int        displayRotation        = -1;

  /**
   * Static, so one checker is shared by every instance of this activity and used by
   * isParentReachable.
   */
  static private MivorioActivity.ParentChecker parentReachabilityChecker =
      new MivorioActivity.ParentChecker();

  /**
   * Example: title "Song", artist "A" and year "2001" give "Song (A, 2001)", followed by the URL
   * if the item asks for it. Without a title only the URL is used. A null track, or one with
   * neither, gives an empty string, and callers fall back to the app name.
   */
  private String buildListeningText(AudioItem track) {
    // Starts empty so that a null track, or one without a title or URI, reaches the final check as
    // an empty string.
    String text = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        text = title;
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The comma chain depends on which parts exist: no artist, album "B" and year "2001" give
        // "Song (B, 2001)", and only a year gives "Song (2001)".
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        if (track.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += track.uri;
        }
      } else {
        String url = track.uri;
        if (url != null && url.length() > 0) {
          text = track.uri;
        }
      }
    }
    // Only non-empty text is wrapped in the listening_to format; the empty result is what lets
    // callers detect that nothing was found.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  /**
   * Records the request first so the rationale dialog and onRequestPermissionsResult can find it.
   * Without storage permission it either explains and asks, or asks directly, using soundType as
   * the request code; with permission it maps 1, 2 and 3 onto the RingtoneManager types, starts
   * the service and clears the pending request.
   */
  private void setSoundWithPermission(int soundType, int index) {
    pendingRequestCode = soundType;
    pendingRingtoneType = index;
    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                              // Both buttons share this listener. Negative drops the request,
                              // positive asks for the permission with the stored code, and any
                              // other button falls through to the reset below.
                              switch (id) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                  pendingRequestCode = -1;
                                  pendingRingtoneType = -1;
                                  return;
                                case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat
                                      .requestPermissions(Audio500664.this,
                                                          new String[]{Manifest.permission
                                                              .WRITE_EXTERNAL_STORAGE},
                                                          pendingRequestCode);
                                  return;
                              }
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                            }
                          },
                          new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                            }
                          }
        );
      } else {
        // The request code is the sound kind, which onRequestPermissionsResult uses to pick the
        // ringtone type.
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission
                                              .WRITE_EXTERNAL_STORAGE},
                                          soundType);
      }
    } else {
      // These cases match RC_SET_RINGTONE, RC_SET_NOTIFICATION and RC_SET_ALARM, which
      // onContextItemSelected passes in.
      switch (soundType) {
        case 1:
          startSetRingtoneService(index,
                                  RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtoneService(index,
                                  RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtoneService(index,
                                  RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * True while the track info dialog is on screen; the dialog's OK and cancel handlers clear it,
   * and it is saved in the bundle.
   */
  boolean showingTrackInfo;

  /**
   * One toast is reused, so a new mode message replaces the text of one still showing instead of
   * queueing behind it.
   */
  private Toast statusToast = null;


  /**
   * Asks the playlist manager to load the saved JSON file. onCreate passes 0 while restoring a
   * track info state and 86400000 ms (24 hours) otherwise, and onRestart always passes 24 hours.
   * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
   * handles it.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent = new Intent("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.action.LOAD", null,
                               this,
                               Audio500664_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500664_playlist.json");
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }


  /**
   * Negative indices are ignored; any other index goes to playTrack, which moves the current index
   * and starts playback through the service.
   */
  @Override
  public void onTrackClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry uses the track index as its item id, so onContextItemSelected reads the index back
   * with getItemId and picks the action from the group id. The ringtone entry also needs a
   * telephony-capable device, and an index the playlist rejects gets no entries at all.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem track = playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(MENU_GROUP_TRACK_INFO, index, 0,
                 R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add(MENU_GROUP_RINGTONE, index, 0,
                 R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                 R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM_SOUND, index, 0,
                 R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio500664_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANALYTICS_ACTIVITY_TYPE_AUDIO;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources()
        .getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared static checker with the material style.
   */
  @Override
  protected boolean isParentReachable() {
    return parentReachabilityChecker.isReachable(this, ParentChecker.STYLE_MATERIAL);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Handles the return from the system write-settings screen. If the grant now holds, the stored
   * request resumes through setSoundWithPermission, which still has to check storage permission;
   * otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
                                  Intent resultIntent) {
    if (requestCode == RC_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, resultIntent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play gives the local playlist to the service and starts it at the playlist's current index.
   * Pause and stop only send intents. Prev and next move the service when it is playing this
   * playlist, and otherwise only move the local index and redraw the list. Shuffle toggles between
   * two modes, and repeat cycles through three.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                     audioService.getClass());
          // A null playlist starts at index 0.
          int orderingId = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX",
                          orderingId);
          intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                     audioService
                                         .getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
                                     audioService
                                         .getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Without the service on this playlist there is nothing to skip in the player, so the
        // local selection moves instead.
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                     audioService
                                         .getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
                                     audioService
                                         .getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL counts as shuffled, so the next click returns to
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                         getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                         getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step.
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
        }
      }
    }
  }

  /**
   * The item id is the track index set in onCreateTrackMenu, and -1 means the item isn't one of
   * ours. Each recognised group returns true even when its checks skip the action, so the event is
   * never passed on.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int order = menuItem.getItemId();
    if (order == -1) {
      return super.onContextItemSelected(menuItem);
    }
    AudioItem item = null;
    int groupId = menuItem.getGroupId();
    switch (groupId) {
      // Stores the item and shows the waiting dialog; the lookup itself is started by
      // onPrepareDialog for that dialog.
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          item = playlist.getItem(order);
          if (item != null) {
            item.trackType.isLive();
            trackInfoItem = item;
            showDialog(SHOW_WAITING_FOR_TRACK_INFO);
          }
        }
        return true;
      // The ringtone, notification and alarm groups first make sure the app may write system
      // settings; without that, they ask the user before any storage check.
      case MENU_GROUP_RINGTONE: {
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(RC_SET_RINGTONE, order);
          } else {
            requestWriteSettingsAndSet(RC_SET_RINGTONE, order);
          }
        }
        return true;
      }
      case MENU_GROUP_NOTIFICATION_SOUND: {
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(RC_SET_NOTIFICATION, order);
          } else {
            requestWriteSettingsAndSet(RC_SET_NOTIFICATION, order);
          }
        }
        return true;
      }
      case MENU_GROUP_ALARM_SOUND: {
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(RC_SET_ALARM, order);
          } else {
            requestWriteSettingsAndSet(RC_SET_ALARM, order);
          }
        }
        return true;
      }
      case MENU_GROUP_SHARE: {
        if (shareEnabled) {
          // The intent stays null when the item is missing, so only the error toast appears.
          Intent shareIntent = null;
          if (playlist != null) {
            item = playlist.getItem(order);
            if (item != null) {
              String message = buildListeningText(item);
              if (message.length() == 0) {
                message = getString(R.string.listening_to, AppInfo.getName(
                    this, appNameRes));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT,
                                   message);
            } else {
              Toast.makeText(this, R.string
                  .error_could_not_get_selected_item,
                             Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      }
      // Builds a play intent for this track as a PendingIntent, with a second PendingIntent that
      // reloads the playlist, and hands both to the cache service so playback can start after the
      // download. Fresh request codes from IdGenerator keep these PendingIntents distinct from
      // others for the same service.
      case MENU_GROUP_CACHE_AUTOSTART:
        if (playlist != null) {
          item = playlist.getItem(order);
          if (item != null && item.isCacheable() && !item.trackType.isLive()) {
            int requestCode = IdGenerator.next();
            Playlist p = playlist;
            String title = item.title;
            Intent intent = new Intent("net.mivorio.dev413647.app938445.audio.action.PLAY", null, this,
                                       AudioService.class);
            intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", order);
            intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
            if (p != null) {
              intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_ID",
                              p.id);
            }
            intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio500664_PlaylistManager.actionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("net.mivorio.dev413647.app938445.extra.TITLE", title);
            }
            Intent loadIntent = Audio500664_PlaylistManager
                .createLoadIntent(this, "Audio500664_playlist.json");
            intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent
                                .getService(this, IdGenerator.next(),
                                            loadIntent,
                                            0));
            PendingIntent pendingIntent = PendingIntent
                .getService(this, requestCode, intent,
                            0);
            if (pendingIntent == null) {
              Toast.makeText(this,
                             R.string
                                 .error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound the call is direct; otherwise the same download is
            // requested by intent with AUTOPLAY set.
            if (cacheService != null) {
              cacheService.startDownload(item.uri, false, true,
                                         pendingIntent);
            } else {
              Intent downloadIntent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD",
                                                 null,
                                                 getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", true);
              downloadIntent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY_INTENT",
                                      pendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        return true;
      case MENU_GROUP_CACHE_DOWNLOAD:
        if (playlist != null) {
          item = playlist.getItem(order);
          // Only cacheable, non-live tracks are downloaded; other tracks still consume the event.
          if (item != null && item.isCacheable() && !item.trackType.isLive()) {
            if (cacheService != null) {
              cacheService.downloadFile(item.uri);
            } else {
              Intent intent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DOWNLOAD", null,
                                         getApplicationContext(),
                                         AudioCacheService.class);
              intent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
              intent.putExtra("net.mivorio.dev413647.app938445.extra.AUTOPLAY", false);
              startService(intent);
            }
            return true;
          }
        }
        return true;
      case MENU_GROUP_CACHE_CANCEL:
        // Cancelling needs the bound cache service; there is no intent fallback here.
        if (playlist != null && cacheService != null) {
          item = playlist.getItem(order);
          if (item != null) {
            cacheService.cancelDownload(item.uri);
            return true;
          }
        }
        return true;
      case MENU_GROUP_PLAY_NOW:
      case MENU_GROUP_PLAY:
        playTrack(order);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case MENU_GROUP_PAUSE:
        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track; for any other row the event is consumed with no effect.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(order)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null,
                                     this,
                                     audioService.getClass());
          startService(intent);
          return true;
        }
        return true;
      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(order)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null,
                                     this,
                                     audioService.getClass());
          startService(intent);
          return true;
        }
        return true;
      // For the current track of the service's playlist, the player seeks to 0 and the stored
      // progress is cleared. For any other track only the stored progress is cleared, which needs
      // the cache service. The list is redrawn only if something was reset.
      case MENU_GROUP_RESET:
        if (audioService != null && playlist != null) {
          boolean doNotify = false;
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(order)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(order), 0);
            }
            doNotify = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(order), 0);
            doNotify = true;
          }
          if (doNotify) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case MENU_GROUP_CACHE_REMOVE:
        // Deletes the cached copy directly or through a DELETE intent when the cache service isn't
        // bound.
        if (playlist != null) {
          item = playlist.getItem(order);
          if (item != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(item.uri);
            } else {
              Intent intent = new Intent("net.mivorio.dev413647.app938445.AudioCache.action.DELETE",
                                         null,
                                         getApplicationContext(),
                                         AudioCacheService.class);
              intent.putExtra("net.mivorio.dev413647.app938445.extra.FROM_URI", item.uri);
              startService(intent);
            }
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * Steps run in this order: inflate the controls, attach the listeners, set up the list, resolve
   * the app name, restore saved state, read the AutoPlayTrack extra, and then choose where the
   * playlist comes from. Playlist loading uses showingTrackInfo and autoStart, so it has to come
   * after the restore.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio500664_activity_title);
    // Replaces the stub with the music controls layout. NO_ID leaves the inflated root with the id
    // from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }
    boolean autoStart = false;
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 marks the app name resource as not yet resolved.
    if (appNameRes == -1) {
      appNameRes = AppInfo.getResId(this);
    }
    // A saved trackInfoItem means a track info lookup was in progress; autoStart then sets the
    // playlist load age to 0 below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
      lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_7_HTML);
      trackInfoItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
      autoStart = trackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString(
          BUNDLE_KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(
          BUNDLE_KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(
          BUNDLE_KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(
          BUNDLE_KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(
          BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(
          BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(
          BUNDLE_KEY_TRACK_INFO_SCROLL_Y,
          0);
      currentTitle = savedInstanceState
          .getString(BUNDLE_KEY_STATUS_TEXT);
      if (currentTitle != null) {
        setTrackTitle(currentTitle);
      }
      refreshProgressActive = savedInstanceState
          .getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
      needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
    }
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means the intent asks for no automatic playback; refreshPlaylistView or the service
      // connection consumes the value.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    startPlaybackPending = false;
    // While the manager is already loading or expanding, no new request is sent and the result
    // arrives by broadcast. Only a fresh start recomputes whether the playlist is expandable, and
    // the progress indicator is shown if expansion is running.
    if (Audio500664_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
                                                        R.array
                                                            .Audio500664_track_types,
                                                        R.array
                                                            .Audio500664_track_files);
        needRefreshAction = playlistExpandable;
      }
      boolean expanding = Audio500664_PlaylistManager.isExpanding(this);
      if (expanding) {
        showRefreshProgress();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
                                                      R.array
                                                          .Audio500664_track_types,
                                                      R.array
                                                          .Audio500664_track_files);
      // Expandable playlists are loaded from the saved file; others are built straight from the
      // resource arrays and shown at once.
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours, the age limit used for a normal start.
        final long MAX_AGE = 86400000L;
        long maxAgeMillisecs = 0;
        if (!showingTrackInfo && !autoStart) {
          maxAgeMillisecs = MAX_AGE;
        }
        loadPlaylist(maxAgeMillisecs);
      } else {
        Playlist.PlaylistExpander playlistExpander = new Playlist
            .PlaylistExpander(this);
        playlistExpander.playlistId = "Audio500664/playlist_938445_413647_500664";
        // The built playlist takes the current shuffle and repeat modes from preferences and
        // records this class as its owner.
        Playlist.PlaylistExpander resourceExpander = playlistExpander
            .expand(this,
                           R.array.Audio500664_track_files,
                           R.array
                               .Audio500664_track_titles,
                           R.array
                               .Audio500664_track_descriptions,
                           R.array.Audio500664_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaylistMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClass = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
      }
    }
    // Makes the volume keys control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarTheme take the control colour from the toolbar theme.
    applyToolbarTheme(-1);
  }


  /**
   * The waiting dialog's cancel stops the running lookup and removes the dialog, so the next
   * showDialog builds a fresh one. The track info dialog inflates trackInfoView, which
   * onPrepareDialog fills, and both of its exits clear showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case SHOW_WAITING_FOR_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(SHOW_WAITING_FOR_TRACK_INFO);
            }
          }
        });
        return progressDialog;
      case SHOW_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is either always shown with its icon or removed from the menu.
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needed. A progress request made before the menu existed
    // is applied now that the item can be expanded.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressActive) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
  }

  /**
   * Cancels any running lookup so its callback can't post dialogs after the activity is gone.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Refresh saves the scroll position and starts a new expansion. The shuffle items change the
   * mode but still reach super. Each repeat item is consumed only when a playlist exists, and
   * otherwise goes to super without changing anything.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean consumed = true;
    int id = menuItem.getItemId();
    if (id == R.id.refresh) {
      savePlaybackState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
    } else if(id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      consumed = false;
    } else if(id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      consumed = false;
    } else if(id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        consumed = false;
      }
    } else if(id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        consumed = false;
      }
    } else if(id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        consumed = false;
      }
    } else if(id == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else if (id == R.id.share) {
      // Share text comes first from the service's now-playing text, unless it equals no_track,
      // with the URI of a remote track appended. Without a service track it comes from the local
      // current item, and the app name is the last fallback.
      String text = "";
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0) {
          if (!title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
        }
        AudioItem track = audioService.getCurrentItem();
        if (track != null && track.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += track.uri;
        }
      } else if (playlist != null) {
        if (playlist.getCurrentIndex() != -1) {
          AudioItem item = playlist.getCurrentItem();
          text = buildListeningText(item);
        }
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, AppInfo.getName(this,
                                                                appNameRes));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT,
                           text);
      startActivity(shareIntent);
    } else if(id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                   audioService.getClass());
        startService(intent);
      }
    } else {
      consumed = false;
    }
    if (!consumed) {
      return super.onOptionsItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Saves the scroll position and player state each time the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * For the info dialog, each of the five detail rows (heading, divider line and text) is shown
   * only when its stored text is non-empty and hidden otherwise. For the waiting dialog, this is
   * where the lookup for trackInfoItem starts.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == SHOW_TRACK_INFO) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          final TextView titleView = (TextView) trackInfoView
              .findViewById(R.id.title_text);
          if (titleView != null) {
            String titleText = trackInfoTitle;
            if (titleText == null || titleText.length() <= 0) {
              titleText = getString(R.string.track_has_no_title);
            }
            titleView.setText(titleText);
          }
          View artistHeading = trackInfoView
              .findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistView = (TextView) trackInfoView
              .findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
              artistView.setText(trackInfoArtist);
              artistView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumView = (TextView) trackInfoView
              .findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumView != null) {
              albumView.setText(trackInfoAlbum);
              albumView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearView = (TextView) trackInfoView
              .findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearView != null) {
              yearView.setText(trackInfoYear);
              yearView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView
              .findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastView = (TextView) trackInfoView
              .findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastView != null) {
              shoutcastView.setText(trackInfoShoutcast);
              shoutcastView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastView != null) {
              shoutcastView.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
              descriptionView.setText(trackInfoDescription);
              descriptionView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll is applied once the dialog's views have been laid out; it
                // restores the offset saved in onSaveInstanceState.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == SHOW_WAITING_FOR_TRACK_INFO) {
      final AudioItem item = trackInfoItem;
      if (item != null) {
        // A live stream gets a network lookup unless its URI is the last one that returned
        // nothing, in which case empty info is shown straight away.
        if (item.trackType.isLive()) {
          if (isNewHtml(item.uri)) {
            trackInfoItem = item;
            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackInfo trackInfo) {
                // A null result records the stream, so the next request for it skips the lookup.
                if (trackInfo == null) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, trackInfo);
              }
            };
            // Stored in trackInfoTask, so cancelling the waiting dialog or destroying the activity
            // can stop it.
            ItemDialog streamTask = new ItemDialog(streamListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
            return;
          }
          showTrackInfo(item, TrackInfo.empty());
          return;
        }
        trackInfoItem = item;
        // Shared by the asset and metadata loaders. It clears the task state, then on the UI
        // thread swaps the waiting dialog for the info dialog.
        TrackInfoTask.MetadataListener callback = new TrackInfoTask.MetadataListener() {
          @Override
          public void onMetadataLoaded(final String title, final String artist,
                                       final String album, final String year) {
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(SHOW_WAITING_FOR_TRACK_INFO);
                  // Falls back to the playlist's own title when the file's metadata has none.
                  trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(SHOW_TRACK_INFO);
                }
              });
            }
          }
        };
        // Asset tracks are read through a file descriptor from the app's assets; any other track
        // goes to MetadataLoader by URI.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          trackInfoTask = assetTask;
          try {
            String uri = item.uri;
            // Asset items are opened relative to the playlist folder when one is set, for example
            // "tracks" + "/" + "a.mp3". A playlist still loading after a rotation gives no folder,
            // and the item's own info is shown.
            String folderName = playlist != null ? playlist.folder : null;
            if (folderName != null && !"".equals(folderName)) {
              uri = folderName + "/" + uri;
            }
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
          } catch (IOException ex) {
            ex.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(SHOW_WAITING_FOR_TRACK_INFO);
                  fillTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(SHOW_TRACK_INFO);
                }
              });
            }
          }
          return;
        }
        MetadataLoader loader = new MetadataLoader(callback);
        trackInfoTask = loader;
        loader.execute(new String[]{item.uri});
      } else {
        // Without an item there is nothing to look up, so the waiting dialog is only removed.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(SHOW_WAITING_FOR_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes; OFF, or any
   * unmatched repeat mode, checks the repeat-off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getPlaylistMode();
        int itemId = -1;
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        } else {
          itemId = R.id.shuffle_mode_on;
        }
        MenuItem shuffleItem = subMenu.findItem(itemId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
        }
        MenuItem shuffleItem = subMenu.findItem(itemId);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request code is the sound kind from setSoundWithPermission, and pendingRingtoneType
   * supplies the track index. A denial does nothing, and the pending request is cleared for every
   * code, including those passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case RC_SET_RINGTONE: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingRingtoneType, RingtoneManager
              .TYPE_RINGTONE);
        }
        break;
      }
      case RC_SET_NOTIFICATION: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingRingtoneType,
                                  RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case RC_SET_ALARM: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtoneService(pendingRingtoneType,
                                  RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
                                         grantResults);
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  /**
   * Only expandable playlists react. EXPANDED expands again, SAVED reloads with a 24-hour age
   * limit, and any other status leaves the playlist alone.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio500664_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillisecs = 86400000L;
        loadPlaylist(maxAgeMillisecs);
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
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog scroll offset is read and saved only while the info dialog is shown; all other
   * track info fields and flags are always saved, so onCreate can restore them.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, trackInfoItem);
    }
    outState.putString(BUNDLE_KEY_LAST_BAD_7_HTML, lastBadHtml);
    outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView
            .findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }
      }
    }
    outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState
        .putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState
        .putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState
        .putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY,
                    refreshProgressActive);
    outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    outState.putString(BUNDLE_KEY_STATUS_TEXT, currentTitle);
  }

  /**
   * Binds the audio service with a START intent unless a bind is already pending. Each receiver is
   * registered only while its field is null, which matches the unregister-and-null steps in
   * onStop. refreshPlaybackUi then shows the disabled state until the service connects.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("net.mivorio.dev413647.app938445.audio.action.START", null, this,
                                 AudioService.class);
      intent.putExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new
          AudioServiceReceiver();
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
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Audio500664_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || serviceBindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Dropping these views makes the next setTrackTitle and refreshPlaybackUi look them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor) {
    // A swatch of -1 means none, so the background is left as it is.
    if (swatch != -1) {
      this.swatchColor = swatch;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * -1 means the control colour comes from the toolbar theme's primary text colour; any other
   * value is used as given. The indicator colour is the theme's secondary text colour based on the
   * control colour, and without a toolbar theme attribute (0) the colours keep their previous
   * values. The last part tints each control in place.
   */
  private void applyToolbarTheme(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context context = ThemeUtils.wrap(this, toolbarTheme);
        this.controlColor = ThemeUtils.getPrimaryTextColor(context);
      }
    } else {
      this.controlColor = color;
    }
    this.indicatorColor = this.controlColor;
    int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.indicatorColor = ThemeUtils.getSecondaryTextColor
          (ThemeUtils.wrap(this, toolbarTheme), this.controlColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(controlColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(controlColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(controlColor);
    }
  }

  /**
   * Checks in order: external storage is mounted, a playlist exists, the index is valid, the track
   * isn't live, and a ringtone needs a phone-capable device. It then sends the item, the playlist
   * folder and the sound type to SetRingtoneService. Every failure ends in a toast instead.
   */
  private void startSetRingtoneService(int trackIndex, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        boolean valid = playlist.isValidIndex(trackIndex);
        AudioItem item = valid ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.trackType.isLive()) {
            Toast.makeText(this, getString(R.string
                                               .unable_to_set_live_stream,
                                           getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
          } else {
            if (!isPhoneCapable()) {
              if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string
                                   .unable_to_set_ringtone_on_wifi,
                               Toast.LENGTH_LONG).show();
                return;
              }
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.AUDIO_FOLDER", playlist
                .folder);
            intent.putExtra("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string
                             .error_could_not_get_selected_item,
                         Toast.LENGTH_LONG)
              .show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
            .show();
      }
    } else {
      Toast.makeText(this, getString(R.string
                                         .unable_to_set_no_external_storage,
                                     getSoundTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The label is found once and cached; a missing view leaves the call without effect.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Moves the local current index, then takes the item from the adapter, so it does nothing before
   * the adapter exists. The service gets this playlist and a play intent. If the service isn't
   * bound yet, the same intent is used to bind; otherwise the controls refresh at once.
   */
  private void playTrack(int order) {
    if (playlist != null) {
      playlist.setCurrentIndex(order);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(order) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(),
                                 null,
                                 this,
                                 audioService.getClass());
      intent.putExtra("net.mivorio.dev413647.app938445.extra.TRACK_INDEX", order);
      startService(intent);
      // Forces setTrackTitle to look the title view up again.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Lower-cases the prefix and gives "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Only the three RingtoneManager types have names; any other value throws.
   */
  private String getSoundTypeName(int type) {
    int resId = 0;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Keeps currentTitle in step with the view even when the view can't be found.
   */
  private void setTrackTitle(String title) {
    currentTitle = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Installs an empty playlist template (id, source, modes and owner) as the manager's current
   * playlist, then asks the manager to expand the resource arrays into it and save the result to
   * the JSON file. The progress indicator stays until PLAYLIST_EXPANDED or an expanding error
   * hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.action.EXPAND", null, getApplicationContext(),
        Audio500664_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander = new Playlist
        .PlaylistExpander(this);
    playlistExpander.playlistId = "Audio500664/playlist_938445_413647_500664";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getPlaylistMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClass = getClass().getName();
    Audio500664_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio500664_track_files);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio500664_track_titles);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array
                        .Audio500664_track_descriptions);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio500664_track_types);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500664_playlist.json");
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
   * saved "listIndex". With the service present, an AutoPlayTrack index or a pending start plays
   * only when the service is preparing, or paused on another playlist. The AutoPlayTrack value is
   * consumed either way.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this,
          playlist,
          R.layout.audio_list_row_audio500664
      ));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int pos = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
    boolean sameList = false;
    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          sameList = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isPreparing()
              || (audioService.isPaused() && !sameList)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (startPlaybackPending) {
          sameList = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isPreparing()
              || (audioService.isPaused() && !sameList)) {
            playTrack(0);
          }
        } else {
          // With nothing to start, startPlaybackPending is left as it is.
          return;
        }
        startPlaybackPending = false;
      }
    }
  }

  /**
   * The stored preference wins, with OFF as its default, so the playlist, service and OFF
   * fallbacks below are used only when the preferences object is null. Enum.valueOf throws for a
   * stored name that no constant matches.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeName = prefs.getString(KEY_REPEAT_MODE, Playlist
          .RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Works like getRepeatMode for the shuffle mode: the stored name, SEQUENTIAL by default, is used
   * whenever preferences exist.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeName = prefs.getString(KEY_PLAYLIST_MODE, Playlist
          .ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(repeatModeName);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Shuffle and repeat modes live in this named file, while scroll position and player state go to
   * the activity's own preferences through getPreferences.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev413647.app938445.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Stores the first fully visible row, -1 becoming 0, plus the playlist's player state and
   * current index. commit writes synchronously before returning.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState",
                             playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is present and holds a playlist that isSameAs reports as this one;
   * most controls use it to decide between the service and the local playlist.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before Android 6.0 apps need no special grant to write system settings, so writing always
   * counts as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * A missing TelephonyManager counts as capable; only a phone type of NONE disables ringtone
   * setting.
   */
  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
        TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Before the refresh menu item exists the request is only remembered, and onCreateOptionsMenu
   * shows it later. Otherwise the item's action view is expanded.
   */
  private void showRefreshProgress() {
    refreshProgressActive = refreshMenuItem == null ? true : false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressActive = false;
  }

  /**
   * Looks the seek bar up again on every call. Controls are enabled only while the service plays
   * this playlist: the bar's maximum is the track duration, the title is replaced only if it is
   * missing or reads no_track, and playing starts the once-a-second updater. Otherwise the bar,
   * times and title are reset and the time label blinks.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null || currentTitle == null ||
              currentTitle.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String positionStr = "0:00";
          if (position != -1) {
            seekBar.setProgress(position);
            positionStr = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            positionStr = "0:00";
          }
          setCurrentTimeText(positionStr);
          String totalTime = "0:00";
          int duration = audioService.getDuration();
          // A duration of -1 leaves the total at "0:00".
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          }
          setTotalTimeText(totalTime);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service is on this playlist; the time label
        // follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Hands the current playlist object to the manager through a static setter before asking it to
   * save to the JSON file.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.action.SAVE", null, this,
        Audio500664_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.FILENAME", "Audio500664_playlist.json");
    Audio500664_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Blinks the current-time label. It needs the label to have been found already, and makes it
   * visible before blinking starts.
   */
  private void startTitleBlink() {
    if (blinkController != null && currentTimeView != null) {
      blinkController.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
   * reshuffled only when isIdenticalTo reports it differs from the local one, so a single shared
   * object isn't shuffled twice. The mode is then saved, and a null or empty message shows no
   * toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode,
                              String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist audioPlaylist = audioService != null ? audioService
        .getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null ? !audioPlaylist.isIdenticalTo(playlist) : true) {
          audioPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Only SHUFFLE is tinted with the control colour; SEQUENTIAL and any other mode use the plain
   * icon in the indicator colour.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      switch (mode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                                                                  .ic_shuffle_black_24dp));
          shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable
                                                                  .ic_shuffle_black_24dp));
          shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The mode goes to the service, the local playlist, the indicator and the preferences, so later
   * getRepeatMode calls return it.
   */
  private void setRepeatMode(Playlist.RepeatMode mode,
                             String toastMessage) {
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
        editor.putString(KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK end tinted with the
   * control colour, while OFF and any other mode use the indicator colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (mode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable
                                                                 .ic_repeat_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button
              .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable
                                                                 .ic_repeat_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The toast is created once with empty text and then only re-texted and shown again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (statusToast == null) {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null) {
        statusToast.setText(message);
        statusToast.show();
      }
    }
  }

  /**
   * False for a null URI or for the last stream whose lookup returned nothing.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Exactly one of play and pause is visible; pause shows only when the service is playing this
   * playlist.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause = false;
    if (isPlaying && isPlayingCurrentPlaylist()) {
      showPause = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Stores the request, then asks the user; OK opens the system write-settings screen for this
   * package. onActivityResult receives the answer under RC_WRITE_SETTINGS and resumes or drops the
   * request.
   */
  private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = trackIndex;
    showConfirmDialog(getString(R.string
                                    .write_settings_permission_request),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void
                        onClick(DialogInterface dialog, int
                            which) {
                          switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                              return;
                            case DialogInterface.BUTTON_POSITIVE:
                              Intent intent = new Intent(Settings
                                                             .ACTION_MANAGE_WRITE_SETTINGS);
                              intent.setData(Uri.parse("package:net.mivorio.dev413647.app938445"));
                              startActivityForResult(intent,
                                                     RC_WRITE_SETTINGS);
                              return;
                          }
                          pendingRequestCode = -1;
                          pendingRingtoneType = -1;
                        }
                      },
                      new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                          pendingRequestCode = -1;
                          pendingRingtoneType = -1;
                        }
                      }

    );
  }

  /**
   * One click listener serves both buttons and tells them apart by the button argument.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Clears the task state at once, so later cancels see nothing running, and does the dialog swap
   * on the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(SHOW_WAITING_FOR_TRACK_INFO);
          fillTrackInfo(item, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(SHOW_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // Fills the track info dialog fields; stream details are shown only for a non-empty info
  private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
    // Example: item title "Radio" with song title "Tune" gives "Radio", two line breaks, then
    // "Tune". The stream block lists online or offline status (non-zero serverStatus counts as
    // online), listeners, peak, maximum and bitrate. Artist, album and year are always cleared
    // here.
    String shoutcastText;
    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
      String nl = System.getProperty("line.separator");
      trackInfoTitle = trackInfo.getSongTitle().length() > 0
          ? item.title + nl + nl + trackInfo.getSongTitle()
          : item.title;
      shoutcastText = getString(trackInfo.serverStatus != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + nl
          + getString(R.string.metadata_current_listeners,
                      trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
          + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
          + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
          + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  // Hands the loaded playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist loaded) {
    // If the service's playlist differs from the local one and isn't the same list as the loaded
    // one, nothing changes. Otherwise the service's playing track is located in the loaded list,
    // by item and then by URI. For example, a track at index 3 in the service that sits at index 5
    // in the loaded list makes 5 the loaded current index. The service's player state is copied
    // before the loaded list replaces the service's one.
    if (audioService != null && loaded != null) {
      Playlist current = audioService.getPlaylist();
      if (current != null) {
        if (!current.isEqualTo(playlist)) {
          if (!current.isSameAs(loaded)) {
            return;
          }
          int index = current.getCurrentIndex();
          // The service's index is trusted only while it still points at the service's current
          // item.
          if (index == -1
              || !AudioItem.areSameTrack(current.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = loaded.indexOf(item);
              if (index == -1) {
                index = loaded.indexOf(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        loaded.playerState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  /**
   * Reconciles each playlist item's cache record with the files on disk and, when the service is
   * present, with the player's state. doInBackground returns whether any record changed, and
   * onPostExecute redraws the list. The activity field has to be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio500664 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      boolean samePlaylist = false;
      Playlist local = activity.playlist;
      if (local != null && activity.cacheService != null) {
        // When the cache isn't available, every file check yields false, so each cached record is
        // treated as missing.
        boolean reset = NetworkState.isCacheAvailable();
        boolean autoCache = NetworkState.isAutoDownloadAllowed();
        if (activity.audioService != null) {
          samePlaylist = local.isSameAs(activity.audioService.getPlaylist());
          // On another playlist an empty item is the comparison target, so no row is treated as
          // the current track.
          AudioItem curItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int total = local.size();
          for (int i = 0; i < total && !isCancelled(); i++) {
            AudioItem item = local.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameTrack(curItem);
              boolean exists = false;
              if (activity.cacheService.isTracked(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                // A cached record whose file is gone loses its cached flag. A DOWNLOADED record
                // that isn't flagged becomes cached if its file exists, and is otherwise reset to
                // NONE.
                if (cacheItem.cached) {
                  exists = reset && (activity.cacheService != null
                      && cacheItem.uri != null && cacheItem.uri.length() > 0
                      ? new File(activity.cacheService.getCachePath(cacheItem.uri))
                      .exists()
                      : false);
                  if (!exists) {
                    activity.cacheService.setCached(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  exists = reset && (activity.cacheService != null
                      && cacheItem.uri != null && cacheItem.uri.length() > 0?
                      new File(activity.cacheService.getCachePath(cacheItem.uri))
                          .exists() : false);
                  if (exists) {
                    activity.cacheService.setCached(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading when automatic downloads are allowed, but only
                // cacheable non-live ones.
                boolean autoStart = autoCache && state == CacheItem.CacheState.QUEUED;
                if (autoStart) {
                  if (item.isCacheable() && !item.trackType.isLive()) {
                    activity.cacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  // A record left in PLAYING or STREAMING that isn't the service's current track
                  // becomes STOPPED.
                  if (!samePlaylist || !isCurrent) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (samePlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the service only the file checks run; the continue statements skip the changed
          // flag for records that needed no update.
          int total = local.size();
          for (int i = 0; i < total && !isCancelled(); i++) {
            AudioItem item = local.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.cacheService.isTracked(url)) {
                boolean exists = false;
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.cached) {
                  exists = reset && (activity.cacheService != null
                      && cacheItem.uri != null && cacheItem.uri.length() > 0?
                      new File(activity.cacheService.getCachePath(cacheItem.uri))
                          .exists() : false);
                  if (!exists) {
                    activity.cacheService.setCached(url, false);
                  } else {
                    continue;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  exists = reset && (activity.cacheService != null
                      && cacheItem.uri != null && cacheItem.uri.length() > 0?
                      new File(activity.cacheService.getCachePath(cacheItem.uri))
                          .exists() : false);
                  if (exists) {
                    activity.cacheService.setCached(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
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
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so the cast holds; a cancelled task skips the
      // redraw.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * KEY_REPEAT_MODE and KEY_PLAYLIST_MODE are the preference keys for the stored mode names.
   */
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
  private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * 50 stays apart from the sound kinds 1 to 3, which serve both as setSoundWithPermission
   * arguments and as permission request codes.
   */
  private static final int RC_WRITE_SETTINGS = 50;
  private static final int RC_SET_RINGTONE = 1;
  private static final int RC_SET_NOTIFICATION = 2;
  private static final int RC_SET_ALARM = 3;
  /**
   * Ignores every broadcast unless the service is on this playlist. STATE_CHANGED maps each player
   * state onto the controls and redraws the list, POSITION_CHANGED moves the seek bar,
   * NOW_PLAYING_TEXT_CHANGED and ERROR set the title, and TRACK_CHANGED changes nothing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("net.mivorio.dev413647.app938445.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.STATE");
        intent.getIntExtra("net.mivorio.dev413647.app938445.extra.PLAYER_TYPE", 0);
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
        switch (state) {
          // Stopped resets the bar and time and starts the blink. The title is cleared unless it
          // already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            startTitleBlink();
            if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // The pause button shows while preparing, before playback has started.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            startTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.stop();
            }
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev413647.app938445.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("net.mivorio.dev413647.app938445.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("net.mivorio.dev413647.app938445.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. When the service is stopped and a real title is showing,
        // the title is cleared instead.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
              && currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
            nowPlaying = "";
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("net.mivorio.dev413647.app938445.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev413647.app938445.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("net.mivorio.dev413647.app938445.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context,
                          Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev413647.app938445.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev413647.app938445.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's playlist with the stored
   * modes, sync it into the service and refresh the list; only LOADED saves it again and refreshes
   * the controls, and only EXPANDED hides the progress. PLAYLIST_NOT_LOADED falls back to
   * expanding. Of the errors, only a failed expansion hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean syncPlaylists = false;
      String action = intent.getAction();
      if ("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before `playlist` is replaced, so it compares the service's list with the
        // previous local one.
        syncPlaylists = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist temp = Audio500664_PlaylistManager.getCurrentPlaylist();
        if (temp != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (syncPlaylists) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinkController != null) {
              blinkController.stop();
            }
          }
        }
      } else if ("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
          action)) {
        // As in the LOADED case, the comparison uses the playlist held before this broadcast.
        syncPlaylists = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist temp = Audio500664_PlaylistManager.getCurrentPlaylist();
        if (temp != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          if (syncPlaylists) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshProgress();
      } else if ("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev413647.app938445.Audio500664.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("net.mivorio.dev413647.app938445.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
          }
        }
      }
    }
  }
  private static final String BUNDLE_KEY_LAST_BAD_7_HTML = "LastBad7Html";

  /**
   * Dialog ids for the managed-dialog calls; the waiting dialog is 3 and the info dialog
   * (SHOW_TRACK_INFO) is 2.
   */
  private static final int SHOW_WAITING_FOR_TRACK_INFO = 3;

  /**
   * Inflated in onCreateDialog, filled in onPrepareDialog and read for its scroll offset in
   * onSaveInstanceState.
   */
  private View trackInfoView;

  /**
   * The texts shown by the info dialog; they are saved in and restored from the bundle, so the
   * dialog survives recreation.
   */
  String   trackInfoTitle;
  String   trackInfoAlbum;
  String   trackInfoArtist;

  String   trackInfoYear;

  String   trackInfoShoutcast;

  String   trackInfoDescription;
  int      trackInfoScrollY;

  /**
   * Non-null while a lookup for this item is pending or running; saved as a parcelable so onCreate
   * can tell that a lookup was in progress.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup, cancelled by the waiting dialog's cancel and by onDestroy.
   */
  TrackInfoTask trackInfoTask;

  static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

  static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
  static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final int SHOW_TRACK_INFO = 2;
  /**
   * Context-menu group ids. The item id in each group is the track index, and
   * onContextItemSelected switches on the group.
   */
  private static final int MENU_GROUP_PLAY_NOW = 14;
  private static final int MENU_GROUP_PLAY = 15;
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;

  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;

  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET = 18;
  private static final int MENU_GROUP_CACHE_AUTOSTART = 11;
  private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
  private static final int MENU_GROUP_CACHE_CANCEL = 13;
  private static final int MENU_GROUP_CACHE_REMOVE = 19;

  private static final String ANALYTICS_ACTIVITY_TYPE_AUDIO = "Audio";
  private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * -1 means none. It is set from the AutoPlayTrack intent extra and consumed by
   * refreshPlaylistView or the service connection.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect it stores the service, refreshes the controls, and stops the blink if this playlist
   * is paused. It then reconciles playlists: a non-empty service list that isSameAs ours replaces
   * the local object, so both share one instance; otherwise the local list is given to the
   * service. Pending autoplay is handled last.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection(){

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder hands out the service through its serviceRef.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      if (audioService != null) {
        if (isPlayingCurrentPlaylist()) {
          if (audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinkController != null) {
              blinkController.stop();
            }
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        // A null or empty service playlist counts as having none.
        if (audioPlaylist != null && audioPlaylist.size() != 0) {
          if (playlist.isSameAs(audioPlaylist)) {
            playlist = audioPlaylist;
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(audioPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        // A track requested through the AutoPlayTrack extra, or a pending start, is played at most
        // once, here or in refreshPlaylistView, whichever sees the service first. The requested
        // track starts only when the service is stopped, or paused on a different playlist.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped()
              || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
      updateShuffleIndicator(getPlaylistMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  /**
   * On connect it stores the cache service, selects the shared cache file and merges this
   * activity's own cache file into it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.selectFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio500664_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheApi = null;
    }
  };
}
