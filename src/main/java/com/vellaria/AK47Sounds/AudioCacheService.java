/*
 * Runs an Android service that holds one in-memory audio cache, carries out intent commands
 * against it, and hands the slow work of downloading, saving, loading and deleting to other
 * services and a background task. Commands arrive through onStartCommand or through the binder
 * from onBind. The work services report back through three receivers, registered in onCreate under
 * one permission, which update the shared cache and the state fields and then send this service's
 * own broadcasts. switchCache chains saving and loading: it saves the current file and parks the
 * next name in queuedLoad, and the saver receiver starts that load once the save succeeds, is
 * cancelled or fails.
 */
package com.vellaria.AK47Sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The wrapper Service that manages the Cache. Broadcasts the various cache events.
 * 
 */
public class AudioCacheService extends Service implements
        AudioCacheStore {
    
	//// Fields ////    
    // Held by this app alone (signature), so only its own services reach the receivers below
    static final String BROADCAST_PERMISSION = "com.vellaria.AK47Sounds.permission.CACHE_BROADCAST";
    
    /**
     * Set only by this service's setListener. It is separate from the listener attached to the
     * cache itself in onCreate and after a load.
     */
    AudioCacheListener listener;
    
    /**
     * Every store method delegates to this map. It is replaced wholesale when a load completes and
     * set to null in onDestroy, after which the delegating getters return empty defaults.
     */
    AudioCacheStore cache = new AudioCacheMap();
    /**
     * Name of the last file that loaded successfully. Empty means nothing has been loaded yet, so
     * switchCache loads directly instead of saving first. onDestroy saves the cache back under
     * this name.
     */
    String loadedFile = "";
    /**
     * Set when a save starts and cleared by any saver reply whose FILENAME matches savingFile.
     * Matching on the name means a reply about some other file is ignored.
     */
    boolean saving = false;
    /**
     * Also makes saveCache refuse a second save of the same file while the first is still in
     * flight.
     */
    String savingFile;
    /**
     * Mirrors the saving pair for loads. Loader replies are matched against loadingFile, and
     * loadCache refuses to start the same file twice.
     */
    boolean loading = false;
    String loadingFile;
    /**
     * File to load once the current save settles. An empty string means no load is queued.
     */
    String queuedLoad = "";
    
	private final Handler handler = new Handler();
    
    /**
     * These stay null until onCreate registers them and become null again after onDestroy
     * unregisters them. The null checks keep each receiver from being registered twice.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    
    //// Overrides ////
    @Override
    public void onCreate() {
        // Initialize the audio cache
        if(this.cache == null || this.cache == AudioCacheMap.EMPTY){
        	// Replaces a null cache or the shared EMPTY instance with a fresh map, so the listener
        	// is never attached to EMPTY.
        	this.cache = new AudioCacheMap();
        }
        
        // Set this service to be the cache listener
        this.cache.setListener(new ServiceCacheListener(this));
        
        // Register FileDownloader broadcast receiver to listen for downloads
        if (downloaderReceiver == null) {
        	// Listens for the four outcomes FileDownloader reports. An intent only matches a
        	// filter if every category it carries is listed, so senders that add CATEGORY_DEFAULT
        	// need that category here.
        	IntentFilter downloaderFilter = new IntentFilter("com.vellaria.AK47Sounds.FileDownloader.broadcast.DOWNLOADED");
        	downloaderFilter.addAction("com.vellaria.AK47Sounds.FileDownloader.broadcast.DOWNLOADING");
        	downloaderFilter.addAction("com.vellaria.AK47Sounds.FileDownloader.broadcast.CANCELLED");
        	downloaderFilter.addAction("com.vellaria.AK47Sounds.FileDownloader.broadcast.ERROR");
        	downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if(downloaderReceiver != null){
            	// With this permission argument, a broadcast is delivered only if its sender holds
            	// BROADCAST_PERMISSION.
            	registerReceiver(downloaderReceiver, downloaderFilter, BROADCAST_PERMISSION, null);
            }
        }
        // Register the AudioCacheSaver broadcast receiver to listen for saved caches
        if (saverReceiver == null) {
        	IntentFilter saverFilter = new IntentFilter("com.vellaria.AK47Sounds.AudioCacheSaver.broadcast.SAVED");
        	saverFilter.addAction("com.vellaria.AK47Sounds.AudioCacheSaver.broadcast.CANCELLED");
        	saverFilter.addAction("com.vellaria.AK47Sounds.AudioCacheSaver.broadcast.ERROR");
        	saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if(saverReceiver != null){
	           registerReceiver(saverReceiver, saverFilter, BROADCAST_PERMISSION, null);
	           // Save tracking starts from an empty name, so the first real save is not mistaken
	           // for a repeat.
	           saving = false;
	           savingFile = "";
            }
        }
        // Register the AudioCacheLoader broadcast receiver to listen for loaded caches
        if (loaderReceiver == null) {
        	IntentFilter loaderFilter = new IntentFilter("com.vellaria.AK47Sounds.AudioCacheLoader.broadcast.LOADED");
        	loaderFilter.addAction("com.vellaria.AK47Sounds.AudioCacheLoader.broadcast.CANCELLED");
        	loaderFilter.addAction("com.vellaria.AK47Sounds.AudioCacheLoader.broadcast.ERROR");
        	loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null){
	           registerReceiver(loaderReceiver, loaderFilter, BROADCAST_PERMISSION, null);
	           loading = false;
	           loadingFile = "";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch compares against one action string. Any action not listed falls through and
        // the command does nothing.
        String action = intent.getAction();

        // START and SET_ITEM are accepted but take no action.
        if (action.equals("com.vellaria.AK47Sounds.AudioCache.action.START")) {
            // There is no implementation yet
        } else if (action.equals("com.vellaria.AK47Sounds.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent
                    .getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default file name. The load branch
            // below does the same.
            if (fileName == null || fileName.length() == 0) {
                // use default file name
                fileName = "com.vellaria.AK47Sounds_cache.dat";
            }
            // saveCache silently ignores a request for the file that is already being saved.
            this.saveCache(fileName);
        } else if (action.equals("com.vellaria.AK47Sounds.AudioCache.action.LOAD_CACHE")) {
        	String fileName = intent
                    .getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // use default file name
                fileName = "com.vellaria.AK47Sounds_cache.dat";
            }
            this.loadCache(fileName);
        } else if (action.equals("com.vellaria.AK47Sounds.AudioCache.action.SET_ITEM")) {
            
        } else if (action.equals("com.vellaria.AK47Sounds.AudioCache.action.DOWNLOAD")) {
        	String uri = intent.getStringExtra("com.vellaria.AK47Sounds.extra.FROM_URI");
            // Both flags default to false when the extra is absent.
            boolean overwrite = intent.getBooleanExtra("com.vellaria.AK47Sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.vellaria.AK47Sounds.extra.AUTOPLAY", false);
            
            this.downloadAudio(uri, overwrite, autoplay);
        } else if (action.equals("com.vellaria.AK47Sounds.AudioCache.action.DELETE")) {
        	String uri = intent.getStringExtra("com.vellaria.AK47Sounds.extra.FROM_URI");
        	this.deleteAudio(uri);
        }
        

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // commands are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned on every bind.
        return new AudioCacheBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies that arrive during teardown are not
        // delivered.
        if(downloaderReceiver != null){
        	unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        
        if(saverReceiver != null){
        	unregisterReceiver(saverReceiver);
        	saverReceiver = null;
        	saving = false;
            savingFile = "";
        }
        
        if(loaderReceiver != null){
        	unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
        	loading = false;
            loadingFile = "";
        }
        
        // This final save has to run before cache is set to null, because saveCache returns early
        // when cache is null. It also returns early when loadedFile is empty, so nothing is saved
        // if no load ever completed.
        this.saveCache(this.loadedFile);
        
        // The listener is detached from the old cache before the reference is dropped. From then
        // on the delegating methods return their defaults.
        if(cache != null){
            cache.setListener(null);
        }
        
        cache = null;
    }

    //// AudioCacheService Methods ////
	private void saveCache(String savingFile) {
		// Skips the save for an empty name, a missing cache, or the file that is already being
		// saved.
		if (savingFile == null || savingFile.length() <= 0 || cache == null ||
				savingFile.equals(this.savingFile)) {
            return;
        }
		
		Intent saveCacheIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // Casting to AudioCacheMap makes it a parcelable extra. The cast throws if cache holds any
        // other store type; onCreate and the loader receiver both install AudioCacheMap instances.
        saveCacheIntent.putExtra("com.vellaria.AK47Sounds.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saveCacheIntent.putExtra("com.vellaria.AK47Sounds.extra.FILENAME", savingFile);
        // The tracking fields are set before the service is started, so the saver's reply can be
        // matched by name.
        this.saving = true;
        this.savingFile = savingFile;
        AudioCacheService.this.startService(saveCacheIntent);
	}
	
	final void loadCache(String loadingFile) {
		// Uses the same guard as saveCache, applied to loadingFile.
		if (loadingFile == null || loadingFile.length() <= 0 || cache == null ||
				loadingFile.equals(this.loadingFile)) {
            return;
        }
		
		// The loader is given only the file name. The cache itself comes back as an extra in the
		// LOADED reply.
		Intent loadCacheIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loadCacheIntent.putExtra("com.vellaria.AK47Sounds.extra.FILENAME", loadingFile);
        this.loading = true;
        this.loadingFile = loadingFile;
        AudioCacheService.this.startService(loadCacheIntent);
        
        // We've reached the queued load
        if(loadingFile.equals(this.queuedLoad)){
        	this.queuedLoad = "";
        }
	}
	
	/**
	 * Example: with loadedFile "a.dat", switchCache("b.dat") sets queuedLoad to "b.dat" and saves
	 * "a.dat". The saver's reply for "a.dat" then loads "b.dat". Asking for "a.dat" again only
	 * clears the queue, and with nothing loaded the file is loaded at once.
	 */
	public final void switchCache(String loadFile){
		if(loadFile == null || loadFile.length() <= 0){
			return;
		}
		
		if(this.loadedFile == null || this.loadedFile.length() == 0){
			loadCache(loadFile);
		}
		else{
			if(!loadFile.equals(this.loadedFile)){
				this.queuedLoad = loadFile;
				// If "a.dat" is already being saved, saveCache returns early, but the queue is
				// still set, so the reply to the save in flight starts the load.
				saveCache(this.loadedFile);
			}
			else{
				this.queuedLoad = "";
			}
		}
	}
	
	/**
	 * Returns true when the file is already on disk or a download was started. It returns false
	 * for bad input, a missing cache, or no network.
	 */
	public final boolean downloadAudio(String uri, boolean overwrite, boolean autoplay){
		
		if(cache == null || uri == null || uri.length() <= 0){
			return false;
		}
		
		// Only a cached item whose file still exists is reported as present. A cached entry whose
		// file is gone falls through to a fresh download.
		if(!overwrite && cache.isCached(uri)){
			// Already in cache, look up its file
			String filePath = cache.getFilePath(uri);
			
			File file = new File(filePath);
			
			if(file.exists()){
				// File already exists, so no need to download again
				cache.setStatus(uri, CacheStatus.READY);
				
				// Broadcast that the item is already in the cache
	        	Intent broadcast = new Intent();
	            // Carries autoplay, just as the DOWNLOADED broadcast does, so the listener can
	            // handle both cases the same way.
	            broadcast.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
	            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            broadcast.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", uri);
	            broadcast.putExtra("com.vellaria.AK47Sounds.extra.TO_PATH", filePath);
	            broadcast.putExtra("com.vellaria.AK47Sounds.extra.AUTOPLAY", autoplay);
	            sendBroadcast(broadcast);
	            
				return true;
			}
		}
		
		// With no network the method returns false and leaves the item's status unchanged.
		if(NetworkChecker.isNetworkAvailable()){
			// The item stays QUEUED until FileDownloader's DOWNLOADING broadcast moves it to
			// DOWNLOADING.
			cache.setStatus(uri, CacheStatus.QUEUED);
			
	        // Create Audio Cache Dir if it doesn't exist yet
	        File cacheDir = new File(cache.getCachePath());
	        // The result of mkdirs is ignored. It returns false when the directory already exists.
	        cacheDir.mkdirs();
	        // Name the audio file
	        String filePath = this.createFilePath(uri);
	        // Save this path to the cache item
	        cache.setFilePath(uri, filePath);
	        
	        // Create the download intent
	        Intent download = new Intent(
	                AudioCacheService.this, FileDownloader.class);
	        download.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", uri);
	        // The path is read back from the cache entry that was just set, so the downloader and
	        // the cache agree on the path.
	        download.putExtra("com.vellaria.AK47Sounds.extra.TO_PATH", cache.getFilePath(uri));
	        download.putExtra("com.vellaria.AK47Sounds.extra.ACCEPT_HEADER",
	                "audio/*");
	        // We want autoplay to pass through
	        download.putExtra("com.vellaria.AK47Sounds.extra.AUTOPLAY", autoplay);
	        // FileDownloader never overwrites an existing file
	        download.putExtra("com.vellaria.AK47Sounds.extra.OVERWRITE", false);
	        
	        // text/html is sent to FileDownloader as a MIME type it should reject.
	        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
	        unacceptableMimeTypes.add("text/html");
	        
	        download.putStringArrayListExtra(
	        		"com.vellaria.AK47Sounds.extra.UNACCEPTABLE_MIME_TYPES",
	                unacceptableMimeTypes);

	        // Send the Download Intent
	        AudioCacheService.this.startService(download);
	        
	        return true;
		}
		
		return false;
	}
	
	/**
	 * Only an item in DOWNLOADING is sent a cancel. Every other status, including NONE for an
	 * unknown uri, is left alone.
	 */
	public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }

        CacheStatus status = cache.getStatus(uri);

        if (status == CacheStatus.QUEUED) {
            // Queued downloads are not cancelled
        } else if (status == CacheStatus.DOWNLOADING) {
            // Builds an explicit intent with the CANCEL action, no data URI, and the
            // FileDownloader class as target.
            Intent downloader = new Intent(
            		"com.vellaria.AK47Sounds.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            downloader.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", uri);
            // Start the cancel download intent
            startService(downloader);
        }
    }
	
	/**
	 * Returns false only when the input is bad or the uri is not cached. It returns true for an
	 * empty path, for a missing file, and when deletion has started.
	 */
	public final boolean deleteAudio(String uri){
		if(cache == null || uri == null || uri.length() <= 0){
			return false;
		}
		
		if(!cache.isCached(uri)){
			// Not in cache, so nothing to delete
			return false;
		}
		
		String filePath = cache.getFilePath(uri);
        if (filePath == null || filePath.length() <= 0) {
        	// Nothing to delete
            return true;
        }
        
        File file = new File(filePath);
        
        if(file.exists()){
        	// An existing file is deleted asynchronously. Any state updates after the deletion are
        	// left to the callback, which is given the service, the uri and the path.
        	DeleteTaskCallback callback = new DeleteTaskCallback(this, uri, filePath);
        	new FileDeleteTask(callback).execute(filePath);
        }
        else{
        	// File has already been deleted, so set downloaded to false.
        	cache.setDownloaded(uri, false);
    		// When the file is already gone, the entry is marked not downloaded and READY at once,
    		// without starting the task.
    		cache.setStatus(uri, CacheStatus.READY);
        }
        
        return true;
	}
	
	/**
	 * Runs cancel and then delete. Each call checks its own input, so a uri that is not
	 * downloading or not cached passes through harmlessly.
	 */
	public final void clearCache(String uri) {
		cancelDownload(uri);
		deleteAudio(uri);
	}
	
	public final void setPosition(String uri, int position) {
		// Store the resume position on the item, when the cache has it
		if (cache != null && cache.hasItem(uri)) {
			// getItem is only called after hasItem, so an unknown uri stores nothing.
			cache.getItem(uri).setPosition(position);
		}
	}
	
	/**
	 * CANCELLED, SAVED and LOADED all put the file name under the FILENAME extra.
	 */
	final void broadcastCancelled(String filePath) {
		Intent status = new Intent();
        status.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.CANCELLED");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.vellaria.AK47Sounds.extra.FILENAME", filePath);
		sendBroadcast(status);
	}
	
	final void broadcastSaved(String filePath) {
		Intent status = new Intent();
        status.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.SAVED");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.vellaria.AK47Sounds.extra.FILENAME", filePath);
		sendBroadcast(status);
	}
	
	final void broadcastLoaded(String filePath) {
		Intent status = new Intent();
        status.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.LOADED");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.vellaria.AK47Sounds.extra.FILENAME", filePath);
		sendBroadcast(status);
	}
	
	/**
	 * This shares the ERROR action with broadcastError and broadcastErrorMessage. Each of them
	 * sends a FILE extra, which broadcastError leaves empty.
	 */
	final void broadcastFileError(String filePath) {
		Intent status = new Intent();
        status.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.ERROR");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.vellaria.AK47Sounds.extra.FILE", filePath);
		sendBroadcast(status);
	}
	
	final void broadcastError() {
		Intent status = new Intent();
        status.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.ERROR");
        status.addCategory(Intent.CATEGORY_DEFAULT);
        status.putExtra("com.vellaria.AK47Sounds.extra.FILE", "");
		sendBroadcast(status);
	}
	
	/**
	 * The status is sent as its enum name, so a receiver can turn it back with
	 * CacheStatus.valueOf.
	 */
	final void broadcastStatus(String uri, CacheStatus status) {
		Intent statusChange = new Intent();
        statusChange.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.vellaria.AK47Sounds.extra.STATUS", status.name());
        statusChange.putExtra("com.vellaria.AK47Sounds.extra.FILE", uri);
		sendBroadcast(statusChange);
	}
	
	/**
	 * Unlike broadcastError, this adds ERROR_MESSAGE and names the uri under FILE.
	 */
	final void broadcastErrorMessage(String uri, String errorMessage) {
		Intent downloaderError = new Intent();
        downloaderError.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.ERROR");
        downloaderError.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderError
                .putExtra("com.vellaria.AK47Sounds.extra.ERROR_MESSAGE", errorMessage);
        downloaderError.putExtra("com.vellaria.AK47Sounds.extra.FILE", uri);
		sendBroadcast(downloaderError);
	}
	
	/**
	 * The uri, the path and the autoplay flag from the downloader reply are passed on unchanged.
	 */
	final void broadcastDownloaded(String uri, String filePath, boolean autoplay){
		// Send the download complete broadcast
        Intent downloaded = new Intent();
        downloaded.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", uri);
        downloaded.putExtra("com.vellaria.AK47Sounds.extra.TO_PATH", filePath);
        // Pass the autoplay extra through to music player
        downloaded.putExtra("com.vellaria.AK47Sounds.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloaded);
	}
	
	final void broadcastDownloading(String uri, String filePath){
		// Send downloading broadcast
        Intent downloading = new Intent();
        downloading.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", uri);
        downloading.putExtra("com.vellaria.AK47Sounds.extra.TO_PATH", filePath);
        sendBroadcast(downloading);
	}
	
	final void broadcastDeleted(String uri, String filePath){
		// Send broadcast
        Intent deleted = new Intent();
        deleted.setAction("com.vellaria.AK47Sounds.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.vellaria.AK47Sounds.extra.FROM_URI", uri);
        deleted.putExtra("com.vellaria.AK47Sounds.extra.TO_PATH", filePath);
        sendBroadcast(deleted);
	}
	
	//// Overloaded AudioMap Interface Methods ////
    @Override
    public final String getCachePath() {
        // Each delegating method from here on returns an empty value, false, NONE or
        // CacheItem.empty() while cache is null, which is the case after onDestroy. Setters do
        // nothing in that state.
        if (cache != null) {
            return cache.getCachePath();
        } else {
            return "";
        }
    }

    @Override
    public final String createFilePath(String uri) {
        if (cache != null) {
            return cache.createFilePath(uri);
        } else {
            return "";
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean hasItem(String uri) {
        if (cache != null) {
            return cache.hasItem(uri);
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getTitle(String uri) {
        if (cache != null) {
            return cache.getTitle(uri);
        } else {
            return "";
        }
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        } else {
            return "";
        }
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        } else {
            return CacheStatus.NONE;
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final void updateItem(String uri, int progress, CacheStatus status) {
        if (cache != null) {
            cache.updateItem(uri, progress, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String filePath) {
        if (cache != null) {
            cache.setFilePath(uri, filePath);
        }
    }
    
    @Override
    public final void setListener(AudioCacheListener listener){
    	// Stores the listener on the service only. It is not forwarded to the cache.
    	this.listener = listener;
    }
	
	
	//// Static Inner Broadcast Receivers //// 
	//// Handles broadcast intents from FileDownloader ////
    public static class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Each receiver keeps a direct reference to the service and reads service.cache without
		 * the null guards used by the delegating methods.
		 */
		final AudioCacheService service;
        
        public FileDownloaderReceiver(AudioCacheService service) {
        	this.service = service;
		}

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A uri the cache has no item for is ignored here and in every branch below.
            if ("com.vellaria.AK47Sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // message is already on ui thread, no
                // need for a handler
                String uri = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    String filePath = intent
                            .getStringExtra("com.vellaria.AK47Sounds.extra.TO_PATH");
                    // Update the cache status
                    service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
                    
                    // The status is updated before this service rebroadcasts, so listeners that
                    // query the cache see DOWNLOADING.
                    service.broadcastDownloading(uri, filePath);
                }
            }

            // Handle successful download
            if ("com.vellaria.AK47Sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // message is already on ui thread, no
                // need for a handler
                String uri = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    String filePath = intent
                            .getStringExtra("com.vellaria.AK47Sounds.extra.TO_PATH");
                    // The downloaded flag and the DOWNLOADED status are both set before
                    // broadcastDownloaded runs, so a player reacting to that broadcast finds the
                    // item complete.
                    service.cache.setDownloaded(uri, true);
                    // Mark the item as downloaded
                    service.cache.setStatus(uri,
                            CacheStatus.DOWNLOADED);
                    
                    boolean autoplay = intent.getBooleanExtra(
                            "com.vellaria.AK47Sounds.extra.AUTOPLAY", false);
                    
                    // Send download complete to the audio player
                    service.broadcastDownloaded(uri, filePath, autoplay);
                }
            }
            // Handle cancelled download
            else if ("com.vellaria.AK47Sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                    // A cancelled download only has its status changed. No broadcast goes out from
                    // this branch.
                    service.cache.setStatus(uri,
                            CacheStatus.CANCELLED);
                }
            }
            // Handle broken/unacceptable URL
            else if ("com.vellaria.AK47Sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.hasItem(uri)) {
                	// An item whose download failed is left in ERROR status. The broadcast carries
                	// the downloader's message when one was sent and is generic otherwise.
                	service.cache.setStatus(uri, CacheStatus.ERROR);
                    String error = intent
                            .getStringExtra("com.vellaria.AK47Sounds.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        service.broadcastErrorMessage(uri, error);
                    } else {
                    	// No error message was given, send a generic error
                    	service.broadcastError();
                    }
                }
            }
        }

    }
    
    //// Handles broadcast intents from AudioCacheSaver ////
    public static class AudioCacheSaverReceiver extends BroadcastReceiver{
    	
    	final AudioCacheService service;
        
        public AudioCacheSaverReceiver(AudioCacheService service) {
        	this.service = service;
		}
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            
            // Handle successful save
            if ("com.vellaria.AK47Sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // message is already on ui thread, no
                // need for a handler
            	String file = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");

                // Only a reply for the file in savingFile counts. For example, a SAVED reply for
                // "old.dat" while savingFile is "a.dat" changes nothing.
                if (file != null && file.equals(
                		this.service.savingFile)) {
                	this.service.broadcastSaved(file);
                	this.service.saving = false;
                	this.service.savingFile = "";
                	
                	// Each of the three save outcomes starts the queued load, so switchCache goes
                	// ahead even when the save was cancelled or failed.
                	if (this.service.queuedLoad != null && this.service.queuedLoad.length() > 0){
                		this.service.loadCache(this.service.queuedLoad);
                		this.service.queuedLoad = "";
                	}
                }
            }
            // Handle cancelled save
            else if ("com.vellaria.AK47Sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");
                
                if (file != null && file.equals(
                		this.service.savingFile)) {
                	this.service.broadcastCancelled(file);
                	this.service.saving = false;
                	this.service.savingFile = "";
                	
                	// If we've cancelled a save, make sure the queued load
                	// happens anyway.
                	if (this.service.queuedLoad != null && this.service.queuedLoad.length() > 0){
                		// Before this runs, saving has been reset and savingFile emptied, so the
                		// cancelled save does not affect the new load.
                		this.service.loadCache(this.service.queuedLoad);
                		this.service.queuedLoad = "";
                	}
                }
            }
            // Handle save error
            else if ("com.vellaria.AK47Sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");
                if (file != null && file.equals(
                		this.service.savingFile)) {
                	this.service.broadcastError();
                	this.service.saving = false;
                	this.service.savingFile = "";
                	
                	// If we have an error saving the cache, make sure to go
                	// forward with the queued load
                	if (this.service.queuedLoad != null && this.service.queuedLoad.length() > 0){
                		// The load goes ahead even though the previous cache may not have been
                		// written.
                		this.service.loadCache(this.service.queuedLoad);
                		this.service.queuedLoad = "";
                	}
                }
            }
    	}
    }
    
    //// Handles broadcast intents from AudioCacheLoader ////
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver{
    	
    	final AudioCacheService service;
        
        public AudioCacheLoaderReceiver(AudioCacheService service) {
        	this.service = service;
		}
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Handle successful load
            if ("com.vellaria.AK47Sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // message is already on ui thread, no
                // need for a handler
            	String file = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");

                // Only a reply for the file in loadingFile is accepted. A stale LOADED reply for
                // another name leaves cache untouched.
                if (file != null && file.equals(
                		this.service.loadingFile)) {
                	this.service.loadedFile = file;
                	
                	// The parcelled map replaces the current cache completely. The cast requires
                	// the loader to send an AudioCacheMap.
                	this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.vellaria.AK47Sounds.extra.AUDIO_CACHE");
                	
                	// See if we have caught the queued load
                	if (file.equals(this.service.queuedLoad)){
                		// A load started directly by loadCache has already cleared the queue. This
                		// covers a queue that was set again while the load was in flight.
                		this.service.queuedLoad = "";
                	}
                	
                	// Attach a listener to the loaded cache
                    this.service.cache.setListener(new LoadedCacheListener(this));
                	
                	// LOADED goes out only after the new cache is installed, so anyone reacting to
                	// it reads the loaded data.
                	this.service.broadcastLoaded(file);
                	this.service.loading = false;
                	this.service.loadingFile = "";
                }
            }
            // Handle cancelled load
            else if ("com.vellaria.AK47Sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");
                
                if (file != null && file.equals(
                		this.service.loadingFile)) {
                	// A cancelled load keeps the previous cache and loadedFile. Only the loading
                	// state is cleared.
                	this.service.broadcastCancelled(file);
                	this.service.loading = false;
                	this.service.loadingFile = "";
                }
            }
            // Handle load error
            else if ("com.vellaria.AK47Sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent
                        .getStringExtra("com.vellaria.AK47Sounds.extra.FILENAME");
                if (file != null && file.equals(
                		this.service.loadingFile)) {
                	// A failed load also keeps the previous cache. It sends the generic error with
                	// an empty FILE extra.
                	this.service.broadcastError();
                	this.service.loading = false;
                	this.service.loadingFile = "";
                }
            }
    	}
    	
    }
    
    
}
