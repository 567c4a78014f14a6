package org.alrofen.mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.alrofen.nativestub.ShadowPlatform;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private Context context;
    private byte[] png;
    private HttpServer server;
    private String served;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        Platform.context = context;
        // Clearing the static value keeps the init test from passing on one left by an earlier
        // test.
        ShadowPlatform.assetManager = null;
        try (InputStream in = context.getAssets().open("dot.png")) {
            png = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port, which is read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Context "/" matches every path, so "/dot" gets the same bytes as "/dot.png".
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        served = "http://127.0.0.1:" + server.getAddress().getPort() + "/dot.png";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * dot.png decodes to 4 by 3 pixels in ARGB_8888.
     */
    private static void assertDot(Bitmap bitmap) {
        assertEquals(4, bitmap.getWidth());
        assertEquals(3, bitmap.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
    }

    @Test
    public void initHandsTheAssetManagerToNative() {
        Platform.init(context.getAssets());
        assertSame(context.getAssets(), ShadowPlatform.assetManager);
    }

    @Test
    public void packageNameAndDeploymentDate() {
        // Sets the package's last-update time to 1234 ms, which getPackageDeploymentDate should
        // return.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("org.alrofen.mini").lastUpdateTime = 1234;
        assertEquals("org.alrofen.mini", Platform.getPackageName());
        assertEquals(1234, Platform.getPackageDeploymentDate());
        // A context naming an unknown package makes the date lookup give -1.
        Platform.context = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "org.alrofen.unknown";
            }
        };
        assertEquals(-1, Platform.getPackageDeploymentDate());
        // With no context at all, the package name is an empty string.
        Platform.context = null;
        assertEquals("", Platform.getPackageName());
    }

    @Test
    public void downloadWritesTheServedBytesUnderTheCache() throws IOException {
        String path = Platform.downloadFile(served, "dot.bin");
        // The download lands in the internal cache folder under the given name.
        assertEquals(new File(context.getCacheDir(), "dot.bin").toString(), path);
        assertArrayEquals(png, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void loadBitmapFromAssetFileAndServer() throws IOException {
        File file = new File(context.getCacheDir(), "copy.png");
        Files.write(file.toPath(), png);
        assertDot(Platform.loadBitmap("dot.png"));
        assertDot(Platform.loadBitmap("file://asset/dot.png"));
        assertDot(Platform.loadBitmap("file://" + file));
        assertDot(Platform.loadBitmap(file.toString()));
        assertDot(Platform.loadBitmap(served));
        assertDot(Platform.loadBitmap(served.replace("/dot.png", "/dot")));
        // A missing asset gives null rather than throwing.
        assertNull(Platform.loadBitmap("missing.png"));
        // With the server stopped the fetch fails, and loadBitmap returns null.
        server.stop(0);
        assertNull(Platform.loadBitmap(served));
    }
}
