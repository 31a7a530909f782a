package com.selriria.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selriria.library.domain.Upload;
import com.selriria.library.domain.UploadPunch;
import com.selriria.library.utility.Uploader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.GoogleProductParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Rules the media jobs rest on: the scaled photo copies, the multipart body, the product feed. */
public class MediaRulesTest extends AppTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Every copy Upload makes is exactly its width wide with the photo's shape (to a pixel); they include the 90 and 640 the screens fetch. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scaledCopies() throws Exception {
        java.lang.reflect.Field f = Upload.class.getDeclaredField("SIZES");
        f.setAccessible(true);
        int[][] sizes = (int[][]) f.get(new UploadPunch());
        assertTrue(Arrays.stream(sizes).anyMatch(s -> s[0] == 90) && Arrays.stream(sizes).anyMatch(s -> s[0] == 640));
        for (int[] wh : new int[][] {{1200, 900}, {900, 1200}}) {
            File photo = new File(ctx.getFilesDir(), "photo.jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            for (int[] size : sizes) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(Utilities.createScaledImage(ctx, photo, size[0], size[1]).getPath(), o);
                assertEquals(size[0], o.outWidth);
                assertEquals((double) wh[1] * size[0] / wh[0], o.outHeight, 1); // from the sampled bitmap: within a pixel
            }
        }
    }

    /** A photo or audio upload posts the two fixed fields, then the stored file byte for byte, then the closing boundary; the whole reply comes back. */
    @Test
    public void multipartBody() throws Exception {
        byte[] clip = "ftypM4A\r\n--not a boundary\r\n\u0000\u00ff".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(ctx.getFileStreamPath("clip.caf").toPath(), clip);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        String[] type = new String[1];
        byte[] reply = ("<success>" + "x".repeat(1014) + "\u00e9</success>").getBytes(StandardCharsets.UTF_8); // é across the 1024th byte
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            type[0] = x.getRequestHeaders().getFirst("Content-Type");
            got.write(x.getRequestBody().readAllBytes());
            x.sendResponseHeaders(200, reply.length);
            x.getResponseBody().write(reply);
            x.close();
        });
        server.start();
        try {
            assertEquals(new String(reply, StandardCharsets.UTF_8), Uploader.multiPartUpload(ctx, "clip.caf",
                    "http://localhost:" + server.getAddress().getPort() + "/AppOrder/phone/audio?reportId=1&detailId=913"));
        } finally {
            server.stop(0);
        }
        String b = "--" + type[0].substring(type[0].indexOf("boundary=") + 9);
        ByteArrayOutputStream want = new ByteArrayOutputStream();
        want.write((b + "\r\nContent-Disposition: form-data; name=\"from\"\r\n\r\nauto\r\n" + b
                + "\r\nContent-Disposition: form-data; name=\"to\"\r\n\r\nja\r\n" + b
                + "\r\nContent-Disposition: form-data; name=\"some_data\";filename=\"clip.caf\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        want.write(clip);
        want.write(("\r\n" + b + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(type[0].startsWith("multipart/form-data;boundary="));
        assertArrayEquals(want.toByteArray(), got.toByteArray());
    }

    /** A scanned GTIN is looked up in the product feed: title, description, brand and price come from the entry; none for an unknown code. */
    @Test
    public void productByGtin() {
        assertEquals("M25 Water Meter,5/8 in. positive displacement cold water meter,Badger Meter,89.00,null",
                new GoogleProductParser().getProduct("012345678905").toString());
        assertEquals("null,null,null,null,null", new GoogleProductParser().getProduct("000000000000").toString());
    }
}
