/* Stand-in for the phone's microphone and speaker (no sound device here): Robolectric shadows of
   MediaRecorder and MediaPlayer, registered for every run in robolectric.properties. The microphone
   writes silence (16 kbit/s) to the recorder's output file for the time recorded and stops at the
   recorder's max duration, telling its info listener; the speaker plays a file that exists for the
   time its size gives at that rate and prints "sound: <path>"; a missing file fails as on a phone. */
package com.unity3d.host;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PhoneAudio {
    /** 16 kbit/s, a voice recording's rate. */
    private static final int BYTES_PER_MS = 2;

    private PhoneAudio() {
    }

    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @RealObject
        private MediaRecorder recorder;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private long startedAt = -1;
        private final Runnable limitReached = () -> {
            keep();
            if (getInfoListener() != null) {
                getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            }
        };

        @Implementation
        @Override
        protected void start() {
            super.start();
            write(0);
            startedAt = SystemClock.uptimeMillis();
            if (getMaxDuration() > 0) {
                handler.postDelayed(limitReached, getMaxDuration());
            }
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            keep();
        }

        @Implementation
        @Override
        protected void release() {
            handler.removeCallbacks(limitReached);
            super.release();
        }

        /** Stops taking sound: the output file holds silence for the time recorded. */
        private void keep() {
            if (startedAt >= 0) {
                handler.removeCallbacks(limitReached);
                write(SystemClock.uptimeMillis() - startedAt);
                startedAt = -1;
            }
        }

        private void write(long ms) {
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[(int) (ms * BYTES_PER_MS)]);
            } catch (IOException e) {
                throw new IllegalStateException("cannot write " + getOutputPath(), e);
            }
        }
    }

    @Implements(MediaPlayer.class)
    public static class Speaker extends ShadowMediaPlayer {
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            File file = new File(path);
            if (!file.isFile()) {
                throw new FileNotFoundException(path + ": open failed: ENOENT (No such file or directory)");
            }
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo((int) (file.length() / BYTES_PER_MS), 0));
            super.setDataSource(path);
            this.path = path;
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            System.out.println("sound: " + path);
        }
    }
}
