/*
 * Robolectric tests of AsyncBluetoothReader linked over Bluetooth to BluetoothFingerprintDevice,
 * plus two checks on BluetoothReader itself through reader.bluetoothReader. setUp registers one
 * dynamic proxy as every listener, so each callback becomes a row in calls holding the method name
 * and up to two arguments. Tests send commands and use next() to pump the main looper until the
 * expected row appears, taking rows out as they match. link() brings a test to state 3 with the
 * log emptied, so assertions see only what follows.
 */
package com.ellavo.fpdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BluetoothFingerprintDevice;

@RunWith(RobolectricTestRunner.class)
public class AsyncBluetoothReaderTest {
    /**
     * Rows are [name, first argument, second argument or null], or just [name] for a callback
     * without arguments.
     */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private AsyncBluetoothReader reader;
    private BluetoothFingerprintDevice device;

    @Before
    public void setUp() {
        reader = new AsyncBluetoothReader();
        // One listener for every callback, recording the method's name and arguments.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), AsyncBluetoothReader.class.getClasses(),
                (proxy, method, args) -> calls.add(args == null ? new Object[] {method.getName()}
                        : new Object[] {method.getName(), args[0], args.length > 1 ? args[1] : null}));
        // Every listener except the standard image one is set to the same proxy.
        reader.setOnBluetoothStateListener((AsyncBluetoothReader.OnBluetoothStateListener) listener);
        reader.setOnDeviceInfoListener((AsyncBluetoothReader.OnDeviceInfoListener) listener);
        reader.setOnGetResImageListener((AsyncBluetoothReader.OnGetResImageListener) listener);
        reader.setOnUpTemplateListener((AsyncBluetoothReader.OnUpTemplateListener) listener);
        reader.setOnEnrolTemplateListener((AsyncBluetoothReader.OnEnrolTemplateListener) listener);
        reader.setOnCaptureTemplateListener((AsyncBluetoothReader.OnCaptureTemplateListener) listener);
        reader.setOnWriteCardDataListener((AsyncBluetoothReader.OnWriteCardDataListener) listener);
        reader.setOnReadCardDataListener((AsyncBluetoothReader.OnReadCardDataListener) listener);
        // Arguments are the device's address, its name and its serial number.
        device = new BluetoothFingerprintDevice("00:11:22:33:44:55", "FP-BT01", "BT0001");
    }

    /** Waits for the next call of the named callback and returns its name and arguments. */
    private Object[] next(String method) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : calls) {
                if (call[0].equals(method)) {
                    calls.remove(call);
                    return call;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method);
    }

    /**
     * Looks only at rows already recorded, without waiting or removing any, so callers pump the
     * looper first.
     */
    private boolean called(String method) {
        return calls.stream().anyMatch(call -> call[0].equals(method));
    }

    private void link() throws InterruptedException {
        reader.start();
        device.linkToListeningReader();
        // Each pass takes the next state change, so state 1 from listening is passed over on the
        // way to 3.
        while (!next("onBluetoothStateChange")[1].equals(3)) {
            // listening, then linked
        }
        // Clears the device-name row and anything else the link produced.
        calls.clear();
    }

    @Test
    public void linksByListeningOrConnectingAndTellsLossFromStop() throws Exception {
        reader.start();
        assertEquals(1, next("onBluetoothStateChange")[1]);
        device.linkToListeningReader();
        assertEquals("FP-BT01", next("onBluetoothStateDevice")[1]);
        assertEquals(3, next("onBluetoothStateChange")[1]);
        device.drop();
        // A loss caused by the device carries 3, the state when it happened, before the change to
        // 0.
        assertEquals(3, next("onBluetoothStateLost")[1]);
        assertEquals(0, next("onBluetoothStateChange")[1]);

        // The device is made ready to answer before connect() dials it.
        device.answerReader();
        reader.connect(device.device);
        assertEquals(2, next("onBluetoothStateChange")[1]);
        assertEquals("FP-BT01", next("onBluetoothStateDevice")[1]);
        assertEquals(3, next("onBluetoothStateChange")[1]);
        reader.stop();
        assertEquals(0, next("onBluetoothStateChange")[1]);
        // The 200 ms sleep and the looper pump give a loss report time to surface; after stop()
        // none may.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(called("onBluetoothStateLost"));
    }

    @Test
    public void serialNumberAndDeviceInfo() throws Exception {
        link();
        reader.GetDeviceSN();
        // Reply 18's fields arrive as four callbacks, with the type given as a string.
        assertEquals("46503130", next("onDeviceInfoDeviceType")[1]);
        assertEquals("BT0001", next("onDeviceInfoDeviceSN")[1]);
        assertEquals(2, next("onDeviceInfoDeviceSensor")[1]);
        assertEquals(0x13, next("onDeviceInfoDeviceVer")[1]);
    }

    @Test
    public void batteryVoltage() throws Exception {
        link();
        reader.GetDeviceBat();
        Object[] battery = next("onDeviceInfoDeviceBat");
        // The two payload bytes arrive unchanged, with their count, 2, as the second argument.
        assertArrayEquals(new byte[] {0x0F, 0x6E}, (byte[]) battery[1]);
        assertEquals(2, battery[2]);
    }

    @Test
    public void powerOffIsAnsweredThenTheLinkDrops() throws Exception {
        link();
        reader.ShutDownDevice();
        // Status 1: the reader answered the power-off before the link went down.
        assertEquals(1, next("onDeviceInfoDeviceShutdown")[1]);
        next("onBluetoothStateLost");
    }

    @Test
    public void enrolAndCaptureGiveTheFingersTemplate() throws Exception {
        link();
        reader.EnrolTempatelNoImage();
        byte[] enrolled = (byte[]) next("onEnrolTemplateSuccess")[1];
        reader.CaptureTemplateNoImage();
        byte[] captured = (byte[]) next("onCaptureTemplateSuccess")[1];
        assertEquals(512, enrolled.length);
        // The same finger gives identical templates on enrol and capture; a different finger
        // number must give a different one.
        assertArrayEquals(enrolled, captured);
        device.finger = 2;
        reader.CaptureTemplateNoImage();
        assertFalse(Arrays.equals(enrolled, (byte[]) next("onCaptureTemplateSuccess")[1]));
    }

    @Test
    public void imageAndTemplate() throws Exception {
        link();
        reader.GetImageAndTemplate();
        // 1078 bytes of headers and palette, plus one byte per pixel of a 256 × 360 image.
        assertEquals(1078 + 256 * 360, ((byte[]) next("onGetResImageSuccess")[1]).length);
        assertEquals(512, ((byte[]) next("onUpTemplateSuccess")[1]).length);
    }

    @Test
    public void imageSizeFollowsItsLength() throws Exception {
        link();
        // The assertions expect the size to be worked out from the image's length: each known size
        // gives a BMP of that size and updates ImageWidth and ImageHeight.
        for (int[] size : new int[][] {{152, 200}, {256, 288}}) {
            device.imageWidth = size[0];
            device.imageHeight = size[1];
            reader.GetImageAndTemplate();
            assertEquals(1078 + size[0] * size[1], ((byte[]) next("onGetResImageSuccess")[1]).length);
            assertEquals(size[0], reader.ImageWidth);
            assertEquals(size[1], reader.ImageHeight);
        }
        // The assertions expect 100 × 100 not to resolve to a size: the image comes back null and
        // the last good size, 256 × 288, stays.
        device.imageWidth = 100;
        device.imageHeight = 100;
        reader.GetImageAndTemplate();
        assertNull(next("onGetResImageSuccess")[1]);
        assertEquals(256, reader.ImageWidth);
        assertEquals(288, reader.ImageHeight);
    }

    @Test
    public void cardKeepsWhatIsWrittenUnderItsKey() throws Exception {
        link();
        byte[] key = {-1, -1, -1, -1, -1, -1};
        byte[] wrongKey = {1, 2, 3, 4, 5, 6};
        byte[] data = "Piwen card sector five, forty-eight bytes long!!".getBytes();
        reader.WriteCardData(key, (byte) 0x60, (byte) 5, data, key, 6);
        next("onWriteCardDataSuccess");
        reader.ReadCardData(key, (byte) 0x60, (byte) 5, key, 6);
        assertArrayEquals(data, (byte[]) next("onReadCardDataSuccess")[1]);

        // A wrong key fails both ways, and the refused write of 48 zero bytes leaves the stored
        // data as it was, which the final read checks.
        reader.ReadCardData(wrongKey, (byte) 0x60, (byte) 5, key, 6);
        next("onReadCardDataFail");
        reader.WriteCardData(wrongKey, (byte) 0x60, (byte) 5, new byte[48], key, 6);
        next("onWriteCardDataFail");
        reader.ReadCardData(key, (byte) 0x60, (byte) 5, key, 6);
        assertArrayEquals(data, (byte[]) next("onReadCardDataSuccess")[1]);
    }

    @Test
    public void commandsWaitForALinkAndListeningStartsOnlyFromNone() throws Exception {
        // Before any link the commands are dropped without a message, so no callback is recorded
        // at all.
        reader.GetDeviceSN();
        reader.EnrolTempatelNoImage();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());

        link();
        // With a link up, start() must leave it alone: no state change is reported and the inner
        // reader stays at 3.
        reader.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(called("onBluetoothStateChange"));
        assertEquals(3, reader.bluetoothReader.getState());
    }

    @Test
    public void fourBitPixelsExpandToAGreyBmp() {
        // Worked example: bytes F0 5A as a 2 × 2 image give pixels 15, 0, 5 and 10, which scale by
        // 17 to 255, 0, 85 and 170.
        byte[] bmp = reader.bluetoothReader.getFingerprintImage(new byte[] {(byte) 0xF0, 0x5A}, 2, 2, 0);
        assertEquals("BM", new String(bmp, 0, 2));
        // Width 2 sits at offset 18 and height -2 at offset 22, whose low byte reads back as -2;
        // palette entry 200, at 54 + 4 × 200, is grey 200.
        assertEquals(2, bmp[18]);
        assertEquals(-2, bmp[22]);
        assertEquals((byte) 200, bmp[54 + 4 * 200]);
        assertArrayEquals(new byte[] {(byte) 255, 0, 85, (byte) 170}, Arrays.copyOfRange(bmp, 1078, 1082));
    }

    @Test
    public void aNullListenerDropsItsMessages() throws Exception {
        // With the device info listener removed, the battery reply is dropped and the enrol reply
        // after it still arrives, so a missing listener does not stop dispatch.
        reader.setOnDeviceInfoListener(null);
        link();
        reader.GetDeviceBat();
        reader.EnrolTempatelNoImage();
        next("onEnrolTemplateSuccess");
        assertFalse(called("onDeviceInfoDeviceBat"));
    }
}
