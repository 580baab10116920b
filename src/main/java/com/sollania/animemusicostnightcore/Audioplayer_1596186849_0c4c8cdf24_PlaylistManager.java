/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through PlaylistLoader and checks its age, EXPAND builds a longer
 * playlist from the current one plus four string-array resources through PlaylistBuilder, and SAVE
 * writes the current playlist. The latest playlist sits in a static field shared with callers, and
 * each setStatus call also writes the status to private SharedPreferences so static helpers can
 * query progress from any context. CANCEL is caught in onStartCommand, before queuing, where it
 * sets a flag and cancels the active loader or builder.
 */
package com.sollania.animemusicostnightcore;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sollania.animemusicostnightcore.Playlist.PlaylistBuilder;
import com.sollania.animemusicostnightcore.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596186849_0c4c8cdf24_PlaylistManager extends IntentService {
	/**
	 * Serves as the prefix for actions and broadcasts and also as the SharedPreferences file name;
	 * extras use the separate EXTRA_PREFIX.
	 */
	private static final String PACKAGE = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_0c4c8cdf24.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.sollania.animemusicostnightcore.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";

	private static final String PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PACKAGE + ".broadcast.ERROR";

	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Key of the persisted status inside the PACKAGE preferences file.
	 */
	private static final String LOAD_STATUS = "STATUS";

	// One day
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Static so it outlives each service instance; EXPAND and SAVE read it, while a successful
	 * LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; nothing here resets it for this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status, read by the broadcasts for their STATUS_EXTRA.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
	 * worker uses them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1596186849_0c4c8cdf24_PlaylistManager() {
		super("Audioplayer_1596186849_0c4c8cdf24_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596186849_0c4c8cdf24_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, fileName);
		// A max age of 0 makes loadPlaylist accept a file of any age; intents without this extra
		// get the one-day default instead.
		intent.putExtra(MAX_AGE_EXTRA, 0L);

		return intent;
	}


	/**
	 * Returns null unless the file opens without failure or cancellation and its age fits maxAge.
	 * Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, so the
	 * status becomes STALE and null is returned. A timestamp in the future gives a negative age,
	 * which is also stale when maxAge is positive.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = loader.readPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(LoadStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the service's last setStatus even from another
	 * component; an absent key yields UNKNOWN.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(LOAD_STATUS)) {
			status = LoadStatus.valueOf(prefs.getString(LOAD_STATUS, LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPackagePrefix() {
		return PACKAGE + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips writing and ends as ERROR_SAVING with an
	 * error broadcast; a successful write ends as SAVED with a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(LoadStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, fileName);
					setStatus(LoadStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		else {
			error = true;
		}

		if (error) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void setStatus(LoadStatus status) {
		// The field is set first so broadcastError, which reads it, reports the new status.
		this.status = status;
		saveStatus(LOAD_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String statusKey, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(statusKey, status.name());
				// commit writes synchronously, so getStatus sees the value as soon as setStatus
				// returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which step failed or was cancelled; the
	 * file name and playlist id are added only when given.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null) {
			intent.putExtra(FILENAME_EXTRA, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);

		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		LoadStatus status = getStatus(contextWrapper);

		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish so an in-progress write is not cut off; reads
		// and other writes are cancelled.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean error;

		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playList = loadPlaylist(fileName, maxAge);
					// Any of three signals counts: the instance flag, the loader, or a builder
					// left from an earlier EXPAND intent.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playList != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playList;
						broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playList.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Reports the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				Playlist playList = null;
				// Starts true and is cleared only once a playlist is built, so a missing base
				// playlist ends as ERROR_EXPANDING.
				error = true;
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String basePlaylistID = basePlaylist.id;
					// All four ids must name string arrays; each defaults to 0 when the extra is
					// absent.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String fileName = intent.getStringExtra(FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					// A null file name still reads the flag, and savePlaylist later rejects it; an
					// empty name turns saving off.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, saveAfterExpanding);
					}

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						playList = null;
						return;
					}
					else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the base id and title, then copies the remaining
							// metadata before the four parallel arrays are added as tracks.
							expander = new PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = basePlaylist.description;
								expander.artwork = basePlaylist.artwork;
								expander.artist = basePlaylist.artist;
								expander.category = basePlaylist.category;
								playList = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building because cancel() can arrive from the main thread
					// while the build runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistID);
						return;
					}

					if (playList != null) {
						error = false;
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playList);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playList;
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playList.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// Saving happens only after the EXPANDED broadcast, and savePlaylist then
						// replaces EXPANDED with SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playList, fileName);
						}
					}
				}

				if (error) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylist != null ? basePlaylist.id : null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);

				// Saves whatever the last LOAD or EXPAND left; if none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect even while the worker is busy with an
		// earlier intent. stopSelf leads to onDestroy, and the CANCEL intent is still passed to
		// super and queued, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
