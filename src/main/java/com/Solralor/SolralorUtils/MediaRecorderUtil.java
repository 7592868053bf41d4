package com.Solralor.SolralorUtils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Voice messages: records the microphone to an AAC (MPEG-4) file and plays such files back.
 * Every method may be called in any order; calls with nothing recording or playing do nothing.
 */
public class MediaRecorderUtil {
    private static final String TAG = "MediaRecorderUtil";
    /** getMaxAmplitude() reports 0..32767. */
    private static final float MAX_AMPLITUDE = 32767f;

    private MediaRecorder mRecorder;
    private File mRecordFile;
    private MediaPlayer mPlayer;

    /**
     * Starts recording to rootPath/fileName, creating the folder. maxRecordLength is in SECONDS
     * (a voice message length, e.g. 60); the recording stops by itself when it is reached. A value
     * of 0 or less means no limit. A recording already running is stopped first.
     */
    public synchronized void StartRecording(String rootPath, String fileName, int maxRecordLength) {
        StopRecording();
        File dir = new File(rootPath);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.i(TAG, "cannot create folder " + rootPath);
        }
        File file = new File(dir, fileName);

        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            if (maxRecordLength > 0) {
                recorder.setMaxDuration((int) Math.min(maxRecordLength * 1000L, Integer.MAX_VALUE));
            }
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        Log.i(TAG, "max record length reached");
                        stopIfCurrent(mr);
                    }
                }
            });
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.i(TAG, "StartRecording failed: " + e.toString());
            recorder.release();
            file.delete();
            return;
        }
        mRecorder = recorder;
        mRecordFile = file;
    }

    /** Stops the recording and keeps the file. */
    public synchronized void StopRecording() {
        stopRecorder();
        mRecordFile = null;
    }

    /**
     * Stops the recording and deletes its file; also deletes a recording that stopped by itself at
     * the limit and was not yet stopped by StopRecording.
     */
    public synchronized void CancelRecording() {
        stopRecorder();
        if (mRecordFile != null && mRecordFile.exists()) {
            mRecordFile.delete();
        }
        mRecordFile = null;
    }

    /** Plays rootPath/fileName, stopping any playback already running. */
    public synchronized void PlayRecord(String rootPath, String fileName) {
        StopPlayRecord();
        File file = new File(rootPath, fileName);
        if (!file.exists()) {
            Log.i(TAG, "PlayRecord: no file " + file.getAbsolutePath());
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    releasePlayerIfCurrent(mp);
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.i(TAG, "PlayRecord failed: " + e.toString());
            player.release();
            return;
        }
        mPlayer = player;
    }

    public synchronized void StopPlayRecord() {
        if (mPlayer == null) {
            return;
        }
        try {
            mPlayer.stop();
        } catch (IllegalStateException e) {
            Log.i(TAG, "StopPlayRecord: " + e.toString());
        }
        mPlayer.release();
        mPlayer = null;
    }

    /** The input level since the last call, 0..1, while recording; otherwise 0. */
    public synchronized float GetCurAmplitude() {
        if (mRecorder == null) {
            return 0f;
        }
        try {
            return Math.min(1f, mRecorder.getMaxAmplitude() / MAX_AMPLITUDE);
        } catch (IllegalStateException e) {
            return 0f;
        }
    }

    /** Called at the length limit: stops, but keeps the file pending so CancelRecording can drop it. */
    private synchronized void stopIfCurrent(MediaRecorder mr) {
        if (mr == mRecorder) {
            stopRecorder();
        }
    }

    private void stopRecorder() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // stop() right after start() leaves no valid data; the file is useless.
            Log.i(TAG, "stop recording: " + e.toString());
            if (mRecordFile != null) {
                mRecordFile.delete();
            }
        }
        mRecorder.release();
        mRecorder = null;
    }

    private synchronized void releasePlayerIfCurrent(MediaPlayer mp) {
        if (mp == mPlayer) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
