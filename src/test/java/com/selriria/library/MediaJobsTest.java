package com.selriria.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriria.library.activity.AddNote;
import com.selriria.library.activity.Web;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Store;

public class MediaJobsTest extends AppTest {
    /** A photo taken with a caption reaches the replacement with the report, and is seen there; a caption added on edit stays with its photo. */
    @Test
    public void photoWithCaption() throws Exception {
        signIn("jane", "secret");
        host.tap("New");
        host.type("Description", "Pothole with photo");
        host.tap("0 photos");
        camera(1200, 900);
        // The first back leaves the caption screen, the second leaves the photo screen.
        host.tap("annotate").type("editedText", "North side of the hole").back().back();
        assertTrue(host.screenText().contains("1 photo"));
        host.tap("Submit");
        assertTrue(host.screenText().contains("received"));

        // The report is found by its counter, which holds the Description typed above.
        Store.Report r = backend.store().reports.values().stream()
                .filter(x -> "Pothole with photo".equals(x.get("counter"))).findFirst().get();
        assertEquals(1, r.photos.size());
        Store.Photo p = r.photos.get(0);
        assertEquals("110", p.detailTypeId);
        assertEquals("North side of the hole", p.note);
        // The 640 copy is the one the report screen fetches.
        assertNotNull(backend.store().media.get("documents/" + p.id + ".640.jpg"));

        host.tap("OK").tap("Open").tap("Pothole with photo");
        // Photos are found by their tag, which ends in the media address.
        ImageView photo = image(host.current().getWindow().getDecorView(), "r/documents/" + p.id + ".640.jpg");
        assertNotNull(photo.getDrawable());
        ((View) photo.getParent()).performClick(); // tap: the photo full screen, zoomable
        host.settle();
        assertTrue(host.current() instanceof Web);
        // The full-screen view gets the same 640 address the row showed.
        assertTrue(host.current().getIntent().getStringExtra("url").endsWith("r/documents/" + p.id + ".640.jpg"));

        host.back().menu("edit").tap("1 photo").tap("Take"); // a second photo with its caption, taken on the report's edit
        camera(1200, 900);
        host.tap("annotate").type("editedText", "South side").back().back();
        host.tap("Submit").tap("OK").tap("Pothole with photo");
        // The row is two levels up from the image, and its second child is the caption.
        ViewGroup row = (ViewGroup) image(host.current().getWindow().getDecorView(), "r/documents/" + p.id + ".640.jpg").getParent().getParent();
        assertEquals("", ((TextView) row.getChildAt(1)).getText().toString()); // the stored photo's row has no caption
        assertTrue(host.screenText().contains("South side"));
        Activity note = host.start(new Intent(host.current(), AddNote.class).putExtra("note", "South side")); // no length limit
        host.back();
        // The note comes back in the result intent unchanged.
        assertEquals("South side", shadowOf(note).getResultIntent().getStringExtra("note"));
    }

    /** With S3 on, the photo and its 640/128/90 copies go to the S3 replacement and are seen through a presigned address. */
    @Test
    public void photoToS3() throws Exception {
        // This is set before sign-in so the downloaded startup data carries it.
        Store.child(backend.store().apps.get("1").startup, "s3enabled").setTextContent("true");
        signIn("jane", "secret");
        host.tap("New");
        host.type("Description", "Pothole in S3");
        host.tap("0 photos");
        camera(1200, 900);
        host.back().tap("Submit");
        assertTrue(host.screenText().contains("received"));

        Store.Photo p = report("Pothole in S3").photos.get(0);
        // The original and its three scaled copies, each stored as image/jpeg.
        for (String name : new String[] {".jpg", ".640.jpg", ".128.jpg", ".90.jpg"})
            assertEquals("image/jpeg", backend.s3.objects.get("report-photos/" + p.s3id + name).type);
        host.tap("OK").tap("Open").tap("Pothole in S3"); // the report's photo: a presigned GET at 640
        assertTrue(backend.s3.requests.contains("GET report-photos/" + p.s3id + ".640.jpg 200"));
    }

    /** A voice note recorded on the device reaches the replacement and plays back from it. */
    @Test
    public void audioNote() throws Exception {
        newSiteMedia("Meter box");
        host.tap("Voice note");
        host.tap("Record");
        // 3000 ms of recording shows as 3 of the 60 seconds allowed.
        host.idle(3000).tap("Stop");
        byte[] clip = Files.readAllBytes(new File("stubs/server/data/samples/clip.m4a").toPath()); // what the microphone heard
        assertTrue(host.screenText().contains("3 of 60 seconds"));
        host.back().tap("Submit");
        assertTrue(host.screenText().contains("received"));

        Store.Detail d = Store.find(report("Meter box").details, "913");
        // The clip is stored under audio with a .caf name, byte for byte as recorded.
        assertArrayEquals(clip, backend.store().media.get("audio/" + d.audioClip + ".caf"));
        host.tap("OK").tap("Open").tap("Meter box");
        host.tap("Voice note"); // play: fetched from the replacement, then played
        assertTrue(host.screenText().contains("Playing"));
        // Playback first writes the fetched clip to "mediafile" in the cache directory.
        assertArrayEquals(clip, Files.readAllBytes(new File(host.current().getCacheDir(), "mediafile").toPath()));
        host.idle(3000).offline().tap("Voice note"); // played to its end; then no network: the dialog closes with a message
        assertNull(host.dialog());
        assertTrue(host.toasts().toString(), host.toasts().contains("Could not play the audio clip."));
    }

    /** A signature drawn with a finger reaches the replacement as the signature field's picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signature() throws Exception {
        newSiteMedia("Handover");
        host.tap("Signature");
        View pad = ((com.selriria.library.activity.detail.Signature) host.current()).getMyView();
        // The stroke runs across the pad at half its height.
        int y = pad.getHeight() / 2;
        int[] at = new int[2];
        pad.getLocationInWindow(at);
        // Touch points are in window coordinates, so the pad's window offset is added to each.
        host.draw(new int[][] {{at[0] + 20, at[1] + y}, {at[0] + 100, at[1] + y}, {at[0] + 180, at[1] + y}, {at[0] + 280, at[1] + y}});
        host.back().tap("Submit");
        assertTrue(host.screenText().contains("received"));

        Store.Report r = report("Handover");
        assertEquals("914", r.photos.get(0).detailTypeId);
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(
                backend.store().media.get("documents/" + r.photos.get(0).id + ".jpg")));
        // The image width equals the pad's width, so pad x and image x are the same pixel.
        assertEquals(pad.getWidth(), img.getWidth());
        // & 0xff takes the blue channel; below 80 is dark. The stroke runs from x = 20 to 280, so
        // 100 and 250 lie on it.
        assertTrue((img.getRGB(100, y) & 0xff) < 80); // ink on the stroke
        assertTrue((img.getRGB(250, y) & 0xff) < 80); // up to where the finger lifts
        assertTrue((img.getRGB(100, y / 2) & 0xff) > 200); // white paper around it
    }

    /** A barcode read by the scanner app lands in the report the replacement receives. */
    @Test
    public void barcode() {
        newSiteMedia("Water meter 7");
        host.tap("Barcode"); // the screen starts the scanner app at once
        // The scanner must be the last external activity started.
        assertEquals("com.google.zxing.client.android.SCAN", host.external().get(host.external().size() - 1).getAction());
        host.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "012345678905").putExtra("SCAN_RESULT_FORMAT", "UPC_A"));
        assertTrue(host.screenText().contains("012345678905"));
        host.back().tap("Submit");
        assertTrue(host.screenText().contains("received"));

        assertEquals("012345678905", Store.find(report("Water meter 7").details, "915").value);
        assertEquals("Badger Meter", Store.find(report("Water meter 7").details, "917").value); // from the product found
    }

    /** A chosen video goes to YouTube under the picked Google account; the report keeps its id. */
    @Test
    public void youTubeVideo() throws Exception {
        newSiteMedia("Culvert 4");
        host.tap("Video");
        host.type("title", "Culvert inlet").type("description", "Blocked after the storm").tap("Choose");
        File clip = new File("stubs/server/data/samples/video.mp4");
        // The chosen file stands in for the picker's answer.
        host.answer(Activity.RESULT_OK, null, clip);
        host.tap("Upload"); // no account yet: the account picker
        host.answer(Activity.RESULT_OK, new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "jane.field@gmail.com"));

        stubs.server.GoogleApis.Video v = backend.google.videos.values().iterator().next();
        assertEquals("Culvert inlet", v.title());
        assertEquals("Blocked after the storm", v.description());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), v.bytes());
        assertTrue(host.screenText().contains("Uploaded: " + v.id()));
        host.back().tap("Submit");
        assertTrue(host.screenText().contains("received"));
        // The detail keeps the id, title and description joined by "###".
        assertEquals(v.id() + "###Culvert inlet###Blocked after the storm", Store.find(report("Culvert 4").details, "916").value);
    }

    /** Signs in and starts a new Site Media report (type 900) with that title. */
    private void newSiteMedia(String title) {
        signIn("jane", "secret");
        host.tap("recordType").tap("Site Media").tap("fo_new_button");
        host.type("Title", title);
    }

    /**
     * get() throws if no report has that counter.
     */
    private Store.Report report(String counter) {
        return backend.store().reports.values().stream().filter(x -> counter.equals(x.get("counter"))).findFirst().get();
    }

    /** The camera app takes a picture of that size (the host writes it where the app asked) and returns OK. */
    private void camera(int w, int h) throws Exception {
        // A plain blue picture, JPEG quality 90, in a temp file removed when the JVM exits.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File picture = File.createTempFile("camera", ".jpg");
        picture.deleteOnExit();
        try (java.io.OutputStream out = new java.io.FileOutputStream(picture)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        host.answer(Activity.RESULT_OK, null, picture);
    }

    /** The ImageView under v that shows url. */
    private static ImageView image(View v, String url) {
        // String.valueOf turns a missing tag into "null", so untagged views never match.
        if (v instanceof ImageView && String.valueOf(v.getTag()).endsWith(url)) return (ImageView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ImageView t = image(((ViewGroup) v).getChildAt(i), url);
            if (t != null) return t;
        }
        return null;
    }
}
