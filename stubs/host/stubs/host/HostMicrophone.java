// Host part: the device's microphone. What the app's MediaRecorder records is the sample clip beside
// the backend's seed (classpath /samples/clip.m4a), written to the recorder's output file when it
// stops. Named by shadows= in robolectric.properties.
package stubs.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@Implements(MediaRecorder.class)
public class HostMicrophone extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (InputStream in = HostMicrophone.class.getResourceAsStream("/samples/clip.m4a")) {
            // The clip is written as is, whatever output format or encoder the app set.
            Files.copy(in, Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
