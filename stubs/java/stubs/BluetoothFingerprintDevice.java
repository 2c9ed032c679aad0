package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the Bluetooth fingerprint reader device, at the far end of an RFCOMM socket on
 * Robolectric's Bluetooth shadows, speaking the frames that com.ellavo.fpdevice.BluetoothReader
 * describes. It answers the serial number with its device information, the battery voltage, power
 * off (then it drops the link), enrol and capture templates of the finger on its sensor, an image
 * of that finger with its template, and an M1 card whose sectors keep what is written, guarded by
 * each sector's key. {@link Listener}, a shadow registered in robolectric.properties, lets it find
 * a reader that listens.
 */
public class BluetoothFingerprintDevice {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final BluetoothDevice device;
    public volatile int finger = 1;          // the finger on the sensor
    public volatile int imageWidth = 256;    // the sensor: 152 x 200, 256 x 288 or 256 x 360
    public volatile int imageHeight = 360;
    private final String serial;
    private final byte[][] sectors = new byte[16][48];
    private final byte[][] keys = new byte[16][];
    private OutputStream toHost;

    public BluetoothFingerprintDevice(String address, String name, String serial) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.serial = serial;
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new byte[] {-1, -1, -1, -1, -1, -1};   // a new card's key
        }
    }

    /** Links to a reader that listens for it. */
    public void linkToListeningReader() throws InterruptedException {
        Listener listener = Listener.listening.poll(5, TimeUnit.SECONDS);
        if (listener == null) {
            throw new IllegalStateException("no reader listens");
        }
        serve(listener.deviceConnected(device));
    }

    /** Answers a reader that links to it. */
    public void answerReader() throws IOException {
        serve(device.createRfcommSocketToServiceRecord(SPP_UUID));
    }

    /** The link drops, as when the device goes out of range. */
    public void drop() throws IOException {
        toHost.close();
    }

    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket far = shadowOf(socket);
        toHost = far.getInputStreamFeeder();
        final DataInputStream fromHost = new DataInputStream(far.getOutputStreamSink());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    if (fromHost.readUnsignedByte() != 0xEF) {
                        continue;
                    }
                    int code = fromHost.readUnsignedByte();
                    byte[] payload = new byte[fromHost.readUnsignedByte() | (fromHost.readUnsignedByte() << 8)];
                    fromHost.readFully(payload);
                    answer(code, payload);
                }
            } catch (IOException e) {
                // The link is gone.
            }
        }, "bluetooth-fingerprint-device");
        thread.setDaemon(true);
        thread.start();
    }

    private void answer(int code, byte[] p) throws IOException {
        switch (code) {
            case 16: {
                byte[] sn = serial.getBytes(StandardCharsets.US_ASCII);
                byte[] info = new byte[6 + sn.length];
                info[0] = 'F';          // device type 0x46503130, "FP10"
                info[1] = 'P';
                info[2] = '1';
                info[3] = '0';
                info[4] = 2;            // sensor type
                info[5] = 0x13;         // firmware version
                System.arraycopy(sn, 0, info, 6, sn.length);
                reply(18, true, info);
                break;
            }
            case 33:
                reply(33, true, new byte[] {0x0F, 0x6E});   // 3950 mV
                break;
            case 35:
                reply(35, true, new byte[0]);
                drop();
                break;
            case 7:
            case 8:
                reply(code, true, template());
                break;
            case 50:
                reply(50, true, image());
                reply(51, true, template());
                break;
            case 65:
            case 66: {
                int sector = p[1] & 0xFF;
                boolean keyFits = sector < sectors.length
                        && Arrays.equals(Arrays.copyOfRange(p, 2, 8), keys[sector]);
                if (!keyFits) {
                    reply(code, false, new byte[0]);
                } else if (code == 66) {
                    int from = 9 + (p[8] & 0xFF);
                    Arrays.fill(sectors[sector], (byte) 0);
                    System.arraycopy(p, from, sectors[sector], 0, Math.min(p.length - from, 48));
                    reply(66, true, new byte[0]);
                } else {
                    reply(65, true, sectors[sector].clone());
                }
                break;
            }
            default:
                reply(code, false, new byte[0]);
        }
    }

    private void reply(int code, boolean done, byte[] payload) throws IOException {
        byte[] frame = new byte[5 + payload.length];
        frame[0] = (byte) 0xEF;
        frame[1] = (byte) code;
        frame[2] = (byte) (done ? 1 : 0);
        frame[3] = (byte) payload.length;
        frame[4] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 5, payload.length);
        toHost.write(frame);
        toHost.flush();
    }

    /** 512 bytes that stand for the minutiae of the finger on the sensor. */
    private byte[] template() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] template = new byte[512];
            for (int block = 0; block < 16; block++) {
                byte[] part = sha.digest(("finger " + finger + " block " + block).getBytes(StandardCharsets.US_ASCII));
                System.arraycopy(part, 0, template, block * 32, 32);
            }
            return template;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The finger at 4 bits a pixel, two pixels a byte, the high nibble first: rings around its core. */
    private byte[] image() {
        int w = imageWidth, h = imageHeight;
        byte[] image = new byte[w * h / 2];
        for (int i = 0; i < w * h; i++) {
            double dx = (i % w - w / 2) / (w * 0.4), dy = (i / w - h / 2) / (h * 0.45);
            double r = Math.sqrt(dx * dx + dy * dy);
            int level = r < 1 && ((int) (r * (12 + finger))) % 2 == 0 ? 2 : 14;
            image[i / 2] |= (byte) (i % 2 == 0 ? level << 4 : level);
        }
        return image;
    }

    /** A reader's server socket while it waits for a link, for the device to find. */
    @Implements(BluetoothServerSocket.class)
    public static class Listener extends ShadowBluetoothServerSocket {
        private static final BlockingQueue<Listener> listening = new LinkedBlockingQueue<>();

        @Implementation
        @Override
        protected BluetoothSocket accept(int timeout) throws IOException {
            listening.add(this);
            try {
                return super.accept(timeout);
            } finally {
                listening.remove(this);
            }
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            listening.remove(this);
            super.close();
        }

        @Resetter
        public static void reset() {
            listening.clear();
        }
    }
}
