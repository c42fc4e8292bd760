/*
 * Records the screen to an MP4 file through a MediaProjection, a VirtualDisplay and a
 * MediaRecorder, and reports progress to a listener. One lazily created shared instance holds the
 * settings and the live objects. Callers set the projection, since start does nothing without it,
 * and may call configure and setListener before calling start and later stop. start runs
 * prepareRecorder and then createVirtualDisplay, whose target surface comes from the prepared
 * recorder. A main-thread handler ticks once a second while recording, and stop also runs from the
 * recorder's duration, size and error callbacks.
 */
package app.recorder;

import android.Manifest;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import app.config.AppConstants;
import util.PermissionUtils;
import util.StoragePaths;

public class ScreenRecorder {
    public static final int MSG_START = 1;
    public static final int MSG_TICK = 2;
    public static final int MSG_STOP = 3;
    /**
     * The volatile field lets the double-checked locking in getInstance publish a fully built
     * object to other threads.
     */
    public static volatile ScreenRecorder instance = null;

    public boolean landscape;
    public RecordListener listener;
    public MediaProjection projection;
    public MediaRecorder recorder;
    public String outputPath =  "";
    public int width = 1080;
    public int height = 1920;
    /**
     * The default is 2 × 1024 × 1024 = 2,097,152 bits per second, and configure keeps it when
     * passed 0.
     */
    public int bitRate = 2 * 1024 * 1024;
    public boolean recording = false;
    public final int stateReady = 1;
    public final int stateRecording = 2;
    public VirtualDisplay virtualDisplay;

    public String fileName = "";
    public int elapsed = 0;
    public int qualityLevel = 1;
    /**
     * Bound to the main looper, so ticks and the onProgress calls they make run on the main
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch(msg.what) {
                case MSG_START:
                    elapsed = 0;
                    handler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
                    break;
                case MSG_TICK:
                    // Each tick adds 1000 before reporting, so the listener sees 1000, 2000, 3000
                    // and so on. Once recording is false or no listener is set, no further tick is
                    // queued and the chain ends.
                    if (recording && listener != null) {
                        listener.onProgress(elapsed += 1000);
                        handler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
                        return;
                    }
                    break;
            }

        }
    };

    public interface RecordListener {
        void onProgress(long elapsed);
        void onError(Throwable error);
        void onStart();
    }

    public static ScreenRecorder getInstance() {
        if (ScreenRecorder.instance == null) {
            synchronized (ScreenRecorder.class) {
                if (ScreenRecorder.instance == null) {
                    ScreenRecorder.instance = new ScreenRecorder();
                }
            }
        }
        return ScreenRecorder.instance;
    }

    /**
     * A 0 for quality, width, height or bit rate keeps the current value, but landscape is always
     * overwritten. The values take effect at the next start, because prepareRecorder reads these
     * fields.
     */
    public void configure(boolean landscape,  int width,  int height, int qualityLevel,  int bitRate) {
        this.landscape = landscape;
        if (qualityLevel != 0) {
            this.qualityLevel = qualityLevel;
        }

        if (width != 0) {
            this.width = width;
        }

        if (height != 0) {
            this.height = height;
        }

        if (bitRate != 0) {
            this.bitRate = bitRate;
        }
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    public void setProjection(MediaProjection projection) {
        this.projection = projection;
    }

    //Private Functions

    private void onRecordInfo(MediaRecorder mr, int what, int extra) {
        // Reached through the 60 s and 100 MiB limits set in prepareRecorder.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            this.stop();
        }
    }

    private void onRecordError(MediaRecorder mr, int what, int extra) {
        // Any encoder error ends the recording; the recorder in its error state makes stop()
        // report the failure to the listener.
        this.stop();
    }

    //OP Fun

    public void start() {
        // Without a projection there is nothing to mirror, so start returns without notifying the
        // listener.
        if (projection == null) return;

        // A second start while a recording runs is ignored.
        if (!recording) {
            this.prepareRecorder();
            // When prepare fails, prepareRecorder sets recorder to null and has already reported
            // the error.
            if (recorder == null) return;
            // This must follow prepareRecorder because the virtual display renders into
            // recorder.getSurface(). On failure createVirtualDisplay has already called onError.
            this.createVirtualDisplay();
            if (virtualDisplay == null) {
                recorder.release();
                return;
            }
            try {
                recorder.start();
                // recording is set only after recorder.start succeeds, so a stop called before
                // that returns early.
                recording = true;
                if (listener != null) {
                    listener.onStart();
                }

                if (handler != null) {
                    // MSG_START resets elapsed to 0 and schedules the first tick one second later.
                    handler.sendEmptyMessage(MSG_START);
                }
            } catch (Exception e) {
                e.printStackTrace();
                recording = false;
                virtualDisplay.release();
                recorder.release();
                if (listener != null) {
                    listener.onError(e);
                }
            }
        }
    }

    public void stop() {
        if (!recording) {
            return;
        }

        // recording is cleared first so the tick chain stops and any repeated stop, including one
        // from the info or error callbacks, returns early.
        recording = false;
        try {
            // Stopping before reset and release finalizes the file before the recorder is freed.
            // If any step throws, both objects are released in the catch and the exception goes to
            // onError instead of the null success signal.
            recorder.stop();
            recorder.reset();
            recorder.release();
            virtualDisplay.release();
        } catch (Exception e) {
            e.printStackTrace();
            virtualDisplay.release();
            recorder.release();
            if (listener != null) {
                listener.onError(e);
            }
            return;
        }

        // A null error signals a finished recording
        if (listener != null) {
            listener.onError(null);
        }
        // Asks the media scanner to index the finished file so it appears in the media store.
        Utils.getApp().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + outputPath)));

    }

    //Util

    public void createVirtualDisplay() {
        try {
            // Mirrors the screen at width × height with density 1 into the recorder's input
            // surface. On failure virtualDisplay is null, which start checks.
            virtualDisplay = projection.createVirtualDisplay("VirtualScreen",
                    width, height, 1,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.getSurface(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
            virtualDisplay = null;
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    public int getQualityLevel() {
        return this.qualityLevel;
    }

    public String getOutputDirectory() {
        // Returns null without write permission or when the folder cannot be created. Otherwise it
        // returns <base path>/<PACKAGE_NAME>/video/, whose trailing slash lets prepareRecorder
        // append the file name.
        if (!PermissionUtils.hasPermission(Utils.getApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return null;
        } else {
            String path = StoragePaths.getBasePath() + "/" + AppConstants.PACKAGE_NAME + "/video/";
            File dir = new File(path);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return null;
                }
            }

            return path;
        }
    }

    public void prepareRecorder() {
        // Encoder needs even dimensions
        if (this.width % 2 == 1) {
            --this.width;
        }

        if (this.height % 2 == 1) {
            --this.height;
        }

        // In landscape the larger side becomes the width, so the default 1080 × 1920 records as
        // 1920 × 1080. The fields stay swapped for later starts.
        if (this.landscape) {
            if (this.width < this.height) {
                int oldWidth = this.width;
                this.width = this.height;
                this.height = oldWidth;
            }
        }


        recorder = new MediaRecorder();

        // Both listeners end the recording by calling stop.
        recorder.setOnInfoListener(this::onRecordInfo);
        recorder.setOnErrorListener(this::onRecordError);
        // MediaRecorder needs the video source set before the output format, and the format set
        // before the size, encoder and rate calls below.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // The name is the local time in yyyyMMdd-HHmmss, then _quality and the level, so level 1
        // ends in _quality1.mp4. Two starts in the same second get the same name.
        fileName = new SimpleDateFormat("yyyyMMdd-HHmmss").format(System.currentTimeMillis()) + "_quality" + qualityLevel + ".mp4";

        // Without a directory no output file is set, so prepare() fails and reports it.
        String directory = getOutputDirectory();
        outputPath = directory == null ? null : directory + fileName;
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(18);
        // The limits are 60,000 ms (60 s) and 100 × 1024 × 1024 = 104,857,600 bytes. Reaching
        // either fires onRecordInfo, which calls stop.
        recorder.setMaxDuration(60000);
        recorder.setMaxFileSize(100 * 1024 * 1024);


        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // The recorder is released and set to null so start can see that preparation failed.
            recorder.release();
            recorder = null;
            if (listener != null) {
                listener.onError(e);
            }
        }

    }
}
