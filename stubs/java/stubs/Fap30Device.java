package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import com.ellavo.fpdevice.FAP30UsbReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the FAP30 USB fingerprint reader device (vendor 1064, product 9729; interface 0 with
 * one bulk IN and one bulk OUT endpoint of 512 bytes), on Robolectric's USB shadows. It plugs in,
 * is granted or refused and is pulled out as Android would tell the app, and {@link Connection}, a
 * shadow of UsbDeviceConnection registered in robolectric.properties, is its far end: it answers
 * each command in the format of stubs/fpinit.c with a reply and then the payload.
 *
 * A device whose product is not "FAP30" answers the serial request only and refuses the rest, as a
 * device that is not a fingerprint reader would.
 */
public class Fap30Device {
    private final UsbDevice usbDevice;
    private final Context context;

    public Fap30Device(Context context, String product, final String serial) {
        this.context = context;
        Connection.bytesLeft = -1;
        UsbInterface usbInterface = new UsbInterface(0, 0, "fingerprint", 255, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 1064, 9729, 0, 0, 0, "Ellavo",
                product, "1.0", new UsbConfiguration[] {configuration}, serial,
                false, false, false, false, false).build(new IUsbSerialReader() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });
    }

    /** Plugged in: Android lists the device and tells the app. */
    public void attach() {
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /** The user answers the permission dialog: Android records the answer and sends it. */
    public void answerPermission(boolean granted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, granted);
        context.sendBroadcast(new Intent(FAP30UsbReader.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    /** Pulled out. */
    public void detach() {
        shadowOf(usbManager()).removeUsbDevice(usbDevice);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /** Pulled out mid-transfer: it sends {@code bytes} more bytes to the host, then reads time out. */
    public void pullOutAfter(int bytes) {
        Connection.bytesLeft = bytes;
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection realConnection;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private byte[] in = new byte[0];
        private int inPos;
        /** What the device still sends before it is pulled out; -1 while it stays plugged in. */
        private static int bytesLeft;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                command(buffer, length);
                return length;
            }
            if (inPos == in.length) {
                in = pending.toByteArray();
                inPos = 0;
                pending.reset();
            }
            int count = Math.min(length, in.length - inPos);
            if (bytesLeft >= 0) {
                count = Math.min(count, bytesLeft);
                bytesLeft -= count;
            }
            if (count == 0) {
                return -1;   // nothing to read: the transfer times out
            }
            System.arraycopy(in, inPos, buffer, 0, count);
            inPos += count;
            return count;
        }

        private void command(byte[] cmd, int length) {
            if (length != 40 || cmd[0] != 'F' || cmd[1] != 'P') {
                return;
            }
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            int type = cmd[2];
            boolean done = type == 2 || "FAP30".equals(device.getProductName());
            byte[] reply = new byte[44];
            reply[0] = 'F';
            reply[1] = 'P';
            reply[2] = (byte) (type | 0x80);
            reply[3] = cmd[3];
            reply[4] = (byte) (done ? 0 : 1);
            pending.write(reply, 0, reply.length);
            if (done) {
                byte[] payload = payload(type, device.getSerialNumber());
                pending.write(payload, 0, payload.length);
            }
        }

        private static byte[] payload(int type, String serial) {
            switch (type) {
                case 1:
                    return image();
                case 2:
                    byte[] sn = new byte[32];
                    byte[] text = serial.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(text, 0, sn, 0, Math.min(text.length, 32));
                    return sn;
                default:
                    // The device's parameter blocks: 256 bytes for types 5 and 4, 32 for type 3.
                    byte[] block = new byte[type == 3 ? 32 : 256];
                    for (int i = 0; i < block.length; i++) {
                        block[i] = (byte) (i * type);
                    }
                    return block;
            }
        }

        /** A 640 x 640 grey finger: dark ridges in rings around the core, light paper outside. */
        private static byte[] image() {
            byte[] raw = new byte[640 * 640];
            for (int y = 0; y < 640; y++) {
                for (int x = 0; x < 640; x++) {
                    double dx = (x - 320) / 220.0;
                    double dy = (y - 340) / 280.0;
                    double r = Math.sqrt(dx * dx + dy * dy);
                    boolean ridge = r < 1 && ((int) (r * 40)) % 2 == 0;
                    raw[y * 640 + x] = (byte) (ridge ? 40 : 230);
                }
            }
            return raw;
        }
    }
}
