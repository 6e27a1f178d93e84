/*
 * Keeps an in-memory store of audio download entries inside a long-lived Android service. It
 * starts and cancels downloads through FileDownloader, deletes downloaded files, and saves or
 * loads the whole store through the AudioCacheSaver and AudioCacheLoader services. Clients call
 * its methods through the binder or send action intents to onStartCommand. The helper services
 * answer with broadcasts, which three inner receivers registered in onCreate turn into store
 * updates and AudioCache broadcasts. Switching files is ordered: the loaded file is saved first,
 * the requested one waits as pending until that save reports back, and a completed load replaces
 * the store that every CacheStore method delegates to.
 */
package com.ixsalin.sholawat.swan.puanissa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * <code>AudioCacheService</code> is a long-lived service that contains the AudioCacheMap object.
 * <code>AudioCacheService</code> can be used two ways:
 * 
 *  1) Start the service with an intent that contains extra values. When the service finishes
 *     doing what it is supposed to do, such as download a file, a broadcast is sent to notify
 *     whatever interested party that it has done so. This way, the client does not need to
 *     stay bound to it.
 *  
 *  2) Bind to it and receive an instance of <code>ServiceBinder&lt;AudioCacheService&gt;</code>
 *     that holds this service, then call its methods.
 */
public class AudioCacheService extends Service implements CacheStore {
    
    private String loadedFileName = ""; // the file name loaded into the current cache
    private String pendingFileName = ""; // the file name to load after the current cached data is saved
    
    // the store that holds the downloaded files and their status
    private CacheStore cache = new AudioCacheMap();
    
    /**
     * The two flags are raised when a save or load service is started and lowered when its
     * matching result broadcast arrives, or when the service is created or destroyed.
     */
    private boolean saving; // indicates that an AudioCacheSaver save is running
    private boolean loading; // indicates that an AudioCacheLoader load is running
    
    /**
     * Both name fields start out null and become "" in onCreate. They match incoming saver and
     * loader broadcasts to the request that is running, and let saveCache and loadCache skip a
     * name that is already running.
     */
    private String savingFileName; // the file name that the running AudioCacheSaver saves to
    private String loadingFileName; // the file name that the running AudioCacheLoader loads
    
    // the main thread's message queue handler
    private final Handler handler = new Handler();
    
    /**
     * The forwarding listeners read this field on every status change, so a later setListener
     * takes effect without touching the store.
     */
    private CacheStore.StatusListener listener;
    
    /**
     * Starts an <code>AudioCacheSaver</code> to save the data of this service's cache to
     * the given file name.
     */
    private void saveCache(String fileName) {
        // Returns silently for a null or empty name, a null store (as after onDestroy) or a name
        // already being saved, so repeated requests for one file start one AudioCacheSaver. The
        // store travels to the saver as a Parcelable extra, which needs cache to be an
        // AudioCacheMap.
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null)
            return;
        if (fileName.equals(savingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME", fileName);
        // Saving state is recorded before startService so that the receiver can match the SAVED,
        // CANCELLED or ERROR broadcast for this file by name.
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }
    
    /**
     * Handles the saver's three outcomes alike. A broadcast whose FILENAME differs from
     * savingFileName is ignored; otherwise the outcome is relayed as an AudioCache broadcast,
     * saving state is cleared and any pending file is loaded. Example: with a.dat loaded,
     * requestFile("b.dat") sets pendingFileName to b.dat and saves a.dat; SAVED for a.dat then
     * calls loadCache("b.dat"), which clears the pending name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsalin.sholawat.swan.puanissa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                broadcastSaved(fileName);
                saving = false;
                savingFileName = "";
                // The pending load runs whatever the outcome, so a save that ends in CANCELLED or
                // ERROR still switches to the requested file.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // a file is waiting to be loaded
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.ixsalin.sholawat.swan.puanissa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                broadcastCancelled(fileName);
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // a file is waiting to be loaded
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.ixsalin.sholawat.swan.puanissa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;
                // This relay carries no file name, because broadcastError puts an empty FILE
                // extra.
                broadcastError();
                saving = false;
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // a file is waiting to be loaded
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }

        }
        
        private void broadcastSaved(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME", fileName);
            sendBroadcast(intent);
        }
        
    }
    
    /**
     * Acts only on a broadcast whose FILENAME matches loadingFileName. CANCELLED and ERROR relay
     * the outcome and leave the previous store and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixsalin.sholawat.swan.puanissa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName))
                    return;
                // loadedFileName becomes the name that a later requestFile or onDestroy saves back
                // to.
                loadedFileName = fileName;
                // The parcelled store replaces the current one, so all later delegation, downloads
                // and saves use it. The listener set in onCreate belongs to the replaced store, so
                // a new one is attached below. Without it, status changes would no longer reach
                // the STATUS_CHANGE broadcast or the client listener.
                cache = intent.getParcelableExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUDIO_CACHE");
                // A pending request for the file that has just loaded is already satisfied.
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
                // re-connect the listener
                cache.setListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(String fromUri,
                            CacheItem.CacheStatus newStatus) {
                        broadcastStatus(fromUri, newStatus);
                        if (listener != null)
                            listener.onStatusChanged(fromUri, newStatus);
                    }
                });
                // LOADED is announced only after the store has been swapped and wired to the
                // listener.
                broadcastLoaded(fileName);
                loading = false;
                loadingFileName = "";
            } else if ("com.ixsalin.sholawat.swan.puanissa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName))
                    return;
                broadcastCancelled(fileName);
                loading = false;
                loadingFileName = "";
            } else if ("com.ixsalin.sholawat.swan.puanissa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName))
                    return;
                broadcastError();
                loading = false;
                loadingFileName = "";
            }

        }
        
        private void broadcastLoaded(String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME", fileName);
            sendBroadcast(intent);
        }
        
    }
    
    /**
     * Sends the status's enum name in STATUS and the URL in FILE. Receivers can turn the name back
     * with CacheStatus.valueOf; status must not be null, or name() cannot be called.
     */
    void broadcastStatus(String fromUrl, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.STATUS", status.name());
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILE", fromUrl);
        sendBroadcast(intent);
    }
    
    /**
     * Generic error used by the saver and loader receivers. FILE is empty, so receivers get
     * neither a file name nor a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Mirrors FileDownloader progress into the store and re-broadcasts it under AudioCache
     * actions. Each branch drops a broadcast with a null or empty FROM_URI, or with a URL the
     * current store does not contain. As a result, a download started before a load replaced the
     * store is not recorded in the new store.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested with a separate if, but an action equals only one of these
            // strings, so at most one branch runs per broadcast.
            if ("com.ixsalin.sholawat.swan.puanissa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                if (!cache.contains(fromUrl))
                    return;
                String toPath = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH");
                cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADING);
                broadcastDownloading(fromUrl, toPath);
            }
            if ("com.ixsalin.sholawat.swan.puanissa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                if (!cache.contains(fromUrl))
                    return;
                String toPath = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH");
                cache.setDownloaded(fromUrl, true);
                cache.setStatus(fromUrl, CacheItem.CacheStatus.DOWNLOADED);
                // AUTOPLAY from the original download request passes through unchanged to the
                // DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false);
                broadcastDownloaded(fromUrl, toPath, autoplay);
            } else if ("com.ixsalin.sholawat.swan.puanissa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                if (!cache.contains(fromUrl))
                    return;
                // A cancel only records the status; no AudioCache action is sent here beyond what
                // the status listener relays.
                cache.setStatus(fromUrl, CacheItem.CacheStatus.CANCELLED);
            } else if ("com.ixsalin.sholawat.swan.puanissa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI");
                if (fromUrl == null || fromUrl.length() <= 0)
                    return;
                if (!cache.contains(fromUrl))
                    return;
                cache.setStatus(fromUrl, CacheItem.CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.ERROR_MESSAGE");
                // The message-carrying overload is used when ERROR_MESSAGE is non-empty. Both
                // overloads put their text in FILE, unlike the service's two-argument
                // broadcastError, which uses ERROR_MESSAGE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastError(errorMessage);
                } else {
                    broadcastError();
                }
            }

        }
        
        private void broadcastDownloading(String fromUrl, String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", fromUrl);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH", toPath);
            sendBroadcast(intent);
        }
        
        private void broadcastDownloaded(String fromUrl, String toPath, boolean autoplay) {
            Intent intent = new Intent();
            intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", fromUrl);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH", toPath);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", autoplay);
            sendBroadcast(intent);
        }
        
        // the error message travels in the FILE extra
        private void broadcastError(String errorMessage) {
            Intent intent = new Intent();
            intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILE", errorMessage);
            sendBroadcast(intent);
        }
        
        /**
         * Inside this receiver the no-argument call resolves to this copy, which sends the same
         * intent as the service's broadcastError().
         */
        private void broadcastError() {
            Intent intent = new Intent();
            intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILE", "");
            sendBroadcast(intent);
        }
        
    }
    
    /**
     * Broadcasts that loading or saving the cache was cancelled.
     */
    void broadcastCancelled(String fileName) {
        // Serves both save and load cancellations, so the action alone does not say which was
        // cancelled; only FILENAME identifies the file.
        Intent intent = new Intent();
        intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Loads the data of an audio cache file into this service's cache.
     */
    final void loadCache(String fileName) {
        // Skips null or empty names, a null store and a name already being loaded. Only the file
        // name is sent, and the loaded store comes back in the LOADED broadcast. The current store
        // is not saved first: requestFile arranges that order, while a LOAD_CACHE intent through
        // onStartCommand calls this directly and replaces the store without saving it.
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null)
            return;
        if (fileName.equals(loadingFileName))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);
        // once the request is satisfied, clear the pending request
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * Requests this service to load an audio cache file. A loaded file is saved first.
     * Only one audio cache file is loaded at a time.
     */
    public void requestFile(String fileName) {
        // An empty name does nothing. With nothing loaded, the file is loaded at once. With a
        // different file loaded, the name becomes pending and the loaded file is saved, and the
        // saver receiver loads it afterwards. With the same file loaded, any pending request is
        // dropped. Example: a.dat loaded, requestFile("b.dat"), then requestFile("a.dat") clears
        // b.dat, so no load follows the a.dat save. A second different name while a save runs
        // replaces the pending one; saveCache skips the repeat save, and the latest name is
        // loaded.
        if (fileName.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(fileName);
            } else {
                if (!fileName.equals(loadedFileName)) {
                    this.pendingFileName = fileName;
                    saveCache(loadedFileName);
                } else {
                    this.pendingFileName = "";
                }
            }
        }
    }
    
    /**
     * Acts only when the store reports DOWNLOADING, by sending FileDownloader its CANCEL action
     * with FROM_URI; for any other status nothing is sent. The status change arrives later through
     * the downloader's CANCELLED broadcast.
     */
    public void cancelDownload(final String fromUrl) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0)
            return;
        CacheItem.CacheStatus status = cache.getStatus(fromUrl);
        if (status == CacheItem.CacheStatus.QUEUED) {
            
        } else if (status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.ixsalin.sholawat.swan.puanissa.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", fromUrl);
            startService(intent);
        }
    }
    
    /**
     * Returns true when the request is handled, either because the file is already present or
     * because the downloader was started. It returns false for a null store, a null or empty URL,
     * or no network. Example: overwrite false, URL cached, file exists at its stored path: status
     * becomes READY, ALREADY_IN_CACHE is broadcast and no network is needed.
     */
    public boolean download(final String fromUrl, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0)
            return false;
        // A cached entry whose file is gone from disk falls through to a fresh download.
        if (!overwrite && cache.isCached(fromUrl)) {
            String toPath = cache.getPath(fromUrl);
            if (new File(toPath).exists()) {
                // broadcast that the url exists in cache
                cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", fromUrl);
                intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH", toPath);
                intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        
        // The network check comes after the cache check, so files already on disk are served
        // offline.
        if (! NetworkUtil.isAvailable())
            return false;
        
        // QUEUED is set before the downloader starts; DOWNLOADING and DOWNLOADED follow from
        // FileDownloader broadcasts. The result of mkdirs is not checked, and an existing
        // directory is left as it is.
        cache.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);
        File cacheDir = new File(cache.getCachePath());
        cacheDir.mkdirs();
        // A fresh path is generated and stored even when the entry had one, and TO_PATH is read
        // back from the store.
        String toPath = cache.generatePath(fromUrl);
        cache.setPath(fromUrl, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH", cache.getPath(fromUrl));
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", autoplay);
        // The overwrite argument only decides whether the cache check above is skipped; the
        // downloader receives OVERWRITE false in every case.
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.ixsalin.sholawat.swan.puanissa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        return true;
    }
    
    /**
     * Removes file from cache.
     * @return True if the item is cached and its removal was handled.
     */
    public boolean removeCachedFile(String fromUrl) {
        // Returns false for a null store, an empty URL or an uncached URL, and true otherwise,
        // even before an asynchronous delete finishes. An empty stored path returns true without
        // changing the store. A missing file resets the entry at once, with no broadcast.
        if (cache == null || fromUrl == null || fromUrl.length() <= 0)
            return false;
        if (!cache.isCached(fromUrl))
            return false;
        String path = cache.getPath(fromUrl);
        if (path == null || path.length() <= 0)
            return true;
        File f = new File(path);
        if (f.exists()) {
            // Keeps the path and URL for the asynchronous result. On success it marks the entry
            // not downloaded with status READY and broadcasts DELETED; on failure it sends ERROR
            // with the unable_to_delete_file text. It reads the cache field when it runs, so it
            // updates whichever store is current at that time.
            class DeleteCallbackImpl implements DeleteTask.DeleteCallback {
                
                private final String path;
                private final String fromUrl;
                
                DeleteCallbackImpl(String path, String fromUrl) {
                    this.path = path;
                    this.fromUrl = fromUrl;
                }

                @Override
                public void onResult(boolean result) {
                    if (result) {
                        cache.setDownloaded(fromUrl, false);
                        cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                        broadcastDeleted(fromUrl, path);
                    } else {
                        broadcastError(fromUrl, getString(R.string.unable_to_delete_file, path));
                    }
                }
                
            }
            
            DeleteCallbackImpl callback = new DeleteCallbackImpl(path, fromUrl);
            new DeleteTask(callback).execute(path);
        } else {
            // The entry is reset as after a successful delete, but no DELETED broadcast is sent.
            cache.setDownloaded(fromUrl, false);
            cache.setStatus(fromUrl, CacheItem.CacheStatus.READY);
        }
        return true;
    }
    
    private void broadcastDeleted(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI", fromUrl);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    
    /**
     * This ERROR form carries the message in ERROR_MESSAGE and the URL in FILE, while the other
     * error forms use FILE for the text or leave it empty.
     */
    private void broadcastError(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixsalin.sholawat.swan.puanissa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILE", fileName);
        sendBroadcast(intent);
    }
    
    /**
     * Returns a binder that gives bound clients access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients call its
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
    
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public void onCreate() {
        // The field initializer already creates a store, so this only replaces a null store or the
        // AudioCacheMap.EMPTY store.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Status changes become STATUS_CHANGE broadcasts first and are then handed to the client
        // listener, if set. The loader receiver attaches an equivalent listener after every load.
        cache.setListener(new CacheStore.StatusListener() {
            @Override
            public void onStatusChanged(String fromUrl,
                    CacheItem.CacheStatus newStatus) {
                broadcastStatus(fromUrl, newStatus);
                if (listener != null)
                    listener.onStatusChanged(fromUrl, newStatus);
            }
        });
        
        // Each receiver is registered once, guarded by its field, and unregistered in onDestroy.
        // Registering the saver and loader receivers also resets their names to "", so no stale
        // name blocks a new request.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixsalin.sholawat.swan.puanissa.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixsalin.sholawat.swan.puanissa.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixsalin.sholawat.swan.puanissa.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, downloaderFilter);
        }
        
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixsalin.sholawat.swan.puanissa.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixsalin.sholawat.swan.puanissa.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent by this application's own components.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API level TIRAMISU the receiver is registered with RECEIVER_NOT_EXPORTED, so
        // broadcasts from other apps do not reach it; older releases use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered and state is cleared before the final save. With the saver
        // receiver gone, the result of that save is not handled here, and no pending load follows
        // it.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // save the cached data
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // The store is nulled only after saveCache, which returns early on a null store. From here
        // on, the delegating CacheStore methods return defaults.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // SAVE_CACHE and LOAD_CACHE fall back to the package's cache file name when FILENAME is
        // missing or empty. DOWNLOAD defaults OVERWRITE and AUTOPLAY to false, and DELETE forwards
        // FROM_URI. START_NOT_STICKY tells the system not to recreate the service after killing it
        // unless new intents are pending.
        String action = intent.getAction();
        if (action.equals("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.START")) {
            
        } else if (action.equals("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.ixsalin.sholawat.swan.puanissa_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.ixsalin.sholawat.swan.puanissa_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.SET_ITEM")) {
            
        } else if (action.equals("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixsalin.sholawat.swan.puanissa.extra.AUTOPLAY", false));
        } else if (action.equals("com.ixsalin.sholawat.swan.puanissa.AudioCache.action.DELETE")) {
            removeCachedFile(intent.getStringExtra("com.ixsalin.sholawat.swan.puanissa.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public CacheItem getItem(String fromUrl) {
        // Every CacheStore method here delegates to the current store. While the store is null,
        // getters return an empty item, NONE, false or "", and setters do nothing.
        return cache != null ? cache.getItem(fromUrl) : CacheItem.empty();
    }

    @Override
    public boolean contains(String fromUrl) {
        return cache != null ? cache.contains(fromUrl) : false;
    }

    @Override
    public boolean isCached(String fromUrl) {
        return cache != null ? cache.isCached(fromUrl) : false;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String fromUrl) {
        return cache != null ? cache.getStatus(fromUrl) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public String getPath(String fromUrl) {
        return cache != null ? cache.getPath(fromUrl) : "";
    }

    @Override
    public String getFileName(String fromUrl) {
        return cache != null ? cache.getFileName(fromUrl) : "";
    }

    @Override
    public void setProgress(String fromUrl, int progress) {
        if (cache != null) {
            cache.setProgress(fromUrl, progress);
        }
    }

    @Override
    public void setItemProgress(String fromUrl, int progress,
            CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemProgress(fromUrl, progress, status);
        }
    }

    @Override
    public void setDownloaded(String fromUrl, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUrl, downloaded);
        }
    }

    @Override
    public void setStatus(String fromUrl, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(fromUrl, status);
        }
    }
    
    @Override
    public String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public String generatePath(String fromUrl) {
        return cache != null ? cache.generatePath(fromUrl) : "";
    }

    @Override
    public void setPath(String fromUrl, String path) {
        if (cache != null) {
            cache.setPath(fromUrl, path);
        }
    }
    
    @Override
    public void setListener(final CacheStore.StatusListener listener) {
        // Only the client listener is stored. The store keeps the forwarding listener from
        // onCreate or the last load, which calls this one after broadcasting.
        this.listener = listener;
    }

}
