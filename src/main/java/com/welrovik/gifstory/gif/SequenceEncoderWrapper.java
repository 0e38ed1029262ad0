/*
 * Encodes a series of jcodec Pictures into an MP4 file: each call converts the picture to the
 * encoder's colour space, encodes it as H.264 and adds it to one video track, and finish() writes
 * the header and closes the file. Calls must go encodeNativeFrame for each frame, then finish or
 * close once.
 */
package com.welrovik.gifstory.gif;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Writes an H.264 MP4 of the frames it is given, one frame per tick of the timescale (a timescale
 * of 15 gives 15 frames a second).
 */
public class SequenceEncoderWrapper {
    private final SeekableByteChannel channel;
    private final MP4Muxer muxer;
    private final FramesMP4MuxerTrack track;
    private final H264Encoder encoder = new H264Encoder();
    private final int timescale;
    private final ArrayList<ByteBuffer> spsList = new ArrayList<>();
    private final ArrayList<ByteBuffer> ppsList = new ArrayList<>();
    private Transform transform;
    private Picture toEncode;
    private ByteBuffer out;
    private int frameNo;

    public SequenceEncoderWrapper(File file, int timescale) throws IOException {
        this.timescale = timescale;
        channel = NIOUtils.writableFileChannel(file);
        muxer = new MP4Muxer(channel, Brand.MP4);
        track = muxer.addTrack(TrackType.VIDEO, timescale);
    }

    public void encodeNativeFrame(Picture picture) throws IOException {
        // Set up from the first frame's size and colour space, so every later frame must match
        // both.
        if (toEncode == null) {
            toEncode = Picture.create(picture.getWidth(), picture.getHeight(), encoder.getSupportedColorSpaces()[0]);
            transform = ColorUtil.getTransform(picture.getColor(), encoder.getSupportedColorSpaces()[0]);
            // An output buffer of six bytes per pixel, reused for each frame after clear().
            out = ByteBuffer.allocate(picture.getWidth() * picture.getHeight() * 6);
        }
        transform.transform(picture, toEncode);
        out.clear();
        ByteBuffer frame = encoder.encodeFrame(toEncode, out);
        spsList.clear();
        ppsList.clear();
        // Moves the SPS and PPS units out of the frame into the lists; the lists hold only the
        // latest frame's sets, which finish() writes into the track's sample entry.
        H264Utils.wipePS(frame, spsList, ppsList);
        H264Utils.encodeMOVPacket(frame);
        // Each frame lasts one tick at pts frameNo and is marked a key frame: at a timescale of
        // 15, frame 30 starts at 2 seconds.
        track.addFrame(new MP4Packet(frame, frameNo, timescale, 1, frameNo, true, null, frameNo, 0));
        frameNo++;
    }

    public void finish() throws IOException {
        // The 4 is the NAL length size recorded in the sample entry.
        track.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList, 4));
        muxer.writeHeader();
        NIOUtils.closeQuietly(channel);
    }

    /**
     * Closes the file without finishing it, for a video given up part way.
     */
    public void close() {
        NIOUtils.closeQuietly(channel);
    }
}
