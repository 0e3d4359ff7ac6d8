// Stand-in for android-gif-drawable: shows the GIF's first frame through the platform decoder.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one still frame, while the library's drawable decodes and plays every frame.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(String filePath) throws IOException {
        super((Resources) null, decode(filePath));
    }

    private static Bitmap decode(String filePath) throws IOException {
        byte[] header = new byte[6];
        InputStream in = new FileInputStream(filePath);
        try {
            if (in.read(header) != 6 || !new String(header, "US-ASCII").startsWith("GIF8")) {
                throw new IOException("not a GIF: " + filePath);
            }
        } finally {
            in.close();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("cannot decode " + filePath);
        }
        return bitmap;
    }
}
