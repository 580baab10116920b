/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The playlist that was loaded or expanded is kept
 * in a static field, which the static accessors also read and write. Expand and save work on
 * whatever playlist that field holds, so they need a prior load or setLoadedPlaylist call, or they
 * end in an error status. Every status change goes through setStatus, which also stores the status
 * in private preferences so the static readStatus helpers can check progress from any context.
 * Cancel requests are handled on the main thread in onStartCommand by setting flags that the
 * worker checks.
 */
package com.sollania.animemusicostnightcore;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving and expanding playlists.
 */
public class Audioplayer_1596186850_a74b8b5224_PlaylistManager extends IntentService {
	/**
	 * The ACTION_ constants select the branch in onHandleIntent, and the BROADCAST_ constants are
	 * the actions of the replies sent through broadcastManager.
	 */
	public static final String ACTION_LOAD = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.sollania.animemusicostnightcore.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.FILES_RES_ID"; // specifies the resource ID of the string array of files to add to the loaded playlist
	public static final String EXTRA_TITLES_RES_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.TITLES_RES_ID"; // specifies the resource ID of the string array of titles for the files to add to the loaded playlist
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // specifies the resource ID of the string array of descriptions for the files to add to the loaded playlist
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // specifies the resource ID of the string array of track types for the files to add to the loaded playlist
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sollania.animemusicostnightcore.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // specifies that the playlist should be saved after it's expanded
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sollania.animemusicostnightcore.PlaylistManager.extra.MAX_AGE_MILLISECS"; // specifies that the playlist must not be older than a specific number of milliseconds
	/**
	 * Also used as the name of the preferences file, so that file is separate from the app's other
	 * preferences.
	 */
	public static final String PREFS_FILE = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	public static final String ACTION_SAVE = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.broadcast.ERROR";
	/**
	 * Holds a LoadStatus name, so receivers can tell why a load or other request did not succeed.
	 */
	public static final String EXTRA_STATUS = "com.sollania.animemusicostnightcore.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Holds the latest status in memory; setStatus writes the same value to preferences, and
	 * broadcasts read it from here.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Static, so it outlives a stopped service instance within the process and is shared with the
	 * static get/set accessors.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Volatile because the main thread reads and flags it in onStartCommand and onDestroy while
	 * the worker thread replaces and uses it; it holds the reader during a load and the writer
	 * during a save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set on the main thread by a cancel request and read by the worker; nothing in this class
	 * sets it back to false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so the file
	 * is read whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1596186850_a74b8b5224_PlaylistManager.ACTION_LOAD,
				null, context, Audioplayer_1596186850_a74b8b5224_PlaylistManager.class);
		intent.putExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the prefix shared by every ACTION_ and BROADCAST_ constant, but not by the EXTRA_
	 * keys, which use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.sollania.animemusicostnightcore.Audioplayer_1596186850_a74b8b5224.PlaylistManager.";
	}

	public Audioplayer_1596186850_a74b8b5224_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audioplayer_1596186850_a74b8b5224_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, because every branch of onHandleIntent broadcasts
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// ask the playlist store to cancel if we're not saving
		if (status != LoadStatus.SAVING && playlistStore != null) {
			// The store is flagged only while it is reading or writing, and because of the SAVING
			// check above, a save in progress is not interrupted by destruction.
			if (playlistStore.isReading() || playlistStore.isWriting()) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (Audioplayer_1596186850_a74b8b5224_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				String filename = intent.getStringExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_FILENAME);
				// An intent without this extra gets 86400000 ms, which is one day;
				// createLoadIntent always sets it to 0.
				long maxAge = intent.getLongExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING, with no
				// filename extra when it was null.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						Audioplayer_1596186850_a74b8b5224_PlaylistManager.this.setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1596186850_a74b8b5224_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before sending, so receivers that call
						// getLoadedPlaylist get this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1596186850_a74b8b5224_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one set by loadPlaylist, such as STALE,
						// NOT_FOUND, ERROR_LOADING, or FRESH when the file was read but gave no
						// playlist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Audioplayer_1596186850_a74b8b5224_PlaylistManager.ACTION_EXPAND.equals(action)) {
				Playlist newPlaylist = null;

				setStatus(LoadStatus.EXPANDING);

				// The static field is copied once, so the whole expansion works on one playlist
				// even if another thread changes the field.
				Playlist basePlaylist = loadedPlaylist;

				if (basePlaylist != null) {
					String id = basePlaylist.id;
					// Each resource ID defaults to 0 when the extra is missing.
					int filesResId = intent.getIntExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_FILENAME);
					// True only if the flag is set and the filename is not empty; a null filename
					// with the flag set still passes here, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the work before any resources
					// are read.
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (playlistBuilder != null) {
								// The four string arrays are read from resources and passed
								// together to addTracks.
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The base playlist's shuffle mode, repeat mode, track index and
								// position are copied into the builder, so the new playlist keeps
								// the same playback state.
								playlistBuilder.shuffleMode = basePlaylist.shuffleMode;
								playlistBuilder.trackIndex = basePlaylist.trackIndex;
								playlistBuilder.repeatMode = basePlaylist.repeatMode;
								playlistBuilder.trackPosition = basePlaylist.trackPosition;

								newPlaylist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// As in loading, the builder's cancellation is checked before its result.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (newPlaylist != null) {
						// Order: set the status, notify AudioService, replace the shared playlist,
						// then broadcast; the optional save runs last, on this same worker thread.
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audioplayer_1596186850_a74b8b5224_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No playlist is loaded, so there is no ID to report.
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audioplayer_1596186850_a74b8b5224_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);

				// Saves the shared playlist; if it is null, savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(Audioplayer_1596186850_a74b8b5224_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (Audioplayer_1596186850_a74b8b5224_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * @param filename the name of the file from which to load the playlist
	 * @param maxAge maximum age in milliseconds of the playlist file to be loaded. The
	 *               {@link com.sollania.animemusicostnightcore.Playlist.PlaylistLoader} reads the file and
	 *               its timestamp is compared with the current system time to determine its age. If
	 *               <code>maxAge</code> is greater than zero and the playlist is older than that
	 *               number of milliseconds, the playlist is not loaded from the file and the status
	 *               is set to {@link LoadStatus#STALE} instead.
	 * @return a {@link com.sollania.animemusicostnightcore.Playlist} if possible, <code>null</code> otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is read before opening, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// open can report cancellation or failure through these flags instead of throwing.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// Example: with maxAge 1000 and a timestamp 1500 ms before now, age is 1500,
					// which is more than 1000, so the result is STALE. A timestamp in the future
					// gives a negative age and is also STALE when maxAge is positive. When maxAge
					// is 0 or less, the file is always read.
					if (!(maxAge > 0 && (age < 0 || age > maxAge))) {
						result = playlistStore.readPlaylist(this);
						// FRESH is set even if readPlaylist returns null, in which case the caller
						// broadcasts PLAYLIST_NOT_LOADED with status FRESH.
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before IOException because FileNotFoundException is a subclass
				// of it, so a missing file gets its own status.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// A new store is built around the playlist and replaces playlistStore, so cancel
			// requests and onDestroy act on this writer.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Must be called before broadcastError, which copies the current status into its broadcast.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		// commit writes the value synchronously, so the stored status is on disk before the next
		// step runs.
		writeStatusPref(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatusPref(final String pref, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist ID are added only when they are not null; the status is always
	 * added.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1596186850_a74b8b5224_PlaylistManager.BROADCAST_ERROR);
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
	 * Lets other code set the playlist that expand and save use, without a load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the stored status, not the in-memory field, so they work from any
		// context, even when no service instance is running.
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);

		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);

		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}


	static LoadStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet.
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = LoadStatus.valueOf(prefs.getString(PREF_STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Handles the cancel action via intent but defers all other intent handling to
	 * {@link #onHandleIntent(Intent)}
	 *
	 * @param intent the intent to process
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect on work already running instead
		// of waiting in the queue behind it.
		if (intent != null) {
			String action = intent.getAction();
			if (Audioplayer_1596186850_a74b8b5224_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels the builder again if it
				// is still pending or running.
				stopSelf();
			}
		}

		// Every intent, cancel included, is still passed to the superclass and queued; the cancel
		// branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
