/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records a LoadStatus in SharedPreferences that
 * static helpers read back. A load reads a file through Playlist.PlaylistLoader, checks its age
 * and, on success, stores the result in the static current playlist. An expand rebuilds that
 * current playlist with tracks from four string-array resources and can then save it, and a save
 * writes the current playlist to a file. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the active loader and builder before stopping the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1596186849_3d43111022_PlaylistManager extends IntentService {

	/**
	 * The ACTION_ and BROADCAST_ strings share the prefix returned by getActionPrefix; the EXTRA_
	 * keys use a shorter prefix.
	 */
	public static final String ACTION_LOAD = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.sollania.animemusicostnightcore.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four extras each hold a string-array resource id for an expand request, and each
	 * defaults to 0 when absent, which names no resource, so a caller must supply all four.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.sollania.animemusicostnightcore.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sollania.animemusicostnightcore.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.sollania.animemusicostnightcore.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sollania.animemusicostnightcore.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Name of the preferences file holding the last status under the key "STATUS", so that
	 * getStatus can read it through any ContextWrapper without a service instance.
	 */
	private static final String STATUS_SHARED_PREF_NAME = "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager";

	/**
	 * Static and so shared by every instance; it is set by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread in onHandleIntent and read on the main thread
	 * in onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1596186849_3d43111022_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1596186849_3d43111022_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent whose max age of 0 turns off the staleness check in
	 * loadPlaylist, because that check only runs when the age limit is above 0.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596186849_3d43111022_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled or failed, the data is stale, the file is missing
	 * or an IO error occurs; the status is set in every case but the first two.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			try {
				// The time is taken before open, so time spent opening the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				this.loader.open(this, fileName);

				// Only create the playlist if the loader is neither cancelled
				// nor failed
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example with a limit of 86400000: a timestamp 90000000 ms old gives STALE. A
					// negative age, meaning a timestamp in the future, also gives STALE.
					final long loadAge = now - this.loader.timestamp;

					if (maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs)) {
						this.setStatus(LoadStatus.STALE);
					} else {
						final Playlist playlist = this.loader.readPlaylist(this);
						this.setStatus(LoadStatus.FRESH);

						// AudioService is told of the playlist here, before onHandleIntent checks
						// for cancellation, so it is notified even when that later check drops the
						// result.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(LoadStatus.NOT_FOUND);

			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that names no LoadStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static LoadStatus getStatus(final ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		final SharedPreferences statusPrefs = context.getSharedPreferences(STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			status = LoadStatus.valueOf(statusPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.sollania.animemusicostnightcore.Audioplayer_1596186849_3d43111022.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1596186849_3d43111022_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException from write all lead to
	 * ERROR_SAVING and an error broadcast that carries the given file name.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(LoadStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);

			if (this.loader == null) {
				return;
			}

			try {
				this.loader.write(this, fileName);

				this.setStatus(LoadStatus.SAVED);
				this.sendSavedBroadcast(fileName);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(LoadStatus.ERROR_SAVING);
		this.sendErrorBroadcast(fileName, null);
	}

	/**
	 * Keeps the in-memory copy for the broadcasts built here and persists the same value for the
	 * static status queries.
	 */
	private void setStatus(final LoadStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void sendSavedBroadcast(final String fileName) {
		final Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status is in place before
	 * the next step runs.
	 */
	private void saveStatus(final String key, final LoadStatus status) {
		final SharedPreferences statusPrefs = this.getSharedPreferences(STATUS_SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if (statusPrefs != null) {
			final SharedPreferences.Editor statusPrefsEdit = statusPrefs.edit();

			if (statusPrefsEdit != null) {
				statusPrefsEdit.putString(key, status.name());
				statusPrefsEdit.commit();
			}
		}
	}

	/**
	 * The status extra is read from the current field, so setStatus must be called before this
	 * method for the broadcast to carry the right state.
	 */
	private void sendErrorBroadcast(final String fileName, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1596186849_3d43111022_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return Audioplayer_1596186849_3d43111022_PlaylistManager.getStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both checks are true during
	 * an expand.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final LoadStatus status = Audioplayer_1596186849_3d43111022_PlaylistManager.getStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final LoadStatus status = Audioplayer_1596186849_3d43111022_PlaylistManager.getStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// The loader is not flagged for cancellation while the status is SAVING, so a write in
		// progress is left to run.
		if (this.status != LoadStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
			this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// The status is stored before the file name is checked, so LOADING is visible to
				// readers even for a request that fails at once.
				this.setStatus(LoadStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = this.loadPlaylist(fileName, maxAgeMilliSecs);

					// Don't send broadcast if cancelled, else inform main
					// activity accordingly
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(LoadStatus.CANCELLED_LOADING);
						this.sendErrorBroadcast(fileName, null);
					} else if (playlist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1596186849_3d43111022_PlaylistManager.currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(playlistLoadedIntent);
					} else {
						// This broadcast carries the status that loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell these cases apart.
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					this.setStatus(LoadStatus.ERROR_LOADING);
					this.sendErrorBroadcast(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(LoadStatus.EXPANDING);

				final Playlist currentPlaylist = Audioplayer_1596186849_3d43111022_PlaylistManager.currentPlaylist;

				if (currentPlaylist != null) {
					final String key = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns saving off here; a null file name still passes
					// this test and then makes savePlaylist report ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// Don't send broadcast if cancelled, else inform main
					// activity accordingly
					if (this.cancelled) {
						this.setStatus(LoadStatus.CANCELLED_EXPANDING);
						this.sendErrorBroadcast(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						// Retrieve resources for this service
						final Resources resources = this.getResources();

						if (resources != null) {
							// The builder keeps the id and title of the current playlist, and the
							// lines below copy its other fields, so the result takes its metadata
							// from the current playlist and its tracks from the four resource
							// arrays.
							this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

							if (this.expander != null) {
								final String[] filePaths = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = currentPlaylist.description;
								this.expander.category = currentPlaylist.category;
								this.expander.artist = currentPlaylist.artist;
								this.expander.artwork = currentPlaylist.artwork;
								// The four arrays are handed to addTracks together, so each index
								// is taken to describe one track across files, titles,
								// descriptions and types.
								expandedPlaylist = this.expander.addTracks(filePaths, titles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// Don't send broadcast if cancelled, else inform main
					// activity accordingly
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(LoadStatus.CANCELLED_EXPANDING);
						this.sendErrorBroadcast(null, key);
					}

					else if (expandedPlaylist != null) {
						this.setStatus(LoadStatus.EXPANDED);

						// AudioService is notified before the current playlist is replaced and the
						// expanded broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1596186849_3d43111022_PlaylistManager.currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(playlistExpandedIntent);

						// Saving comes after the expanded broadcast, so receivers hear of the
						// expansion first and of the save outcome afterward.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(LoadStatus.ERROR_EXPANDING);
						this.sendErrorBroadcast(null, key);
					}
				} else {
					this.setStatus(LoadStatus.ERROR_EXPANDING);
					this.sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever playlist is current, which is null until a load, an expand
				// or setCurrentPlaylist has set it; a null playlist ends in ERROR_SAVING.
				this.setStatus(LoadStatus.SAVING);
				this.savePlaylist(Audioplayer_1596186849_3d43111022_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker thread is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared in this class, so once it is set, later load or expand
				// requests in this instance are treated as cancelled.
				this.cancelled = true;

				if (this.loader != null) {
					this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Stopping the service leads to onDestroy, which applies the same cancellation
				// checks to any loader or builder still active.
				this.stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
