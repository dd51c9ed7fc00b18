/*
 * Runs TrackInfo.read in doInBackground against one asset's byte range and hands the result to the
 * listener in onPostExecute.
 */
package com.prilato.KatyPerry.bestsong;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset file in the background and hands them
 * to a TrackInfoListener. execute(AssetFileDescriptor) takes ownership of the descriptor and closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        final AssetFileDescriptor file = files[0];
        try {
            // The start offset and length limit reading to this asset's bytes inside the package
            // file, which the descriptor may share with other assets.
            return TrackInfo.read(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } finally {
            // Runs whether read returns or throws, so the descriptor is always closed; a failure
            // to close is ignored.
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
