package com.briridor.virtuososdk.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.briridor.common.internal.interfaces.IEngVAsset;
import com.briridor.common.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.common.internal.interfaces.IVirtuosoClock;
import com.briridor.common.internal.interfaces.SegmentPlaybackInfo;
import com.briridor.common.repository.interfaces.IEventRepository;
import com.briridor.common.utility.CommonUtil;
import com.briridor.common.utility.Logger;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ads.IVideoAdPackage;
import com.briridor.virtuososdk.database.impl.provider.AssetViewed;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoSegmentedFile;
import com.briridor.virtuososdk.internal.impl.events.FastPlayEventManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVAdManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IInternalAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IInternalSettings;
import com.briridor.virtuososdk.internal.interfaces.IPlaybackInfoQueryResult;
import com.briridor.virtuososdk.internal.interfaces.IRegistryInstance;
import com.briridor.virtuososdk.internal.interfaces.ISegmentQueryResult;
import com.briridor.virtuososdk.internal.interfaces.autodownload.IInternalPlaylistManager;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.proxy.MirroredSource;
import com.briridor.virtuososdk.proxy.RecordedRequest;
import com.briridor.virtuososdk.proxy.VirtuosoQueueDispatcher;
import com.briridor.virtuososdk.proxy.VirtuosoServerResponse;
import com.briridor.virtuososdk.utility.NamedRunnable;
import com.briridor.virtuososdk.utility.RangeHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

/**
 * Custom extension of the {@link com.briridor.virtuososdk.proxy.VirtuosoQueueDispatcher} which serves
 * the playback of {@link IEngVAsset} and {@link com.briridor.virtuososdk.client.ISegmentedAsset}
 * instances through the local proxy.
 */
public class VirtuosoProxyDispatcher extends VirtuosoQueueDispatcher  {
	
	/**
	 * Shared by every instance because it is static. Keys are request-path strings: stored file
	 * paths, the same paths with the file name's leading part up to the first '-' dropped, and
	 * variants with the remote query string appended. Values are the segment records used to find,
	 * fetch and type a requested file. ensureParentAsset replaces the map and
	 * sendFastPlayHlsManifest clears it when a new asset starts playing.
	 */
	static Map playbackInfoMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Filled in the constructor; the manifest handlers answer 500 when it is null.
     */
    ContentResolver contentResolver = null;
    Context context;
	private final IInternalAssetManager assetManager;
	private final IInternalSettings settings;
	private final IRegistryInstance registry;
	private final IEventRepository eventRepository;
	/**
	 * Zero until setProxyPort runs; together with hostAddress it forms the base URL written into
	 * generated playlists.
	 */
	private int proxyPort = 0;
	/**
	 * handleRequest dereferences this without a null check, so setHostAddress has to run before
	 * the first request is dispatched.
	 */
	private InetAddress hostAddress = null;
	/**
	 * Maps local fast-play request paths (under the asset folder's "fp/" directory) to the remote
	 * URL to proxy when that file is absent on disk. Rebuilt by sendFastPlayHlsManifest.
	 */
	private static final Map fastPlayRemotePaths = new HashMap<>();
	/**
	 * Rendition folders read from the root manifest table by sendFastPlayManifest on a refetch.
	 * Set to null when ensureParentAsset switches asset, and rebuilt on the next refetch.
	 */
	static List subfolderEntries = null;
	/**
	 * The segmented asset whose playlists and segments are being served. Handlers that read it
	 * expect a manifest request (ensureParentAsset or sendFastPlayHlsManifest) to have set it
	 * first. sendRangedFile sets it to null when a single-file asset named by a UUID is requested.
	 */
	static IEngVSegmentedFile currentSegmentedFile;
	/**
	 * True while the fast-play manifest is in use. It suppresses first-view bookkeeping in
	 * sendRangedFile and makes sendFastPlayManifest index every rendition.
	 */
	private static boolean fastPlayEnabled = false;
	private FastPlayEventManager fastPlayEventManager;
	/**
	 * Toggled by the /ext/toggle_emulator page. When true, generated URLs use the fixed loopback
	 * URL on port 5000 instead of the bound host and port.
	 */
	private boolean emulatorLocalhost = false;
	private IEngVAdManager adManager;
	private IInternalPlaylistManager playlistManager;
	/**
	 * Keyed by "assetId:id". An entry means the first-view work in sendRangedFile already ran for
	 * that asset in this process, so that work runs at most once per asset per process. Access is
	 * guarded by synchronizing on the map itself.
	 */
	private static final Map assetViewedTimes = new HashMap<>();
	/**
	 * Supplies the timestamps for view records and playlist playback dates.
	 */
	private final IVirtuosoClock clock;

	/**
	 * Constructor.
	 * @param am Instance of the {@link IInternalAssetManager} giving access to all
	 * download data stored by the sdk.
	 * @param c context
	 * @param clock clock used for playback timestamps
	 * @param s An implementation of the internal Settings interface {@link IInternalSettings}
	 * which the sdk uses to retrieve various configurable settings.
	 * @param registry providing access to the registry
	 * @param eventRepository providing access to the event repository
	 * @param adManager providing access to the inserted-ad manager
	 * @param m providing access to the playlist manager
	 */
	public VirtuosoProxyDispatcher(IInternalAssetManager am, Context c, IVirtuosoClock clock, IInternalSettings s, IRegistryInstance registry, IEventRepository eventRepository, IEngVAdManager adManager, IInternalPlaylistManager m) {
		this.assetManager = am;
		this.context = c;
		contentResolver = c.getContentResolver();
		this.settings = s;
		this.registry = registry;
		this.eventRepository = eventRepository;
		this.adManager = adManager;
		this.playlistManager = m;
		this.clock = clock;
		// The fast-play event manager is built from the same repository and clock, so its events
		// share the dispatcher's time source.
		fastPlayEventManager = new FastPlayEventManager(eventRepository, clock);
	}

    public void setHostAddress(InetAddress ip)
    {
        this.hostAddress = ip;
        if(proxyPort > 0)
    		CommonUtil.setProxy("http://" + hostAddress.getHostAddress() + ":"
    				+ proxyPort + "/");
    }

	/**
	 * Drains a DASH playback-info query into playbackInfoMap. Each record is keyed by its path
	 * with the file name's leading part, up to and including the first '-', removed, so
	 * "/m/u/a/12-seg.m4s" is stored as "/m/u/a/seg.m4s". sendDashManifest calls it both directly
	 * and from its background task.
	 */
	void indexPlaybackInfo(IPlaybackInfoQueryResult result) {
		SegmentPlaybackInfo record;
		// Stops at the end of the result or at the first null record.
		while (result.hasNext()) {
			record = result.next();
			if (record == null)
				break;
			// Some segmentedfile types will have null file path in the record
			// data => need to generate the file path to be used
			String path = record.filePath;
			if (path == null) {
				// generateFilePath also stores the generated path in record.filePath, so later
				// lookups reuse it.
				path = generateFilePath(record, currentSegmentedFile);
			}
			// Index the path with anything up to the first '-' removed from the file name
			String fName = path.substring(0, path.lastIndexOf("/") + 1);
			String fName2 = path.substring(path.lastIndexOf("/") + 1);
			
			if(fName2.contains("-"))
				fName2 = fName2.substring(fName2.indexOf("-")+1);
			String out = fName + fName2;
			
			// A key that already holds a different record is ambiguous and is dropped rather than
			// kept. An identical record leaves the entry as it is.
			if (playbackInfoMap.containsKey(out)) {
				if (!((SegmentPlaybackInfo) playbackInfoMap.get(out)).equals(record)) {
					Logger.d ("Playback Map path matched to multiple segments - removed: " + out);
					playbackInfoMap.remove(out);
				}
			} else {
				playbackInfoMap.put(out, record);
			}

            // Players may request a segment with the remote URL's query string attached, so the
            // stripped path plus that query is indexed too. A remote path ending "seg.m4s?a=1"
            // adds the key "/m/u/a/seg.m4s?a=1". This put skips the ambiguity check above.
            if (record.remotePath.contains("?")) {
                int qLoc = record.remotePath.indexOf('?');
                path = out + (record.remotePath.substring(qLoc));
                playbackInfoMap.put(path, record);
            }

		}
	}

	/**
	 * Returns the record for the first path, in list order, that is a map key. For DASH assets
	 * only, a miss triggers one database lookup by the list's second element; its rows are indexed
	 * and the list is checked again. In that case the list must hold at least two elements.
	 * Returns null when nothing matches.
	 */
	SegmentPlaybackInfo findPlaybackInfo(List requestPaths) {
        SegmentPlaybackInfo out = null;
        for(String path : (List<String>)requestPaths) {
            if (playbackInfoMap.containsKey(path)) {
                out = (SegmentPlaybackInfo) playbackInfoMap.get(path);
                break;
            }
        }

        // if we can't find an entry in the map but we have a location to query we re-run the query and either store found items or fail silently
		if(out == null && currentSegmentedFile != null && currentSegmentedFile.segmentedFileType() == CommonUtil.Identifier.SEGMENTED_ASSET_IDENTIFIER_MPD && !TextUtils.isEmpty((String)requestPaths.get(1))) {
		    if(Logger.shouldLog(Log.DEBUG))
		        Logger.d("Performing lookup on missing segment");

		    IPlaybackInfoQueryResult result = null;
			try {
				// The LIKE pattern matches stored asset URLs that end in "/" plus the requested
				// name, e.g. "%/seg.m4s".
				result = currentSegmentedFile.queryPlaybackInfo(context, "assetUrl LIKE ?", new String[]{"%/"+(String)requestPaths.get(1)});
                boolean regexRetry = false;
                // if we couldn't find a mapping we check for a numeric prefix on the filename and re-run looking without it
                if(result != null && result.size() <= 0 ) {
                    String fName = (String)requestPaths.get(1);
                    // Runs only when the first query found no rows. A name like "12-seg.m4s"
                    // matches with group 3 "seg.m4s", and the query is repeated for that name
                    // after the first result is closed.
                    Pattern p = Pattern.compile("(\\d+)(-)(.+)");
                    Matcher m = p.matcher(fName);
                    if(m.matches()) {
                        fName = m.group(3);
                        result.close();
                        result = currentSegmentedFile.queryPlaybackInfo(context, "assetUrl LIKE ?", new String[]{"%/"+fName } );
                        regexRetry = true;
                    }
                }

                SegmentPlaybackInfo record;
                while (result.hasNext()) {
                    record = result.next();
                    if (record == null)
                        break;
                    // Some segmentedfile types will have null file path in the record
                    // data => need to generate the file path to be used
                    String path = record.filePath;
                    if (path == null) {
                        path = generateFilePath(record, currentSegmentedFile);
                    }
                    // Directory and file-name parts are split as in indexPlaybackInfo, so the keys
                    // stored here line up with the ones built there.
                    String fName = path.substring(0, path.lastIndexOf("/") + 1);
                    String fName2 = path.substring(path.lastIndexOf("/") + 1);

                    // If we ran an regex based retry we add the entry as we found it
                    if(regexRetry) {
                        String tempPath = fName + fName2;
                        playbackInfoMap.put(tempPath, record);
                    }

                    if(fName2.contains("-"))
                        fName2 = fName2.substring(fName2.indexOf("-")+1);
                    path = fName + fName2;

                    // Puts here overwrite any existing entry; unlike indexPlaybackInfo, there is
                    // no ambiguity check.
                    playbackInfoMap.put(path, record);
                }
            } catch(Exception e) {
		        // A failed lookup is only logged. The rescan below then finds nothing new and null
		        // is returned.
		        Logger.w("Failed to complete lookup on missing segment: "+e.getMessage());
            } finally {
                if(result != null)
                    result.close();
            }
			// check for entries once again
            for(String path : (List<String>)requestPaths) {
                if (playbackInfoMap.containsKey(path)) {
                    out = (SegmentPlaybackInfo) playbackInfoMap.get(path);
                    break;
                }
            }
		}
		return out;
	}

    /**
     * Map-only lookup in list order with no database fallback. sendRangedFile uses it, so serving
     * a local file never triggers a query here.
     */
    SegmentPlaybackInfo findFirstPlaybackInfo(List requestPaths) {
        for(String path : (List<String>)requestPaths) {
            if (playbackInfoMap.containsKey(path)) {
                return (SegmentPlaybackInfo) playbackInfoMap.get(path);
            }
        }
        return null;
    }

	@Override
	public VirtuosoServerResponse dispatch(RecordedRequest req, Executor executorService) {
		// The executor runs the background store and indexing tasks started while this request is
		// answered.
		return handleRequest(req, executorService);
	}

	public void setProxyPort(int port) {
		this.proxyPort = port;
		if(hostAddress != null)
			CommonUtil.setProxy("http://" + hostAddress.getHostAddress() + ":"
					+ proxyPort + "/");
	}

    /**
     * Delegates synchronously to the fast-play event manager, so the work happens on the caller's
     * thread.
     */
    public void sendFastPlayInitiatedEvent() {
	    fastPlayEventManager.sendFPInitiatedSynchronous();
    }

	private VirtuosoServerResponse handleRequest(RecordedRequest request, Executor executorService) {
		// Base URL for every link written into generated playlists and reference pages.
		String localhost = "http://" + hostAddress.getHostAddress() + ":" + proxyPort;
		if(emulatorLocalhost) {
            localhost = "http://127.0.0.1:5000";
        }
		if(Logger.shouldLog(Log.DEBUG))
			Logger.d("Handling Request");

        VirtuosoServerResponse response;
		// Only GET and HEAD are served; any other method gets 501 before the path is examined.
		String requestMethod = request.getMethod().toUpperCase(Locale.ENGLISH);
		// Set only for HEAD. It marks the response as header-only and is passed on as the
		// responseBody argument, which skips view bookkeeping and DASH indexing.
		boolean responseBody = false;
		if (requestMethod.equals("HEAD")) {
			responseBody = true;
		} else if (!requestMethod.equals("GET")) {
			response = new VirtuosoServerResponse().setStatus("HTTP/1.1 501 Not Implemented");
			return response;
		}

		String pathOnly = request.getPath();
		Uri uri = null;
		try {
			// The path is URL-decoded once before parsing, so an encoded link, such as the URI_TAG
			// values sendMasterPlaylist writes, yields a real path and query again.
			uri = Uri.parse(URLDecoder.decode(pathOnly, "UTF-8"));
		}
		// UTF-8 is always supported
		catch (UnsupportedEncodingException e2) {
			uri = Uri.parse(URLDecoder.decode(pathOnly));
		}
        String path = uri.getPath();
		String q = uri.getQuery();

		// The query is reattached to path so that map keys carrying a remote query string can
		// match. rawPath stays query-free and drives the rest of the dispatch.
		if(q != null)
		    path += "?"+q;

		// handle the ad tracking request
		String rawPath = uri.getPath();
		// "/ads/" requests never touch the file system. Any path with an "adpackage" segment gets
		// the inline ad response; everything else is treated as tracking.
		if(rawPath.startsWith("/ads/")) {
		    // check for inline ad package
		    if(uri.getPathSegments().contains("adpackage")){
		        return handleInlineAdPackage(uri);
		    }else {
		        // all other requests considered ad tracking requests
		        return handleAdRequest(uri);
		    }
		}
		
		if(Logger.shouldLog(Log.DEBUG)) {
			Logger.d("THEPROXYREQUEST INT received request: "+pathOnly);
			Logger.d("THEPROXYREQUEST INT HEADERS: "+request.getHeaders().toString());
		}

		// check filesystem for file match
		File file = new File(rawPath);
		// The request path is used directly as an absolute file-system path; insideMediaFolder
		// limits what existing files are served.
		String fileName = file.getName();
		String fName = fileName.toLowerCase(Locale.US);
		String fullPath = file.getAbsolutePath().toLowerCase(Locale.US);
		// These flags pick the branch below. The extension tests are case-sensitive, while
		// fast-play detection lower-cases the full path, so "/FP/" also counts.
		boolean m3u8 = fileName.endsWith(".m3u8");
		boolean mpd = fileName.endsWith(".mpd");
		boolean fastPlay = fullPath.contains("/fp/");
		boolean rootMan = false;
		boolean fastPlayHLS = false;

		if (m3u8) {
			// A root manifest is "master_manifest.m3u8", or any playlist requested with "vuid" in
			// its query. Existing root manifests are answered by sendSubManifest.
			rootMan = fileName.equalsIgnoreCase("master_manifest.m3u8") || (q != null && q.contains("vuid"));
			fastPlayHLS = fileName.equalsIgnoreCase("playlist.m3u8")
					|| fileName.equalsIgnoreCase("master_manifest.m3u8");
		}
		
		// Reference-browser pages are answered before the response object and the file checks
		// below.
		if (rawPath.startsWith("/ext/")) {
            return handleReferenceBrowser(uri, localhost, fileName);
		}

		response = new VirtuosoServerResponse();
		// For HEAD, the response is marked header-only before any branch fills it.
		if(responseBody)
			response.setHeadResponse();
		// empty files other than manifests are looked up in the playback map
		if(file.length() == 0 && !m3u8 && !mpd){
            // A zero length also covers files that do not exist. For non-manifest requests, the
            // map may name the real stored file, e.g. a request for "seg.m4s" resolving to
            // ".../12-seg.m4s" on disk, and handling continues with that file.
            File mapFle = findMappedFile(Arrays.asList(path, rawPath, fileName, file.getAbsolutePath()));
            if(mapFle != null)
                file = mapFle;
		}

		if(Logger.shouldLog(Log.DEBUG))
			Logger.d("requesting file " + file.getName());
		// Branches are tried in this order: the cross-domain policy, a missing fast-play file, any
		// other missing segment or playlist, an unreadable, directory or out-of-folder file (403),
		// an existing fast-play playlist, a media or key file, a DASH manifest, a root manifest,
		// and finally a segment playlist.
		if (fName.equals("crossdomain.xml")) {
			response.setStatus("HTTP/1.1 200 OK")
					.addHeader("content-type", "text/html")
					.setBody(
							"<?xml version=\"1.0\" ?>"
									+ "<cross-domain-policy>"
									+ "<site-control permitted-cross-domain-policies=\"master-only\"/>"
									+ "<allow-access-from domain=\"*\"/>"
									+ "<allow-http-request-headers-from domain=\"*\" headers=\"*\"/>"
									+ "</cross-domain-policy>");

		} else if (!file.exists() && fastPlay) {
			// A missing fast-play file that sendFastPlayHlsManifest mapped to a remote URL is
			// proxied. If the proxy gets no body, the player is redirected to that URL with a 301.
			// The range is parsed against the local length, which is 0 for a missing file.
			if (fastPlayRemotePaths.containsKey(rawPath)) {
				String rStart = request.getHeader("Range");
				RangeHeader.Range requestedRange = new RangeHeader(rStart == null ? "" : rStart, file.length()).parse();
				if(Logger.shouldLog(Log.DEBUG))
					Logger.d("Delivering fastplay file via passthrough: " + fileName);
				if (!passThroughRemote(response, (String) fastPlayRemotePaths.get(rawPath), requestedRange)) {
					response.addHeader("Location", fastPlayRemotePaths.get(rawPath));
					response.setStatus("HTTP/1.1 301 Moved Permanently");
				}
				fastPlayEventManager.checkFastplayInitiatedTimerStarted();
				return response;
			}
			// Otherwise the missing file is a fast-play manifest: permission is checked, then the
			// cached manifest is served. playlist.m3u8, master_manifest.m3u8 and playlist.mpd use
			// the cached "fastplay_manifest" file; other names use their lower-cased name as the
			// cached file name.
			ParentLocation parent = handlePlaylistFetch(response, file);
			if(!parent.valid)
				return response;
			if (!fastPlayHLS && !fileName.equalsIgnoreCase("playlist.mpd")) {
				sendFastPlayHlsManifest(response, parent.parentDirectory, parent.uuid, localhost, fName);
			} else {
				sendFastPlayHlsManifest(response, parent.parentDirectory, parent.uuid, localhost, "fastplay_manifest");
			}
		} else if (!file.exists() && ((!mpd && !m3u8) || (fastPlayHLS && !rootMan))) {
			// A missing master playlist is synthesised for the parent asset. A missing segment is
			// answered 404 unless the map knows it, in which case it is downloaded and streamed.
			if (fastPlayHLS) {
				ParentLocation parent = handlePlaylistFetch(response, file);
				if(!parent.valid)
					return response;
				if(!ensureParentAsset(response, parent.uuid, file, false))
					return response;
				sendMasterPlaylist(response, parent.parentDirectory, parent.uuid, localhost);
			} else if (!containsMappedPath(Arrays.asList(rawPath, fileName, file.getAbsolutePath()))) {
				if(Logger.shouldLog(Log.DEBUG))
					Logger.d("NOT IN MAP");

				response.setStatus("HTTP/1.1 404 NOT FOUND");
				Logger.e("File " + file.getPath() + " not found");
			} else {
				if(Logger.shouldLog(Log.DEBUG))
					Logger.d("File missing - request remote and store");
				// A known segment that cannot be fetched from its remote URL is also answered 404.
				if (!fetchMissingSegment(response, file, fileName, rawPath, null, executorService)) {
					Logger.e("Failed to fetch any remote content for: " + rawPath);
					response.setStatus("HTTP/1.1 404 NOT FOUND");
				}
			}
		} else if((!mpd && !m3u8 && !file.canRead()) || file.isDirectory() || !insideMediaFolder(file)) {
			// Manifests outside the media folder also land here; readability is checked only for
			// existing non-manifest files.
			response.setStatus("HTTP/1.1 403 FORBIDDEN");
			Logger.e("Cannot read file " + file.getPath());
		} else if(fastPlayHLS) {
			ParentLocation parent = handlePlaylistFetch(response, file);
			if(!parent.valid)
				return response;
			// Computed before ensureParentAsset replaces currentSegmentedFile. It is true when a
			// different asset, or none, was playing, and the rendition list must then be rebuilt.
			boolean refetch = currentSegmentedFile == null || !currentSegmentedFile.getUuid().equals(parent.uuid);
			if(!ensureParentAsset(response, parent.uuid, file, fastPlay))
				return response;
			
			sendFastPlayManifest(response, file, parent.uuid, refetch, executorService);
		} else if (!m3u8 && !mpd) {
			// Key files are served only through sendDecryptedFile; every other non-manifest file
			// goes through range handling.
			if (fileName.endsWith(".key")) { // keys are stored encrypted - we decrypt on the fly here
				sendDecryptedFile(response, file, fileName, rawPath, executorService);
			} else {
				String rangeHeader = request.getHeader("Range");
				sendRangedFile(response, file, fileName, path, rawPath, rangeHeader, responseBody, fastPlay, executorService);
			}
		} else if (mpd) {
			ParentLocation parent = handlePlaylistFetch(response, file);
			if(!parent.valid)
				return response;
			// Same refetch rule as for fast-play playlists. On a refetch, sendDashManifest also
			// indexes the rest of a large asset in the background.
			boolean refetch = currentSegmentedFile == null || !currentSegmentedFile.getUuid().equals(parent.uuid);
			if(!ensureParentAsset(response, parent.uuid, file, fastPlay))
				return response;
			sendDashManifest(response, localhost, responseBody, refetch, executorService);
		} else if (rootMan) {
			// A root manifest names a rendition subfolder; sendSubManifest checks that the folder
			// belongs to the current asset.
			sendSubManifest(response, file, executorService);
		} else if (findParentLocation(response, file).valid) {
			// Every other playlist, such as the "sub.m3u8?type=2" links that sendMasterPlaylist
			// writes, is built from the segment table. findParentLocation sets 404 itself when no
			// UUID-named folder lies above the file.
			sendSegmentPlaylist(response, uri, localhost);
		}

		return response;
	}

	private VirtuosoServerResponse handleAdRequest(Uri uri) {
		// The expected form is "/ads/<type>/<id>" (three path segments); anything else is answered
		// 500.
		List<String> segments = uri.getPathSegments();
		if(segments.size() != 3) {
			// unrecognised dispatch type
			Logger.w("Unrecognised ad dispatch: "+uri.getPath());
			return new VirtuosoServerResponse().setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
		}
		String type = segments.get(1);
		String adId = segments.get(2);
		int trackingId;
		try {
			trackingId = Integer.parseInt(adId);
			int trType;
			// Type names map to tracking codes, compared case-insensitively: impression 1,
			// adtracking 2, error 3. "/ads/impression/42" sends code 1 for id 42 and answers 200.
			if("adtracking".equalsIgnoreCase(type)) {
				trType = 2;
			} else if("impression".equalsIgnoreCase(type)) {
				trType = 1;
			} else if("error".equalsIgnoreCase(type)) {
				trType = 3;
			} else {
				// unrecognised type
				Logger.w("Unrecognised ad type: "+type);
				return new VirtuosoServerResponse().setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
			}
			adManager.sendTrackingResponse(trType, trackingId);
		} catch (NumberFormatException e) {
			// Unrecognised adId
			Logger.w("Unrecognised ad id: "+adId);
			// Non-numeric ids are answered 500, and nothing is sent to the ad manager.
			return new VirtuosoServerResponse().setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
		}
		
		return new VirtuosoServerResponse().setStatus("HTTP/1.1 200 OK");
		
	}

	File findMappedFile(List requestPaths) {

        // Uses the lookup with the DASH database fallback, so a first request for a segment that
        // is not yet indexed can still resolve.
        SegmentPlaybackInfo record = findPlaybackInfo(requestPaths);
        if (record != null) {
            // The record's stored path wins. A path is generated only while a segmented asset is
            // current; otherwise null is returned.
            final String filePath = record.filePath != null ? record.filePath : (currentSegmentedFile != null ? generateFilePath(record, currentSegmentedFile) : null);
            if (!TextUtils.isEmpty(filePath)) {
                return new File(filePath);
            }
        }
        return null;
    }

	/** Whether the file lies inside the download folder, the only one the proxy serves files from. */
	private boolean insideMediaFolder(File file) {
		// The media path comes from the configured destination and from whether that destination
		// is absolute.
		String root = com.briridor.virtuososdk.utility.CommonUtil.Directory.getExpectedMediaPath(context, settings.getDestinationPath(), settings.destinationPathIsAbsolute());
		try {
			// Canonical paths resolve ".." and symbolic links before the prefix test. The
			// separator is appended so that a sibling folder such as "media2" does not match
			// "media". The folder itself, an empty root and any I/O failure all return false.
			return !root.isEmpty() && file.getCanonicalPath().startsWith(new File(root).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	void sendDecryptedFile(VirtuosoServerResponse response, File file, String fName, String path, Executor executorService) {
		// An empty or absent key file skips decryption and goes straight to a remote fetch.
		if (file.length() > 0) {
			Exception err = null;
			BufferedInputStream fin = null;
			int read;
			byte[] deData;
			try {
				byte[] data = new byte[4096];
				fin = new BufferedInputStream(new FileInputStream(file));
				// A single read of at most 4096 bytes is decrypted, so the stored key must fit in
				// that buffer. The bytes are laid out as a 12-byte IV followed by ciphertext, as
				// SegmentCrypto.encrypt writes them.
				read = fin.read(data);
				byte[] encData = new byte[read];
				System.arraycopy(data, 0, encData, 0, read);
				// Key material is read from the registry on every request. A missing seed or salt
				// throws, and that is handled below like a decryption failure.
				deData = SegmentCrypto.decrypt(SegmentCrypto.loadKeyMaterial(registry), encData);
				if (deData == null || deData.length == 0) {
					throw new Exception("encryption key is empty after decryption");
				}

				Buffer sourceData = new Buffer();
				sourceData.write(deData);
				response.setStatus("HTTP/1.1 200 OK")
						.addHeader("content-type", "application/octet-stream")
						.setBody(sourceData);

				// Returning here skips the remote fallback below, which runs only after an empty
				// file or a failure.
				return;
				
			} catch (Exception e) {
				err = e;
			} finally {
				if (fin != null)
					try {
						fin.close();
					} catch (Exception e) {
					}
			}
			if (err != null) {
				Logger.e("Failed on decryption [" + err.getClass().getSimpleName() + "] " + err.getMessage());
			}
		}
		// fetchMissingSegment downloads the key again, stores it encrypted (key files are always
		// truncated first) and returns it in the clear. If that fails, the status is 500 when a
		// local file existed and 404 otherwise.
		if(!fetchMissingSegment(response, file, fName, path, null, executorService)) {
			if (file.length() > 0)
				response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
			else
				response.setStatus("HTTP/1.1 404 NOT FOUND");
		}

	}
	
	void sendRangedFile(VirtuosoServerResponse response, File file, String fName, String path, 
			String rawPath, String rStart, boolean responseBody, boolean fastPlay, Executor executorService) {
        IAsset currentPlayingAsset = null;
        // Records, in shared CommonUtil statics, which asset is playing and when this segment was
        // requested.
        com.briridor.virtuososdk.utility.CommonUtil.currentPlayingAsset = currentSegmentedFile;
        com.briridor.virtuososdk.utility.CommonUtil.segTimestamp = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getClock().timeInSeconds();
        int offset = fName.lastIndexOf(".");
        String uuidPart = offset > 0 ? fName.substring(0, offset).toLowerCase() : null;
        // A file name whose stem is a version 1-5 UUID names a single-file asset. In that case the
        // segmented state is cleared and the asset is looked up by that UUID. The stem is
        // lower-cased before matching.
        Pattern uuidGeneric = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}");
        boolean isUUID = uuidPart != null && uuidGeneric.matcher(uuidPart).matches();

        if (isUUID) {
            currentSegmentedFile = null;
            fastPlayEnabled = false;
            currentPlayingAsset = (IAsset) assetManager.get(fName.substring(0, offset));
        }
        // if current playing set, assign it
        IAsset currentAsset = currentSegmentedFile != null ? currentSegmentedFile : currentPlayingAsset;

        // First-view bookkeeping runs for GET requests only, and only when an asset is known.
        if (currentAsset != null && !responseBody) {

            final IAsset a = currentAsset;

            synchronized (assetViewedTimes) {
                // Skipped for fast-play requests and while fast play is on. The map key limits it
                // to once per asset per process.
                if (!fastPlay && !fastPlayEnabled && !assetViewedTimes.containsKey(a.getAssetId() + ":" + a.getId())) {
                    String assetId = a.getAssetId();
                    int id = a.getId();
                    String uuid = a.getUuid();

                    IEngVAsset asset = null;
                    IInternalAssetManager mainAssetMangager = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getAssetManager();
                    // try and retrieve based on id
                    if(id > 0) {
                        IIdentifier i = mainAssetMangager.get(id);
                        if (i != null) {
                            asset = (IEngVAsset) i;
                        }
                    } else if(uuid != null) { // or by uuid
                        IIdentifier i = mainAssetMangager.get(uuid);
                        if (i != null) {
                            asset = (IEngVAsset) i;
                        }
                    }
                    // if retrieve by id or uuid fails try by assetId
                    if( asset == null) {
                        List<IIdentifier> assetList = mainAssetMangager.getByAssetId(assetId);
                        if(!assetList.isEmpty()) {
                            asset = (IEngVAsset) assetList.get(0);
                        }
                    }
                    // If we get a result we can then write back if it is the first view and update for purge
                    if (asset != null) {
                        // The first play time is written only once, and the next expiry check is
                        // then rescheduled.
                        long nowtime = com.briridor.virtuososdk.utility.CommonUtil.getDIAssetHelper().getClock().reloadIfNeeded().timeInSeconds();
                        if (asset.getFirstPlayTime() <= 0) {
                            asset.setFirstPlayTime(nowtime);
                            mainAssetMangager.updateFirstPlayTime(asset);
                            ExpiryWorker.scheduleNextExpiry(context);
                        }
                        // The event is sent only when the current time is within 20 seconds of the
                        // stored first play time. Stored 1000 and now 1015 gives 15 and sends it;
                        // a later process viewing at 5000 gives 4000 and does not.
                        long timediff = Math.abs(nowtime - asset.getFirstPlayTime());
                        // The event is only sent close to the stored first play time
                        if (timediff <= 20) {
                            eventRepository.createPlaybackInitiatedEvent(a.getAssetId(), a.getUuid());
                        }
                    }

                    playlistManager.setPlaybackDate(a.getAssetId(), clock.time());

                    // The in-memory key stops repeats in this process, while the AssetViewed row
                    // and the scheduled request report the view.
                    assetViewedTimes.put(a.getAssetId()+":"+a.getId(), new Date(clock.time()));
                    ContentValues cv = new ContentValues();
                    cv.put("assetId", a.getAssetId());
                    cv.put("uuid", a.getUuid());
                    cv.put("timestamp", Long.valueOf(clock.time()));
                    context.getContentResolver().insert(AssetViewed.Columns.CONTENT_URI(com.briridor.virtuososdk.utility.CommonUtil.getAuthority(context)), cv);
                    ScheduledRequestWorker.scheduleAssetViewedRequest(context);
                }
            }
        }

        // A map-only lookup. A zero-length local file is swapped for the stored file that the
        // record names.
        SegmentPlaybackInfo record2 = null;
        if(currentSegmentedFile != null) {
            record2 = findFirstPlaybackInfo(Arrays.asList(path, rawPath, fName, file.getAbsolutePath()) );
            if (file.length() == 0 && record2 != null) {
                String filePath = record2.filePath;
                if(filePath == null)
                    filePath = generateFilePath(record2, currentSegmentedFile);
                file = new File(filePath);
            }
        }

        BufferedSource source = null;
		try {
			// The range is judged against the local file length. A range lying beyond the stored
			// bytes is not satisfiable and leads to the remote branches below.
			RangeHeader rhd = new RangeHeader(rStart == null ? "" : rStart, file.length());
			RangeHeader.Range requestedRange = rhd.parse();
            boolean satisfiableRange = rhd.isSatisfiable();
            boolean remoteStatus = false;

			if(satisfiableRange && file.length() > 0) {
                long contentLength = 0;
				// The whole range is read into memory. Its length is cast to int, so a single
				// range has to fit in an int-sized array.
				if (rhd.isPartial()) {
					if(Logger.shouldLog(Log.DEBUG))
						Logger.d("Deliver partial range from local");
                    BufferedInputStream skipStream = null;
					try {
                        skipStream = new BufferedInputStream(new FileInputStream(file));
                        // skip and read are single calls whose returned counts are not checked;
                        // the body is always rangeLength bytes long.
                        skipStream.skip(requestedRange.start);
                        int rangeLength = (int) requestedRange.contentLength();
                        byte [] data = new byte[rangeLength];
                        skipStream.read(data);
                        Buffer sourceData = new Buffer();
                        sourceData.write(data);
                        response.setBody(sourceData);
                        contentLength = rangeLength;
					} finally {
                        if (skipStream != null) {
                            try {
                                skipStream.close();
                            } catch(Exception e) {}
                        }
                    }
				} else if ((currentSegmentedFile == null && currentAsset.getDownloadStatus() != 10) || (record2 != null && record2.downloadStatus != 10)) {
                    if(Logger.shouldLog(Log.DEBUG))
                        Logger.d("No range requested. Starting point satisfiable but download incomplete");
					// An unranged request for a file not yet marked complete (any status other
					// than 10) is fetched from the remote source and stored. If the fetch fails,
					// the partial local file is sent, or 404 when the file is empty.
					boolean fetched;
					if(currentSegmentedFile != null) {
						fetched = fetchMissingSegment(response, file, fName, rawPath, null, executorService);
					} else {
						fetched = fetchMissingAsset(response, file, fName, rawPath, currentAsset, null, executorService);
					}
					remoteStatus = fetched;

					if(!fetched) {
						if (file.length() > 0) {
							contentLength = file.length();
							source = Okio.buffer(Okio.source(file));
							response.setContinuousBody(source, contentLength, null);
						} else {
							response.setStatus("HTTP/1.1 404 NOT FOUND");
							if(Logger.shouldLog(Log.INFO))
								Logger.i("Could not send file which was not marked complete: " + fName );
						}
					}
                } else {
                    if(Logger.shouldLog(Log.DEBUG))
                        Logger.d("Deliver complete file from local");

                    // A complete local file is streamed, with its length as the content length.
                    source = Okio.buffer(Okio.source(file));
                    contentLength = file.length();
                    response.setContinuousBody(source, contentLength, null);
                }
                // Fast-play accounting counts the bytes delivered for this path; for a partial
                // read this is the range length.
                if(currentAsset.usesFastPlay()) {
                    fastPlayEventManager.fastplaySegmentFilled(path, contentLength);
                }
                // handle responses which will have ancillary files request by sub manifests
                if (currentSegmentedFile != null) {
                    // Segment responses get a content type: video/MP2T by default, or the record's
                    // mime type when known. For an unindexed "ancillary" path, the mime type comes
                    // from the ancillary row whose file path ends with the requested name.
                    String contentType = "video/MP2T";
                    if (record2 != null && record2.mimeType != null) {
                        contentType =  record2.mimeType;
                    } else if (record2 == null && path.contains("ancillary")) {
                        IPlaybackInfoQueryResult result = null;
                        try {
                            result = currentSegmentedFile.queryPlaybackInfo(context, "fileSubtype=?", new String[]{"ancillary"});
                            while (result.hasNext()) {
                                SegmentPlaybackInfo aRecord = result.next();
                                if (aRecord == null)
                                    break;
                                if(aRecord.filePath.endsWith(fName)) {
                                    contentType = aRecord.mimeType;
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            Logger.e("exception getting ancillary segments for uuid: " + currentSegmentedFile.getUuid(), e);
                        } finally {
                            if(result != null)
                                result.close();
                        }

                    }
                    response.addHeader("content-type", contentType);
                }
            } else if (!fastPlay) {
                String rLoc;
                double crLen;
                // The remote location and length come from the asset itself for single-file assets
                // and from the record for segments. They are absent (null and -1) for segments
                // without a record.
                if (currentSegmentedFile == null) {
                    rLoc = currentAsset.getAssetURL();
                    crLen = currentAsset.getContentLength();
                } else if (record2 == null) {
                    crLen = -1.0;
                    rLoc = null;
                } else {
                    rLoc = record2.remotePath;
                    crLen = record2.contentLength;
                }
                RangeHeader.Range remoteRange = requestedRange;
				// When the remote file is longer than the local one, the range is parsed again
				// against the remote length. A start such as 1500, beyond a 1000-byte local file
				// but inside a 5000-byte remote one, can then be honoured.
				if (crLen > 0 && crLen > file.length()) {
					remoteRange = new RangeHeader(rStart == null ? "" : rStart, (long) crLen).parse();
				}
                // If the range starts no more than one byte past the local end, the bytes are
                // fetched and appended to the file; otherwise they are proxied without storing.
                // With 1000 bytes local, a start of 1001 gives 1000 >= 1000 and is stored; a start
                // of 1500 gives 1000 >= 1499, which fails, so it is proxied.
                if( file.length() >= remoteRange.start-1 ) {
                    if(Logger.shouldLog(Log.DEBUG))
                        Logger.d("Range not available - request from remote and store");

                    boolean fetched;
                    if(currentSegmentedFile != null) {
                        fetched = fetchMissingSegment(response, file, fName, rawPath, remoteRange, executorService);
                    } else {
                        fetched = fetchMissingAsset(response, file, fName, rawPath, currentAsset, remoteRange, executorService);
                    }

                    if(!fetched) {
                        response.setStatus("HTTP/1.1 404 NOT FOUND");
                        if(Logger.shouldLog(Log.INFO))
                            Logger.i("Could not send file which did not contain a satisfiable range: " + fName );
                    }
                    return;
                }
                if(Logger.shouldLog(Log.DEBUG))
                    Logger.d("Range not available and non-continuous range - request from remote");
                // When no body could be attached, proxying falls back to a 301 redirect to the
                // remote location.
                if(!passThroughRemote(response, rLoc, remoteRange)) {
                    response.addHeader("Location", rLoc);
                    response.setStatus("HTTP/1.1 301 Moved Permanently");
                }
                return;
            } else if (fastPlayRemotePaths.containsKey(rawPath)) {
				// A fast-play file without a usable local copy is proxied from its mapped remote
				// URL, with the same redirect fallback.
				if(Logger.shouldLog(Log.DEBUG))
					Logger.d("Delivering fastplay file from remote: " + fName);
				if(!passThroughRemote(response, (String)(fastPlayRemotePaths.get(rawPath)), requestedRange)) {
					response.addHeader("Location", fastPlayRemotePaths.get(rawPath));
					response.setStatus("HTTP/1.1 301 Moved Permanently");
				}
				return;
			} else {
				// For a fast-play request with no remote mapping, only the initiation timer check
				// runs, and no body is set here.
				fastPlayEventManager.checkFastplayInitiatedTimerStarted();
			}

			// A successful remote fetch has already set the status from the remote server;
			// otherwise the status comes from the parsed range.
			if(!remoteStatus)
				response.setResponseCode(rhd.responseStatusCode());
			// The range-related headers from the parser are added even after a remote fetch.
			HashMap<String, String> rangeHeaders = rhd.rangeRelatedHeaders();
			if (rangeHeaders.size() > 0) {
				for (String header : rangeHeaders.keySet()) {
					response.addHeader(header, rangeHeaders.get(header));
				}
			}
		} catch (Exception e) {
			try {
				if (source != null)
					source.close();
			} catch (Exception e2) {
			}
			// Any failure in this block becomes 500, and an opened file source is closed first.
			response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
			Logger.e("Error sending file(fname): " + e);
		}
	}

	void sendFastPlayManifest(VirtuosoServerResponse response, File file, String parentUuid, boolean refetch, Executor executorService) {
		// Called after ensureParentAsset, so currentSegmentedFile is set. Without a resolver the
		// answer is 500.
		if(contentResolver == null) {
			response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
			return;
		}
		// Fast play follows the asset's own flag here, replacing the value that ensureParentAsset
		// stored.
		fastPlayEnabled = currentSegmentedFile.usesFastPlay();
		
		SubfolderEntry rootEntry = null;
		if(refetch) {
			Cursor subfolders = null;
			try {
				subfolderEntries = new ArrayList<>();
				// On a refetch, the rendition list is rebuilt from the parent's root manifest
				// rows, ordered by type descending. The row whose sub_folder equals the parent
				// UUID is the root rendition.
				subfolders = contentResolver
						.query(RootManifest.RootManifestColumns.CONTENT_URI(com.briridor.virtuososdk.utility.CommonUtil.getAuthority(context)),
								new String[]{"lang", "sub_folder"},
								"uuid=?",
								new String[] { parentUuid},
								"type DESC");

				if (subfolders != null && subfolders.getCount() > 0) {
					int lang = subfolders.getColumnIndex("lang");
					int subFolder = subfolders.getColumnIndex("sub_folder");
					String l2;
					String l3;
					while (subfolders.moveToNext()) {
						l2 = subfolders.getString(lang);
						l3 = subfolders.getString(subFolder);
						SubfolderEntry e = new SubfolderEntry(l3, l2); 
						subfolderEntries.add(e);

						if(parentUuid.equalsIgnoreCase(l3)) {
							rootEntry = e;
						}
					}
				}

			} catch (Exception e) {
				response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
				Logger.e("problem retrieving root cursor manifests", e);
				return;
			} finally {
				if (subfolders != null && !subfolders.isClosed())
					subfolders.close();					
			}
		}
		
		// The root rendition's segments are indexed first; fetchSubfolderSegments skips entries
		// already marked fetched.
		if(rootEntry != null) {
			fetchSubfolderSegments(rootEntry, executorService);
		}
		
		// if we are fastplay enabled we must fetch all segments 
		if (fastPlayEnabled) {
			// With fast play, every rendition is indexed when no root entry was found, which is
			// also the case on every call without a refetch.
			if(rootEntry == null) {
				for(SubfolderEntry e : (List<SubfolderEntry>) subfolderEntries) {
					fetchSubfolderSegments(e, executorService);	
				}
			}

			boolean isProtected = false;
			boolean playable = false;
			// Only content protected with a supported protection type counts as protected, and
			// only then are licenses checked to decide playability.
			if(currentSegmentedFile.isContentProtected() &&  currentSegmentedFile.contentProtectionTypeIsSupported()) {
				isProtected = true;
			}
			if(isProtected){
				playable =  currentSegmentedFile.hasLicenses(context);
			}
			
			// The event records segment totals and progress as they stand when the manifest is
			// served.
			FastPlayEventManager.FastplayInitiatedEventData fpEventdata = new FastPlayEventManager.FastplayInitiatedEventData(currentSegmentedFile,
					currentSegmentedFile.getTotalSegments(), (long) currentSegmentedFile.getExpectedSize(),
					currentSegmentedFile.getCompletedCount(), (long) currentSegmentedFile.getCurrentSize(), isProtected, playable);
			fastPlayEventManager.setupNewFPInitiatedEvent(fpEventdata);
			
		}
		
		// The manifest file itself is served unchanged; a read failure becomes 404.
		try {
			Buffer buffer = new Buffer();
			Source source = Okio.source(file);
			buffer.writeAll(source);
			response.setStatus("HTTP/1.1 200 OK")
					.addHeader("content-type", "application/x-mpegURL").setBody(buffer);
			source.close();
			buffer.close();
		} catch (Exception e) {
			response.setStatus("HTTP/1.1 404 NOT FOUND");
		}
	}
	
	void sendSubManifest(VirtuosoServerResponse response, File file, Executor executorService) {
		// Without a resolver the answer is 500.
		if(contentResolver == null) {
			response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
			return;
		}
		//possible that alternate uuid rendition requested (multiple folders inside same root)
		File parent = file.getParentFile();
		String masterUuid = null;
		String masterSubUuid = null;
		// Walks up from the file: the first UUID-named folder is the rendition folder and the
		// second is the asset folder. For "/m/A/B/sub.m3u8" with UUID names A and B, masterSubUuid
		// is B and masterUuid is A. Fewer than two UUID-named folders leads to 404.
		while (parent != null) {
			String fName = parent.getName();
			if (com.briridor.virtuososdk.utility.CommonUtil.isUUID(fName)) {
				if(masterSubUuid != null) {
					masterUuid = fName;
					break;
				} else {
					masterSubUuid = fName;
				}
			}
			parent = parent.getParentFile();
		}
		
		if(parent != null && masterUuid != null && masterSubUuid != null) {
			//check for correct active uuid
			if(currentSegmentedFile == null) {
				// With no asset playing yet, the parent is loaded here; on failure the response is
				// set to 404.
				if(!ensureParentAsset(response, masterUuid, file, false)) {
					response.setStatus("HTTP/1.1 404 NOT FOUND");
					Logger.e("Sub manifest request for alternate asset uuid, parent asset not found: "+file.toString());
					return;
				}
			} else if(!currentSegmentedFile.getUuid().equalsIgnoreCase(masterUuid)) {
				// A rendition of an asset other than the one playing is refused.
				response.setStatus("HTTP/1.1 404 NOT FOUND");
				Logger.e("Sub manifest request for alternate asset uuid: "+file.toString());
				return;				
			}
			
			// fetch subfolder records if required
			if (!currentSegmentedFile.usesFastPlay() && subfolderEntries != null) {
				// Non-fast-play assets index only the requested rendition, and only once;
				// fast-play assets were fully indexed by sendFastPlayManifest.
				for (SubfolderEntry e : (List<SubfolderEntry>) subfolderEntries) {
					if (e.subFolder.equalsIgnoreCase(masterSubUuid)) {
						if (!e.fetched)
							fetchSubfolderSegments(e, executorService);
						break;
					}
				}
			}
			
			// The manifest file is served as stored; read errors become 404.
			try {
				Buffer buffer = new Buffer();
				Source source = Okio.source(file);
				buffer.writeAll(source);
				response.setStatus("HTTP/1.1 200 OK")
						.addHeader("content-type", "application/x-mpegURL").setBody(buffer);
				source.close();
				buffer.close();
			} catch (Exception e) {
				response.setStatus("HTTP/1.1 404 NOT FOUND");
			}
		} else {
			response.setStatus("HTTP/1.1 404 NOT FOUND");
			Logger.e("Incorrectly formatted sub manifest path: "+file.toString());
		}
		
	}
	
	/**
	 * Indexes one rendition's segments into playbackInfoMap. The root rendition (the folder named
	 * by the asset UUID) takes every non-raw row; other renditions filter on fileSubtype equal to
	 * the folder name. For assets with more than 1000 segments, the first 500 rows are indexed now
	 * and the rest from offset 500 on the executor, so the first segments are mapped before the
	 * response is sent.
	 */
	private void fetchSubfolderSegments(SubfolderEntry e, Executor e2) {
		// An entry is marked fetched even when its query failed, so a rendition is queried at most
		// once until subfolderEntries is rebuilt.
		if(e.fetched) {
			if(Logger.shouldLog(Log.DEBUG))
				Logger.d("Records already fetched for UUID, skipping re-fetch: " + e.subFolder);
			return;
		}

		int limit = 0;
		if(currentSegmentedFile.getTotalSegments() > 1000) {
			limit = 500;
		}

		IPlaybackInfoQueryResult b = null;
		try {
			if(currentSegmentedFile.getUuid().equalsIgnoreCase(e.subFolder)) {
				b = currentSegmentedFile.queryPlaybackInfo(context, "isRaw=0", null);
			} else {
				b = currentSegmentedFile.queryPlaybackInfo(context, "fileSubtype=? AND isRaw=0",
						new String[]{e.subFolder});
			}
			if(limit > 0)
				b.setLimit(limit);
			indexSegments(b);
		} catch (Exception e4) {
			Logger.e("exception getting segments for uuid: " + currentSegmentedFile.getUuid(), new Object[]{e4});
		} finally {
			if(b != null)
				b.close();
		}
		if(limit > 0) {
			// index the remaining segments in the background
			e2.execute(new NamedRunnable("ProcessMap_%d", currentSegmentedFile.getId()){

				@Override
				protected void execute() {
					// The background task reads currentSegmentedFile when it runs, not when it was
					// queued.
					IEngVSegmentedFile rFile = currentSegmentedFile;
					rFile.getId();
					IPlaybackInfoQueryResult b = null;
					try {
						if(rFile.getUuid().equalsIgnoreCase(e.subFolder)) {
							b = rFile.queryPlaybackInfo(VirtuosoProxyDispatcher.this.context, "isRaw=0", null);
						} else {
							b = rFile.queryPlaybackInfo(VirtuosoProxyDispatcher.this.context, "fileSubtype=? AND isRaw=0",
									new String[]{e.subFolder});
						}
						b.setInitialOffset(500);

						indexSegments(b);
					} catch (Exception e4) {
						Logger.e("exception getting segments for uuid: " + rFile.getUuid(), new Object[]{e4});
					} finally {
						if(b != null)
							b.close();
					}
				}
				
			});
		}
		
		// Set without waiting for the background part to finish, so a repeat request does not
		// start a second pass.
		e.fetched = true;
	}
	
	/**
	 * Indexes records under their full stored path, unlike indexPlaybackInfo, which strips the
	 * file-name prefix.
	 */
	private void indexSegments(IPlaybackInfoQueryResult b) {
		SegmentPlaybackInfo record;
		while (b.hasNext()) {
			record = b.next();
			if (record == null)
				break;
			// Some segmentedfile types will have null file path in the record data
			// => need to generate the file path to be used
			String path = record.filePath;
			if(path == null) {
				path = generateFilePath(record, currentSegmentedFile);
			}

			// ensure path not mapped to multiple segments - such entries must be removed
			if (playbackInfoMap.containsKey(path)) {
				// A path already mapped to a different record is ambiguous and is removed; the
				// query-string variant below is still added.
				if (!((SegmentPlaybackInfo) playbackInfoMap.get(path)).equals(record)) {
					Logger.d ("Playback Map path matched to multiple segments - removed: " + path);
					playbackInfoMap.remove(path);
				}
			} else {
				playbackInfoMap.put(path, record);
			}

            // Index playback data w/ query params if they exist.
            if (record.remotePath.contains("?")) {
                // Adds the path plus the remote query string, e.g. "/m/u/v/seg.ts?a=1", for
                // players that keep the query.
                int qLoc = record.remotePath.indexOf('?');
                path = path + (record.remotePath.substring(qLoc));
                playbackInfoMap.put(path, record);
            }

		}
	}
	
	void sendDashManifest( VirtuosoServerResponse response, String localhost, boolean responseBody, boolean refetch, Executor executorService )
	{
		if(contentResolver == null) {
			response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
			return;
		}

		// Only GET requests index segments; HEAD requests go straight to building the manifest.
		if(!responseBody) {
			if (refetch && Logger.shouldLog(Log.DEBUG)) {
				Logger.d("Additional request for current playing asset. Not clearing caches");
			}

			// For assets with more than 1000 segments, the first 500 are indexed now; the rest are
			// indexed in the background, and only on a refetch.
			int limit = -1;
			int total = currentSegmentedFile.getTotalSegments();
			if(total > 1000) {
				limit = 500;
			}

			IPlaybackInfoQueryResult b = null;
			try {
				// Raw rows and rows with fastplay set to 2 are left out of the map.
				b = currentSegmentedFile.queryPlaybackInfo(context, "isRaw=0 AND fastplay!=2", null);
				if(limit > 0)
					b.setLimit(limit);
				indexPlaybackInfo(b);
			} catch (Exception e4) {
				Logger.e("exception getting segments for uuid: " + currentSegmentedFile.getUuid(), new Object[]{e4});
			} finally {
				if(b != null)
					b.close();
			}
			if(limit > 0 && refetch) {
				// index the remaining segments in the background
				executorService.execute(new NamedRunnable("ProcessMap_%d", currentSegmentedFile.getId()){
					@Override
					protected void execute() {
						IEngVSegmentedFile rFile = currentSegmentedFile;
						rFile.getId();
						IPlaybackInfoQueryResult b = null;
						try {
							b = rFile.queryPlaybackInfo(VirtuosoProxyDispatcher.this.context, "isRaw=0 AND fastplay!=2", null);
							b.setInitialOffset(500);

							indexPlaybackInfo(b);

						} catch (Exception e4) {
							Logger.e("exception getting segments for uuid: " + rFile.getUuid(), new Object[]{e4});
						} finally {
							if(b != null)
								b.close();
						}

					}
				});
			}
		}
		
		// A cached manifest is preferred. The pattern replaces each placeholder, such as
		// "{{REPLACE_WITH_LOCALHOST_PATH}}", with the proxy base URL; the two characters on each
		// side match any character.
		String cachedFilePath = currentSegmentedFile.getLocalBaseDir() + "generated_manifest";
		String manFileContent = readFileText(cachedFilePath);
		if(manFileContent != null) {

			manFileContent = manFileContent.replaceAll("..REPLACE_W(I|T)(I|T)H_LOCALHOST_PATH..",
					localhost);

		} else {
			// Without a cached manifest the manifest is generated from the stored segments
			StringBuilder manFile = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
			// Without a cache file, the XML is rebuilt from the stored raw segments, with the
			// proxy base as the URL prefix.
			manFileContent = buildDashManifest(context, manFile, currentSegmentedFile, localhost).toString();
		}
		
		response.setStatus("HTTP/1.1 200 OK");
		// Encoded with the platform default charset, which on Android is UTF-8.
		byte[] out = manFileContent.getBytes();
		Buffer buffer = new Buffer();
		buffer.write(out);
		response.setBody(buffer);
		response.addHeader("content-type", "application/dash+xml");
	}
	
	/**
	 * Recurses down from a raw segment of the MPD manifest generating the XML for it and its children.
	 * @param context context
	 * @param sBuilder builder the XML is appended to
	 * @param file the segmented file
	 * @param parentSegment the parent raw segment, or null for the root
	 * @param cSegment the raw segment to write
	 * @param base prefix for the segment urls
	 * @return the builder
	 */
	private static StringBuilder appendSegmentXml(Context context, StringBuilder sBuilder, IEngVSegmentedFile file, IEngVirtuosoFileSegment parentSegment, IEngVirtuosoFileSegment cSegment, String base) {
		// The tag drives extra output. SegmentTemplate and SegmentBase get BaseURL lines before
		// the element, Initialization gets sourceURL attributes, a SegmentURL under a SegmentList
		// gets a local media attribute, and MPD gets a BaseURL after its opening tag.
		String tag = cSegment.getRawTag();
		String localBaseDir = file.getLocalBaseDir();
		
		if("SegmentBase".equals(tag) || ("SegmentTemplate".equals(tag))) {
			IEngVirtuosoFileSegment child;
			String path2;
			ISegmentQueryResult b = null;
			try {
				b = file.querySegmentsForRawParent(context, cSegment.getRawId(), false);	
				while (b.hasNext()) {
					child = (IEngVirtuosoFileSegment) b.next();						
					if (child == null)
						break;	
					if(child.isRawDataSegment())
						continue;
					// A template needs only the folder of its first non-raw child, e.g.
					// "<BaseURL>video1/</BaseURL>". A SegmentBase writes one BaseURL per child,
					// with the asset's local base folder stripped.
					if ("SegmentTemplate".equals(tag)) {
						path2 = child.getSubtype();
						sBuilder.append("<BaseURL>").append(path2).append("/").append("</BaseURL>").append("\r\n");	
						break;
					} else if ("SegmentBase".equals(tag)) {
						path2 = segmentRelativePath(child);
						sBuilder.append("<BaseURL>").append(path2.replace(localBaseDir, "")).append("</BaseURL>").append("\r\n");
					}								
				}
			} finally {
				if(b != null)
					b.close();
			}
		}							

		// Raw attributes are appended exactly as stored, so they must carry their own leading
		// space.
		sBuilder.append("<").append(tag);

		// insert any standard values
		String data = cSegment.getRawAttribs();
		if(!TextUtils.isEmpty(data)){
			sBuilder.append(data);
		}												

		if (tag.equals("Initialization")) {
			IEngVirtuosoFileSegment child;
			String path2;
			ISegmentQueryResult b = null;
			try {
				b = file.querySegmentsForRawParent(context, cSegment.getRawId(), false);	
				while (b.hasNext()) {
					child = (IEngVirtuosoFileSegment) b.next();						
					if (child == null)
						break;	
					if(child.isRawDataSegment())
						continue;
					// Each non-raw child adds its local proxy URL as a sourceURL attribute.
					path2 = base + segmentRelativePath(child);
					sBuilder.append(" sourceURL=\"").append(path2).append("\"");
				}
			} finally {
				if(b != null)
					b.close();
			}
		}

		boolean insert = true;
		data = cSegment.getRawData();
		// A SegmentURL's stored data is the remote segment URL. The sibling whose remote path
		// equals it supplies the local media URL, and the original text is not written out.
		if (parentSegment != null && "SegmentList".equals(parentSegment.getRawTag()) && "SegmentURL".equals(tag)) {
			IEngVirtuosoFileSegment child;
			String path2;
			ISegmentQueryResult b = null;
			try {
				b = file.querySegmentsForRawParent(context, parentSegment.getRawId(), false);	
				while (b.hasNext()) {
					child = (IEngVirtuosoFileSegment) b.next();						
					if (child == null)
						break;	
					if(child.isRawDataSegment())
						continue;
					if(data.equals(child.getRemotePath())) { // convert segment full url to localhost
						path2 = base + segmentRelativePath(child);
						sBuilder.append(" media=\"").append(path2).append("\"");
						break;
					}
				}
			} finally {
				if(b != null)
					b.close();
			}
			insert = false;
		}										
		sBuilder.append(">").append("\r\n");

		if (insert && !TextUtils.isEmpty(data)) {
			sBuilder.append(data).append("\r\n");
		}
		
		// Insert any standard encryption data if present
		data = cSegment.encryptData();
		if(!TextUtils.isEmpty(data))
			sBuilder.append(data).append("\r\n");
		
		// The root gets a BaseURL of the proxy base plus the local base folder, so relative
		// segment paths resolve through the proxy.
		if (tag.equals("MPD")) { // Append a baseURL if this is the root of the MPD file
			sBuilder.append("<BaseURL>").append(base+localBaseDir).append("</BaseURL>").append("\r\n");
		}
		
		IEngVirtuosoFileSegment child;
		ISegmentQueryResult b = null;
		try {
			// Children are the raw rows under this one. The element itself and type 7 rows are
			// skipped, and each remaining child is written recursively before the closing tag.
			b = file.querySegmentsForRawParent(context, cSegment.getRawId(), true);	
			while (b.hasNext()) {
				child = (IEngVirtuosoFileSegment) b.next();						
				if (child == null)
					break;	
				if(child.getId() != cSegment.getId() && child.isRawDataSegment() && child.getType() != 7)
					sBuilder = appendSegmentXml(context, sBuilder, file, cSegment, child, base);
			}
		} finally {
			if(b != null)
				b.close();
		}
		
		return sBuilder.append( "</").append( tag ).append( ">").append("\r\n");
	}
	
	private static StringBuilder buildDashManifest(Context context, StringBuilder sb, IEngVSegmentedFile volume, String base) {
		if(sb == null) {
			sb = new StringBuilder();
		}

		ISegmentQueryResult b = null;
		IEngVirtuosoFileSegment rootItem = null;
    	try {
    		// The root is the first raw row whose rawId is 0. Without one, the builder is returned
    		// holding only what the caller put in it.
    		b = volume.querySegments(context, "isRaw=1 AND rawId=0", null);
    		if (b.hasNext()) {
    			rootItem = (IEngVirtuosoFileSegment) b.next();         
    		}
    	} finally {
    		if(b != null)
    			b.close();
    	}			
    	return rootItem != null ? appendSegmentXml(context, sb, volume, null, rootItem, base) : sb;
	}
	
	/**
	 * Determines the file path for a segment - taken from the segment instance first
	 * but generated if absent
	 * @param s the segment
	 * @return a string representing the path of the segment on disk
	 */
	private static String segmentRelativePath(IEngVirtuosoFileSegment s) {
		// generateFilePath stores the generated path on the segment, which is why the path is read
		// back rather than returned.
		String path = s.internalFilePath();
		if(path == null) {
			s.generateFilePath();
			path = s.internalFilePath();
		}		
		return path;	
	}

    private String generateFilePath(SegmentPlaybackInfo aRecord, IEngVSegmentedFile file) {
        // The generated path is also cached on the record, so callers and later lookups see the
        // same value.
        aRecord.filePath = VirtuosoSegmentedFile.generateSegmentFilePath(aRecord, file);
        return aRecord.filePath;
    }

    private VirtuosoServerResponse handleInlineAdPackage(Uri uri) {
    	
    	// Expects three path segments with the asset UUID as the third, e.g.
    	// "/ads/adpackage/<uuid>". Other shapes get 500, and unknown UUIDs get 404.
    	List<String> segments = uri.getPathSegments();
    	if(segments.size() != 3) {
			// unrecognised dispatch type
			Logger.w("Unrecognised ad package request: "+uri.getPath());
			return new VirtuosoServerResponse().setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
		}
    	
    	String uuid = segments.get(2);
    	IAsset asset = (IAsset) assetManager.get(uuid);
    	if(asset == null){
    		// Unrecognised uuid for ad package request because no matching asset found
			Logger.w("Unrecognised uuid: " + uuid + "  for ad package request: "+uri.getPath());
            return new VirtuosoServerResponse().setStatus("HTTP/1.1 404 NOT FOUND");
    	}
    	// The ad manager supplies the package; a null inline response means there is nothing to
    	// return and is answered 404.
    	IVideoAdPackage adPackage = adManager.fetchAdsForAsset(asset);
    	String inlineAdResponse = adPackage.getInlineAdResponse();
    	if(adPackage.getInlineAdResponse() == null){
    		// Nothing to return for the asset
			Logger.w("Unrecognised uuid for ad package request: "+uri.getPath());
            return new VirtuosoServerResponse().setStatus("HTTP/1.1 404 NOT FOUND");
    	}else{
        	VirtuosoServerResponse response = new VirtuosoServerResponse();
        	response.setStatus("HTTP/1.1 200 OK");
        	response.setBody(inlineAdResponse);
        	return response;
    	}
    }

	private VirtuosoServerResponse handleReferenceBrowser(Uri uri, String localhost, String fName) {
		VirtuosoServerResponse response = new VirtuosoServerResponse();
		
		StringBuilder sb = null;
		// only available to the reference app
		String auth = com.briridor.virtuososdk.utility.CommonUtil.getAuthority(context);
		// Pages are served only when the content-provider authority equals the reference value in
		// the code; otherwise the answer is 404.
		if(auth.equals("com.briridor.virtuososdk.provider.reference")) {
			
			// build body
			sb = new StringBuilder();
			sb.append("<!DOCTYPE html><html>").append("<body>"); 

			// "list" shows downloaded rows of content type 4 whose playlist contains ".m3u8", each
			// linking to "/ext/<uuid>". The db_ names dump provider tables. Any other name is
			// taken as an asset UUID and gets a video page.
			if(fName.equalsIgnoreCase("list")) {
				Cursor c = null;
				try {
					c = assetManager.getDownloaded()
								.getCursor(new String[]{"uuid", "playlist", "description", "assetId"},
									"contentType=?", new String[]{"4"});
					if(c != null) {
						int pcolumn = c.getColumnIndex("playlist");
						int dcolumn = c.getColumnIndex("description");
						int ucolumn = c.getColumnIndex("uuid");
						int idColumn = c.getColumnIndex("assetId");
						while(c.moveToNext()) {
							if(c.getString(pcolumn).contains(".m3u8")) {
								sb.append("<a href=\"").append(localhost).append("/ext/").append(c.getString(ucolumn)).append("\">");
								sb.append(c.getString(dcolumn)+" - "+c.getString(idColumn));
								sb.append("</a>");
								sb.append("<br />");
							}
						}
					}
				} catch(Exception e) {
					// the list is returned with the entries read so far
				} finally {
					if(c != null && !c.isClosed())
						c.close();					
				}
			} else if (fName.equalsIgnoreCase("toggle_emulator")) {
                // Flips the base URL used by later requests; see emulatorLocalhost.
                emulatorLocalhost = !emulatorLocalhost;
                sb.append("Proxy Server using localhost urls = ").append(emulatorLocalhost);
            } else if (fName.equalsIgnoreCase("db_file")) {
				sb = buildTableHtml(sb, com.briridor.virtuososdk.database.impl.provider.File.FileColumns.CONTENT_URI(auth), uri);
			} else if (fName.equalsIgnoreCase("db_root")) {
				sb = buildTableHtml(sb, RootManifest.RootManifestColumns.CONTENT_URI(auth), uri);
			} else if (fName.equalsIgnoreCase("db_frag")){
				sb = buildTableHtml(sb, FileSegment.SegmentColumns.CONTENT_URI(auth), uri);
			} else {
				// Unknown UUIDs get 404. A width of -1 falls back to a 640x480 player, and a
				// missing playback URL leaves the page without a video element.
				IEngVSegmentedFile volume = (IEngVSegmentedFile) assetManager.get(fName);
				if(volume == null) {
					response.setStatus("HTTP/1.1 404 NOT FOUND");
					return response;
				}
				int width = volume.getWidth();
				int height = volume.getHeight();
				if(width == -1) {
					width = 640;
					height = 480;							
				}
				String path = null;
				try {
					path = volume.getPlaybackURL().getPath();
				} catch(Exception e) {
					// no playback url - no video element is written
				}
				if (path != null) {
					sb.append(
							"<video id=\"video\" width=\"" + width
									+ "\" height=\"" + height
									+ "\" autoplay controls>").append("<source src=\"")
							.append(localhost).append(path)
							.append("\" type=\"application/x-mpegURL\" /></video>");
				}
			}
			
			sb.append("</body></html>");
			
			response.setStatus("HTTP/1.1 200 OK")
					.addHeader("content-type", "text/html")
					.setBody(sb.toString());
		} else {
			response.setStatus("HTTP/1.1 404 NOT FOUND");
			Logger.e("Cannot use external browser unless through reference app.");					
		}
		return response;
	}

	private void sendMasterPlaylist(VirtuosoServerResponse response, File file, String uuid, String path) {
		String prefix = path;
		// Used as BANDWIDTH in the single-variant fallback when no positive bitrate is stored,
		// which gives "BANDWIDTH=2147483647".
		long initialCap = Integer.MAX_VALUE;
		Cursor c = null;
		String codecString = null;

		try {
			c = assetManager
					.getCursor(new String[]{"bitrate", "hlsCodecs"},
							"uuid=?", new String[]{uuid});
			if(c != null) {
				if(c.moveToFirst()) {
					long bitrate = c.getLong(0);
					if(bitrate > 0) {
						initialCap = bitrate;
					}
					codecString = c.getString(1);
				}
			}
		} catch(Exception e2) {
			Logger.e("problem retrieving asset", e2);
		} finally {
			if(c != null && !c.isClosed())
				c.close();			
		}
		// file is the asset folder from ParentLocation. base gets a trailing slash, and prefix
		// gets one only when base lacks a leading slash, so links read "<host><folder>/sub.m3u8".
		String base = file.getPath();
		
		if(!base.startsWith("/")) {
			prefix += "/";
		}
		
		if(!base.endsWith("/"))
			base += "/";

		// Needs currentSegmentedFile, which ensureParentAsset sets just before this method is
		// called. Placeholders in a cached manifest become "<host><folder>/sub".
		String cachedFilePath = currentSegmentedFile.getLocalBaseDir() + "generated_manifest";
		String manFileContent = readFileText(cachedFilePath);
		if(manFileContent != null) {
			manFileContent = manFileContent.replaceAll("..REPLACE_W(I|T)(I|T)H_LOCALHOST_PATH..",
					prefix + base + "sub") + "\r\n";
		}

		if(manFileContent == null || manFileContent.length() == 0) {
			// parse root manifest file data for sending
			StringBuilder masterPlaylist = new StringBuilder();
			Cursor c2 = null;
			try {
				// Without a cache, the playlist is rebuilt from the root manifest rows, highest
				// type first.
				c2 = context.getContentResolver().query(
						RootManifest.RootManifestColumns.CONTENT_URI(com.briridor.virtuososdk.utility.CommonUtil.getAuthority(context)),
						new String[] {"line", "lang", "type", "sub_folder"},
						"uuid=?", new String[] { uuid },
						"type DESC");

				if (c2 != null && c2.getCount() > 0) {
					masterPlaylist.append("#EXTM3U").append("\r\n");
					while (c2.moveToNext()) {
						String line = c2.getString(0);
						// For media renditions, URI_TAG is replaced by the URL-encoded relative
						// link "<sub>/sub.m3u8?type=<t>&lang=<l>&sub=<sub>", which handleRequest
						// decodes again.
						if (line.startsWith("#EXT-X-MEDIA:")) {
							String lang = c2.getString(1);
							if (lang == null)
								lang = "";
							String subFolder = c2.getString(3);
							if (subFolder == null)
								subFolder = "";
							String subPath = !subFolder.endsWith("/") ? subFolder + "/" : subFolder;
							line = line.replace("URI_TAG", URLEncoder.encode(subPath + "sub.m3u8?type=" + c2.getInt(2)
									+ "&lang=" + lang + "&sub=" + subFolder, "UTF-8"));
						}
						masterPlaylist.append(line).append("\r\n");
						// Each stream entry is followed by the absolute link to its variant
						// playlist.
						if (line.startsWith("#EXT-X-STREAM-INF:")) {
							masterPlaylist.append(prefix).append(base).append("sub.m3u8?type=" + c2.getInt(2)).append("\r\n");
						}
					}
				}

			} catch (Exception e2) {
				Logger.e("problem retrieving root cursor", e2);
			} finally {
				if (c2 != null && !c2.isClosed())
					c2.close();					
			}
			// When no usable rows exist, the playlist is a single stream entry with the stored
			// bitrate and codecs, pointing at "sub.m3u8".
			if(masterPlaylist.length() == 0) {
				masterPlaylist.append("#EXTM3U").append("\r\n")
						.append("#EXT-X-STREAM-INF:")
						.append("PROGRAM-ID=1").append(",")
						.append("BANDWIDTH=")
						.append(initialCap);

				if(!TextUtils.isEmpty(codecString)) {
					masterPlaylist.append(",").append("CODECS=").append(codecString);
				}
				masterPlaylist.append("\r\n").append(prefix)
						.append(base).append("sub.m3u8");
			}

			manFileContent = masterPlaylist.append("\r\n").toString();
		}

		response.setStatus("HTTP/1.1 200 OK");
		if(Logger.shouldLog(Log.DEBUG))
			Logger.d(manFileContent);
		response.setBody(manFileContent).addHeader("content-type", "application/x-mpegURL");
	}
	
	void sendSegmentPlaylist(VirtuosoServerResponse response, Uri uri, String base) {
		// Defaults to type "2" when absent. "sub" narrows the query to one rendition and may be
		// null.
		String type = uri.getQueryParameter("type");
		
		if (TextUtils.isEmpty(type)){
			type = "2";
		}
		
		String subtype = uri.getQueryParameter("sub");		

		if(contentResolver == null) {
			response.setStatus("HTTP/1.1 500 INTERNAL SERVER ERROR");
			return;
		}
		
		StringBuilder vPlaylist = new StringBuilder();
		StringBuilder mediaBuffer = null;
		StringBuilder encryptBuffer = null;
		ISegmentQueryResult c3 = null;
		IEngVirtuosoFileSegment pendingMap = null;
		int countf = 0;
		try {
			// Segments come back in table order. Raw rows become tag lines, encryption rows become
			// key lines, and every other media row becomes a URL line.
			c3 = currentSegmentedFile.querySegmentsForTypes(context, type, subtype);
			while (c3.hasNext()) {
				IEngVirtuosoFileSegment g = (IEngVirtuosoFileSegment) c3
						.next();
				if (g == null)
					break;
				countf++;
				// Segments being replaced by ad updates and fast-play-only segments are left out,
				// though they still count toward the logged total.
				if(g.updatingAd()){
					continue;
				}
				if(g.isFastPlayOnly()) {
					continue;
				} else if (g.isRawDataSegment()) {
					// An EXT-X-MAP that has data is held back until the segment it names is
					// reached. Other raw tags go into mediaBuffer with ":data" appended, unless
					// the data is empty or the text "null".
					if(g.getRawTag().equals("#EXT-X-MAP") && g.getRawData() != null){
						pendingMap = g;
					} else {
						if(mediaBuffer == null)
							mediaBuffer = new StringBuilder();
						
						mediaBuffer.append(g.getRawTag());
						if(!TextUtils.isEmpty(g.getRawData()) && !"null".equalsIgnoreCase(g.getRawData())) {
							mediaBuffer.append(":").append(g.getRawData());
						}
						mediaBuffer.append("\r\n");
					}
					continue;
				}
					
				// A pending #EXT-X-MAP is written with the local path of the segment it names
				if(pendingMap != null) {
					String data = pendingMap.getRawData();
					// Raw data such as URI="init.mp4" loses its 5-character URI=" prefix and its
					// closing quote, leaving "init.mp4".
					data = data.substring(5, data.length()-1);
					String remotePath = g.getRemotePath();
					int offset = 0;
					// A relative map target is compared with the remote file name only; an
					// absolute one is compared with the full remote URL.
					if(!data.contains("http")) {
						remotePath = g.getRemotePath();
						offset = remotePath.lastIndexOf("/")+1;
					}
					
					// The matching segment is written as the map's URI, not as a playlist entry.
					if(remotePath.substring(offset).equals(data)) {
						String segmentPath = segmentRelativePath(g);
						if(mediaBuffer == null)
							mediaBuffer = new StringBuilder();
						mediaBuffer.append(pendingMap.getRawTag()).append(" URI=\"").append(base+segmentPath).append("\"").append("\r\n");
						pendingMap = null;
						continue;
					} 
				}
				
				// The key line is buffered and written just before the next media entry.
				if(g.isEncryptionSegment()) {
					encryptBuffer = new StringBuilder();
					encryptBuffer.append("#EXT-X-KEY:METHOD=")
							.append(g.encryptMethod()).append(",URI=\"");
					// With downloaded keys, the URI points at the local copy, and the key path is
					// mapped so the later key request resolves; otherwise the remote URI is kept.
					if(currentSegmentedFile.downloadEncryptionKeys()) {
						String path3 = segmentRelativePath(g);
						encryptBuffer.append(base+path3);
						playbackInfoMap.put(path3, g.getPlaybackInfo());
					} else
						encryptBuffer.append(g.getRemotePath());
					encryptBuffer.append("\"");
                    String eData = g.encryptData();
					if(eData != null) {
						encryptBuffer.append(",");
						// The IV is the text after "IV=" up to the next comma, and is expected to
						// be 34 characters ("0x" plus 32 hex digits). Shorter values get zeros
						// inserted after "IV=0x": "IV=0x1234" has length 6, so 28 zeros go between
						// "0x" and "1234".
						int idx = eData.indexOf("IV=");
						if(idx > -1 && eData.length() > idx+3) {
							String iv = eData.substring(idx+3);
							int idx2 = iv.indexOf(",");
							if(idx2 > -1) {
								iv = iv.substring(0, idx2);
							}
							int len = iv.getBytes().length;
							if(len != 34) {
								Logger.w("encryption IV size is incorrect: " + len);
							}
							int residual = 34 - len;
							if(residual > 0) {
								Logger.w("encryption IV size = " + len + " less than 34 , diff = " + residual);
								Logger.w("original encryption data = " + eData + " will padd.");
								StringBuilder ivPadded = new StringBuilder();
								ivPadded.append( eData.substring(0, idx+5) );
								for(int i=0;i<residual;i++){
									ivPadded.append( "0" );
								}
								
								ivPadded.append (eData.substring(idx+5));
								eData = ivPadded.toString();
								Logger.w("padded encryption data = " + eData);
							}
						}
						encryptBuffer.append(eData);
					}
					encryptBuffer.append("\r\n");
				} else {
					// Pending tag lines and the key line are written before the entry they apply
					// to, then cleared.
					if(mediaBuffer != null) {
						vPlaylist.append(mediaBuffer);
						mediaBuffer = null;
					}
					if(encryptBuffer != null) {
						vPlaylist.append(encryptBuffer);
						encryptBuffer = null;
					}
					// Each media entry is an absolute proxy URL, and its relative path is mapped
					// for the segment request that follows.
					String path = segmentRelativePath(g);
					vPlaylist.append(base+path);	
					playbackInfoMap.put(path, g.getPlaybackInfo());
					vPlaylist.append("\r\n");
				}
			}
		} catch (Exception e4) {
			Logger.e("exception getting segments for uuid: " + currentSegmentedFile.getUuid(), e4);
		} finally {
			if (c3 != null)
				c3.close();
		}

		if(Logger.shouldLog(Log.DEBUG)) {
			Logger.d("Getting segments for  "+ type+ " and "+ subtype +" retrieved "+ countf + " records");
		}

		// The playlist is always closed with ENDLIST, even when the query failed.
		vPlaylist.append("#EXT-X-ENDLIST\r\n");
		
		if(Logger.shouldLog(Log.DEBUG))
		{
			Logger.d("New Manifest For Playback");
			StringTokenizer st = new StringTokenizer(vPlaylist.toString(), "\r\n");
			while (st.hasMoreTokens()) {
				Logger.d(".m3u8 %s", st.nextToken());
			}
		}

		response.setStatus("HTTP/1.1 200 OK");
		response.setBody(vPlaylist.toString());
		response.addHeader("content-type", "application/x-mpegURL");
	}
	
	private void sendFastPlayHlsManifest(VirtuosoServerResponse response, File file, String uuid, String lhHost, String manifestName) {
		// Only segmented assets are handled; for anything else, or on an exception, no status is
		// set here.
		IIdentifier volume = assetManager.get(uuid);
		// remote paths of completed segments are replaced with local paths
		Map<String, String> removalMap = new HashMap<>();
			
		if(volume != null 
				&& volume instanceof IEngVSegmentedFile) {
			String path = file.getPath();
			String hostPrefix;
			// Links are the host, the asset folder and "fp/"; the slash after the host is added
			// only when the folder path lacks one.
			if(!path.startsWith("/")) {
				hostPrefix = lhHost+"/";
			} else
				hostPrefix = lhHost;
			
			if(!path.endsWith("/"))
				path += "/";
			
			String prefix = hostPrefix + path + "fp/";
			String fpPath = path + "fp/";
			
			try {
				// Serving the fast-play manifest makes this the current asset and clears both
				// maps, dropping any previous asset's entries.
				currentSegmentedFile = (IEngVSegmentedFile) volume;
				//clear previous map
				playbackInfoMap.clear();
				removalMap.clear();
				fastPlayRemotePaths.clear();
				fastPlayEnabled = true;
				
				// Length of the local base folder, used to cut stored paths down to the part below
				// it.
				int vCharCount = currentSegmentedFile.getLocalBaseDir().length();
				int segTotal = 0;
				double sizeFile = 0;
				int ctCount = 0;
				double ctSize = 0;
				boolean hasKey = false;
				boolean keysComplete = true;
				
				ISegmentQueryResult c3 = null;
				try {
					// Rows with any nonzero fastplay value take part.
					c3 = currentSegmentedFile.querySegments(context, "fastplay!=0", null);
					while (c3.hasNext()) {
						IEngVirtuosoFileSegment g = (IEngVirtuosoFileSegment) c3
								.next();
						if (g == null)
							break;
						
						String playbackinfoMapString = segmentRelativePath(g);
						String remotePath = g.getRemotePath();
						// DASH keys are rebuilt under fp/: the base folder and the subtype folder
						// are cut off, and the file name loses its prefix up to the first '-'.
						// With base "/m/u/" (5 characters), subtype "v1" and path
						// "/m/u/v1/a/3-seg.m4s", start is 8 and the key becomes fpPath plus
						// "a/seg.m4s".
						if(currentSegmentedFile.segmentedFileType() == CommonUtil.Identifier.SEGMENTED_ASSET_IDENTIFIER_MPD) {
							String segPath = g.getSubtype();
							int start = segPath != null ? vCharCount + (segPath.length() + 1) : vCharCount;
							String substring1 = playbackinfoMapString.substring(start, playbackinfoMapString.lastIndexOf("/")+1);
							String substring2 = playbackinfoMapString.substring(playbackinfoMapString.lastIndexOf("/")+1);
							if(substring2.contains("-"))
								substring2 = substring2.substring(substring2.indexOf("-")+1);
							playbackinfoMapString = fpPath + substring1 + substring2;
						}
						
						// Media segments feed the totals (non-pending ones also count as
						// completed) and both maps.
						if(!g.isRawDataSegment()) {
							segTotal++;
							sizeFile = sizeFile + g.getExpectedSize();
							if(!g.isPending()) {
								ctCount++;
								ctSize = ctSize + g.getCurrentSize();
							}
							
							playbackInfoMap.put(playbackinfoMapString, g.getPlaybackInfo());
							
							// Segments with status 10 are served locally: their remote URL is
							// rewritten in the manifest to the local link.
							if(g.getDownloadStatus() == 10) {
								removalMap.put(remotePath, hostPrefix + playbackinfoMapString);
							}
							fastPlayRemotePaths.put(playbackinfoMapString, g.getRemotePath());
							continue;
						}
						
						// Raw segments are reachable only remotely, through fastPlayRemotePaths;
						// type 7 rows are tracked as keys.
						fastPlayRemotePaths.put(playbackinfoMapString, g.getRemotePath());
						
						// key files: note whether any exist and whether any are still pending
						if(g.getType() == 7) {
							hasKey = true;
							if(keysComplete && g.isPending()) {
								keysComplete = false;
							}
						}
					}
				} catch (Exception e) {
					Logger.e("exception getting segements for uuid: " +uuid);
				} finally {
					if (c3 != null)
						c3.close();
				}
				
				// DASH segments outside the fast-play set are mapped too, by file name under fp/.
				// When fileSubtype contains "TEMPLATED_CNC_SUBFOLDER", the part after it is added
				// as a folder, so a request for "fp/<part>/seg9.m4s" can be proxied.
				if(currentSegmentedFile.segmentedFileType() == CommonUtil.Identifier.SEGMENTED_ASSET_IDENTIFIER_MPD){
					String[] projection = new String[]{"assetUrl", "fileSubtype"};
					String authority = com.briridor.virtuososdk.utility.CommonUtil.getAuthority(context);
					Cursor c = null;
					try{
						c = contentResolver.query(Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(authority)+"/parent/"+currentSegmentedFile.getUuid()),
								projection, "isRaw=0 AND fastplay=0",
								null,
								null);
						if(c != null && c.getCount() > 0) {
							int fsar = c.getColumnIndex("assetUrl");
							int stpcl = c.getColumnIndex("fileSubtype");

							while(c.moveToNext()) {
								String assetUrl = c.getString(fsar);
								if(assetUrl != null) {
									StringBuffer b = new StringBuffer(fpPath);
							
									String subfolder = c.getString(stpcl);
									
									if(!TextUtils.isEmpty(subfolder)){
										String[] contentType = subfolder.split("TEMPLATED_CNC_SUBFOLDER");
										if(contentType.length > 1){
											b.append(contentType[1]).append("/");
										}
									}
									// The file name is the last part of the URL path; a malformed
									// URL throws and ends the whole method through the outer
									// catch.
									String fPath = new URL(assetUrl).getPath();
									int sIndex = fPath.lastIndexOf("/")+1;
									String fName;
									
									if(sIndex >= 0)
										fName = fPath.substring(sIndex);
									else
										fName = "";
									
									fastPlayRemotePaths.put(b.append(fName).toString(), assetUrl);
								}
							}
						}
					} finally {
						if(c!=null)
							c.close();
					}
				}
				
				// log fastplay initiated event
				FastPlayEventManager.FastplayInitiatedEventData fpEventData = new FastPlayEventManager.FastplayInitiatedEventData(currentSegmentedFile, segTotal, (long)sizeFile, ctCount, (long)ctSize, hasKey, keysComplete);
				fastPlayEventManager.setupNewFPInitiatedEvent(fpEventData);
				// With no completed segments, the initiation timer check runs now rather than
				// waiting for a served segment.
				if(removalMap.size() == 0)
					fastPlayEventManager.checkFastplayInitiatedTimerStarted();
				
				// The cached manifest named after the request is required; without it the answer
				// is 500.
				String cachedFilePath = ((ISegmentedAsset)volume).getLocalBaseDir() +manifestName;
				String manFileContent = readFileText(cachedFilePath);
				if(manFileContent != null) {
					// The placeholder is replaced with the fp/ prefix, first together with its
					// following slash, so no double slash results.
					manFileContent = manFileContent.replace("{{REPLACE_WITH_LOCALHOST_PATH}}/", prefix).replace("{{REPLACE_WITH_LOCALHOST_PATH}}", prefix);
					
					// Each completed segment's remote URL is swapped for its local link as plain
					// text.
					for (Map.Entry<String, String> es : removalMap.entrySet()) {
						manFileContent = manFileContent.replace(es.getKey(), es.getValue());
					}
					
					response.setStatus("HTTP/1.1 200 OK");
					response.setBody(manFileContent + "\r\n").addHeader("content-type", "application/x-mpegURL");
					return;
				}
				response.setStatus("HTTP/1.1 500 SERVER ERROR");
				return;
			} catch (Exception e) {
				Logger.w("" + e.getMessage());
			}
		}
	}

    private boolean ensureParentAsset(VirtuosoServerResponse response, String uuid, File file, boolean fastplayEnabled) {

        // A request for the asset already playing keeps every cache; only a different UUID resets
        // them.
        if(currentSegmentedFile != null && currentSegmentedFile.getUuid().equals(uuid)) {
            if(Logger.shouldLog(Log.INFO))
                Logger.i("Not initialising asset - current asset matches uuid");
            return true;
        }
        //Check this playlist is NOT for old (current) parent asset - could also be playing ad or intro etc
        IIdentifier i2 = assetManager.get(uuid);
        // Only segmented assets are accepted. The new map is sized so it does not need to grow:
        // 1500 rows with fastplay not equal to 2 give a capacity of ceil(1500 / 0.75) = 2000.
        if (i2 != null && i2.getType() == CommonUtil.Identifier.SEGMENTED_ASSET_IDENTIFIER) {
            currentSegmentedFile = (IEngVSegmentedFile) i2;
            fastPlayEnabled = fastplayEnabled;
            //caches must be cleared as new asset is being played
            subfolderEntries = null;
            int pcount = currentSegmentedFile.getSegmentCount(context, "fastplay!=2", null);
            playbackInfoMap = Collections.synchronizedMap(new HashMap<>(((int)Math.ceil(pcount / 0.75))));
            return true;
        }
        // Unknown UUIDs and other asset types are answered 404.
        response.setStatus("HTTP/1.1 404 NOT FOUND");
        Logger.e("Parent HLS for File " + file.getPath() + " not found");
        return false;
    }

	/**
	 * Finds the nearest ancestor folder named by a UUID; that folder and its name identify the
	 * parent asset.
	 */
	private ParentLocation findParentLocation(VirtuosoServerResponse response, File file) {
		
		ParentLocation out = new ParentLocation();
		out.valid = true;
		// need to find root folder to figure out parent asset
		File parent = file.getParentFile();
		String reqUuid = null;
		while(parent != null) {
			String fName = parent.getName();
			if(com.briridor.virtuososdk.utility.CommonUtil.isUUID(fName)) {
				reqUuid = fName;
				break;
			}
			parent = parent.getParentFile();
		}
		out.parentDirectory = parent;
		out.uuid = reqUuid;
		if (parent != null && reqUuid != null) {
			return out;
		}
		// Without such a folder, the response is set to 404 and valid is false.
		response.setStatus("HTTP/1.1 404 NOT FOUND");
		Logger.e("Parent uuid for File " + file.getPath() + " not found");
		out.valid = false;
		return out;
	}

	private ParentLocation handlePlaylistFetch(VirtuosoServerResponse response, File file) {
		// A valid location is also checked with PermissionManager: any result from canPlay other
		// than 1 means 403, and valid becomes false.
		ParentLocation out = findParentLocation(response, file);
		if (out.valid) {
			PermissionManager pm = new PermissionManager();
			if (pm.canPlay(out.uuid) != 1) {
				response.setStatus("HTTP/1.1 403 FORBIDDEN");
				out.valid = false;
				return out;
			}
			out.valid = true;
		}
		return out;
	}
	
	/**
	 * Result of findParentLocation: the asset folder, its UUID, and whether handling can continue.
	 * When valid is false, the response already holds the error status.
	 */
	class ParentLocation {
		public File parentDirectory;
		public String uuid;
		public boolean valid;
	}
			
    boolean containsMappedPath(List requestPaths){
        // True when any of the paths is a key in playbackInfoMap; no database lookup is made.
        for ( String path : (List<String>)requestPaths ) {
            if (playbackInfoMap.containsKey(path)) {
                return true;
            }
        }
        return false;
    }


	/**
	 * Streams a single-file asset from its remote URL to the player while AssetStoreTask appends
	 * the same bytes to the local file. Returns true only when a body was attached, either by the
	 * store path or by the pass-through fallback.
	 */
	private boolean fetchMissingAsset(VirtuosoServerResponse response,
			File file, String fName, String path, IAsset a, RangeHeader.Range requestedRange,
			Executor executorService) {
		
		// Only engine assets can be updated by the store task; anything else returns false before
		// any I/O.
		if(!(a instanceof IEngVAsset)) {
			Logger.w("fetchMissingAsset method called for an object which is not IEngVAsset");
			return false;
		}
		
		boolean ret = false;
		// fall back to a pass through request
		boolean returnStream = false;
		// release the lock, file sink and connection
		boolean releaseResources = false;
		
		FileLock lock = null;
		FileOutputStream fos = null;
		BufferedSink fileStore = null;
		HttpURLConnection connect = null;
		
		try {
			// pass through immediately where the range does not overlap the existing file
			if(requestedRange != null && requestedRange.start - 1 > file.length()) {
				if(Logger.shouldLog(Log.DEBUG))
					Logger.d("Playback range does not overlap existing file");
				// A range starting more than one byte past the local end cannot be appended
				// contiguously, so it is proxied without storing.
				returnStream = true;
			} else {
				// An empty file is opened fresh; otherwise it is opened in append mode so the
				// fetched bytes extend it.
				if(file.length() <= 0) {
					fos = new FileOutputStream(file);
				} else {
					// append to current file rather than overwrite
					fos = new FileOutputStream(file, true);
				}
				// The exclusive lock is released here only on failure. On success it stays held
				// until the store task closes the file sink, which closes the channel and releases
				// the lock.
				lock = fos.getChannel().lock();

				connect = CommonUtil.Parser.getConnection( new URL(a.getAssetURL()) );
				StringBuffer rangeString = null;
				// Sends "bytes=<start>-", plus the end when positive, e.g. "bytes=1000-4999" or
				// "bytes=1000-".
				if(requestedRange != null){
					rangeString = new StringBuffer("bytes=").append(requestedRange.start).append("-");
					long end = requestedRange.end;
					if(end > 0){
						rangeString.append(end);
					}
					connect.setRequestProperty("Range", rangeString.toString());
				}
				Sink sink = Okio.sink(fos);
				fileStore = Okio.buffer(sink);
				int resp = connect.getResponseCode();
				// One temporary or permanent redirect is followed, with the same Range header.
				if(resp == HttpURLConnection.HTTP_MOVED_TEMP || resp == HttpURLConnection.HTTP_MOVED_PERM) {
					connect = CommonUtil.Parser.followHttpsRedirects(connect,
							rangeString != null ? Collections.singletonMap("Range", rangeString.toString()) : null);
					resp = connect.getResponseCode();
				}
				// The remote status is passed on to the player unchanged.
				response.setResponseCode(resp);
				
				if(resp >= 200 && resp < 300) {
					NonLegacyConnectionPropertyChecker chkr = new NonLegacyConnectionPropertyChecker(connect);
			    	long cLength = chkr.getLength();
			    	
					// A positive reported length is required, because the store task stops after
					// exactly that many bytes.
					if(cLength > 0) {
						MirroredSource soureceMirror = new MirroredSource ( Okio.source (connect.getInputStream()));
						response.setContinuousBody(Okio.buffer(soureceMirror.original()), cLength, connect);
						BufferedSource m = Okio.buffer(soureceMirror.mirror());
						long start = 0;
						if(requestedRange != null)
							start = requestedRange.start;
					
						// The task starts at the range start, or 0, and skips the bytes below the
						// current file length, which are already on disk.
						executorService.execute(new AssetStoreTask(context, clock, (IEngVAsset)a, fileStore, sink, m, start, cLength, file.length()));
						ret = true; // flag here that we are returning a body

						// set content type
						if(connect.getContentType() != null){
							// The content type is the server's value, else one guessed from the
							// URL's file name, else application/octet-stream.
							response.addHeader("content-type",connect.getContentType());
						}else if(URLConnection.guessContentTypeFromName(a.getAssetURL()) != null) {
							response.addHeader("content-type",URLConnection.guessContentTypeFromName(a.getAssetURL()));
						}else{
							response.addHeader("content-type","application/octet-stream");
						}
					} else {
						if(Logger.shouldLog(Log.INFO))
							Logger.i("Length reported as zero on remote request, cannot passthrough and store: "+fName);
					}
				} else {
					if(Logger.shouldLog(Log.INFO)) {
						Logger.i("Response code results in not returning body content: "+resp+" for: "+fName);
					}
				}
				// Any outcome without a body releases the lock, sink and connection, then tries a
				// plain pass-through.
				if(!ret) {
					releaseResources = true;
					returnStream = true;
				}
			}
		} catch (MalformedURLException e) {
			// A malformed asset URL returns false with no pass-through, since a pass-through would
			// use the same URL.
			Logger.w("Original URL in segment is malformed while attempting playback on missing download: "+a.getAssetURL());
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
					Logger.w("problem closing fos");
				}
			}
			ret = false;
		} catch (OverlappingFileLockException | NonWritableChannelException e) {
			// A lock on the file already held in this process, or a non-writable channel, also
			// falls back to pass-through.
			releaseResources = true;
			returnStream = true;
		} catch (IOException e) {
			if(Logger.shouldLog(Log.INFO))
				Logger.i("Failure to passthrough and store missing segment during playback: "+e.getMessage());
			releaseResources = true;
			returnStream = true;
		}

		if(releaseResources) {
			if(lock != null){
				try {
					lock.release();
				}catch (Exception e) {
					Logger.w("problem releasing lock", e);
				}
			}
			if(fileStore != null){
				try {
					fileStore.close();
				}catch (Exception e) {
					Logger.w("problem buffered File sync lock", e);
				}
			}
			if(connect != null){
				connect.disconnect();
			}
		}

		// passThroughRemote decides the final result; if it fails, the result is false.
		if(returnStream) {
			if(Logger.shouldLog(Log.INFO))
				Logger.i("Falling back to pass through request for: "+fName);
			ret = passThroughRemote(response, a.getAssetURL(), requestedRange);
		}
		
		return ret;
	}

    /**
     * Uses the same streaming-and-storing scheme as fetchMissingAsset, for one segment of the
     * current asset. Key files are the exception: they are read fully, stored encrypted and sent
     * in the clear. Returns true when the response has been handled.
     */
    boolean fetchMissingSegment(VirtuosoServerResponse response, File file, String fName, String path, RangeHeader.Range requestedRange,
			Executor executorService) {
		
        // Uses the lookup with the DASH database fallback; without a record there is no remote
        // URL, so false is returned.
        SegmentPlaybackInfo record = findPlaybackInfo(Arrays.asList(path, fName, file.getAbsolutePath()));
        if(record == null) {
            return false;
        }

        // When the asset is complete but this segment is not, the configured error code is returned
        if(currentSegmentedFile.getDownloadStatus() == 10 &&
                !fName.endsWith(".key") && record.downloadStatus != 10) {
            // A complete asset with an incomplete non-key segment is answered with the configured
            // error code and no fetch. True is returned because that status is final.
            int errorCode = settings.getSegmentErrorHttpCode();
            if(Logger.shouldLog(Log.DEBUG))
                Logger.d("Complete with errored segment returning "+errorCode);
            response.setResponseCode(errorCode);
            return true;
        }

		boolean ret = false;
		// fall back to a pass through request
		boolean returnStream = false;
		// release the lock, file sink and connection
		boolean releaseResources = false;
		FileLock fileLock = null;
        BufferedSink onDisk = null;
        HttpURLConnection connection = null;
		FileOutputStream fos = null;
		try {
			// pass through immediately where the range does not overlap the existing file
			if(requestedRange != null && (requestedRange.start - 1 > file.length())) {
				if(Logger.shouldLog(Log.DEBUG))
					Logger.d("Playback range does not overlap existing file");
				// Same rule as for assets: a range starting more than one byte past the local end
				// is only proxied.
				returnStream = true;
			} else {
                // Key files are always rewritten from scratch because they are stored encrypted as
                // a whole; other segments are appended to.
                if (file.length() > 0 && !fName.endsWith(".key")) {
                    // append to current file rather than overwrite
                    fos = new FileOutputStream(file, true);
                } else {
                    fos = new FileOutputStream(file);
                }
                // we lock here so that the worker cannot try to save file
                // in the meantime and corrupt download data
                fileLock = fos.getChannel().lock();

			    // The record's remote path is fetched with the same Range format as for assets,
			    // e.g. "bytes=200-".
			    connection = CommonUtil.Parser.getConnection(new URL(record.remotePath));
			    StringBuffer rangeString = null;
    			if(requestedRange != null){
                    rangeString = new StringBuffer("bytes=").append(requestedRange.start).append("-");
                    long end = requestedRange.end;
                    if(end > 0){
                        rangeString.append(end);
                    }
                    connection.setRequestProperty("Range", rangeString.toString());
    			}
                Sink sink = Okio.sink(fos);
                onDisk = Okio.buffer(sink);
                int resp = connection.getResponseCode();
                if(resp == HttpURLConnection.HTTP_MOVED_TEMP || resp == HttpURLConnection.HTTP_MOVED_PERM){
					connection = CommonUtil.Parser.followHttpsRedirects(connection,
							rangeString != null ? Collections.singletonMap("Range", rangeString.toString()) : null);
                    resp = connection.getResponseCode();
                }
                response.setResponseCode(resp);

                // if we managed to get remote resource send it back
                if(resp >= 200 && resp < 300){
                    NonLegacyConnectionPropertyChecker chkr = new NonLegacyConnectionPropertyChecker(connection);
                    long cLength = chkr.getLength();
                    if(cLength > 0) {

                    	// The segment row is needed to record the new size. Without it, everything
                    	// is released and false is returned with no pass-through.
                    	IEngVirtuosoFileSegment episode = (IEngVirtuosoFileSegment) currentSegmentedFile.getSegmentById(context, record.segmentId);
                    	if(episode == null) {
                    		fileLock.release();
                    		onDisk.close();
                    		connection.disconnect();
                    		return false;
                    	}

	                    if(fName.endsWith(".key")) {
	                    	// keys are stored encrypted and returned in the clear
	                    	Buffer keyBuffer = new Buffer();
	                    	BufferedSource rawKey = Okio.buffer(Okio.source(connection.getInputStream()));
	                    	// readAll moves the whole body into keyBuffer and returns its length.
	                    	// That length sizes the array, which read then fills, leaving
	                    	// keyBuffer empty.
	                    	byte[] keyBytes = new byte[(int)rawKey.readAll(keyBuffer)];
	                    	keyBuffer.read(keyBytes);
	                    	rawKey.close();
	                    	connection.disconnect();
	                    	int storedLength = 0;
	                    	boolean stored;
	                    	try {
	                    		// The stored form is a random 12-byte IV followed by the AES-GCM
	                    		// ciphertext. Sizes are updated only when both the encryption and
	                    		// the write succeeded.
	                    		byte[] encryptedKey = SegmentCrypto.encrypt(SegmentCrypto.loadKeyMaterial(registry), keyBytes);
	                    		storedLength = encryptedKey.length;
	                    		onDisk.write(encryptedKey);
	                    		if(Logger.shouldLog(Log.DEBUG)) {
	                    			Logger.d("Stored encrypted key to disk file: "+fName);
	                    		}
	                    		onDisk.flush();
	                    		stored = true;
	                    	} catch (Exception e) {
	                    		Logger.e("Error encrypting HLS encryption key in HTTP Server: " + e.toString(), e);
	                    		stored = false;
	                    	}
	                    	onDisk.close();
	                    	if(stored) {
	                    		double storedSize = storedLength;
	                    		episode.setContentLength(storedSize);
	                    		episode.setCurrentSize(storedSize);
	                    		episode.update(com.briridor.virtuososdk.utility.CommonUtil.getApplicationContext(), false);
	                    	}

	                    	// push broadcast to inform UI of change in download status
						    Bundle params = new Bundle();
						    // The broadcast carries the stored size and whether the key was
						    // stored.
						    params.putLong("virtuoso_file_segment_size", storedLength);
						    params.putParcelable("virtuoso_file_group", currentSegmentedFile);
						    params.putInt("virtuoso_file_segment", episode.getId());
	                        params.putBoolean("virtuoso_file_complete", stored);
						    CommonUtil.Broadcasts.sendBroadcast( 
							    	com.briridor.virtuososdk.utility.CommonUtil.getAuthority(com.briridor.virtuososdk.utility.CommonUtil.getApplicationContext())
							    	+ ".virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE"
							    	, params, VirtuosoService.ServiceMessageReceiver.class);
	                    	// The clear key bytes are put back into the emptied buffer and sent as
	                    	// the body.
	                    	keyBuffer.write(keyBytes);
	                    	response.setBody(keyBuffer);
	                    } else {	          
		                    // Other segments are mirrored: the player reads one side with the
		                    // remote length, and SegmentStoreTask writes the other side to disk.
		                    MirroredSource soureceMirror = new MirroredSource ( Okio.source (connection.getInputStream()));
		                    response.setContinuousBody(Okio.buffer(soureceMirror.original()), cLength, connection);
	                        BufferedSource s1 = Okio.buffer(soureceMirror.mirror());
	                        long start = 0;
	                        if(requestedRange != null)
	                            start = requestedRange.start;
	                        executorService.execute(new SegmentStoreTask(episode,  onDisk, sink,  s1, cLength, file.length(), start));
	                    }
	                    // set content type
	                    if(connection.getContentType() != null) {
	                        response.addHeader("content-type",connection.getContentType());
	                    } else if(URLConnection.guessContentTypeFromName(record.remotePath) != null) {
	                        response.addHeader("content-type",URLConnection.guessContentTypeFromName(record.remotePath));
	                    } else {
	                        response.addHeader("content-type","application/octet-stream");
	                    }
	                    // Set for both key and mirrored segments, so no pass-through is attempted.
	                    ret = true; // flag here that we are returning a body
                    }else {
                        if(Logger.shouldLog(Log.INFO))
                            Logger.i("Length reported as zero on remote request, cannot passthrough and store: "+fName);
                    }
                }else{
                    if(Logger.shouldLog(Log.INFO))
                        Logger.i("Response code results in not returning body content: "+resp+" for: "+fName);
                }
                if(!ret) {
                    releaseResources = true;
                    returnStream = true;
                }
			}
		} catch (MalformedURLException e) {
			Logger.w("Original URL in segment is malformed while attempting playback on missing download: "+record.remotePath);
			if(fos != null){
				try {
					fos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
					Logger.w("problem closing fos");
				}
			}
			// A malformed remote path ends with false, with no pass-through and no resource
			// release.
			ret = false;
			returnStream = false;
			releaseResources = false;
		} catch (IOException e) {
			if(Logger.shouldLog(Log.INFO))
				Logger.i("Failure to passthrough and store missing segment during playback: " + e.getMessage());
			releaseResources = true;
			returnStream = true;
		} catch (Exception e) {
			// includes lock overlap and non writable channel failures
			releaseResources = true;
			// Other exceptions, such as an overlapping lock, release resources and fall back to
			// pass-through, like an I/O failure.
			returnStream = true;
		}

		if(releaseResources) {
            if(fileLock != null){
                try {
                    fileLock.release();
                }catch (Exception e) {
                    Logger.w("problem releasing lock", e);
                }
            }
            if(onDisk != null){
                try {
                	onDisk.close();
                }catch (Exception e) {
                    Logger.w("problem buffered File sync lock", e);
                }
            }
            if(connection != null){
                try {
                	connection.disconnect();
                }catch (Exception e) {
                    Logger.w("problem buffered url connection disconnect", e);
                }
            }
		}

		if(returnStream) {
			if(Logger.shouldLog(Log.INFO))
				Logger.i("Falling back to pass through request for: "+fName);
			ret = passThroughRemote(response, record.remotePath, requestedRange);
		}

		return ret;
	}
	
    private boolean passThroughRemote(VirtuosoServerResponse response, String uri, RangeHeader.Range requestedRange) {
        // keepBody becomes the result. disconnect stays true unless the connection is handed to
        // the response.
        boolean keepBody = false;
        boolean disconnect = true;
        HttpURLConnection connect = null;
        try {
			connect = CommonUtil.Parser.getConnection( new URL(uri) );
			StringBuffer rangeString = null;
			
			// A Range header is sent only for a range with positive length; start 1000 and end
			// 1999 give "bytes=1000-1999".
			if(requestedRange != null && requestedRange.contentLength() > 0){
				rangeString = new StringBuffer("bytes=").append(requestedRange.start).append("-");
				long end = requestedRange.end;
				if(end > 0){
					rangeString.append(end);
				}
				connect.setRequestProperty("Range", rangeString.toString());
			}
			int resp = connect.getResponseCode();
			// One redirect is followed, with the same Range header.
			if(resp == HttpURLConnection.HTTP_MOVED_TEMP || resp == HttpURLConnection.HTTP_MOVED_PERM) {
				Map<String, String> headers = null;
				if(rangeString != null) {
					headers = Collections.singletonMap("Range", rangeString.toString());
				}
				connect = CommonUtil.Parser.followHttpsRedirects(connect, headers);
				resp = connect.getResponseCode();
			}
			// The remote status is copied even when no body is passed on.
			response.setResponseCode(resp);

			if(resp >= 200 && resp < 300) {
				NonLegacyConnectionPropertyChecker chkr = new NonLegacyConnectionPropertyChecker(connect);
		    	long cLength = chkr.getLength();
				
		    	//set Content-Range header on response
		    	String contentRange = connect.getHeaderField("Content-Range");
		    	// The remote Content-Range is copied so that a partial body matches its headers.
		    	if(!TextUtils.isEmpty(contentRange)){
		    		response.setHeader("Content-Range", contentRange);
		    	}
		    	
		    	// Without a positive length, the response is closed and false is returned, so
		    	// callers fall back to a 301 redirect.
		    	if(cLength <= 0) {
					response.close();
				} else {
		            // From here on, the response owns the stream and the open connection.
		            BufferedSource s2 = Okio.buffer(Okio.source(connect.getInputStream()));
					response.setContinuousBody(s2, cLength, connect);
                    keepBody = true;
                    disconnect = false;
				}
            } else if(Logger.shouldLog(Log.INFO)) {
				Logger.i("Response code results in not returning body content: " + resp + " for: " + uri);
            }

		} catch (MalformedURLException e) {
			Logger.w("Original URL in segment is malformed while attempting playback on missing download: "+uri);
			// No connection was opened for a malformed URL, so there is nothing to disconnect.
			disconnect = false;
		} catch (IOException e) {
			Logger.w("IOException handled in pass through from original source: "+e.getMessage());
		}
		if(disconnect && connect != null) {
			connect.disconnect();
		}
		return keepBody;
	}

	/**
	 * Renders a provider table as HTML rows, reading 250 rows per query ("_id ASC LIMIT 0, 250",
	 * then "250, 250", and so on) until a page comes back empty. With "list_fields" in the query,
	 * only one row is read and only the header is shown; otherwise "fields" picks the columns and
	 * "uuid" filters the rows.
	 */
	private StringBuilder buildTableHtml(StringBuilder sb, Uri uri, Uri path) {
		
		if(sb == null)
			sb = new StringBuilder();
		boolean listFields = path.getQueryParameterNames().contains("list_fields");
		String limit = "0, 250";

		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;

		if(listFields) {
			limit = "0, 1";
		} else {
			String fields = path.getQueryParameter("fields");
			String filterUuid = path.getQueryParameter("uuid");

			if(!TextUtils.isEmpty(fields)) {
				projection = fields.split(",");
			}

			if(!TextUtils.isEmpty(filterUuid)) {

				// The UUID filter column depends on the table: uuid for manifest and content,
				// parentUuid for fragment. Other tables get no selection.
				if( "manifest".equals(uri.getLastPathSegment())
						|| "content".equals(uri.getLastPathSegment()) ) {
					selection = "uuid=?";
				} else if( "fragment".equals(uri.getLastPathSegment()) ) {
					selection = "parentUuid=?";
				}
				selectionArgs = new String[] {filterUuid};
			}
		}

		sb.append("<table>");
		Cursor c = null;
		try {
			int pageOffset = 0;
			boolean addedHeader = false;
			c = contentResolver.query(uri, projection,
					selection, selectionArgs,
					"_id ASC LIMIT " + limit);

			while (c != null) {
				if (!addedHeader) {
					// The header comes from the first cursor's column names, even when that cursor
					// has no rows.
					sb = appendHeaderHtml(sb, c, listFields);
					addedHeader = true;
				}

				if(c.getCount() > 0 && !listFields) {
					if(c.moveToFirst()) {
						do {
							sb = appendRowHtml(sb, c);
						} while(c.moveToNext());
					}
					pageOffset += 250;
					limit = pageOffset + ", 250";
					c.close();
					c = contentResolver.query(uri, projection,
							selection, selectionArgs,
							"_id ASC LIMIT " + limit);
				} else {
					// An empty page, or a field listing, ends the loop.
					c.close();
					c = null;
				}
			}

		} catch (Exception e) {
			// the table is returned with the rows read so far
		} finally {
			if (c != null && !c.isClosed())
				c.close();					
		}	
	
		return sb.append("</table>");
	}
	
	/**
	 * Cells are written as raw text. A column that cannot be read as a string shows "NSV", and an
	 * SQL null shows "null".
	 */
	private StringBuilder appendRowHtml(StringBuilder sb, Cursor c) {
		
		if(sb == null) {
			sb = new StringBuilder();
		}
		sb.append("<tr>");
		String value;
		for(int i = 0; i < c.getColumnCount(); i++) {
			sb.append("<td>");
			try {
				value = c.getString(i);
			} catch (Exception e) {
				value = "NSV";
			}
			if (value == null)
				value = "null";
			sb.append(value); 
			sb.append("</td>");
		}
		
		sb.append("</tr>");
		return sb;
	}

	private StringBuilder appendHeaderHtml(StringBuilder sb,
			Cursor c, boolean headerRow) {
		if(sb == null) {
			sb = new StringBuilder();
		}
		sb.append("<tr>");
		String columns[] = c.getColumnNames();
		// Header cells use th only when fields are being listed; otherwise the column names form
		// an ordinary td row.
		String cell = headerRow ? "th" : "td";
		for(int i = 0; i < columns.length; i++) {
			sb.append("<").append(cell).append(">");
			sb.append(columns[i]);
			sb.append("</").append(cell).append(">");
		}
		sb.append("</tr>");		
		return sb;
	}

	/**
	 * Reads a whole file as UTF-8. Returns null when the file does not exist or cannot be read,
	 * which callers treat as having no cached manifest.
	 */
	private static String readFileText(String cachePath) {
		String out = null;
		File staticMain = new File(cachePath);
		if(staticMain.exists()) {
			BufferedSource source = null;
			try {
				source = Okio.buffer(Okio.source(staticMain));
				out = source.readUtf8();
			} catch (FileNotFoundException e) {
				// unreadable file - no content returned
			} catch (IOException e) {
				// unreadable file - no content returned
			} finally{
				if (source != null){
					try{
						source.close();
					} catch(IOException ignored){
					}
				}					
			}
		}
		return out;
	}
	
	/**
	 * Encrypts and decrypts stored key files. The stored layout is a 12-byte random IV followed by
	 * AES-GCM ciphertext. The AES key is derived with PBKDF2 from a seed and salt kept in the
	 * registry, so both directions derive the same key on each call.
	 */
	public abstract static class SegmentCrypto {
		
		final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

		static byte[] decrypt(KeyMaterial k, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			// Input shorter than 12 bytes cannot supply the IV and throws.
			ByteBuffer bb = ByteBuffer.wrap(data);
			byte[] iv = new byte[12];
			bb.get(iv);
			byte[] cypherBytes = new byte[bb.remaining()];
			bb.get(cypherBytes);
			char[] key = k.seed.toCharArray();
			// The key is derived anew on each call. Its length in bits is eight times the salt
			// length, so a 16-byte salt yields a 128-bit AES key.
			byte[] theKey = deriveKey(key, k.salt);
			return aesGcmDecrypt(theKey, cypherBytes, iv);
		}
		
		public static byte[] encrypt(KeyMaterial k, byte[] clearData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			// A fresh random IV is used for each encryption. It is stored in front of the
			// ciphertext so that decrypt can read it back.
			byte[] iv = new byte[12];
			final SecureRandom rand = new SecureRandom();
			rand.nextBytes(iv);
			char[] key = k.seed.toCharArray();
			byte[] theKey = deriveKey(key, k.salt);
			byte[] ciphBytes = aesGcmEncrypt(theKey, clearData, iv);
			return ByteBuffer.allocate(ciphBytes.length + 12).put(iv).put(ciphBytes).array();
		}
		
		/**
		 * Both values come from the registry. An empty value throws RuntimeException, which
		 * callers catch as a general failure.
		 */
		public static KeyMaterial loadKeyMaterial(IRegistryInstance registry) {
			KeyMaterial out = new KeyMaterial();
			out.seed = loadSeed(registry);
            out.salt = loadSalt(registry);
			return out;
		}

        private static byte[] loadSalt(IRegistryInstance registry) {
			String rSalt = registry.get("simpleWidgetTextLength");
			if(TextUtils.isEmpty(rSalt)) {
				throw new RuntimeException("Invalid Salt");
			}
			// The salt is stored Base64-encoded without padding.
			return Base64.decode(rSalt, Base64.NO_PADDING);
        }

        private static String loadSeed(IRegistryInstance registry) {
			String rSeed = registry.get("simpleWidgetLineLength");
			if(TextUtils.isEmpty(rSeed)) {
				throw new RuntimeException("Invalid Seed");
			}
			return rSeed;
        }
	
		private static byte[] aesGcmEncrypt(byte[] seed, byte[] clearData,
				byte[] iv) throws InvalidAlgorithmParameterException,
				InvalidKeyException, NoSuchAlgorithmException,
				BadPaddingException, IllegalBlockSizeException,
				NoSuchPaddingException {
			byte[] enc;
			final SecretKeySpec key = new SecretKeySpec(seed, "AES");
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			final IvParameterSpec spec = new IvParameterSpec(iv);		
			cipher.init(Cipher.ENCRYPT_MODE, key, spec);
			enc = cipher.doFinal(clearData);

			return enc;
		}
		
		private static byte[] deriveKey(final char[] input, final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException
		{
			// Uses 1000 iterations; the PBEKeySpec length is given in bits.
			PBEKeySpec spec = new PBEKeySpec(input, salt, 1000, salt.length*8);
			SecretKeyFactory skf = getKeyFactory();
			SecretKey sk = null;
			try
			{
				sk = skf.generateSecret(spec);
			}
			catch( InvalidKeySpecException err )
			{
                Logger.e("InvalidKeySpecException: " + err.getMessage());
				throw err;
			}
			return sk.getEncoded( );
		}
	
		private static SecretKeyFactory getKeyFactory() throws NoSuchAlgorithmException {
			SecretKeyFactory skf = null;
			NoSuchAlgorithmException exception = null;
			try {
				// The algorithm names are tried in order, and the first available factory is used.
				// If all three are unavailable, the last failure is thrown.
				skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
	            if(Logger.shouldLog(Log.DEBUG))
	                Logger.d("PBKDF2WithHmacSHA1");
			}
			catch (NoSuchAlgorithmException err) {
                exception = err;
				try {
					skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA1");
	                if(Logger.shouldLog(Log.DEBUG))
	                    Logger.d("PBEWITHHMACSHA1");
                    exception = null;
				}
				catch(NoSuchAlgorithmException err2) {
                    exception = err2;
					try {
						skf = SecretKeyFactory.getInstance("PBEWITHHMACSHA");
	                    if(Logger.shouldLog(Log.DEBUG))
	                        Logger.d("PBEWITHHMACSHA");
                        exception = null;
					}
					catch(NoSuchAlgorithmException err3) {
                        exception = err3;
                    }
				}
            }
            if(exception != null) {
                Logger.e("Exhausted algorithm attempts");
                throw exception;
            }
			return skf;
		}

		private static byte[]  aesGcmDecrypt(final byte[] seed, final byte[] ciphBytes, final byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
			byte[] dec;
			final SecretKeySpec key = new SecretKeySpec(seed, "AES");            
			// GCM decryption also checks the authentication tag, so altered data or a different
			// key makes doFinal throw.
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");   
			final IvParameterSpec spec = new IvParameterSpec(iv);

			cipher.init(Cipher.DECRYPT_MODE, key, spec);
			dec = cipher.doFinal(ciphBytes);
			
			return dec;
		}
		
		/**
		 * Holds the seed string and the decoded salt read by loadKeyMaterial.
		 */
		private static class KeyMaterial {
            String seed;
            byte[] salt;
        }
    }

	/**
	 * Copies the mirrored side of a remote asset download into the local file, then sets the
	 * asset's length, size and completion fields and broadcasts progress. It runs on the executor
	 * while the player reads the other side.
	 */
	static class AssetStoreTask extends NamedRunnable {
		
		/**
		 * Buffered wrapper of the file stream; closed only when copying fails.
		 */
		private final BufferedSink fileSink;
		/**
		 * Raw sink on the same file stream. Every chunk is written and flushed through it, and
		 * closing it ends the file write.
		 */
		private final Sink decryptedSink;
		private final BufferedSource source;
		private final long totalLength;
		private final long startOffset;
		private final IEngVAsset asset;
		private final Context context;
		private final long fileLength;
		private final IVirtuosoClock clock;
		
		public AssetStoreTask(Context context, IVirtuosoClock clock, IEngVAsset a, BufferedSink fileSink, Sink decryptedSink, BufferedSource source, long startOffset, long contentLength, long fileLength) {
			super("FileStore_%d", a.getId());
			this.context = context;
			this.asset = a;
			this.fileSink = fileSink;
			this.decryptedSink = decryptedSink;
			this.source = source;
			this.startOffset = startOffset;
			this.totalLength = contentLength;
			this.fileLength = fileLength;
			this.clock = clock;
			
		}

		@Override
		protected void execute() {
			long offset  = startOffset;
			// Offsets are absolute positions in the remote file; a range from 1000 with 4000 bytes
			// covers positions 1000 to 5000.
			long endOffset = startOffset + totalLength;
			try{ 
				Buffer sourceData = new Buffer();
                while (!source.exhausted() && offset < endOffset) {
                	long remaining = endOffset - offset;
                    // data already present in the existing file is read but not written again
                    boolean realign = false;
                	// Bytes below the existing file length are already stored, so they are read
                	// and discarded. With fileLength 1000, start 0 and length 5000, the first 1000
                	// bytes are skipped and the next 4000 appended, ending with a 5000-byte file.
                	if(fileLength > 0 && offset < fileLength){
                        if(fileLength - offset < remaining) {
                            remaining = fileLength - offset;
                        }
                        realign = true;
                    }
                    // Reads at most 8192 bytes at a time, never past the end offset and, while
                    // realigning, never past the stored length.
                    long read = source.read(sourceData, remaining < 8192 ? remaining : 8192);
      				if(!realign) {
      					decryptedSink.write(sourceData, read);
      				} else {
      					sourceData.skip(read);
      				}
      				offset += read;
      				Logger.dev("Written file bytes so far/of/remaining: "+offset+" / "+totalLength+" / "+remaining+" on "+decryptedSink.toString());
      				decryptedSink.flush();
                }

                decryptedSink.close();
            	asset.setContentLength(endOffset);
            	asset.setCurrentSize(offset);

            	// The asset counts as complete (status 10, not pending, completion time set) only
            	// when every byte up to the end offset was read.
            	if(offset == endOffset){
                    asset.setDownloadStatus(10);
                    asset.setPending(false);
                    asset.setCompletionTime(clock.reloadIfNeeded().timeInSeconds());
            	}

                Bundle params = new Bundle();
                params.putLong("virtuoso_file_segment_size", offset);
                params.putParcelable("virtuoso_file_group", asset);
                CommonUtil.Broadcasts.sendBroadcast( 
                    		com.briridor.virtuososdk.utility.CommonUtil.getAuthority(context)
                    		+ ".virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE"
                    		, params, VirtuosoService.ServiceMessageReceiver.class);
				
			} catch (IOException e) {
				// On a failure while copying, the file sink is closed; no sizes are set and no
				// broadcast is sent.
				if(fileSink != null){
					try {
						fileSink.close();
					} catch (Exception e2) {
						Logger.w("problem buffered File sync lock", e2);
					}
				}
			}
			
		}
		
	}
	
	/**
	 * Segment counterpart of AssetStoreTask: it copies the same way and skips bytes already on
	 * disk, then saves the segment row and broadcasts whether the segment is complete.
	 */
	static class SegmentStoreTask extends NamedRunnable {
		
		private final IEngVirtuosoFileSegment segment;
		private final BufferedSink fileSink;
		private final BufferedSource source;
		private final Sink decryptedSink;
		private final long totalLength;
		private final long fileLength;
		private final long startOffset;
		
		public SegmentStoreTask( IEngVirtuosoFileSegment s,  BufferedSink fileSink, Sink decryptedSink, BufferedSource source, long totalLength, long fileLength, long startOffset) {
			super("FileStore_%d", s.getId());
			this.segment = s;
			this.fileSink = fileSink;
			this.source = source;
			this.decryptedSink = decryptedSink;
			this.totalLength = totalLength;
			this.fileLength = fileLength;
			this.startOffset = startOffset;
		}

		@Override
		protected void execute() {
			
			long offset  = startOffset;
			long endOffset = startOffset + totalLength;
			try{ 
				Buffer sourceData = new Buffer();
                while (!source.exhausted() && offset < endOffset) {
                	long remaining = endOffset - offset;
                    // data already present in the existing file is read but not written again
                    boolean realign = false;
                	// Same realignment as in AssetStoreTask: bytes before the stored length are
                	// read but not written again.
                	if(fileLength > 0 && offset < fileLength){
                        if(fileLength - offset < remaining) {
                            remaining = fileLength - offset;
                        }
                        realign = true;
                    }
                    long read = source.read(sourceData, remaining < 8192 ? remaining : 8192);
      				if(!realign) {
      					decryptedSink.write(sourceData, read);
      				} else {
      					sourceData.skip(read);
      				}
      				offset += read;
      				decryptedSink.flush();                    

                }

                decryptedSink.close();
            	segment.setContentLength(endOffset);
            	segment.setCurrentSize(offset);
            	// Unlike AssetStoreTask, this task saves the segment row with the new sizes.
            	segment.update(com.briridor.virtuososdk.utility.CommonUtil.getApplicationContext(), false);

                Bundle params = new Bundle();
                params.putLong("virtuoso_file_segment_size", offset);
                // currentSegmentedFile is read when the task finishes, so it names whichever asset
                // is playing at that time.
                params.putParcelable("virtuoso_file_group", currentSegmentedFile);
                params.putInt("virtuoso_file_segment", segment.getId());
                // Complete only when every byte up to the end offset was read, e.g. 4000 of 4000.
                params.putBoolean("virtuoso_file_complete", offset == endOffset ? true : false);
                params.putParcelable("virtuoso_file_group", currentSegmentedFile);
                CommonUtil.Broadcasts.sendBroadcast( 
                    		com.briridor.virtuososdk.utility.CommonUtil.getAuthority(com.briridor.virtuososdk.utility.CommonUtil.getApplicationContext())
                    		+ ".virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE"
                    		, params, VirtuosoService.ServiceMessageReceiver.class);
				
			} catch (IOException e) {
				if(fileSink != null){
					try {
						fileSink.close();
					} catch (Exception e2) {
						Logger.w("problem buffered File sync lock", e2);
					}
				}
			} catch(Exception e){
				// Any other failure is handled the same way: the file sink is closed and nothing
				// further is updated.
				if(fileSink != null){
					try {
						fileSink.close();
					} catch (Exception e2) {
						Logger.w("problem buffered File sync lock", e2);
					}
				}
			}
			
		}
		
	}

    /**
     * One rendition folder of the current asset, with its language. fetched records whether its
     * segments are already in playbackInfoMap.
     */
    class SubfolderEntry
    {
        public boolean fetched = false;
        public String subFolder;
        public String language;

        public SubfolderEntry(String subFolder, String language) {
            this.subFolder = subFolder;
            this.language = language;
        }
    }
}
