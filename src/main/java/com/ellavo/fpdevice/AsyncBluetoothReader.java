/*
 * Bridges a Bluetooth fingerprint and card reader to app code through listener callbacks. The
 * class is an Android Handler that builds its own BluetoothReader and passes itself in, so the
 * reader's messages are delivered to handleMessage. That method reads msg.what to pick a
 * registered listener, then uses arg1 == 1 as success, arg2 as a length or value, and obj as the
 * payload. The public command methods only forward a request when the reader's state is 3. Results
 * come back later as messages. The usual order is: construct, register listeners, start, connect,
 * then issue commands.
 */
package com.ellavo.fpdevice;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Built with Handler's no-argument constructor, so it binds to the Looper of the thread that
 * constructs it; that thread must already have a Looper, and every callback below runs on it.
 */
public class AsyncBluetoothReader extends Handler {

    /**
     * Size of the last decoded image. Successful decodes in the 48 and 50 branches overwrite both
     * fields before calling the listener, so a listener can read them inside its success callback;
     * until then they hold 256x360.
     */
    public int ImageWidth = 256;
    public int ImageHeight = 360;
    /**
     * Public, so callers can reach the reader directly, for example its mDeviceInfo, which several
     * branches below read from.
     */
    public BluetoothReader bluetoothReader;

    private OnBluetoothStateListener onBluetoothStateListener;
    private OnDeviceInfoListener onDeviceInfoListener;
    private OnGetStdImageListener onGetStdImageListener;
    private OnGetResImageListener onGetResImageListener;
    private OnUpTemplateListener onUpTemplateListener;
    private OnEnrolTemplateListener onEnrolTemplateListener;
    private OnCaptureTemplateListener onCaptureTemplateListener;
    private OnWriteCardDataListener onWriteCardDataListener;
    private OnReadCardDataListener onReadCardDataListener;

    public AsyncBluetoothReader(){
        // Passing this as the handler is what routes every reader event back into handleMessage
        // below.
        bluetoothReader = new BluetoothReader(null, this);
        bluetoothReader.InitMatch();
    }

    /**
     * 蓝牙状态回调
     *
     * @param listener
     */
    public void setOnBluetoothStateListener(OnBluetoothStateListener listener) {
        onBluetoothStateListener = listener;
    }

    /**
     * 设备信息回调
     *
     * @param listener
     */
    public void setOnDeviceInfoListener(OnDeviceInfoListener listener) {
        onDeviceInfoListener = listener;
    }

    /**
     * 获取标准图像回调
     *
     * @param listener
     */
    public void setOnGetStdImageListener(OnGetStdImageListener listener) {
        onGetStdImageListener = listener;
    }

    /**
     * 获取分辨率图像回调
     *
     * @param listener
     */
    public void setOnGetResImageListener(OnGetResImageListener listener) {
        onGetResImageListener = listener;
    }

    /**
     * 获取注册模板回调
     *
     * @param listener
     */
    public void setOnUpTemplateListener(OnUpTemplateListener listener) {
        onUpTemplateListener = listener;
    }

    /**
     * 注册模板回调
     *
     * @param listener
     */
    public void setOnEnrolTemplateListener(OnEnrolTemplateListener listener) {
        onEnrolTemplateListener = listener;
    }

    /**
     * 获取验证模板回调
     *
     * @param listener
     */
    public void setOnCaptureTemplateListener(OnCaptureTemplateListener listener) {
        onCaptureTemplateListener = listener;
    }

    /**
     * 写卡回调
     *
     * @param listener
     */
    public void setOnWriteCardDataListener(OnWriteCardDataListener listener) {
        onWriteCardDataListener = listener;
    }

    /**
     * 读卡回调
     *
     * @param listener
     */
    public void setOnReadCardDataListener(OnReadCardDataListener listener) {
        onReadCardDataListener = listener;
    }

    /**
     * 事件回调
     *
     * @param msg
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Each branch checks its own listener first and breaks when it is null. An event that
        // arrives before a listener is registered is dropped and not replayed, so set listeners
        // before start() and connect().
        switch (msg.what) {
            case 113://蓝牙状态回调

                if (null == onBluetoothStateListener) {
                    break;
                }

                onBluetoothStateListener.onBluetoothStateChange(msg.arg1);
                break;
            case 16://device名称回调
                if (null == onDeviceInfoListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    // The serial comes from the reader's stored mDeviceInfo, not from the message.
                    // The bytes are turned into a String with the platform default charset.
                    String SnName = new String(bluetoothReader.mDeviceInfo.DeviceSN);
                    onDeviceInfoListener.onDeviceInfoDeviceSN(SnName);
                } else {
                    // The error callback gets msg.what (16 here) rather than an error code, so one
                    // OnDeviceInfoListener can tell which request failed: 16, 17, 18 or 33.
                    onDeviceInfoListener.onDeviceInfoDeviceError(msg.what);
                }

                break;
            case 17://device  示例1
                if (null == onDeviceInfoListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    // arg2 is formatted as eight uppercase hex digits, e.g. 255 gives "000000FF".
                    // A negative int prints as its two's-complement bits, e.g. -1 gives
                    // "FFFFFFFF".
                    onDeviceInfoListener.onDeviceInfoDeviceType(String.format("%08X", msg.arg2));
                } else {
                    onDeviceInfoListener.onDeviceInfoDeviceError(msg.what);
                }

                break;
            case 18:
                if (null == onDeviceInfoListener) {
                    break;
                }
                //device  示例2
                if (msg.arg1 == 1) {
                    // All four fields come from mDeviceInfo in one message and are reported in a
                    // fixed order: type, serial, sensor, version.
                    onDeviceInfoListener.onDeviceInfoDeviceType(String.format("%08X", bluetoothReader.mDeviceInfo.DeviceType));//取HEx值
                    String SnName = new String(bluetoothReader.mDeviceInfo.DeviceSN);
                    onDeviceInfoListener.onDeviceInfoDeviceSN(SnName);
                    onDeviceInfoListener.onDeviceInfoDeviceSensor(bluetoothReader.mDeviceInfo.SensorType);
                    onDeviceInfoListener.onDeviceInfoDeviceVer(bluetoothReader.mDeviceInfo.Version);
                } else {
                    onDeviceInfoListener.onDeviceInfoDeviceError(msg.what);
                }
                break;
            case 7: //注册模板回调
                if (null == onEnrolTemplateListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    // The listener always receives a 512-byte array, whatever msg.arg2 is; memcpy
                    // fills only the first arg2 bytes. For example, arg2 = 300 leaves bytes 300 to
                    // 511 zero. The real length is not passed on.
                    byte[] TemplateBuffer = new byte[512];
                    bluetoothReader.memcpy(TemplateBuffer, 0, (byte[]) msg.obj, 0, msg.arg2);
                    onEnrolTemplateListener.onEnrolTemplateSuccess(TemplateBuffer);
                } else {
                    onEnrolTemplateListener.onEnrolTemplateFail();
                }
                break;
            case 8: //验证模板回调
                if (null == onCaptureTemplateListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    byte[] TemplateBuffer = new byte[512];
                    bluetoothReader.memcpy(TemplateBuffer, 0, (byte[]) msg.obj, 0, msg.arg2);
                    onCaptureTemplateListener.onCaptureTemplateSuccess(TemplateBuffer);
                } else {
                    onCaptureTemplateListener.onCaptureTemplateFail();
                }
                break;
            case 48://获取标准图像回调
                if (null == onGetStdImageListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    // Standard images are always decoded as 256x288. The size fields are set after
                    // decoding but before the callback.
                    byte[] Imgbuffer = bluetoothReader.getFingerprintImage((byte[]) msg.obj, 256, 288, 0);
                    ImageWidth = 256;
                    ImageHeight = 288;
                    onGetStdImageListener.onGetStdImageSuccess(Imgbuffer);
                } else {
                    onGetStdImageListener.onGetStdImageFail();
                }
                break;
            case 50://获取分辨率图像回调
                if (null == onGetResImageListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    byte[] Imgbuffer = null;
                    // arg2 picks one of three fixed sizes. Any other value leaves Imgbuffer null
                    // and the size fields unchanged, yet onGetResImageSuccess is still called,
                    // with null.
                    switch (msg.arg2) {
                        case 15200:
                            Imgbuffer = bluetoothReader.getFingerprintImage((byte[]) msg.obj, 152, 200, 0);
                            ImageWidth = 152;
                            ImageHeight = 200;
                            break;
                        case 36864:
                            Imgbuffer = bluetoothReader.getFingerprintImage((byte[]) msg.obj, 256, 288, 0);
                            ImageWidth = 256;
                            ImageHeight = 288;
                            break;
                        case 46080:
                            Imgbuffer = bluetoothReader.getFingerprintImage((byte[]) msg.obj, 256, 360, 0);
                            ImageWidth = 256;
                            ImageHeight = 360;
                            break;
                    }
                    onGetResImageListener.onGetResImageSuccess(Imgbuffer);
                } else {
                    onGetResImageListener.onGetResImageFail();
                }
                break;
            case 51://获取注册模板回调
            // Messages 51 and 49 share this branch by fall-through. Both go to
            // onUpTemplateListener with the same 512-byte copy as the enrol and capture branches.
            case 49:
                if (null == onUpTemplateListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    byte[] TemplateBuffer = new byte[512];
                    bluetoothReader.memcpy(TemplateBuffer, 0, (byte[]) msg.obj, 0, msg.arg2);
                    onUpTemplateListener.onUpTemplateSuccess(TemplateBuffer);
                } else {
                    onUpTemplateListener.onUpTemplateFail();
                }
                break;
            case 116://蓝牙连接成功回调
                if (null == onBluetoothStateListener) {
                    break;
                }

                Bundle bundle = msg.getData();
                // The device name is read from the message's Bundle under the key "Bluetooth
                // Reader"; getString yields null when that key is absent.
                onBluetoothStateListener.onBluetoothStateDevice(bundle.getString("Bluetooth Reader"));
                break;
            case 117://蓝牙连接断开回调
                if (null == onBluetoothStateListener) {
                    break;
                }

                Bundle lostBundle = msg.getData();
                // Bundle.getInt returns 0 when "MsgVal" is absent, so the listener cannot tell a
                // missing value from a real 0.
                onBluetoothStateListener.onBluetoothStateLost(lostBundle.getInt("MsgVal"));
                break;
            case 33://获取设备电压回调
                if (null == onDeviceInfoListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    // The raw payload and its length in arg2 are passed through without decoding
                    // or copying.
                    onDeviceInfoListener.onDeviceInfoDeviceBat((byte[]) msg.obj, msg.arg2);
                } else {
                    onDeviceInfoListener.onDeviceInfoDeviceError(msg.what);
                }
                break;
            case 35://device电源状态反馈
                if (null == onDeviceInfoListener) {
                    break;
                }
                // Unlike the other branches, there is no success check here: arg1 goes straight to
                // the listener as the power state.
                onDeviceInfoListener.onDeviceInfoDeviceShutdown(msg.arg1);
                break;
            case 65://读取卡数据回调
                if (null == onReadCardDataListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    // The payload array is handed over as-is, with arg2 as its valid length; it is
                    // not copied into a new buffer.
                    onReadCardDataListener.onReadCardDataSuccess((byte[]) msg.obj, msg.arg2);
                } else {
                    onReadCardDataListener.onReadCardDataFail();
                }
                break;
            case 66://写入卡数据回调
                if (null == onWriteCardDataListener) {
                    break;
                }
                if (msg.arg1 == 1) {
                    // A write only reports pass or fail; no card data comes back.
                    onWriteCardDataListener.onWriteCardDataSuccess();
                } else {
                    onWriteCardDataListener.onWriteCardDataFail();
                }
                break;
            default:
                break;
        }
    }

    /*************************************************
     *      功能函数
     ************************************************/

    /**
     * 开启蓝牙监听
     */
    public void start() {
        // The reader is only started from state 0. In any other state the call does nothing, so
        // calling start() again while the reader is active has no effect.
        if (null != bluetoothReader) {
            int res = bluetoothReader.getState();
            if (res == 0) {
                bluetoothReader.start();
            }
        }
    }

    /**
     * 停止蓝牙监听
     */
    public void stop() {
        if (null != bluetoothReader) {
            // stop() is forwarded whatever the reader's state, unlike start().
            bluetoothReader.stop();
        }
    }

    /**
     * 连接蓝牙设备
     *
     * @param device 蓝牙设备
     */
    public void connect(BluetoothDevice device) {
        if (null != bluetoothReader) {
            bluetoothReader.connect(device);
        }
    }

    /**
     * 注册模板，只返回模板，不返回图像
     */
    public void EnrolTempatelNoImage() {
        // This and every command method below forward the request only in state 3. In any other
        // state the request is dropped silently and no listener is called, so a caller waiting for
        // a callback will get none.
        int res = bluetoothReader.getState();
        if (res == 3) {
            // The template is delivered through the 7 branch to onEnrolTemplateListener.
            bluetoothReader.EnrolToHost();
        }
    }

    /**
     * 验证模板，只返回模板，不返回图像
     */
    public void CaptureTemplateNoImage() {
        int res = bluetoothReader.getState();
        if (res == 3) {
            // The template is delivered through the 8 branch to onCaptureTemplateListener.
            bluetoothReader.CaptureToHost();
        }
    }

    /**
     * 获取图像和模板
     */
    public void GetImageAndTemplate() {
        int res = bluetoothReader.getState();
        if (res == 3) {
            bluetoothReader.GetImageAndDate();
        }
    }

    /**
     * 获取设备电压
     */
    public void GetDeviceBat() {
        int res = bluetoothReader.getState();
        if (res == 3) {
            // Battery data arrives through the 33 branch as raw bytes to
            // onDeviceInfoListener.onDeviceInfoDeviceBat.
            bluetoothReader.GetBatVal();
        }
    }

    /**
     * 获取设备序列号（设备名称）
     */
    public void GetDeviceSN() {
        int res = bluetoothReader.getState();
        if (res == 3) {
            // The serial is reported through onDeviceInfoListener; the 16 and 18 branches both
            // read it from mDeviceInfo.
            bluetoothReader.GetDeviceSn();
        }
    }

    /**
     * 关闭设备电源
     */
    public void ShutDownDevice() {
        int res = bluetoothReader.getState();
        if (res == 3) {
            // The 35 branch reports the device's power state to
            // onDeviceInfoListener.onDeviceInfoDeviceShutdown.
            bluetoothReader.CloseDevvice();
        }
    }

    /**
     * 写卡数据(M1 卡)
     *
     * @param CardKey   写卡的密码
     * @param KeyType   密码类型
     * @param sectorNum 扇区号
     * @param CardData  卡数据
     * @param KeyB      密码证书
     * @param KeyBLen   密码证书长度
     */
    public void WriteCardData(byte[] CardKey, byte KeyType, byte sectorNum, byte[] CardData, byte[] KeyB, int KeyBLen) {
        int res = bluetoothReader.getState();
        if (res == 3) {
            // All six arguments are forwarded unchanged. The outcome is handled in the 66 branch
            // through onWriteCardDataListener.
            bluetoothReader.WriteCardData(CardKey, KeyType, sectorNum, CardData, KeyB, KeyBLen);
        }
    }

    /**
     * 读指定扇区数据(M1 卡)
     *
     * @param CardKey   读卡密码
     * @param KeyType   密码类型
     * @param sectorNum 扇区号
     * @param KeyBData  密码证书
     * @param KeyBLen   密码证书长度
     */
    public void ReadCardData(byte[] CardKey, byte KeyType, byte sectorNum, byte[] KeyBData, int KeyBLen) {
        int res = bluetoothReader.getState();
        if (res == 3) {
            // Arguments are forwarded unchanged. Data read from the card is handled in the 65
            // branch through onReadCardDataListener.
            bluetoothReader.ReadCardData(CardKey, KeyType, sectorNum, KeyBData, KeyBLen);
        }
    }


    /*************************************************
     *      回调接口定义
     ************************************************/

    public interface OnBluetoothStateListener {
        /**
         * Receives arg1 of message 113 as-is.
         */
        void onBluetoothStateChange(int lastState);
        void onBluetoothStateDevice(String BluetoothName);
        void onBluetoothStateLost(int lastState);
    }

    /**
     * Serves messages 16, 17, 18, 33 and 35. Its error callback receives the failing message's
     * what value.
     */
    public interface OnDeviceInfoListener {
        void onDeviceInfoDeviceError(int errorStatus);
        void onDeviceInfoDeviceType(String DeviceType);
        void onDeviceInfoDeviceSN(String DeviceSN);
        void onDeviceInfoDeviceSensor(int mSensorType);
        void onDeviceInfoDeviceVer(int mFirmwareType);
        void onDeviceInfoDeviceBat(byte[] BluetoothState, int BluetoothStateLen);
        void onDeviceInfoDeviceShutdown(int BluetoothState);
    }

    /**
     * Fed only by message 48; the image is always 256x288.
     */
    public interface OnGetStdImageListener {
        void onGetStdImageSuccess(byte[] std);
        void onGetStdImageFail();
    }

    /**
     * Fed by message 50. The success callback may receive null when the reported length matches
     * none of the three known sizes.
     */
    public interface OnGetResImageListener {

        void onGetResImageSuccess(byte[] res);
        void onGetResImageFail();
    }

    /**
     * Shared by messages 49 and 51; the template array is always 512 bytes long.
     */
    public interface OnUpTemplateListener {

        void onUpTemplateSuccess(byte[] upTemplate);
        void onUpTemplateFail();
    }

    public interface OnEnrolTemplateListener {

        void onEnrolTemplateSuccess(byte[] upTemplate);
        void onEnrolTemplateFail();
    }

    public interface OnCaptureTemplateListener {

        void onCaptureTemplateSuccess(byte[] upTemplate);
        void onCaptureTemplateFail();
    }

    public interface OnWriteCardDataListener {

        void onWriteCardDataSuccess();
        void onWriteCardDataFail();
    }

    /**
     * srCardData is the message's own array, and SrCardDataLen is arg2.
     */
    public interface OnReadCardDataListener {

        void onReadCardDataSuccess(byte[] srCardData, int SrCardDataLen);
        void onReadCardDataFail();
    }
}
