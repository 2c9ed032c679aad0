/*
 * Checks FAP30UsbReader under Robolectric in two ways. One test takes a reader through the whole
 * USB life cycle with a Fap30Device: the attach and permission broadcasts, init, the serial check,
 * an image capture, a transfer cut short, and close. The other two tests feed a synthetic raw
 * frame to the two bitmap converters and check the BMP header, palette and pixel bytes they write.
 * The handler keeps each message's arg1, so the order of device events can be asserted.
 */
package com.ellavo.fpdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Fap30Device;

@RunWith(RobolectricTestRunner.class)
public class FAP30UsbReaderTest {

    @Test
    public void opensInitsChecksAndCaptures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> events = new ArrayList<>();
        FAP30UsbReader reader = new FAP30UsbReader();
        // The reader's messages arrive through this handler on the main looper, with the event
        // code in arg1, so the list fills only when that looper runs.
        reader.SetContextHandler(activity, new Handler(Looper.getMainLooper(), msg -> {
            events.add(msg.arg1);
            return true;
        }));
        // ResumeRegister is called before the device attaches, since the events asserted below
        // come from the broadcasts that attach and answerPermission send.
        reader.ResumeRegister();

        Fap30Device device = new Fap30Device(activity, "FAP30", "SN42");
        device.attach();
        device.answerPermission(true);
        // Broadcasts are delivered on the main looper, so idling it lets the reader handle both
        // the attach and the granted permission before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(FAP30UsbReader.DEV_ATTACHED, FAP30UsbReader.DEV_OK), events);
        assertTrue(reader.isOpening());
        assertEquals(0, reader.InitDevice());
        assertEquals(0, reader.CheckDevice());
        // Fap30Device answers the serial request with a 32-byte block holding the ASCII serial
        // followed by zeros, so the first four bytes are the constructor's serial.
        assertEquals("SN42", new String(reader.retsn, 0, 4));

        // Fap30Device answers command type 1 with a 44-byte reply and then a 640 x 640 raw frame,
        // and 0 means the capture succeeded.
        assertEquals(0, reader.GetImage());
        reader.ImageToBitmap();
        // bmpsize[0] holds how many bytes of bmpdata the BMP fills, so only those are decoded.
        Bitmap bitmap = BitmapFactory.decodeByteArray(reader.bmpdata, 0, reader.bmpsize[0]);
        assertEquals(640, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());

        // With 44 + 512 = 556 bytes left, the device sends the 44-byte reply and one 512-byte bulk
        // packet. After that every IN transfer returns -1, and GetImage returns 1.
        device.pullOutAfter(44 + 512);   // the reply and one packet of the image, then gone
        assertEquals(1, reader.GetImage());

        reader.CloseDevice();
        assertFalse(reader.isOpening());
    }

    /**
     * A raw frame of RESRAW_SIZE bytes that are all zero except 7 at the first pixel and 200 at
     * the last, so pixel copying can be checked at both ends.
     */
    private static byte[] raw() {
        byte[] raw = new byte[FAP30UsbReader.RESRAW_SIZE];
        raw[0] = 7;
        raw[raw.length - 1] = (byte) 200;
        return raw;
    }

    /**
     * Palette entry level of an 8-bit BMP. The table starts at offset 54, after the 14-byte file
     * header and the 40-byte info header, with four bytes per entry. Level 200 sits at 54 + 800 =
     * 854.
     */
    private static int[] entry(byte[] bmp, int level) {
        int at = 54 + 4 * level;
        return new int[] {bmp[at] & 0xFF, bmp[at + 1] & 0xFF, bmp[at + 2] & 0xFF, bmp[at + 3] & 0xFF};
    }

    @Test
    public void rawImageBecomesTopDownGreyBmp() {
        FAP30UsbReader reader = new FAP30UsbReader();
        byte[] bmp = new byte[FAP30UsbReader.RESBMP_SIZE];
        assertEquals(0, reader.FPImageToBitmap(raw(), bmp));
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("BM", new String(bmp, 0, 2));
        // Pixel data starts at 1078 = 14 + 40 + 256 * 4, right after a full 256-entry palette.
        assertEquals(1078, header.getInt(10));
        assertEquals(40, header.getInt(14));
        assertEquals(640, header.getInt(18));
        // A negative height marks the rows as stored top-down, which is why the first raw byte
        // lands at offset 1078 and the last raw byte at the end of the file.
        assertEquals(-640, header.getInt(22));
        assertEquals(1, header.getShort(26));
        assertEquals(8, header.getShort(28));
        assertArrayEquals(new int[] {0, 0, 0, 0}, entry(bmp, 0));
        assertArrayEquals(new int[] {200, 200, 200, 0}, entry(bmp, 200));
        assertEquals(7, bmp[1078]);
        assertEquals((byte) 200, bmp[bmp.length - 1]);
        assertEquals(FAP30UsbReader.RESBMP_SIZE, reader.bmpsize[0]);
    }

    @Test
    public void exPaletteKeepsRedFullAndFadesTheFourthByte() {
        FAP30UsbReader reader = new FAP30UsbReader();
        byte[] bmp = new byte[FAP30UsbReader.RESBMP_SIZE];
        reader.FPImageToBitmapEx(raw(), bmp);
        // In the Ex palette the third byte of each entry stays 255 while the fourth falls from 255
        // at entry 0 to 0 at entry 255. The pixel bytes are still copied unchanged.
        assertArrayEquals(new int[] {0, 0, 255, 255}, entry(bmp, 0));
        assertArrayEquals(new int[] {255, 255, 255, 0}, entry(bmp, 255));
        assertEquals(7, bmp[1078]);
    }
}
