/*
 * Drives the ScreenRecorder singleton through the Robolectric MediaRecorder shadow and a mocked
 * MediaProjection, checking recorder settings, listener callbacks and the media-scan broadcast
 * sent for each finished file. setUp clears the static instance, so every test starts with a new
 * recorder and storage permission already granted. A recording is started by setting a projection
 * and then calling start; stopping it, or a duration or size limit, is expected to release the
 * recorder, report onError(null) and broadcast one scan of the output file. A failed virtual
 * display, a missing projection and a denied permission cover the paths where nothing is recorded.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderTest {
    /**
     * Granted in setUp; getOutputDirectory is expected to return null once this permission is
     * denied.
     */
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private Application app;
    private ScreenRecorder screenRecorder;
    private MediaProjection projection;
    private VirtualDisplay display;
    /**
     * Each listener callback is stored as text in call order, so a test can compare the whole
     * sequence in one assertion.
     */
    private final List<String> events = new ArrayList<>();

    private final ScreenRecorder.RecordListener listener = new ScreenRecorder.RecordListener() {
        public void onProgress(long elapsed) { events.add("progress " + elapsed); }
        // A normal stop is expected to report onError(null), which shows up here as "error null".
        public void onError(Throwable error) { events.add("error " + error); }
        public void onStart() { events.add("start"); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        // Clears the static singleton; without this, a recorder and its settings would carry over
        // from an earlier test.
        ScreenRecorder.instance = null;
        screenRecorder = ScreenRecorder.getInstance();
        projection = mock(MediaProjection.class);
        display = mock(VirtualDisplay.class);
        // Returning a mock display lets the stop tests verify that the display is released.
        when(projection.createVirtualDisplay(any(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any()))
                .thenReturn(display);
        shadowOf(app).grantPermissions(WRITE);
    }

    /**
     * The projection must be set before start, because start with no projection is expected to
     * create no recorder; the shadow is read from the recorder that start created.
     */
    private ShadowMediaRecorder startRecording() {
        screenRecorder.setProjection(projection);
        screenRecorder.start();
        return shadowOf(screenRecorder.recorder);
    }

    /**
     * Keeps only the media-scanner scan-file broadcasts among everything the application has sent.
     */
    private List<Intent> scans() {
        List<Intent> scans = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(intent.getAction())) scans.add(intent);
        }
        return scans;
    }

    private void assertOneScanOfTheRecording() {
        assertEquals(1, scans().size());
        assertEquals("file://" + screenRecorder.getOutputDirectory() + screenRecorder.fileName,
                scans().get(0).getDataString());
    }

    @Test
    public void recordsTheScreenAndReportsProgress() {
        // Arguments are portrait, 720 by 1280, quality 3 and a bit rate of 4,000,000; the frame
        // rate of 18, the 60,000 ms limit and the 100 MiB limit below are the values expected for
        // these inputs.
        screenRecorder.configure(false, 720, 1280, 3, 4_000_000);
        screenRecorder.setListener(listener);
        ShadowMediaRecorder shadow = startRecording();

        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.VideoSource.SURFACE, shadow.getVideoSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, shadow.getVideoEncoder());
        assertEquals(720, shadow.getVideoWidth());
        assertEquals(1280, shadow.getVideoHeight());
        assertEquals(4_000_000, shadow.getVideoEncodingBitRate());
        assertEquals(18, shadow.getVideoFrameRate());
        assertEquals(60_000, shadow.getMaxDuration());
        assertEquals(100L * 1024 * 1024, shadow.getMaxFileSize());
        String folder = screenRecorder.getOutputDirectory();
        // The videos go into a video folder under a directory named after the app package on
        // external storage.
        assertTrue(folder.endsWith("/com.fxwff.yxh26/video/"));
        // The file name is expected to be an eight-digit date, a dash, a six-digit time and the
        // quality suffix, for example 20240101-120000_quality3.mp4.
        assertTrue(shadow.getOutputPath(), shadow.getOutputPath().matches(
                java.util.regex.Pattern.quote(folder) + "\\d{8}-\\d{6}_quality3\\.mp4"));
        // The virtual display is expected to mirror at the configured size with density 1 and draw
        // into the recorder's input surface, with no callback and no handler.
        verify(projection).createVirtualDisplay(eq("VirtualScreen"), eq(720), eq(1280), eq(1),
                eq(DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR), eq(screenRecorder.recorder.getSurface()),
                isNull(), isNull());

        // Moving the main looper ahead by 3000 ms should produce exactly one progress event per
        // elapsed second after the start event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(List.of("start", "progress 1000", "progress 2000", "progress 3000"), events);
    }

    @Test
    public void stopEndsTheRecordingOnceAndScansTheFile() {
        screenRecorder.setListener(listener);
        ShadowMediaRecorder shadow = startRecording();
        screenRecorder.stop();
        // The second stop must do nothing, so there is still only one release, one error event and
        // one scan.
        screenRecorder.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        verify(display).release();
        assertEquals(List.of("start", "error null"), events);
        assertOneScanOfTheRecording();
    }

    @Test
    public void stopWithoutListenerStillScansTheFile() {
        // No listener is set here, so stopping must not need one to send the scan.
        startRecording();
        screenRecorder.stop();

        assertOneScanOfTheRecording();
    }

    @Test
    public void durationAndSizeLimitsStopTheRecording() {
        // 800 and 801 are MediaRecorder's info codes for maximum duration reached and maximum file
        // size reached.
        for (int what : new int[] {800, 801}) {
            events.clear();
            screenRecorder.setListener(listener);
            ShadowMediaRecorder shadow = startRecording();
            // Fires the info listener that the recorder registered, as the platform would when a
            // limit is hit.
            shadow.getInfoListener().onInfo(screenRecorder.recorder, what, 0);

            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
            assertEquals(List.of("start", "error null"), events);
        }
        // Each of the two limit stops produced its own scan broadcast.
        assertEquals(2, scans().size());
    }

    @Test
    public void outputDirectoryNeedsStoragePermission() {
        String folder = screenRecorder.getOutputDirectory();
        assertTrue(folder.endsWith("/"));
        // Asking for the directory is expected to create it when the permission is held.
        assertTrue(new File(folder).isDirectory());

        shadowOf(app).denyPermissions(WRITE);
        assertNull(screenRecorder.getOutputDirectory());
    }

    @Test
    public void aFailedVirtualDisplayEndsTheStartWithAnError() {
        // The display failure is raised while start is running, after the recorder has been
        // prepared.
        RuntimeException failure = new SecurityException("no display");
        when(projection.createVirtualDisplay(any(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any()))
                .thenThrow(failure);
        screenRecorder.setListener(listener);
        ShadowMediaRecorder shadow = startRecording();
        screenRecorder.stop();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        // A failed start reports only the error, with no start event, and leaves no file to scan
        // even after stop.
        assertEquals(List.of("error " + failure), events);
        assertTrue(scans().isEmpty());
    }

    @Test
    public void startWithoutProjectionDoesNothing() {
        screenRecorder.setListener(listener);
        // Without a projection, start is expected to return before creating a recorder or calling
        // the listener.
        screenRecorder.start();

        assertNull(screenRecorder.recorder);
        assertTrue(events.isEmpty());
    }

    @Test
    public void oddSizesAreMadeEvenAndLandscapePutsTheLongerSideFirst() {
        // Landscape with odd sizes and zero quality and bit rate: 721 by 1281 becomes 720 by 1280,
        // landscape puts 1280 first, a bit rate of 0 is expected to become 2 MiB and quality 0 to
        // appear as quality1.
        screenRecorder.configure(true, 721, 1281, 0, 0);
        ShadowMediaRecorder shadow = startRecording();

        assertEquals(1280, shadow.getVideoWidth());
        assertEquals(720, shadow.getVideoHeight());
        assertEquals(2 * 1024 * 1024, shadow.getVideoEncodingBitRate());
        assertTrue(shadow.getOutputPath().endsWith("_quality1.mp4"));
    }
}
