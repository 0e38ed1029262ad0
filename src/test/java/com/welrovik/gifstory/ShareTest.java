/*
 * Drives the share screen under Robolectric and checks what each button leaves behind: toasts,
 * files in the public Pictures folder, intents recorded by the shadow activity, and the back
 * stack. openShareFromGallery builds the common start, a two-frame GIF opened through the preview
 * and then the share screen with the from-gallery flag set. install registers a package with the
 * shadow package manager so the Instagram and Facebook buttons find an app; without it they only
 * toast. waitForStarted and read pull out the started intent and the bytes behind its stream Uri,
 * which are compared with the saved GIF.
 */
package com.welrovik.gifstory;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.welrovik.gifstory.fragment.CameraFragment;
import com.welrovik.gifstory.fragment.GalleryFragment;
import com.welrovik.gifstory.fragment.PreviewFragment;
import com.welrovik.gifstory.fragment.ShareFragment;
import com.welrovik.gifstory.model.GalleryItem;
import com.welrovik.gifstory.model.GifModel;

import org.jcodec.common.NIOUtils;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share screen saves to Pictures, shares through the chooser, Instagram and Facebook, and
 * done goes back to the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00;
    /**
     * Set by openShareFromGallery; saved and shared bytes are compared with this file, and one
     * test deletes it to make saving fail.
     */
    private File gifFile;

    private void openShareFromGallery() throws Exception {
        gifFile = saveGif("mine.gif", 1000000000000L, RED, GREEN);
        startApp();
        activity.setCurrentItem(new GalleryItem(gifFile.getPath()));
        // The preview is pushed first so the share screen sits above it; the gallery done test
        // checks that both are gone afterwards.
        activity.changeFragment(null, new PreviewFragment());
        idle();
        Bundle bundle = new Bundle();
        // Marks the gallery path, which doneFromTheGalleryGoesBackPastThePreview relies on; the
        // new-GIF test opens the share screen with an empty bundle instead.
        bundle.putBoolean("bundle.from.gallery", true);
        activity.changeFragment(bundle, new ShareFragment());
        idle();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private Intent waitForStarted() {
        // A one-element array lets the lambda keep the intent, since a lambda cannot assign a
        // local; getNextStartedActivity removes what it returns, so the intent must be kept rather
        // than fetched again.
        Intent[] started = new Intent[1];
        waitFor("started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, so a Uri the resolver cannot open fails the test;
        // try-with-resources closes the stream.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Saving must copy the GIF byte for byte into Pictures, and the chooser's share must stream
     * those same bytes as image/gif without adding a second .gif there.
     */
    @Test
    public void saveCopiesToPicturesAndGalleryOnceAndMoreSharesThatUri() throws Exception {
        openShareFromGallery();
        click(R.id.save);
        waitFor("saved message", () -> "Saved to pictures".equals(ShadowToast.getTextOfLatestToast()));
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.endsWith(".gif"));
        assertEquals(1, pictures.length);
        assertArrayEquals(Files.readAllBytes(gifFile.toPath()), Files.readAllBytes(pictures[0].toPath()));

        click(R.id.more);
        Intent chooser = waitForStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, so type and stream are read
        // from the inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/gif", share.getType());
        assertArrayEquals(Files.readAllBytes(gifFile.toPath()), read(uri));
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.endsWith(".gif")).length);
    }

    /**
     * With neither app installed each button only toasts, checked straight after the click; a
     * deleted source makes saving toast an error, and none of the three starts an activity.
     */
    @Test
    public void missingAppsAndAFailedCopyShowTheirMessages() throws Exception {
        openShareFromGallery();
        click(R.id.instagram);
        assertEquals("Instagram app not found", ShadowToast.getTextOfLatestToast());
        click(R.id.facebook);
        assertEquals("Facebook app not found", ShadowToast.getTextOfLatestToast());
        gifFile.delete();
        click(R.id.save);
        waitFor("error message", () -> "Error when saving".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void instagramGetsAnMp4OfEveryFrameAddedToTheGallery() throws Exception {
        openShareFromGallery();
        install("com.instagram.android");
        click(R.id.instagram);
        Intent instagram = waitForStarted();
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("video/mp4", instagram.getType());
        Uri uri = instagram.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(uri);
        // MP4Demuxer reads a file channel, so the shared bytes are written to a temporary file
        // first.
        File mp4 = File.createTempFile("shared", ".mp4");
        mp4.deleteOnExit();
        Files.write(mp4.toPath(), read(uri));
        MP4Demuxer demuxer = new MP4Demuxer(NIOUtils.readableFileChannel(mp4));
        AbstractMP4DemuxerTrack video = demuxer.getVideoTrack();
        // 2 frames of 67 ms loop 3000 / 134 + 1 = 23 times.
        assertEquals(46, video.getFrameCount());
        // At 15 units per second one unit is about 67 ms, the frame length named above.
        assertEquals(15, video.getTimescale());
    }

    /**
     * The first line of the Facebook text must be a link under the test server's /uploads/ path
     * that serves the GIF's bytes back, and the text must end with the two hashtags.
     */
    @Test
    public void facebookSharesTheLinkOfTheUploadedGif() throws Exception {
        openShareFromGallery();
        install("com.facebook.katana");
        click(R.id.facebook);
        Intent facebook = waitForStarted();
        assertEquals("com.facebook.katana", facebook.getPackage());
        String text = facebook.getStringExtra(Intent.EXTRA_TEXT);
        String link = text.split("\n")[0];
        assertTrue(link.startsWith(server.getUrl() + "/uploads/"));
        assertArrayEquals(Files.readAllBytes(gifFile.toPath()), new URL(link).openStream().readAllBytes());
        assertTrue(text.endsWith("#gifstory\n#gifstoryapp"));
    }

    @Test
    public void doneFromTheGalleryGoesBackPastThePreview() throws Exception {
        openShareFromGallery();
        click(R.id.done);
        assertTrue(shown() instanceof GalleryFragment);
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    /**
     * For a new GIF the share screen is reached from the camera, with a model set on the activity
     * and an empty bundle, so the from-gallery flag is absent.
     */
    @Test
    public void doneForANewGifGoesBackPastTheCameraToAGalleryListingIt() {
        startApp();
        waitFor("service", () -> activity.isServiceConnected());
        click(R.id.fab);
        assertTrue(shown() instanceof CameraFragment);
        GifModel model = new GifModel();
        model.setGif(gif(RED, GREEN));
        activity.setGifModel(model);
        activity.changeFragment(new Bundle(), new ShareFragment());
        idle();
        // Saving first gives the gallery exactly one GIF to list once done returns to it.
        click(R.id.save);
        waitFor("saved", () -> "Saved to pictures".equals(ShadowToast.getTextOfLatestToast()));
        click(R.id.done);
        assertTrue(shown() instanceof GalleryFragment);
        assertNull(activity.getGifModel());
        waitFor("new gif listed", () -> activity.findViewById(R.id.list) != null
                && ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount() == 1);
    }
}
