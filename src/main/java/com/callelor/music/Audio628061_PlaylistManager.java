/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts built from ACTION_BROADCAST_PREFIX. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, so the static
 * getStatus helpers can read progress from other components without binding to the service. A
 * successful load or expand replaces the process-wide current playlist, which a later expand or
 * save then reads. A cancel intent is handled on the main thread in onStartCommand by flagging the
 * active loader or builder, and the checks in onHandleIntent turn that into a CANCELLED_* status.
 */
package com.callelor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628061_PlaylistManager extends IntentService {
	private static final String	ACTION_BROADCAST_PREFIX					= "com.callelor.music.Audio628061.PlaylistManager.broadcast.";

	static final String	ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	static final String	ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String	ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String	ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String	ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String	ACTION_LOAD						        = "com.callelor.music.Audio628061.PlaylistManager.action.LOAD";
	static final String	ACTION_EXPAND						        = "com.callelor.music.Audio628061.PlaylistManager.action.EXPAND";
	static final String	ACTION_SAVE							 = "com.callelor.music.Audio628061.PlaylistManager.action.SAVE";
	static final String	ACTION_CANCEL							       = "com.callelor.music.Audio628061.PlaylistManager.action.CANCEL";
	

	static final String	EXTRA_FILENAME						     = "com.callelor.music.PlaylistManager.extra.FILENAME";
	static final String	EXTRA_MAX_AGE_MILLISECS			      = "com.callelor.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_STATUS						             = "com.callelor.music.PlaylistManager.extra.STATUS";
	static final String	EXTRA_PLAYLIST_ID					        = "com.callelor.music.PlaylistManager.extra.PLAYLIST_ID";
	static final String	EXTRA_FILES_RES_ID						     = "com.callelor.music.PlaylistManager.extra.FILES_RES_ID";
	static final String	EXTRA_TITLES_RES_ID					             = "com.callelor.music.PlaylistManager.extra.TITLES_RES_ID";
	static final String	EXTRA_DESCRIPTIONS_RES_ID				    = "com.callelor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String	EXTRA_TRACK_TYPES_RES_ID				    = "com.callelor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String	EXTRA_SAVE_AFTER_EXPANDING  = "com.callelor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String	STATUS_PREF_STATUS			    = "STATUS";

	/**
	 * Reads the last status persisted by saveStatus and returns UNKNOWN when nothing has been
	 * stored yet; stored values are enum names written with name(), so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPref = context.getSharedPreferences(
				"com.callelor.music.Audio628061.PlaylistManager", Context.MODE_PRIVATE);
		
		if (statusPref != null && statusPref.contains(STATUS_PREF_STATUS))
			result = PlaylistStatus.valueOf(statusPref.getString(
					STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	
		return result;
	}

	public static String getActionPrefix() {
		return "com.callelor.music.Audio628061.PlaylistManager.";
	}

	/**
	 * Max age is set to 0, which loadPlaylist treats as no age limit; without this extra,
	 * onHandleIntent falls back to one day (1000 * 60 * 60 * 24 = 86,400,000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audio628061_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING
		      || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING
		      || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so it outlives a single service instance and is shared with callers in the same
	 * process; the service sets it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread; loader holds whichever loader ran last, whether it
	 * was reading or writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast send its name, so
	 * setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio628061_PlaylistManager() {
		super("Audio628061_PlaylistManager");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancels an unfinished read when the service is torn down, but not while status is
		// SAVING, so a write in progress is left alone.
		if (status != PlaylistStatus.SAVING && loader != null
		      && (loader.isPending() || loader.isRunning()))
			loader.state =
			      com.callelor.music.Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so it can interrupt the request the
		// worker is busy with. The cancel intent still goes to super and is queued, and its branch
		// in onHandleIntent does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state =
				      com.callelor.music.Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);	
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename =
				      intent.getStringExtra(
				                    EXTRA_FILENAME);

				// Defaults to one day when the extra is absent; a value of 0 or below turns off
				// the age check in loadPlaylist.
				long maxAgeMillisecs =
				      intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				              1000 * 60 * 60 * 24);

				// A missing or empty name fails at once with ERROR_LOADING; for null,
				// broadcastError adds no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

					return;
				}

				final Playlist pl =
				      loadPlaylist(filename, maxAgeMillisecs);

				// Checked after the load returns, so a cancel that arrives mid-read discards any
				// result and broadcastResult never replaces the current playlist.
				if (cancelled
				      || (loader != null ? loader.isCancelled() : false)
				      || (expander == null ? false : expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);

					return;
				}

				// A null result covers stale, missing, unreadable and failed loads. The status
				// extra tells them apart.
				if (pl != null) {				
					broadcastResult(filename, pl);
				} else {
					Intent broadcast =
					      new Intent();
					broadcast.setAction(
					      ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(
					      Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_STATUS,
					      status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist from an earlier load or expand, so one of those
				// must have succeeded first.
				final Playlist current = getCurrentPlaylist();

				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				String playlistId = current.id;

				// Each id names a string array resource, and all four arrays are read and passed
				// together to expand, so callers must supply all four ids.
				int filesResId =
				      intent.getIntExtra(
				                   EXTRA_FILES_RES_ID, 0);
				int titlesResId =
				      intent.getIntExtra(
				                   EXTRA_TITLES_RES_ID, 0);
				int descResId =
				      intent.getIntExtra(
				                   EXTRA_DESCRIPTIONS_RES_ID, 0);
				int langResId =
				      intent.getIntExtra(
				                   EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(
				                            EXTRA_FILENAME);
				
				// A null filename still passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						&& !"".equals(filename);

				Playlist pl = null;

				// A cancel already received skips building entirely and reports with the current
				// playlist's id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);

					return;
				} else {
					Resources res = getResources();

					if (res != null) {
						// Stored in the field before expanding so onStartCommand or onDestroy can
						// cancel this builder while it runs.
						expander = 
						      new Playlist.PlaylistBuilder(
						              current.id, current.name);
						if (expander != null) {
							String[] files =
							      res.getStringArray(filesResId);
							String[] titles =
							      res.getStringArray(titlesResId);
							String[] descs =
							      res.getStringArray(descResId);
							String[] langs =
							      res.getStringArray(langResId);

							// Metadata is copied from the current playlist; only the track list
							// comes from the resource arrays.
							expander.description =
							      current.description;
							expander.author =
							      current.author;
							expander.category =
							      current.category;
							expander.imageUrl =
							      current.imageUrl;

							pl =
							      expander.expand(files, titles, descs, langs)
							      .build();
						}
					}
				}

				// A cancel during expand discards the built playlist, so the current playlist
				// stays as it was.
				if ((expander != null ? expander.isCancelled() : false)) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (pl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the newly expanded playlist, before the current playlist is
					// replaced below.
					AudioService.onPlaylistExpanded(pl);
					
					if (pl != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before sending so receivers that call getCurrentPlaylist see the
						// expanded playlist.
						setCurrentPlaylist(pl);

						broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					
					// Saving runs in the same worker pass, so its SAVING and then SAVED or
					// ERROR_SAVING status replaces EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(pl, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename =
				      intent.getStringExtra(
				                         EXTRA_FILENAME);

				// Saves whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the parsed playlist only when the file opens, is not cancelled, has not failed and
	 * is fresh enough. Every other path returns null, with STALE, ERROR_LOADING or NOT_FOUND
	 * recording why; a cancel leaves LOADING in place for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// Taken before opening, so time spent opening the file does not count toward its
				// age.
				long now = System.currentTimeMillis();

				loader.open(this,
				      filename);

				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long age =
						      now - loader.timestamp;
						// With maxAgeMillisecs 86,400,000 and a timestamp two days old, age is
						// 172,800,000, so the result is STALE; a timestamp in the future gives a
						// negative age and is also STALE.
						if (maxAgeMillisecs > 0
						      && (age < 0 || age > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);

							return result;
						}

						result = loader.readPlaylist(this);
					
						setStatus(PlaylistStatus.FRESH);
						// Called before broadcastResult, so this happens before the current
						// playlist is replaced.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return result;
	}
	
	private void broadcastResult(String filename, Playlist pl) {
		if (pl != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Replaced before sending, as in the expand branch, so receivers read the new
			// playlist.
			setCurrentPlaylist(pl);

			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);

			broadcastManager.sendBroadcast(broadcast);
		}
	}
	
	/**
	 * The do/while(false) makes one pass: success returns from inside, while an IOException falls
	 * out of the loop to the shared ERROR_SAVING report, and a null playlist or a missing filename
	 * goes straight there.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null
		                       && !"".equals(filename))
			do {
				setStatus(PlaylistStatus.SAVING);

				// Replaces the field, so a cancel during the write reaches this writer; onDestroy
				// skips it while status is SAVING.
				loader = new Playlist.PlaylistLoader(
				      pl);
				if (loader == null)
					return;

				try {
					loader.write(this,
					      filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} while (false);

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Persists with commit, which writes synchronously, so getStatus in another component sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus(STATUS_PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatus(String pref, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.callelor.music.Audio628061.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(pref, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, while the status extra always comes
	 * from the field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}
}
