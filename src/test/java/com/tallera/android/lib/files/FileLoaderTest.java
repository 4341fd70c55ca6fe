package com.tallera.android.lib.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tallera.android.lib.activity.MainActivity;
import com.tallera.android.lib.remote.RemoteManager;
import com.tallera.demo.AppRun;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class FileLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final FileLoader loader = FileLoader.getInstance();
	private final List<FileLoader.RemoteListener.RemoteInfo> heard = new ArrayList<>();
	private final FileLoader.RemoteListener listener = new FileLoader.RemoteListener() {

		@Override
		public void onRemoteInfo(RemoteInfo info) {

			heard.add(info);
		}
	};

	@Before
	public void forgetTheCacheRecordsOfEarlierTests() {

		// RemoteManager's cache records live in the instance that getInstance returns. Resetting
		// it before each test keeps one test's cached files from counting in the next.
		RemoteManager.resetInstance();
	}

	private String read(String name) throws IOException {

		try (InputStream in = loader.loadFileAsStream(context, name, listener)) {
			// A missing file gives a null stream, which becomes a null text. try-with-resources
			// closes the stream when there is one.
			return in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	@Test
	public void remotePageShowsItsPictureAndPrecachesItsFiles() throws IOException {

		ContentServer server = AppRun.startServer();
		try {
			MainActivity main = AppRun.startApp();
			AppRun.openMenu(main, "Remote content");
			assertTrue(AppRun.texts(main).contains("Loaded from the content server"));
			RemoteManager cache = RemoteManager.getInstance();
			// Waits up to 20 settle rounds for news.txt and info.html to be cached. The picture is
			// checked without waiting.
			for (int i = 0; i < 20 && (cache.getRemoteFile("news.txt") == null || cache.getRemoteFile("info.html") == null); i++) {
				AppRun.settle();
			}
			assertNotNull(cache.getRemoteFile("remote_photo.png"));
			assertNotNull(cache.getRemoteFile("news.txt"));
			assertNotNull(cache.getRemoteFile("info.html"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void filesDirComesBeforeTheAssetsAndAMissingNameGivesNull() throws IOException {

		// Before the own copy is written, about.json is found only in the assets, and its path is
		// the bare name.
		assertEquals(Location.ASSETS, loader.getLocation(context, "about.json", null));
		assertEquals("about.json", loader.getPath(context, "about.json", null));
		File own = new File(context.getFilesDir(), "about.json");
		FileUtils.writeStringToFile(own, "{\"own\": true}", StandardCharsets.UTF_8);
		assertEquals("{\"own\": true}", read("about.json"));
		assertEquals(Location.FILESYSTEM, loader.getLocation(context, "about.json", null));
		// Once a copy exists in the files folder, it wins over the asset. Reading returns its
		// contents, and the path is that copy's absolute path.
		assertEquals(own.getAbsolutePath(), loader.getPath(context, "about.json", null));

		assertNull(read("nowhere.json"));
		assertNull(loader.getPath(context, "nowhere.json", null));
		assertNull(loader.getLocation(context, "nowhere.json", null));
	}

	@Test
	public void remoteFileIsFetchedOnceThenReadFromTheCache() throws IOException {

		ContentServer server = AppRun.startServer();
		String news;
		try {
			news = read("rem://news.txt");
			assertTrue(news, news.startsWith("Remote news"));
			assertEquals(1, heard.size());
		} finally {
			server.stop();
		}
		// This read happens after the server has stopped, so the same text can only have come from
		// the cache.
		assertEquals(news, read("rem://news.txt"));
		assertEquals(Location.FILESYSTEM, loader.getLocation(context, "rem://news.txt", listener));
		// Still one report: neither the cache hit nor the location query fetched anything.
		assertEquals(1, heard.size());
		assertNull("not cached and the server is gone", read("rem://info.html"));
	}

	@Test
	public void leastRecentlyUsedFilesLeaveWhenTheCacheIsFull() throws Exception {

		ContentServer server = AppRun.startServer();
		try {
			long news = new File(AppRun.serverData(), "files/news.txt").length();
			long photo = new File(AppRun.serverData(), "files/remote_photo.png").length();
			// max_cache equals the sizes of news.txt and remote_photo.png together. With news and
			// info cached, adding the photo goes over the limit by the size of info, so one file
			// must leave. Keeping news and the photo then fits exactly.
			AppRun.installConfigWith("remote", "{\"base_url\": \"http://127.0.0.1:" + server.getPort()
					+ "/files/\", \"max_cache\": " + (news + photo) + "}");
			read("rem://news.txt");
			read("rem://info.html");
			// The pause makes the second read of news clearly later than the read of info, so info
			// is the least recently used file when the photo arrives.
			Thread.sleep(5);
			read("rem://news.txt");
			// The repeated read of news came from the cache, so there are still only two fetches.
			assertEquals(2, heard.size());
			read("rem://remote_photo.png");
			assertEquals(3, heard.size());
			assertNotNull("the last used stays", RemoteManager.getInstance().getRemoteFile("news.txt"));
			assertNull("the least used goes", RemoteManager.getInstance().getRemoteFile("info.html"));
			read("rem://info.html");
			// info.html was evicted, so reading it again is a fourth fetch.
			assertEquals("fetched again", 4, heard.size());
		} finally {
			server.stop();
		}
	}
}
