package com.example.llhhenry.myapplication;

import android.os.Environment;

/** Paths of the recording's raw and wav files on external storage. */
public class AudioFileFunc {
    public static String getRawFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/RawAudio.raw";
    }

    public static String getWavFilePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/FinalAudio.wav";
    }
}
