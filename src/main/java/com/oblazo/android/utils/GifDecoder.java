/*
 * Decodes a gif into frames by passing every call to one Glide StandardGifDecoder, which is built
 * with a provider that allocates new bitmaps and arrays instead of pooling them. A caller reads
 * the whole stream first, then uses getFrameCount to know how many frames there are and calls
 * advance before each getNextFrame. The decoder keeps the current frame position between calls, so
 * one instance walks through one gif at a time.
 */
package com.oblazo.android.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;

/**
 * Decodes the frames of a gif, handing on to Glide's StandardGifDecoder
 */
public class GifDecoder {
    /**
     * Glide decoder that does the work
     */
    private final StandardGifDecoder decoder;

    public GifDecoder() {
        // The decoder's release calls do nothing here, so a frame's memory is freed only when
        // nothing refers to it any more.
        this.decoder = new StandardGifDecoder(new SimpleBitmapProvider());
    }

    /**
     * Reads the whole gif from the stream, and closes it
     *
     * @param is            stream with the gif
     * @param contentLength length of the gif in bytes, or 0 if unknown
     * @return decoding status, com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK when read
     */
    public int read(InputStream is, int contentLength) {
        return decoder.read(is, contentLength);
    }

    /**
     * @return number of frames read
     */
    public int getFrameCount() {
        return decoder.getFrameCount();
    }

    /**
     * Moves to the next frame. It must be called before the first getNextFrame.
     */
    public void advance() {
        decoder.advance();
    }

    /**
     * @return the current frame, in a new bitmap from the provider below, or null if it cannot be
     * decoded
     */
    public Bitmap getNextFrame() {
        return decoder.getNextFrame();
    }

    /**
     * Gives new bitmaps and arrays each time and keeps nothing for reuse
     */
    private static class SimpleBitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            // createBitmap with a width, height and config gives a new mutable bitmap, which the
            // decoder needs because it writes the frame's pixels into it.
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            // Nothing is pooled.
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
            // Nothing is pooled.
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
            // Nothing is pooled.
        }
    }
}
