package com.welrovik.gifstory.gif;

/**
 * The GIF encoder the app writes with: Glide's encoder, under the name the app uses.
 */
public class AnimatedGifEncoder extends com.bumptech.glide.gifencoder.AnimatedGifEncoder {
}
