/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is stored in a private SharedPreferences file, and each outcome is
 * reported through LocalBroadcastManager. onHandleIntent dispatches on the intent action: load
 * reads a Playlist.PlaylistFile and checks its age, expand builds a new Playlist from string-array
 * resources and the static current playlist, and save writes a playlist to a file. A cancel intent
 * is handled in onStartCommand on the main thread, where it flags the running work through
 * volatile fields. Static helpers read the stored status so other components can check for a load,
 * expand or save in progress.
 */
package com.brameto.lagudemybanyuwangioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio594786_PlaylistManager extends IntentService {

    /**
     * Property keys
     */
    private static final String PLAYLISTMANAGER_STATUS_KEY = "STATUS";

    /**
     * Prefix for the action and broadcast action names below; getKeyPrefix returns it to callers.
     */
    private static final String PLAYLISTMANAGER_KEY_PREFIX = "com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager.";
		
    /**
     * Name of the SharedPreferences file that holds the status under the STATUS key; readStatus
     * and putStatus both open it, so the value outlives this service instance.
     */
    private static final String PLAYLISTMANAGER_SHARED_PREFS_FILE_NAME = "com.brameto.lagudemybanyuwangioffline.Audio594786.PlaylistManager";
    
    public static String getKeyPrefix() {
        return PLAYLISTMANAGER_KEY_PREFIX;
    }
    private static final String ACTION_BASE = PLAYLISTMANAGER_KEY_PREFIX + "action.";

    /**
     * Available actions
     */
    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    /**
     * Only ACTION_LOAD has an intent builder here; load, expand and save are handled in
     * onHandleIntent, and cancel in onStartCommand.
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    /**
     * ACTION_CANCEL matches no branch in onHandleIntent, so its queued turn there does nothing.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    /**
     * Parameters
     */
    private static final String EXTRA_BASE = "com.brameto.lagudemybanyuwangioffline.PlaylistManager.extra.";
    /**
     * The filename is read by load, expand and save, and is echoed in the loaded, saved,
     * not-loaded and error broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * A max age of 0 disables the staleness check in loadPlaylist; when the extra is absent, one
     * day is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    /**
     * The four resource ids are read only by the expand branch and default to 0 when absent; each
     * must name a string-array resource.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also requires a filename other than the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * Carries status.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Broadcast actions
     */
    private static final String BROADCAST_ACTION_BASE = PLAYLISTMANAGER_KEY_PREFIX + "broadcast.";
    /**
     * All broadcasts are sent through LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
    /**
     * The error broadcast always carries the status, and carries a filename or playlist id only
     * when one is passed in.
     */
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + "ERROR";

    /**
     * Broadcast Manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the Intent that loads a playlist from the given file, ignoring its age.
     */
    static Intent loadIntent(final Context context, final String filename) {
        // Explicit intent aimed at this service, so it reaches onStartCommand and then the worker
        // queue.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio594786_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 => ignore age
        return intent;
    }

    /**
     * IntentService takes a name for its worker thread; the class name is passed.
     */
    public Audio594786_PlaylistManager() {
        super("Audio594786_PlaylistManager");
    }


    /**
     * Fields
     */

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These volatile fields are written on the worker thread and read or changed from
     * onStartCommand and onDestroy on the main thread. Once cancelled is set, it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file of the most recent load or save; loadPlaylist and savePlaylist each replace
     * it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only by the expand branch, and it stays set across later requests handled by the same
     * instance.
     */
    private volatile Playlist.Expander expander;

    /**
     * Static, so it is shared with every caller of getCurrentPlaylist and setCurrentPlaylist; a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;


    /**
     * Other methods
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Get Status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Takes a ContextWrapper rather than the service, so components other than this service
        // can query the status.
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PLAYLISTMANAGER_STATUS_KEY)) {
                // The stored string must be a PlaylistStatus constant name, as putStatus writes
                // it, because valueOf rejects anything else.
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLISTMANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        // Returns UNKNOWN when no status has been stored yet.
        return status;
    }

    private void putStatus(final String statusKey, final PlaylistStatus status) {
        // Store Status
        final SharedPreferences sharedPrefs = getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                // Stores name() so readStatus can turn it back into the enum with valueOf.
                edit.putString(statusKey, status.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast.
                edit.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * EXPANDING makes both isLoading and isSaving return true.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Updates the in-memory field, read by broadcasts and onDestroy, and the stored copy, read by
     * the static helpers.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLISTMANAGER_STATUS_KEY, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Create local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work that is
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Check for cancel request
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Failsafe: If cancel flag not checked by tasks, stop as soon as possible
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the max age defaults to one day;
                // loadIntent always passes 0 instead.
                final long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSec);
                    // The load counts as cancelled if the cancel flag is set, if the PlaylistFile
                    // reports finished, or if an earlier expander was cancelled.
                    if (!cancelled && !(playlistFile != null && playlistFile.isFinished()) && !(expander != null && expander.isCancelled())) {
                        // The loading was not cancelled
                        if (loadedPlaylist != null) {
                            // PLAYLIST WAS SUCCESSFULLY LOADED
                            // Broadcast playlist loaded
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before sending, so a receiver that
                                // calls getCurrentPlaylist gets the one just loaded.
                                setCurrentPlaylist(loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // NO CACHED VERSION OF PLAYLIST
                            // Broadcast playlist not loaded

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or CANCELLED_LOADING if the file was stopped.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // CANCELLED_LOADING replaces whatever status loadPlaylist set, and the
                        // error broadcast reports it.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // BAD FILENAME OR FILENAME NULL
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Work on the playlist that was current when expanding started
                final Playlist currentPlaylist = Audio594786_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playListId = currentPlaylist.playlistId;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with no filename extra, filename is null, and !"".equals(null) is
                    // true, so the flag follows the boolean extra alone; savePlaylist then rejects
                    // the null name and reports ERROR_SAVING.
                    final boolean savePlaylistFlag = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel seen before expanding is reported here; because cancelled stays
                    // true, the checks below then send nothing more.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while build runs.
                                expander = new Playlist.Expander(currentPlaylist.playlistId, currentPlaylist.label);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The new playlist inherits the folder, title, category and
                                    // tag of the current one.
                                    expander.baseDir = currentPlaylist.folder;
                                    expander.title = currentPlaylist.title;
                                    expander.category = currentPlaylist.category;
                                    expander.tag = currentPlaylist.tag;
                                    // A null result from build is reported as ERROR_EXPANDING
                                    // below.
                                    expandedPlaylist = expander.setEntries(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel seen after build() takes precedence over a built playlist. A cancel
                    // seen before expanding was reported above.
                    if (!cancelled && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                    } else if (!cancelled) {
                        if (expandedPlaylist != null) {
                            // PLAYLIST EXPANDED SUCCESSFULLY
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the playlist as it was before expanding, since the current
                            // playlist is replaced only afterwards.
                            AudioService.markExpanded(currentPlaylist);
                            // Broadcast playlist expanded
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the expanded broadcast and sets its own SAVING,
                            // then SAVED or ERROR_SAVING status, with its own broadcast.
                            if (savePlaylistFlag) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // EXPANDER DID NOT COMPLETE / FAILED TO EXPAND
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playListId);
                        }
                    }
                } else {
                    // Current playlist is null - this is an error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist exists, so the error broadcast has neither a filename nor an id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static current playlist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns the loaded playlist, or null with the reason left in the status. The status is
     * FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING, or stays LOADING when the file
     * reports finished without being stopped.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSec) {
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            // Load the playlist
            Playlist loadedPlaylist = null;
            try {
                // The start time is taken before the load, so the age is measured against the
                // request time and not against the end of reading.
                final long startTimeMilliSec = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Only build a playlist if loading was not finished early or stopped
                if (!playlistFile.isFinished() && playlistFile.state != Playlist.PlaylistFile.State.STOPPED) {
                    // Example: with a max age of one day (86,400,000 ms) and a file last modified
                    // two days earlier, age is 172,800,000 ms, which is greater than the max, so
                    // the result is STALE. An age below zero, meaning the file is dated after the
                    // start time, is also STALE.
                    final long age = startTimeMilliSec - playlistFile.lastModified;
                    if (maxAgeMilliSec > 0 && (age < 0 || age > maxAgeMilliSec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The new playlist is handed to AudioService and also returned.
                        AudioService.setPlaylist(loadedPlaylist); // Set the playlist in the AudioService
                    }
                } else if (playlistFile.state == Playlist.PlaylistFile.State.STOPPED) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                }
            } catch (final FileNotFoundException fnf) {
                // FileNotFoundException must be caught before IOException, because it is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return loadedPlaylist;
        } else {
            return null;
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile, so a cancel or onDestroy now acts on this save's file and not
            // on an earlier load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                // Save the playlist
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast playlist saved
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error path below, which covers a missing playlist,
                    // a bad filename and a failed write.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // NO PLAYLIST, BAD FILENAME OR SAVING FAILED
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the status field, so the broadcast reports whatever setStatus last stored.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Lifecycle methods
     */

    @Override
    public void onDestroy() {
        // A pending or running file is marked cancelled unless the status is SAVING, so a save in
        // progress is not interrupted.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.State.PENDING
                || playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED; // Let a running load detect it's been cancelled
        }
        // Only a pending or running expander is cancelled; a finished one is left as is.
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state ==
                Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
