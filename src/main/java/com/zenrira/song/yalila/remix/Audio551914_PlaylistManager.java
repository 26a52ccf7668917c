/*
 * Runs playlist work on an IntentService worker thread, handling one load, expand or save intent
 * at a time in onHandleIntent and reporting results as local broadcasts that carry file name,
 * playlist id or status extras. Loading reads a PlaylistFile, rejects it if older than a maximum
 * age, wraps it in a Playlist and stores it in the static current playlist. Expanding builds a
 * larger playlist from four string-array resources plus the current playlist's settings, and
 * saving writes a playlist to a private file. Each step records its PlaylistStatus in a field and
 * in shared preferences, so the static query helpers can read progress from any context. Cancel
 * intents are caught in onStartCommand on the main thread and set volatile flags that the worker
 * checks after each step.
 */
package com.zenrira.song.yalila.remix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zenrira.song.yalila.remix.Playlist.PlaylistExpander;
import com.zenrira.song.yalila.remix.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the playlist loading, expanding and saving in the background.
 *
 */
public class Audio551914_PlaylistManager extends IntentService {

	/**
	 * Also names the SharedPreferences file where the status is stored.
	 */
	private final static String RESOURCE_NAME = "com.zenrira.song.yalila.remix.Audio551914.PlaylistManager";

	// extras use a shorter prefix than actions and broadcasts
	private final static String EXTRA_PREFIX = "com.zenrira.song.yalila.remix.PlaylistManager";

	public final static String BROADCAST_PLAYLIST_LOADED =
			RESOURCE_NAME + ".broadcast.PLAYLIST_LOADED";

	public final static String BROADCAST_PLAYLIST_SAVED =
			RESOURCE_NAME + ".broadcast.PLAYLIST_SAVED";

	public final static String BROADCAST_PLAYLIST_EXPANDED =
			RESOURCE_NAME + ".broadcast.PLAYLIST_EXPANDED";

	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			RESOURCE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";

	public final static String BROADCAST_ERROR =
			RESOURCE_NAME + ".broadcast.ERROR";


	public final static String ACTION_LOAD =
			RESOURCE_NAME + ".action.LOAD";

	public final static String EXTRA_FILENAME =
			EXTRA_PREFIX + ".extra.FILENAME";

	public final static String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	public final static String EXTRA_STATUS =
			EXTRA_PREFIX + ".extra.STATUS";

	/**
	 * Private, so only createLoadIntent sets it; load intents built elsewhere get the one-day
	 * default in onHandleIntent.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";


	public final static String ACTION_EXPAND =
			RESOURCE_NAME + ".action.EXPAND";

	public final static String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + ".extra.FILES_RES_ID";

	public final static String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + ".extra.TITLES_RES_ID";

	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

	public final static String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";


	public final static String ACTION_SAVE =
			RESOURCE_NAME + ".action.SAVE";

	public final static String ACTION_CANCEL =
			RESOURCE_NAME + ".action.CANCEL";


	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist
	 * rather than tied to one service instance.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Mirrors the last value that setStatus wrote to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio551914_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio551914_PlaylistManager");
	}


	/**
	 * @param context the context which is going to send the new Intent
	 */
	static Intent createLoadIntent(Context context,
								   String fileName) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio551914_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file loaded
		// through this intent is accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null on every failure after setting the status: FAILED file state gives
	 * ERROR_LOADING, a too-old file gives STALE, a missing file gives NOT_FOUND and other IO
	 * errors give ERROR_LOADING. A cancelled load returns null without changing the status,
	 * leaving the caller to replace it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		// Stored in the field before loading so a cancel intent or onDestroy can mark this
		// instance CANCELLED while it loads.
		playlistFile = new PlaylistFile();
		if (playlistFile == null) return null;

		try {
			// Taken before the load, so the time spent reading is not counted in the file's age.
			long currentTimeMillis = System.currentTimeMillis();

			// first loads the file...
			playlistFile.load(this, fileName);

			if (playlistFile.isCancelled()) return null;
			if (playlistFile.state == PlaylistFile.FileState.FAILED) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			// Example: with a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms ago,
			// the age exceeds the limit and the status becomes STALE. A negative age means a
			// timestamp in the future and is also treated as stale.
			long ageOfPlaylistFile = currentTimeMillis - playlistFile.timestamp;
			if (maxAgeMilliSecs > 0
					&& (ageOfPlaylistFile < 0
					|| ageOfPlaylistFile > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// ...then turn it into a playlist
			Playlist playlist = new Playlist(playlistFile, this);

			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent stores the playlist as current and
			// broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}


	/**
	 * Returns UNKNOWN if setStatus has never written a value; valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings
				= context.getSharedPreferences(RESOURCE_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			result = PlaylistStatus.valueOf(
					settings.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		return result;
	}


	public static String getPreferencesName() {
		return RESOURCE_NAME + ".";
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast;
	 * otherwise the playlist is written and a SAVED broadcast with the file name follows.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new PlaylistFile(playlist);
		if (playlistFile == null) return;

		try {
			DataOutputStream dataOutputStream = null;
			try {
				playlistFile.state = PlaylistFile.FileState.SAVING;
				dataOutputStream = new DataOutputStream(
						new BufferedOutputStream(
								openFileOutput(fileName, MODE_PRIVATE)));
				playlistFile.write(dataOutputStream);
				playlistFile.state = PlaylistFile.FileState.SAVED;
			}
			catch (IOException e) {
				// The state is marked before rethrowing so the outer catch reports ERROR_SAVING.
				playlistFile.state = PlaylistFile.FileState.FAILED;
				throw e;
			}
			finally {
				// A flush or close failure is also thrown to the outer catch, so even after the
				// state reached SAVED the status ends as ERROR_SAVING.
				if (dataOutputStream != null) {
					try {
						dataOutputStream.flush();
						dataOutputStream.close();
					}
					catch (IOException e) {
						throw e;
					}
				}
			}

			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			// Broadcasts the completed intent.
			broadcaster.sendBroadcast(broadcastIntent);
			// Returning here skips the error reporting below.
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}


	/**
	 * commit writes synchronously, so the persisted value is in place before the next step and
	 * readStatus in other components sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings
				= getSharedPreferences(RESOURCE_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}


	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so receivers can tell which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcasts the completed intent.
		broadcaster.sendBroadcast(broadcastIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These helpers read the persisted status rather than the field, so callers need no service
	 * instance; the value may remain from an earlier run.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio551914_PlaylistManager.readStatus(context)
				== PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status
				= Audio551914_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status
				= Audio551914_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Gets the local broadcast manager used to report the status
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file still loading or saving is marked CANCELLED, except while the status is SAVING,
		// so a save in progress is left to finish; a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.state == PlaylistFile.FileState.LOADING
					|| playlistFile.state == PlaylistFile.FileState.SAVING))
			playlistFile.state = PlaylistFile.FileState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.state
						== PlaylistExpander.ExpandState.PENDING
						|| playlistExpander.state
						== PlaylistExpander.ExpandState.EXPANDING))
			playlistExpander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may deliver a null intent when the service is restarted.
		if (intent == null) return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Written first so isLoadingOrExpanding reports true while the load runs.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist loaded = loadPlaylist(fileName, maxAgeMilliSecs);

			// Checked after the load and overriding any status it set, including FRESH, so a
			// cancelled load always ends with CANCELLED_LOADING and an error broadcast.
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (playlistExpander != null
							&& playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (loaded != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced before the broadcast so receivers calling
				// getCurrentPlaylist see the new one.
				currentPlaylist = loaded;
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
						loaded.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the static field so a concurrent setCurrentPlaylist does not change the
			// source during expansion.
			final Playlist original = currentPlaylist;
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String originalPlaylistId = original.id;

			final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a null file name passes this test, so with the flag set savePlaylist is
			// still called and reports ERROR_SAVING; an empty name skips saving.
			final boolean saveAfterExpanding
					= !"".equals(fileName) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expanded = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			else if (original != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new PlaylistExpander(original.id,
							original.title);
					if (playlistExpander != null) {
						// reads the track arrays from the resources,
						// then copies the playlist settings to the expander
						String[] allFiles
								= resources.getStringArray(filesResId);
						String[] allTitles
								= resources.getStringArray(titlesResId);
						String[] allDescriptions
								= resources.getStringArray(descriptionsResId);
						String[] trackTypes
								= resources.getStringArray(trackTypesResId);

						// The expanded playlist keeps the original base path, shuffle, repeat and
						// start index.
						playlistExpander.basePath = original.basePath;
						playlistExpander.shuffleMode = original.shuffleMode;
						playlistExpander.repeatMode = original.repeatMode;
						playlistExpander.startIndex = original.startIndex;

						expanded = playlistExpander.addTracks(allFiles, allTitles,
								allDescriptions, trackTypes).toPlaylist();
					}
				}
			}

			// A cancel arriving during expansion discards its result here.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}

			if (expanded != null) {
				// EXPANDED is set before any save, which then moves the status to SAVING and SAVED
				// or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is called before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expanded.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}

				// The save runs on the same worker thread, so the next queued intent waits for it.
				if (saveAfterExpanding) {
					savePlaylist(expanded, fileName);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// the playlist to be saved is the current one
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the intent being handled; the cancel intent still reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		String action = intent.getAction();

		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state
						= PlaylistFile.FileState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf leads to onDestroy, which repeats the cancellation for the file and
			// expander.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
