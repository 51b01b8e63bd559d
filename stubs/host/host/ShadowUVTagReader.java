package host;

import android.content.Context;

import com.brisavel.uvpatchlib.ResultUV;
import com.brisavel.uvpatchlib.UVTagReader;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the native library UVTagReader (libUVTagReader.so, which can't be had): a Robolectric shadow of
 * UVTagReader's four native methods. The patch check reads the frame with OpenCV (openpnp): the heart template
 * placed over the frame, the reference and UV-sensitive areas its points mark, and the sensitive area's darkening
 * against the reference as the UVA dose. Ozone files come from the content server as ozone/file.zip ("lat lon DU"
 * lines per day), and the UV parameters from the sun's zenith angle and the lookup table (lines "SZA UVA UVB UVI"
 * at 300 DU ozone; UVB and UVI scale with (ozone / 300)^-1.2).
 */
@Implements(UVTagReader.class)
public class ShadowUVTagReader {

    /** A Mat whose native object belongs to the Java caller, so it is not deleted twice. */
    static class Borrowed extends Mat {
        Borrowed(long address) {
            super(address);
        }

        @Override
        protected void finalize() {
        }
    }

    @Implementation
    protected ResultUV UVTagReaderCheck(long imageAddress, long heart, long points, int desiredWidth, int widthOriginal, int heightOriginal, float rotation, float heightCenter) {
        Mat frame = new Mat();
        Imgproc.cvtColor(new Borrowed(imageAddress), frame, Imgproc.COLOR_YUV2RGB_NV21);
        // the back camera is mounted at 90 degrees to the portrait screen
        Core.rotate(frame, frame, Core.ROTATE_90_CLOCKWISE);
        Imgproc.resize(frame, frame, new Size(desiredWidth, frame.rows() * desiredWidth / frame.cols()));
        // the heart sits in a square half the screen wide, centred at heightCenter, turned by rotation
        int side = desiredWidth / 2;
        int top = Math.max(0, Math.min(frame.rows() - side, (int) (heightCenter * frame.rows()) - side / 2));
        Mat crop = frame.submat(new Rect((desiredWidth - side) / 2, top, side, side)).clone();
        for (int turn = Math.round(rotation / 90); turn % 4 != 0; turn--) {
            Core.rotate(crop, crop, Core.ROTATE_90_COUNTERCLOCKWISE);
        }
        Mat heartMat = new Borrowed(heart), pointsMat = new Borrowed(points);
        Mat small = new Mat(), inHeart = new Mat(), outside = new Mat(), reference = new Mat(), sensitive = new Mat();
        Imgproc.resize(crop, small, heartMat.size(), 0, 0, Imgproc.INTER_AREA);
        Core.inRange(heartMat, new Scalar(128, 128, 128, 0), new Scalar(255, 255, 255, 255), inHeart);
        Core.bitwise_not(inHeart, outside);
        Core.inRange(pointsMat, new Scalar(128, 0, 0, 0), new Scalar(255, 127, 127, 255), reference);
        Core.inRange(pointsMat, new Scalar(0, 0, 128, 0), new Scalar(127, 127, 255, 255), sensitive);
        Scalar ref = Core.mean(small, reference), sens = Core.mean(small, sensitive), skin = Core.mean(small, outside), all = Core.mean(small, inHeart);

        ResultUV result = new ResultUV();
        result.coloursArray = new float[12];
        Scalar[] areas = {ref, sens, skin, all};
        for (int i = 0; i < 12; i++) result.coloursArray[i] = (float) areas[i / 3].val[i % 3];
        // the patch's white reference area stands out from the skin around the heart
        boolean patch = Math.abs(luma(ref) - luma(skin)) > 25;
        result.lookupValue = patch ? (float) Math.max(0, Math.min(1, 1 - luma(sens) / luma(ref))) : -1;
        result.result = new float[]{result.lookupValue};
        Mat shown = new Mat();
        Imgproc.resize(crop, shown, new Size(256, 256));
        result.frameByteArray = new byte[256 * 256 * 3];
        shown.get(0, 0, result.frameByteArray);
        return result;
    }

    static double luma(Scalar rgb) {
        return 0.299 * rgb.val[0] + 0.587 * rgb.val[1] + 0.114 * rgb.val[2];
    }

    /** Downloads ozone/file.zip from the content server into the folder and unpacks it there. */
    @Implementation
    protected static boolean getOzoneFiles(String folderWithOzoneFiles) {
        String base = RuntimeEnvironment.getApplication().getSharedPreferences("servers", Context.MODE_PRIVATE)
                .getString("content_url", "https://static.example/uvpatch/");
        File folder = new File(folderWithOzoneFiles), zip = new File(folder, "file.zip");
        folder.mkdirs();
        try (InputStream in = new URL(base + "ozone/file.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            try (ZipInputStream entries = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
                for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                    Files.copy(entries, new File(folder, new File(entry.getName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The ozone column (DU) of the file's grid point nearest to the position. */
    @Implementation
    protected static float getOzoneValueCPlusPlus(String filename, float latitude, float longitude) {
        float value = Float.NaN;
        double best = Double.MAX_VALUE;
        for (String line : lines(filename)) {
            String[] columns = line.trim().split("\\s+");
            double dLon = Math.abs(Double.parseDouble(columns[1]) - longitude) % 360;
            double distance = Math.pow(Double.parseDouble(columns[0]) - latitude, 2) + Math.pow(Math.min(dLon, 360 - dLon), 2);
            if (distance < best) {
                best = distance;
                value = Float.parseFloat(columns[2]);
            }
        }
        return value;
    }

    /** JSON of the sun's zenith angle now at the position and the UVA, UVB and UV index the table gives for it and the ozone. */
    @Implementation
    protected static String getUVAParameters(int spf, float latitude, float longitude, float ozone, String lut) {
        double sza = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, WeatherServer.cosZenith(latitude, longitude, ShadowSystem.currentTimeMillis())))));
        double[] below = null, row = null;
        for (String line : lines(lut)) {
            if (line.startsWith("#")) continue;
            String[] columns = line.trim().split("\\s+");
            row = new double[]{Double.parseDouble(columns[0]), Double.parseDouble(columns[1]), Double.parseDouble(columns[2]), Double.parseDouble(columns[3])};
            if (row[0] >= sza) break;
            below = row;
        }
        double t = below == null || row[0] <= sza ? 1 : (sza - below[0]) / (row[0] - below[0]);
        double[] at = new double[4];
        for (int i = 1; i < 4; i++) at[i] = below == null ? row[i] : below[i] + t * (row[i] - below[i]);
        double ozoneFactor = Math.pow(ozone / 300.0, -1.2);
        return String.format(java.util.Locale.ROOT, "{\"SZA\":%f,\"UVA\":%f,\"UVB\":%f,\"UVB_\":%f,\"ozone\":%f,\"UVI\":%f}",
                sza, at[1], at[2] * ozoneFactor, at[2], ozone, at[3] * ozoneFactor);
    }

    static List<String> lines(String path) {
        try {
            return Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
