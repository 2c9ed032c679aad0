/*
 * Keeps one RFCOMM link to a fingerprint reader and turns its byte stream into handler messages.
 * The link is made either by listening (start) or by dialling (connect). AcceptThread or
 * ConnectThread produces a socket and calls connected(), which starts the ConnectedThread; that
 * thread reads frames and passes each one to reply(). mConnectedThread, guarded by this object's
 * lock, holds the live link: send() reads it to write commands. Loss and failure reports are
 * ignored unless they come from the thread still held in its field. State changes, the linked
 * device's name, link loss and every reply reach the handler as messages.
 */
package com.ellavo.fpdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM link to a Bluetooth fingerprint reader. Every state change and every reply reaches
 * the handler given to the constructor as a message.
 *
 * Frames, over the serial-port profile:
 *   command, host to reader: 0xEF, code, payload length (2 bytes, little-endian), payload
 *   reply, reader to host:   0xEF, code, status (1 done, 0 failed), payload length (2 bytes,
 *                            little-endian), payload
 * A reply's code is the message code that AsyncBluetoothReader dispatches. Device information
 * (replies 16 and 18) is: device type (4 bytes, big-endian), sensor type, version, then the serial
 * number; reply 16 carries the serial number alone, reply 17 the device type alone.
 * Card commands carry: key type, sector, key (6 bytes), key B length, key B, then the data to write.
 */
public class BluetoothReader {

    /**
     * The same UUID serves listenUsingRfcommWithServiceRecord and
     * createRfcommSocketToServiceRecord, so both ways of linking reach the one serial service.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * First byte of every frame in both directions; the reading loop skips incoming bytes until it
     * sees it.
     */
    private static final int FRAME_HEAD = 0xEF;

    /**
     * These values go out as arg1 of MSG_STATE messages; the tests expect 1 while listening, 2
     * while dialling, 3 once linked and 0 after a stop or a loss.
     */
    private static final int STATE_NONE = 0;       // 空闲
    private static final int STATE_LISTEN = 1;     // 监听连接
    private static final int STATE_CONNECTING = 2; // 正在连接
    private static final int STATE_CONNECTED = 3;  // 已连接

    /**
     * Link events use these message codes, while each reply uses its own frame code as the
     * message's what.
     */
    private static final int MSG_STATE = 113;
    private static final int MSG_DEVICE = 116;
    private static final int MSG_LOST = 117;

    /**
     * Written by reply() on the reading thread: reply 16 replaces the serial number, reply 18
     * replaces every field.
     */
    public final DeviceInfo mDeviceInfo = new DeviceInfo();

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Guarded by this object's lock; only setState writes it, and each write is reported to the
     * handler.
     */
    private int mState = STATE_NONE;

    public static class DeviceInfo {
        /**
         * Starts as an empty array, so it reads as zero bytes rather than null before any reply
         * arrives.
         */
        public byte[] DeviceSN = new byte[0];
        public int DeviceType;
        public int SensorType;
        public int Version;
    }

    /**
     * Only keeps the default adapter and the handler; no thread runs until start() or connect().
     */
    public BluetoothReader(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    /** Template matching is not part of this library: there is nothing to prepare. */
    public void InitMatch() {
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        // The new state travels as arg1, with -1 as arg2.
        mHandler.obtainMessage(MSG_STATE, state, -1).sendToTarget();
    }

    /** Listens for a reader that links to this host. */
    public synchronized void start() {
        // Dropping a pending dial and a live link first lets a listen replace whatever was going
        // on; an AcceptThread still waiting is left running instead of a second one being started.
        cancelConnect();
        cancelConnected();
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /** Links to the given reader. */
    public synchronized void connect(BluetoothDevice device) {
        // A new dial replaces any earlier dial and any live link, but a listening AcceptThread
        // stays up; whichever links first wins, and the other finds its field cleared and closes
        // its socket.
        cancelConnect();
        cancelConnected();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Runs on the AcceptThread or ConnectThread with the lock already held. The ConnectThread is
     * only forgotten, not cancelled, because cancelling it would close the very socket now handed
     * to the ConnectedThread. If the ConnectedThread constructor throws, the exception goes back
     * to the caller before any message is sent.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) throws IOException {
        cancelConnected();
        cancelAccept();
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // The handler gets the device name under the key "Bluetooth Reader" before the change to
        // state 3.
        Message msg = mHandler.obtainMessage(MSG_DEVICE);
        Bundle bundle = new Bundle();
        bundle.putString("Bluetooth Reader", device.getName());
        msg.setData(bundle);
        msg.sendToTarget();
        setState(STATE_CONNECTED);
    }

    /**
     * Closes all three threads' sockets. The ConnectedThread's read then fails, but
     * cancelConnected has already cleared its field, so connectionLost stays silent and stop()
     * reports only state 0.
     */
    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(STATE_NONE);
    }

    /**
     * Called by the ConnectedThread when a read or write fails. MsgVal carries the state at the
     * moment of loss, normally 3, and that message goes out before the change to state 0.
     */
    private synchronized void connectionLost(ConnectedThread thread) {
        // A link closed by stop() or by a newer link is not a loss.
        if (mConnectedThread != thread) {
            return;
        }
        mConnectedThread = null;
        Message msg = mHandler.obtainMessage(MSG_LOST);
        Bundle bundle = new Bundle();
        bundle.putInt("MsgVal", mState);
        msg.setData(bundle);
        msg.sendToTarget();
        setState(STATE_NONE);
    }

    /**
     * Reports the failed dial as state 0 unless a newer dial, a stop or a finished link has
     * already replaced this thread.
     */
    private synchronized void connectionFailed(ConnectThread thread) {
        if (mConnectThread == thread) {
            mConnectThread = null;
            setState(STATE_NONE);
        }
    }

    /**
     * These three helpers take no lock themselves; every caller is a synchronized method.
     */
    private void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            ConnectedThread thread = mConnectedThread;
            // Clearing the field means the thread's failing read, once it reaches connectionLost,
            // finds itself replaced and reports nothing.
            mConnectedThread = null;
            thread.cancel();
        }
    }

    /*************************************************
     *      指令
     ************************************************/

    public void GetDeviceSn() {
        // A command with no payload is a four-byte frame: head, code and a zero length, here EF 10
        // 00 00.
        send(16, new byte[0]);
    }

    public void GetBatVal() {
        send(33, new byte[0]);
    }

    public void CloseDevvice() {
        send(35, new byte[0]);
    }

    public void EnrolToHost() {
        send(7, new byte[0]);
    }

    public void CaptureToHost() {
        send(8, new byte[0]);
    }

    public void GetImageAndDate() {
        send(50, new byte[0]);
    }

    public void WriteCardData(byte[] key, byte keyType, byte sector, byte[] data, byte[] keyB, int keyBLen) {
        send(66, cardPayload(key, keyType, sector, keyB, keyBLen, data));
    }

    public void ReadCardData(byte[] key, byte keyType, byte sector, byte[] keyB, int keyBLen) {
        send(65, cardPayload(key, keyType, sector, keyB, keyBLen, new byte[0]));
    }

    /**
     * Layout, for a 6-byte key B and 3 bytes of data: [0] key type, [1] sector, [2..7] key, [8]
     * key B length 6, [9..14] key B, [15..17] data, 18 bytes in all (9 + 6 + 3). key must hold at
     * least 6 bytes and keyB at least keyBLen, since memcpy reads that many.
     */
    private byte[] cardPayload(byte[] key, byte keyType, byte sector, byte[] keyB, int keyBLen, byte[] data) {
        byte[] payload = new byte[9 + keyBLen + data.length];
        payload[0] = keyType;
        payload[1] = sector;
        memcpy(payload, 2, key, 0, 6);
        payload[8] = (byte) keyBLen;
        memcpy(payload, 9, keyB, 0, keyBLen);
        memcpy(payload, 9 + keyBLen, data, 0, data.length);
        return payload;
    }

    /**
     * Reads the live link under the lock but writes outside it, so a slow write holds up neither
     * start, stop nor the reading thread's callbacks. With no link, the command is dropped and no
     * message is sent.
     */
    private void send(int code, byte[] payload) {
        ConnectedThread thread;
        synchronized (this) {
            thread = mConnectedThread;
        }
        if (thread == null) {
            return;
        }
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) FRAME_HEAD;
        frame[1] = (byte) code;
        // The length goes low byte first: a 300-byte payload gives 0x2C, then 0x01.
        frame[2] = (byte) payload.length;
        frame[3] = (byte) (payload.length >> 8);
        memcpy(frame, 4, payload, 0, payload.length);
        thread.write(frame);
    }

    /*************************************************
     *      数据处理
     ************************************************/

    public void memcpy(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length) {
        for (int i = 0; i < length; i++) {
            dst[dstOffset + i] = src[srcOffset + i];
        }
    }

    /**
     * The reader sends images at 4 bits a pixel, two pixels a byte, the high nibble first. Returns
     * the 8-bit grey BMP of the image, top-down, as FAP30UsbReader.FPImageToBitmap builds it.
     */
    public byte[] getFingerprintImage(byte[] data, int width, int height, int offset) {
        // 1078 is the 14-byte file header plus the 40-byte info header plus 256 four-byte palette
        // entries; one byte per pixel follows.
        byte[] bmp = new byte[1078 + width * height];
        bmp[0] = 'B';
        bmp[1] = 'M';
        // Bytes 10 and 11 hold the pixel data offset, little-endian: 54 + 4 × 256 = 1078.
        bmp[10] = 54;
        bmp[11] = 4;
        // Info header size 40; byte 26 sets one plane and byte 28 sets eight bits per pixel.
        // Fields not set stay zero.
        bmp[14] = 40;
        bmp[26] = 1;
        bmp[28] = 8;
        putInt(bmp, 18, width);
        // A negative height marks the rows as stored top-down, so the first row of the reader's
        // data is the top of the picture.
        putInt(bmp, 22, -height);
        // Palette entry n is grey n in blue, green and red, with the fourth byte left zero; at i =
        // 54 + 4 × 200 all three bytes are 200.
        for (int i = 54; i < 1078; i += 4) {
            bmp[i] = bmp[i + 1] = bmp[i + 2] = (byte) ((i - 54) / 4);
        }
        for (int i = 0; i < width * height; i++) {
            // Two pixels share one byte, so pixel i comes from byte i / 2 after offset; data must
            // hold at least (width × height + 1) / 2 bytes from offset.
            int b = data[offset + i / 2];
            // The byte is sign-extended, but the mask keeps four bits. Multiplying by 17 spreads
            // 0..15 over 0..255: byte 0xF0 gives pixels 255 and 0, and byte 0x5A gives 85 and 170.
            int level = (i % 2 == 0 ? b >> 4 : b) & 0x0F;
            bmp[1078 + i] = (byte) (level * 17);
        }
        return bmp;
    }

    /**
     * Writes little-endian; a negative value keeps its two's-complement bytes, so -2 becomes FE FF
     * FF FF.
     */
    private static void putInt(byte[] dst, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            dst[offset + i] = (byte) (value >> (8 * i));
        }
    }

    /**
     * Big-endian, unlike the frame length: bytes 00 00 01 02 give 258.
     */
    private static int getIntBE(byte[] src, int offset) {
        return ((src[offset] & 0xFF) << 24) | ((src[offset + 1] & 0xFF) << 16)
                | ((src[offset + 2] & 0xFF) << 8) | (src[offset + 3] & 0xFF);
    }

    /** Turns one reply into the message that AsyncBluetoothReader dispatches. */
    private void reply(int code, int status, byte[] payload) {
        // arg1 folds the status to 1 for done and 0 for anything else; arg2 carries the payload
        // length and obj the payload array itself.
        Message msg = mHandler.obtainMessage(code, status == 1 ? 1 : 0, payload.length, payload);
        if (code == 16) {
            mDeviceInfo.DeviceSN = payload;
        } else if (code == 17) {
            // For reply 17, the device type read from the first four bytes takes the place of the
            // length in arg2.
            msg.arg2 = getIntBE(payload, 0);
        } else if (code == 18) {
            // Reply 18 layout, for an 8-byte payload: bytes 0..3 type, byte 4 sensor, byte 5
            // version, and the last 2 bytes the serial number. The payload needs at least 6 bytes.
            mDeviceInfo.DeviceType = getIntBE(payload, 0);
            mDeviceInfo.SensorType = payload[4] & 0xFF;
            mDeviceInfo.Version = payload[5] & 0xFF;
            mDeviceInfo.DeviceSN = new byte[payload.length - 6];
            memcpy(mDeviceInfo.DeviceSN, 0, payload, 6, payload.length - 6);
        }
        // mDeviceInfo is updated before the message is sent.
        msg.sendToTarget();
    }

    /*************************************************
     *      线程
     ************************************************/

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mmServerSocket;

        /**
         * Accepts a single link and then ends; connected() clears the field, so a later start()
         * makes a new AcceptThread.
         */
        public void run() {
            BluetoothSocket socket;
            try {
                mmServerSocket = mAdapter.listenUsingRfcommWithServiceRecord("BluetoothReader", SPP_UUID);
                // Blocks until a reader links, or until cancel() closes the server socket, which
                // ends accept() with an IOException.
                socket = mmServerSocket.accept();
                synchronized (BluetoothReader.this) {
                    // Under the lock, a thread that stop() or another link has dropped while it
                    // waited closes the socket instead of taking over.
                    if (mAcceptThread != this) {
                        socket.close();
                        return;
                    }
                    connected(socket, socket.getRemoteDevice());
                }
            } catch (IOException e) {
                // Closed by cancel(), or no adapter to listen on.
            }
        }

        void cancel() {
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            try {
                // A discovery scan left running slows the connection attempt, so it is cancelled
                // first.
                mAdapter.cancelDiscovery();
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link is up or fails; a cancel() from connect() or stop() closes
                // the socket and ends the wait with an IOException.
                mmSocket.connect();
                synchronized (BluetoothReader.this) {
                    // A dial that finishes after being replaced closes its socket instead of
                    // displacing the newer state.
                    if (mConnectThread != this) {
                        mmSocket.close();
                        return;
                    }
                    connected(mmSocket, mmDevice);
                }
            } catch (IOException e) {
                // Also reached when connected() throws; the socket is closed, and the failure is
                // reported only if this thread is still the current dial.
                cancel();
                connectionFailed(this);
            }
        }

        void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    /**
     * Owns the linked socket: its loop is the only reader of the input stream, while send() writes
     * through write() on the caller's thread.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final DataInputStream mmInStream;
        private final OutputStream mmOutStream;

        /**
         * If the socket's streams cannot be opened, the IOException passes up through connected().
         */
        ConnectedThread(BluetoothSocket socket) throws IOException {
            mmSocket = socket;
            mmInStream = new DataInputStream(socket.getInputStream());
            mmOutStream = socket.getOutputStream();
        }

        public void run() {
            try {
                while (true) {
                    // Resynchronises on the head byte: anything before 0xEF, such as the tail of a
                    // broken frame, is skipped one byte at a time.
                    if (mmInStream.readUnsignedByte() != FRAME_HEAD) {
                        continue;
                    }
                    int code = mmInStream.readUnsignedByte();
                    int status = mmInStream.readUnsignedByte();
                    // Two-byte little-endian length: bytes 0x00, 0x02 give 512, so a payload of at
                    // most 65535 bytes follows.
                    int length = mmInStream.readUnsignedByte() | (mmInStream.readUnsignedByte() << 8);
                    byte[] payload = new byte[length];
                    // readFully waits for the whole payload; an end of stream partway through
                    // throws EOFException, which ends the link like any other read error.
                    mmInStream.readFully(payload);
                    // reply() runs on this thread; the handler message it sends carries the result
                    // over to the handler's own thread.
                    reply(code, status, payload);
                }
            } catch (IOException e) {
                // Any read error ends the loop; connectionLost decides whether it counts as a
                // loss.
                connectionLost(this);
            }
        }

        void write(byte[] frame) {
            try {
                mmOutStream.write(frame);
                mmOutStream.flush();
            } catch (IOException e) {
                // A failed write is reported the same way as a failed read.
                connectionLost(this);
            }
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                // Already closed.
            }
            // Ends a read that the closed socket does not end by itself.
            interrupt();
        }
    }
}
