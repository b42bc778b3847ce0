/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result to the app through local broadcasts. Each step writes its progress to
 * both the status field and a preferences file, so the static getStatus helpers can read it from
 * any context. A static current playlist carries the result of a load or expand forward to later
 * expand and save requests. A cancel intent is handled on the main thread in onStartCommand, which
 * flags the running loader or expander while the worker thread is still busy.
 */
package com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.Playlist.PlaylistExpander;
import com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.Playlist.PlaylistLoader;
import com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.Playlist.PlaylistLoader.PlaylistLoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265127_PlaylistManager extends IntentService {
	/**
	 * The prefix builds every action and broadcast name, and getActionPrefix exposes it so
	 * receivers can match those names.
	 */
	private static final String ACTION_PREFIX = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.Audio265127.PlaylistManager.";

	/**
	 * Name of the preferences file that setStatus writes and getStatus reads, which lets the
	 * status outlive this service instance.
	 */
	private static final String PREFERENCES_NAME = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.Audio265127.PlaylistManager";

	private static final String STATUS = "STATUS";

	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast messages
	private static final String BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";
	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers registered in this app
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Parameters
	private static final String EXTRA_PREFIX = "com.eldavex.kicau.master.burung.kenari.ngeroll.suara.burung.kenari.mp3.PlaylistManager.extra.";
	/**
	 * Public because receivers read the filename and playlist id back out of the broadcast
	 * intents.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * Carries the status name as it stood when the broadcast was sent, so receivers of error and
	 * not-loaded broadcasts can tell which failure happened.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// Variables
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent replaces them on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Only the cancel action sets this and nothing clears it, so any load or expand still queued
	 * in the same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives the service instance. Load and expand set it, and expand and
	 * save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio265127_PlaylistManager() {
		super("Audio265127_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If the status is SAVING, the loader is left alone so that a save can finish. A load still in
	 * progress is marked cancelled, and an expander that is starting or running is stopped.
	 */
	@Override
	public void onDestroy() {
		// Notify any running loader or expander, so they can stop running.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == PlaylistLoaderState.LOADING || loader.state == PlaylistLoaderState.SAVING)) {
			loader.state = PlaylistLoaderState.CANCELLED;
		}

		if (expander != null
				&& (expander.state == PlaylistExpanderState.RUNNING || expander.state == PlaylistExpanderState.STARTING)) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running. The intent is still passed to super, and onHandleIntent then ignores
		// it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// This will trigger the destruction of the service.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Written first so that isLoadingOrExpanding reports true for as long as the load
				// runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// A null or empty filename is reported as a loading error without touching the
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING. If
				// the loader ends in its error state without throwing, the status stays LOADING.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Do not proceed if the service was cancelled or the loader was
				// stopped
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist covers stale, missing and failed loads; the status name in the
				// broadcast says which one it was.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadCastIntent = new Intent();
						broadCastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast goes out, so receivers that call
						// getCurrentPlaylist see the new playlist.
						setCurrentPlaylist(playlist);

						broadCastIntent.putExtra(EXTRA_FILENAME, filename);
						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadCastIntent);
					}
				} else {
					Intent broadCastIntent = new Intent();
					broadCastIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadCastIntent.putExtra(EXTRA_STATUS, status.name());
					broadCastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadCastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding builds on the playlist left by an earlier load or expand, and fails at
				// once if there is none.
				Playlist base = currentPlaylist;

				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = base.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;

				// A null filename still reads the save flag, because only the empty string is
				// excluded; savePlaylist then turns a null name into ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				} else {
					Resources resources = getResources();

					if (resources != null) {
						// Kept in a field so that onStartCommand and onDestroy can cancel it while
						// build runs.
						expander = new PlaylistExpander(base.id,
								base.directory);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							expander.sourceName = base.sourceName;
							expander.author = base.author;
							expander.resourcePath = base.resourcePath;
							expander.version = base.version;
							playlist = expander.setEntries(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Do not proceed if the expander was stopped
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// The steps run in this order: the status becomes EXPANDED, AudioService is
				// notified, the broadcast is sent, and then the playlist is saved. An optional
				// save then moves the status on to SAVED or ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadCastIntent = new Intent();
						broadCastIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadCastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						setCurrentPlaylist(playlist);

						broadCastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadCastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A missing current playlist or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing on Intent handling because it will be handled on
				// onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or error and the data is
	 * young enough. Every other outcome returns null with the status set to explain why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the moment the
				// request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && loader.state != PlaylistLoaderState.ERROR) {

					// Example: with a maxAge of 86400000 and loadedAt two days before now, the age
					// is 172800000, which is over the limit, so the result is STALE and null. A
					// loadedAt in the future gives a negative age and also counts as stale.
					long ageMillisecs = now - loader.loadedAt;
					// Check if we need to deem as invalid a playlist that was
					// loaded too long ago. A non-positive value means that no
					// checking should be made.
					if (maxAgeMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a new loader that wraps it, into an app-private file.
	 * MODE_PRIVATE replaces any existing file of that name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Mark the operation as modifying the playlist
		setStatus(PlaylistStatus.SAVING);

		// This replaces the loader field, so a later cancel or onDestroy sees the saving loader
		// instead of an earlier loading one.
		loader = new PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			// Set before the file is opened, so an exception anywhere in the write leaves the
			// state as ERROR.
			loader.state = PlaylistLoaderState.SAVING;

			DataOutputStream os = null;

			try {
				os = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, Context.MODE_PRIVATE)));

				loader.save(os);

				loader.state = PlaylistLoaderState.SAVED;
			} catch (IOException e) {
				loader.state = PlaylistLoaderState.ERROR;
				throw e;
			} finally {
				if (os != null) {
					// An IOException from flush or close also lands in the outer catch and counts
					// as a save error; after a failed save, the save's own error is the one passed on.
					try {
						try {
							os.flush();
						} finally {
							os.close();
						}
					} catch (IOException closeError) {
						if (loader.state != PlaylistLoaderState.ERROR) {
							throw closeError;
						}
					}
				}
			}

			setStatus(PlaylistStatus.SAVED);

			// Notify anyone interested
			{
				Intent broadCastIntent = new Intent();
				broadCastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadCastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadCastIntent);
			}
			// Returns early so that the error status and broadcast below run only when an
			// IOException was caught.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so once this returns getStatus in other components already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * A missing key yields UNKNOWN. Enum.valueOf throws if the stored name is not a PlaylistStatus
	 * constant, but setStatus only ever stores name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
			stat = PlaylistStatus.valueOf(settings.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return stat;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.LOADING
				|| stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = getStatus(context);
		return stat == PlaylistStatus.SAVING
				|| stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any successfully loaded
	 * file counts as fresh.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio265127_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Expands the entries of the four string arrays into the current playlist, then saves it.
	 */
	static Intent createExpandIntent(Context context, final String filename, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		Intent intent = new Intent(ACTION_EXPAND, null, context,
				Audio265127_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		// The save runs only when the filename is also non-empty.
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);

		return intent;
	}

	/**
	 * The status is read when the broadcast is built, so it must be set before this call. A null
	 * filename or playlist id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadCastIntent = new Intent();
		broadCastIntent.setAction(BROADCAST_ERROR);
		broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadCastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadCastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadCastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
