/*
 * Drives AsyncBluetoothReader end to end under Robolectric: every listener prints a line, the
 * reader listens, the device links to it, and each command is sent once in turn. After each
 * command the example pumps the main looper until the callback it waits for has printed, so the
 * output follows the command order. The run ends with power-off, which drops the link and brings
 * the state back to 0.
 */
package com.ellavo.fpdevice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BluetoothFingerprintDevice;

/**
 * The library's example: an AsyncBluetoothReader whose listeners print, listening until the
 * Bluetooth reader device stand-in links to it, then each command once. It runs under
 * Robolectric, the host here: mvn -q test -Dtest=BluetoothExample
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {
    /**
     * Holds the lines printed since the last waitFor; a copy-on-write list lets waitFor stream
     * over it while callbacks add lines.
     */
    private final List<String> printed = new CopyOnWriteArrayList<>();

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /**
     * Shows the length and at most the first eight bytes: a 512-byte template prints as "512
     * bytes:", eight hex pairs and " ...". data must hold at least min(length, 8) bytes.
     */
    private static String hex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder(length + " bytes:");
        for (int i = 0; i < Math.min(length, 8); i++) {
            sb.append(String.format(" %02X", data[i]));
        }
        return sb.append(length > 8 ? " ..." : "").toString();
    }

    /** Lets the callbacks run until one that starts with the given words has printed. */
    private void waitFor(String start) throws InterruptedException {
        // Each round runs the queued main-looper messages, through which the handler delivers
        // callbacks, then sleeps 10 ms. After 500 rounds, about five seconds, it gives up quietly
        // and the example carries on.
        for (int i = 0; i < 500 && printed.stream().noneMatch(line -> line.startsWith(start)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Clearing drops every line printed so far, so the next wait can only match lines printed
        // after it begins.
        printed.clear();
    }

    @Test
    public void run() throws Exception {
        final AsyncBluetoothReader reader = new AsyncBluetoothReader();
        reader.setOnBluetoothStateListener(new AsyncBluetoothReader.OnBluetoothStateListener() {
            @Override
            public void onBluetoothStateChange(int state) {
                print("state " + state);
            }

            @Override
            public void onBluetoothStateDevice(String name) {
                print("linked to " + name);
            }

            @Override
            public void onBluetoothStateLost(int state) {
                print("link lost in state " + state);
            }
        });
        reader.setOnDeviceInfoListener(new AsyncBluetoothReader.OnDeviceInfoListener() {
            @Override
            public void onDeviceInfoDeviceError(int code) {
                print("device info " + code + " failed");
            }

            @Override
            public void onDeviceInfoDeviceType(String type) {
                print("device type " + type);
            }

            @Override
            public void onDeviceInfoDeviceSN(String sn) {
                print("serial number " + sn);
            }

            @Override
            public void onDeviceInfoDeviceSensor(int sensor) {
                print("sensor type " + sensor);
            }

            @Override
            public void onDeviceInfoDeviceVer(int version) {
                print("firmware version " + version);
            }

            @Override
            public void onDeviceInfoDeviceBat(byte[] battery, int length) {
                print("battery " + hex(battery, length));
            }

            @Override
            public void onDeviceInfoDeviceShutdown(int state) {
                print("power off answered " + state);
            }
        });
        reader.setOnGetStdImageListener(new AsyncBluetoothReader.OnGetStdImageListener() {
            @Override
            public void onGetStdImageSuccess(byte[] bmp) {
                print("standard image, BMP of " + bmp.length + " bytes");
            }

            @Override
            public void onGetStdImageFail() {
                print("standard image failed");
            }
        });
        reader.setOnGetResImageListener(new AsyncBluetoothReader.OnGetResImageListener() {
            @Override
            public void onGetResImageSuccess(byte[] bmp) {
                // The reader's ImageWidth and ImageHeight are printed alongside, as they stand
                // when this image arrives.
                print("image " + reader.ImageWidth + " x " + reader.ImageHeight + ", BMP of " + bmp.length + " bytes");
            }

            @Override
            public void onGetResImageFail() {
                print("image failed");
            }
        });
        reader.setOnUpTemplateListener(new AsyncBluetoothReader.OnUpTemplateListener() {
            @Override
            public void onUpTemplateSuccess(byte[] template) {
                // The length 512 is passed in, not taken from the array; the tests expect
                // templates of 512 bytes.
                print("image template " + hex(template, 512));
            }

            @Override
            public void onUpTemplateFail() {
                print("image template failed");
            }
        });
        reader.setOnEnrolTemplateListener(new AsyncBluetoothReader.OnEnrolTemplateListener() {
            @Override
            public void onEnrolTemplateSuccess(byte[] template) {
                print("enrolled " + hex(template, 512));
            }

            @Override
            public void onEnrolTemplateFail() {
                print("enrol failed");
            }
        });
        reader.setOnCaptureTemplateListener(new AsyncBluetoothReader.OnCaptureTemplateListener() {
            @Override
            public void onCaptureTemplateSuccess(byte[] template) {
                print("captured " + hex(template, 512));
            }

            @Override
            public void onCaptureTemplateFail() {
                print("capture failed");
            }
        });
        reader.setOnWriteCardDataListener(new AsyncBluetoothReader.OnWriteCardDataListener() {
            @Override
            public void onWriteCardDataSuccess() {
                print("card written");
            }

            @Override
            public void onWriteCardDataFail() {
                print("card write refused");
            }
        });
        reader.setOnReadCardDataListener(new AsyncBluetoothReader.OnReadCardDataListener() {
            @Override
            public void onReadCardDataSuccess(byte[] data, int length) {
                // trim() strips characters at or below U+0020 at both ends, zero bytes included,
                // so any padding read from the card does not show.
                print("card read: " + new String(data, 0, length, StandardCharsets.UTF_8).trim());
            }

            @Override
            public void onReadCardDataFail() {
                print("card read refused");
            }
        });

        // Arguments are the device's address, its name and its serial number.
        BluetoothFingerprintDevice device = new BluetoothFingerprintDevice("00:11:22:33:44:55", "FP-BT01", "BT0001");
        // Listening starts before the device links, since it links to a reader that is already
        // listening.
        reader.start();
        device.linkToListeningReader();
        // State 3 means linked; the state 1 line printed on the way is cleared along with it.
        waitFor("state 3");
        reader.GetDeviceSN();
        // The firmware version line is the callback this example takes as the end of the device
        // information.
        waitFor("firmware version");
        reader.GetDeviceBat();
        waitFor("battery");
        reader.EnrolTempatelNoImage();
        waitFor("enrol");
        reader.CaptureTemplateNoImage();
        waitFor("capture");
        reader.GetImageAndTemplate();
        waitFor("image template");
        // Six 0xFF bytes serve as both the key and key B, with a key B length of 6.
        byte[] key = {-1, -1, -1, -1, -1, -1};
        reader.WriteCardData(key, (byte) 0x60, (byte) 1, "hello, card".getBytes(StandardCharsets.UTF_8), key, 6);
        waitFor("card written");
        reader.ReadCardData(key, (byte) 0x60, (byte) 1, key, 6);
        waitFor("card read");
        // A wrong key: the tests expect the reader to refuse, and "card read refused" matches the
        // same "card read" prefix.
        reader.ReadCardData(new byte[] {1, 2, 3, 4, 5, 6}, (byte) 0x60, (byte) 1, key, 6);
        waitFor("card read");
        reader.ShutDownDevice();
        // Power-off is answered and then the link drops, so the wait is for state 0 rather than
        // for the answer.
        waitFor("state 0");
    }
}
