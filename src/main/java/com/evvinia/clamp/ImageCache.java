/*
 * Downloads images from URLs into a local directory on a cached thread pool, mapping each URL to a
 * file named from its String hash. download marks the URL pending and returns at once. The
 * background task streams the body into a .part file, moves it into place and clears the mark.
 * isCached checks for the final file, and getLocalPath returns its path whether or not the
 * download has finished. Background tasks and callers touch the pending set from different
 * threads, hence the synchronized set.
 */
package com.evvinia.clamp;

import com.wowza.wms.logging.WMSLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class ImageCache {
	private final String cacheDir;
	private final ExecutorService executor;
	private Set<String> pendingUrls;
	private Logger log;
	
	public ImageCache(String cacheDir) {
		log = WMSLogger.getLogger(ImageCache.class);
		pendingUrls = Collections.synchronizedSet(new HashSet<>());
		executor = Executors.newCachedThreadPool();
		this.cacheDir = cacheDir;
		try {
			File dir = new File(this.cacheDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception e) {
			log.error("Error using image cache directory " + cacheDir + ". Image downloading won't work");
		}
	}
	
	public final boolean isCached(String imageUrl) {
		return Files.exists(Paths.get(cacheDir, cacheFileName(imageUrl)));
	}
	
	private static String cacheFileName(String imageUrl) {
		// Distinct URLs with equal String hash codes share one file; a negative hash simply adds a
		// minus sign to the name.
		return "clamp_" + imageUrl.hashCode();
	}
	
	public final void download(String imageUrl) {
		URL toDownload;
		try {
			toDownload = new URL(imageUrl);
		} catch (MalformedURLException e) {
			log.error("Wrong image url, can't download it: " + imageUrl, e);
			// Rethrown unchecked before anything is marked pending or submitted.
			throw new RuntimeException(e);
		}
		pendingUrls.add(imageUrl);
		executor.submit(() -> {
			// Written beside the cache file and moved into place once whole, so isCached never
			// counts a failed or unfinished download.
			File partFile = new File(cacheDir + File.separator + cacheFileName(imageUrl) + ".part");
			try (FileOutputStream fileOutputStream = new FileOutputStream(partFile);
					ReadableByteChannel readableByteChannel = Channels.newChannel(toDownload.openStream())) {
				log.debug("Started downloading " + imageUrl);
				long timeStamp = System.currentTimeMillis();
				// Long.MAX_VALUE as the count lets transferFrom copy until the source stream is
				// exhausted.
				long bytesDownloaded = fileOutputStream.getChannel().transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
				// Closed before the move so the file is complete and released; the try block
				// closing it again has no further effect.
				fileOutputStream.close();
				Files.move(partFile.toPath(), Paths.get(cacheDir, cacheFileName(imageUrl)), StandardCopyOption.REPLACE_EXISTING);
				pendingUrls.remove(imageUrl);
				log.debug("Downloaded " + bytesDownloaded + " bytes from " + imageUrl + " in " + (System.currentTimeMillis() - timeStamp) + "ms");
			} catch (Exception e) {
				// A failure leaves the URL in the pending set and the .part file in place; the
				// rethrown exception lands in the Future that download discards, so no caller sees
				// it.
				log.error("Error downloading " + imageUrl, e);
				throw new RuntimeException(e);
			}
		});
	}
	
	public final String getLocalPath(String imageUrl) {
		// This only warns: the path is returned even if the file is not there yet.
		if (pendingUrls.contains(imageUrl)) {
			log.warn("Image data was requested earlier than the download would have been finished!");
		}
		return Paths.get(cacheDir, cacheFileName(imageUrl)).toString();
	}
}
