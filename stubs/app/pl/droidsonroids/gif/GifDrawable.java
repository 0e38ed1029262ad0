/*
 * Replacement for android-gif-drawable (pl.droidsonroids.gif), whose decoder is a native library
 * that cannot load under Robolectric. Each source is read into bytes and decoded with javax.imageio's
 * GIF reader into whole frames; the drawable animates with the frames' delays while started and
 * visible.
 */
package pl.droidsonroids.gif;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import pl.droidsonroids.gif.transforms.Transform;

/**
 * Every frame is kept as a full ARGB array and playback waits for start(), whereas the library's
 * drawable decodes one frame at a time natively and starts animating on creation.
 */
public class GifDrawable extends Drawable implements Animatable {
    private final List<int[]> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int width;
    private int height;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Rect srcRect = new Rect();
    private Bitmap buffer;
    private Transform transform;
    private int currentFrame;
    /**
     * Stays 0, meaning forever, until setLoopCount; the loop count stored in the GIF is not read,
     * unlike the library.
     */
    private int loopCount;
    private int loopsDone;
    private boolean running;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (!running || frames.isEmpty()) {
                return;
            }
            if (currentFrame == frames.size() - 1) {
                loopsDone++;
                if (loopCount != 0 && loopsDone >= loopCount) {
                    running = false;
                    return;
                }
            }
            showFrame((currentFrame + 1) % frames.size());
            scheduleNext();
        }
    };

    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        this(res.openRawResource(id));
    }

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        this(assets.open(assetName));
    }

    public GifDrawable(String filePath) throws IOException {
        this(new File(filePath));
    }

    public GifDrawable(File file) throws IOException {
        this(new FileInputStream(file));
    }

    /**
     * Takes any stream, reading it to the end and closing it, where the library requires a stream
     * that supports mark and throws IllegalArgumentException otherwise.
     */
    public GifDrawable(InputStream stream) throws IOException {
        this(readAll(stream));
    }

    public GifDrawable(AssetFileDescriptor afd) throws IOException {
        this(afd.createInputStream());
    }

    public GifDrawable(FileDescriptor fd) throws IOException {
        this(new FileInputStream(fd));
    }

    /**
     * Copies the remaining bytes of any buffer, leaving its position unchanged, while the library
     * accepts only direct buffers.
     */
    public GifDrawable(ByteBuffer buffer) throws IOException {
        this(toArray(buffer));
    }

    public GifDrawable(ContentResolver resolver, Uri uri) throws IOException {
        this(resolver.openInputStream(uri));
    }

    public GifDrawable(byte[] bytes) throws IOException {
        decode(bytes);
        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        srcRect.set(0, 0, width, height);
        showFrame(0);
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }

    private static byte[] toArray(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }

    /**
     * Composes every frame onto the logical screen at its offset, following each frame's disposal.
     */
    private void decode(byte[] bytes) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        ImageReader reader = readers.next();
        ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes));
        try {
            reader.setInput(input, false);
            int count = reader.getNumImages(true);
            if (count < 1) {
                throw new IOException("No frames in GIF");
            }
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            width = screen == null ? reader.getWidth(0) : attribute(screen, "logicalScreenWidth");
            height = screen == null ? reader.getHeight(0) : attribute(screen, "logicalScreenHeight");
            int[] canvas = new int[width * height];
            for (int i = 0; i < count; i++) {
                java.awt.image.BufferedImage image = reader.read(i);
                IIOMetadata metadata = reader.getImageMetadata(i);
                Node tree = metadata.getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int left = attribute(descriptor, "imageLeftPosition");
                int top = attribute(descriptor, "imageTopPosition");
                int[] previous = canvas.clone();
                for (int y = 0; y < image.getHeight() && top + y < height; y++) {
                    for (int x = 0; x < image.getWidth() && left + x < width; x++) {
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) {
                            canvas[(top + y) * width + left + x] = argb;
                        }
                    }
                }
                frames.add(canvas.clone());
                int delay = control == null ? 10 : attribute(control, "delayTime");
                delays.add(Math.max(delay, 2) * 10);
                String disposal = control == null ? "none" : control.getAttributes().getNamedItem("disposalMethod").getNodeValue();
                if ("restoreToBackgroundColor".equals(disposal)) {
                    for (int y = top; y < Math.min(height, top + image.getHeight()); y++) {
                        Arrays.fill(canvas, y * width + left, y * width + Math.min(width, left + image.getWidth()), 0);
                    }
                } else if ("restoreToPrevious".equals(disposal)) {
                    canvas = previous;
                }
            }
        } finally {
            reader.dispose();
            input.close();
        }
    }

    private static Node child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (name.equals(node.getNodeName())) {
                return node;
            }
        }
        return null;
    }

    private static int attribute(Node node, String name) {
        return Integer.parseInt(node.getAttributes().getNamedItem(name).getNodeValue());
    }

    private void showFrame(int index) {
        currentFrame = index;
        if (buffer != null && !buffer.isRecycled()) {
            buffer.setPixels(frames.get(index), 0, width, 0, 0, width, height);
        }
        invalidateSelf();
    }

    private void scheduleNext() {
        handler.postAtTime(nextFrame, SystemClock.uptimeMillis() + delays.get(currentFrame));
    }

    @Override
    public void draw(Canvas canvas) {
        if (buffer == null || buffer.isRecycled()) {
            return;
        }
        if (transform != null) {
            transform.onDraw(canvas, paint, buffer);
        } else {
            canvas.drawBitmap(buffer, srcRect, getBounds(), paint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (transform != null) {
            transform.onBoundsChange(bounds);
        }
    }

    public void setTransform(Transform transform) {
        this.transform = transform;
        if (transform != null) {
            transform.onBoundsChange(getBounds());
        }
    }

    @Override
    public void start() {
        if (!running && !frames.isEmpty()) {
            running = true;
            if (isVisible()) {
                scheduleNext();
            }
        }
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        handler.removeCallbacks(nextFrame);
        if (visible && running) {
            scheduleNext();
        }
        return changed;
    }

    /**
     * Back to the first frame, with the loops counted anew.
     */
    public void reset() {
        loopsDone = 0;
        handler.removeCallbacks(nextFrame);
        if (!frames.isEmpty()) {
            showFrame(0);
        }
        if (running && isVisible()) {
            scheduleNext();
        }
    }

    public void recycle() {
        stop();
        frames.clear();
        delays.clear();
        if (buffer != null) {
            buffer.recycle();
        }
    }

    /**
     * 0 plays forever.
     */
    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public int getNumberOfFrames() {
        return frames.size();
    }

    /**
     * A new bitmap holding the given frame.
     */
    public Bitmap seekToFrameAndGet(int index) {
        // Only copies the frame: the shown frame and the animation position stay as they were,
        // whereas the library's method seeks the drawable itself.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(frames.get(index), 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, even for opaque frames at full alpha, where the library reports
        // opaque in that case.
        return PixelFormat.TRANSLUCENT;
    }
}
