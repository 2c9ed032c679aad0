/*
 * Finds a USB device with vendor ID 1064 and product ID 9729 through UsbManager, gets permission
 * for it, opens the bulk endpoints of its first interface, and exchanges fixed-size commands,
 * replies and payloads with it, with native routines from the fpinit library building and checking
 * each message. The expected order is SetContextHandler, then ResumeRegister, then
 * requestPermission or OpenDevice, then InitDevice and GetImage, with ImageToBitmap turning the
 * 640x640 one-byte-per-pixel capture into an in-memory BMP. A broadcast receiver handles
 * permission results and attach and detach events, and reports status to the caller's Handler as
 * messages whose what is FPM_DEVICE and whose arg1 is one of the DEV_ codes. The command, reply
 * and image buffers are instance fields reused by every call, so each exchange overwrites the
 * results of the one before.
 */
package com.ellavo.fpdevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class FAP30UsbReader {

    public static final int FPM_DEVICE			= 1;

    public static final int DEV_OK				= 0;
    public static final int DEV_NOFOUND			= -1;
    public static final int DEV_FAIL			= -2;
    public static final int DEV_ATTACHED		= 1;
    public static final int DEV_DETACHED		= 2;

    /**
     * 1078 bytes of header and palette followed by 409600 pixel bytes (1078 + 409600 = 410678).
     */
    public  final static int RESBMP_SIZE		= 410678;
    /**
     * One byte per pixel for a 640 by 640 image: 640 * 640 = 409600.
     */
    public  final static int RESRAW_SIZE		= 409600;
    public  final static int RESIMAGE_X			= 640;
    public  final static int RESIMAGE_Y			= 640;

    /**
     * Max packet sizes of the chosen bulk endpoints, set by usb_open_device and used as the chunk
     * sizes for reads and writes.
     */
    private int m_nEPInSize;
    private int m_nEPOutSize;

    private Handler mHandler = null;
    /**
     * True only between a successful OpenDevice and the next CloseDevice; requestPermission checks
     * it so an open device is not opened again.
     */
    private boolean isopening = false;
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    public byte[] bmpdata = new byte[RESBMP_SIZE];
    /**
     * One-element array used as an out-value, so callers can read the size FPImageToBitmap sets.
     */
    public int[]  bmpsize = new int[1];
    public byte[] rawdata = new byte[RESRAW_SIZE];
    public int[]  rawsize = new int[1];
    /**
     * Only the first 40 bytes are sent per command, and each reply read into retcmd is 44 bytes.
     */
    private byte[] cmd = new byte[256];
    private byte[] retcmd = new byte[256];
    public byte[] retsn = new byte[256];
    public byte[] retval = new byte[256];
    private byte[] retdat = new byte[256];
    private PendingIntent mPermissionIntent;
    private IntentFilter filter;
    private Context pContext = null;

    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbDeviceConnection usbConn = null;
    private UsbEndpoint usbEndpointIn = null;
    private UsbEndpoint usbEndpointOut = null;

    /**
     * Needs ResumeRegister first so mPermissionIntent is set. If the device is absent, nothing is
     * posted. If permission is already held, the device is opened with no message, unless it is
     * open already.
     */
    public void requestPermission(){
        UsbDevice device;

        UsbManager inmanager = (UsbManager) pContext.getSystemService(Context.USB_SERVICE);
        if (inmanager == null){
            PostNclMsg(FPM_DEVICE,DEV_FAIL);
            return;
        }

        device = null;
        // Takes the first listed device whose IDs match; any others are ignored.
        for (UsbDevice mDevice : inmanager.getDeviceList().values()) {
            if ((mDevice.getVendorId() == 1064) && (mDevice.getProductId() == 9729)) {
                device = mDevice;
                break;
            }
        }

        if(device != null){
            if(!inmanager.hasPermission(device)){
                // Locks on the receiver object, the same lock onReceive takes with
                // synchronized(this) inside the anonymous class.
                synchronized (mUsbReceiver){
                    inmanager.requestPermission(device, mPermissionIntent);
                }
            } else if(!isopening){
                OpenDevice();
            }
        }
    }

    /**
     * Registered by ResumeRegister. On a granted permission it opens the device and posts DEV_OK
     * only when OpenDevice returns DEV_OK, and DEV_FAIL for any other result; a denied permission
     * also posts DEV_FAIL.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                            //call method to set up device communication
                            int  ret = OpenDevice();
                            if(ret == DEV_NOFOUND){
                                PostNclMsg(FPM_DEVICE,DEV_FAIL);
                            } else if(ret == DEV_OK){
                                PostNclMsg(FPM_DEVICE,DEV_OK);
                            } else{
                                PostNclMsg(FPM_DEVICE,DEV_FAIL);
                            }
                        } else {
                            PostNclMsg(FPM_DEVICE,DEV_NOFOUND);
                        }
                    } else {
                        PostNclMsg(FPM_DEVICE,DEV_FAIL);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
                PostNclMsg(FPM_DEVICE,DEV_ATTACHED);
                // An attach event for any device leads here; requestPermission then searches for
                // the matching IDs and does nothing if none is present.
                requestPermission();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)){
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the matching device closes the connection, so unplugging other USB devices
                // leaves it open.
                if ((device != null) && (device.getVendorId() == 1064) && (device.getProductId() == 9729)) {
                    PostNclMsg(FPM_DEVICE,DEV_DETACHED);
                    CloseDevice();
                }
            }
        }
    };

    /**
     * Returns false when permission is missing, after asking for it, so OpenDevice reports
     * DEV_NOFOUND and the real open happens later in the receiver once the user grants access.
     */
    private boolean usb_get_device(){
        if(pContext == null) return false;

        usbManager = (UsbManager) pContext.getSystemService(Context.USB_SERVICE);
        if(usbManager == null) return false;

        for (UsbDevice mDevice : usbManager.getDeviceList().values()) {
            if ((mDevice.getVendorId() == 1064) && (mDevice.getProductId() == 9729)){
                usbDevice = mDevice;
                break;
            }
        }
        if(usbDevice == null) return false;

        if(usbManager.hasPermission(usbDevice) == false){
            synchronized (mUsbReceiver){
                usbManager.requestPermission(usbDevice, mPermissionIntent);
                return false;
            }
        }

        return true;
    }

    private boolean usb_open_device(){
        usbConn = usbManager.openDevice(usbDevice);
        if(usbConn == null) return false;

        UsbInterface usbInterface = usbDevice.getInterface(0);
        // Passing true forces the claim, detaching any kernel driver bound to the interface.
        if(!usbConn.claimInterface(usbInterface, true)){
            usb_close_device();
            return false;
        }

        // If the interface has several bulk endpoints in one direction, the last one found is
        // kept.
        for(int index = 0; index < usbInterface.getEndpointCount(); index++){
            if(usbInterface.getEndpoint(index).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK){
                if(usbInterface.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_IN){
                    usbEndpointIn = usbInterface.getEndpoint(index);
                } else if(usbInterface.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_OUT){
                    usbEndpointOut = usbInterface.getEndpoint(index);
                }
            }
        }
        m_nEPInSize = usbEndpointIn.getMaxPacketSize();
        m_nEPOutSize = usbEndpointOut.getMaxPacketSize();

        return true;
    }

    private boolean usb_close_device(){
        if(usbConn != null)	usbConn.close();
        usbConn = null;
        return true;
    }

    /**
     * Returns -1 with no open connection; otherwise passes through the byte count or negative
     * result of controlTransfer.
     */
    private int usb_controlmsg(
            int requestType,
            int request,
            int value,
            int index,
            byte[] buffer,
            int length,
            int timeout){
        if(usbConn != null){
            return usbConn.controlTransfer(
                    requestType, request, value, index, buffer, length, timeout);
        }
        return -1;
    }

    /**
     * A single transfer with no chunking, unlike usb_read_device; returns -1 when no connection is
     * open.
     */
    private int usb_bulkread(byte[] buffer, int length, int timeout){
        int ret = -1;
        if(usbConn != null){
            ret = usbConn.bulkTransfer(usbEndpointIn, buffer, length, timeout);
        }
        return ret;
    }

    /**
     * Splits the read into max-packet-size transfers through a 512-byte scratch buffer, so
     * m_nEPInSize must not exceed 512. With a 512-byte packet, 409600 bytes take 800 full
     * transfers and no remainder, and a 44-byte reply is a single short transfer. Returns -1 as
     * soon as a transfer brings fewer bytes than asked.
     */
    private int usb_read_device(byte[] lpdwBuffer,int dwLength,int timeout) {
        int i;
        if(usbConn != null) {
            int times = dwLength / m_nEPInSize;
            int resttimes = dwLength % m_nEPInSize;
            byte[] pData = new byte[512];

            for(i = 0; i < times; i++) {
                if(usbConn.bulkTransfer(usbEndpointIn, pData, m_nEPInSize, timeout) != m_nEPInSize) return -1;
                System.arraycopy(pData, 0, lpdwBuffer, (i*m_nEPInSize), m_nEPInSize);
            }

            if(resttimes > 0)
            {
                if(usbConn.bulkTransfer(usbEndpointIn, pData, resttimes, timeout) != resttimes) return -1;
                System.arraycopy(pData, 0, lpdwBuffer, (i*m_nEPInSize), resttimes);
            }
        }else
        {
            return -1;
        }
        return 0;
    }

    /**
     * Chunks the write the same way usb_read_device chunks reads, through a 512-byte scratch
     * buffer; with a 512-byte packet a 40-byte command is one short transfer. The return value
     * reflects only whether a connection exists: DEV_FAIL without one, otherwise 0 whatever
     * bulkTransfer reports.
     */
    private int usb_write_device(byte[] lpdwBuffer,int dwLength,int timeout) {
        if(usbConn != null) {
            int times = dwLength / m_nEPOutSize;
            int resttimes = dwLength % m_nEPOutSize;
            int i;
            byte[] pData = new byte[512];
            for(i = 0; i < times; i++) {
                System.arraycopy(lpdwBuffer, (i*m_nEPOutSize), pData, 0, m_nEPOutSize);
                usbConn.bulkTransfer(usbEndpointOut, pData, m_nEPOutSize, timeout);
            }
            if(resttimes > 0)
            {
                System.arraycopy(lpdwBuffer, (i*m_nEPOutSize), pData, 0, resttimes);
                usbConn.bulkTransfer(usbEndpointOut, pData, resttimes, timeout);
            }
        } else {
            return DEV_FAIL;
        }
        return 0;
    }

    /**
     * Zeroes only the first dwLength bytes; FPImageToBitmap uses it to clear the 1078-byte header
     * and palette before filling selected fields.
     */
    private void memset(byte[] lpdwBuffer,int dwLength)
    {
        for(int i = 0; i < dwLength; i++)
        {
            lpdwBuffer[i] = 0;
        }
    }

    /**
     * Plain byte loop with offsets; the destination must hold dwDstOffset + dwLength bytes or it
     * throws ArrayIndexOutOfBoundsException.
     */
    private void memcpy(byte[] lpdwDstBuffer,int dwDstOffset,byte[] lpdwSrcBuffer,int dwSrcOffset,int dwLength)
    {
        for(int i = 0; i < dwLength; i++)
        {
            lpdwDstBuffer[dwDstOffset+i] = lpdwSrcBuffer[dwSrcOffset+i];
        }
    }

    /**
     * Builds an 8-bit BMP in memory: a 14-byte file header, a 40-byte info header, a 1024-byte
     * palette and the raw pixels copied at offset 1078. lpdwBitmap needs at least RESBMP_SIZE
     * bytes and lpdwRawImage at least RESRAW_SIZE.
     */
    public int	FPImageToBitmap(byte[] lpdwRawImage,byte[] lpdwBitmap)
    {
        int i;

        memset(lpdwBitmap,1078);
        lpdwBitmap[0] = 'B';
        lpdwBitmap[1] = 'M';

        // Bytes 10 and 11 form the little-endian pixel data offset: 54 + 4 * 256 = 1078.
        lpdwBitmap[10] = 54;
        lpdwBitmap[11] = 4;

        // Byte 14 is the info header size (40), byte 26 the plane count (1) and byte 28 the bits
        // per pixel (8).
        lpdwBitmap[14] = 40;
        lpdwBitmap[26] = 1;

        lpdwBitmap[28] = 8;
        lpdwBitmap[18] = (byte)0x80;// width 640
        lpdwBitmap[19] = 0x02;
        lpdwBitmap[20] = 0x00;
        lpdwBitmap[21] = 0x00;
        lpdwBitmap[22] = (byte)0x80;// height -640 (top-down)
        lpdwBitmap[23] = (byte)0xFD;
        lpdwBitmap[24] = (byte)0xFF;
        lpdwBitmap[25] = (byte)0xFF;

        // grayscale palette, one 4-byte entry per level
        for(i = 54; i < 1078; i+=4)
        {
            // Entry i holds level (i - 54) / 4 in blue, green and red, so i = 58 gives level 1 and
            // the last entry, i = 1074, gives 255.
            lpdwBitmap[i+0] = (byte)((i - 54) / 4);
            lpdwBitmap[i+1] = (byte)((i - 54) / 4);
            lpdwBitmap[i+2] = (byte)((i - 54) / 4);
            lpdwBitmap[i+3] = 0;
        }


        bmpsize[0] = RESBMP_SIZE;
        memcpy(lpdwBitmap, 1078, lpdwRawImage, 0, RESRAW_SIZE);

        return 0;
    }

    /**
     * Same header and pixel copy as FPImageToBitmap, but with a different palette.
     */
    public int	FPImageToBitmapEx(byte[] lpdwRawImage,byte[] lpdwBitmap)
    {
        int i;

        memset(lpdwBitmap,1078);
        lpdwBitmap[0] = 'B';
        lpdwBitmap[1] = 'M';

        lpdwBitmap[10] = 54;
        lpdwBitmap[11] = 4;

        lpdwBitmap[14] = 40;
        lpdwBitmap[26] = 1;

        lpdwBitmap[28] = 8;
        lpdwBitmap[18] = (byte)0x80;// width 640
        lpdwBitmap[19] = 0x02;
        lpdwBitmap[20] = 0x00;
        lpdwBitmap[21] = 0x00;
        lpdwBitmap[22] = (byte)0x80;// height -640 (top-down)
        lpdwBitmap[23] = (byte)0xFD;
        lpdwBitmap[24] = (byte)0xFF;
        lpdwBitmap[25] = (byte)0xFF;

        for(i = 54; i < 1078; i+=4)
        {
            // Each entry is blue = green = level, red = 255 and the fourth byte 255 minus level:
            // level 0 gives (0, 0, 255, 255) and level 255 gives (255, 255, 255, 0).
            lpdwBitmap[i+0] = (byte)((i - 54) / 4);
            lpdwBitmap[i+1] = (byte)((i - 54) / 4);
            lpdwBitmap[i+2] = (byte)0xFF;
            lpdwBitmap[i+3] = (byte)(0xFF-(i - 54) / 4);

        }

        bmpsize[0] = RESBMP_SIZE;
        memcpy(lpdwBitmap, 1078, lpdwRawImage, 0, RESRAW_SIZE);

        return 0;
    }

    /**
     * Needs pContext from SetContextHandler; registers for the permission action and for attach
     * and detach so the receiver sees all three. Pair each call with PauseUnRegister.
     */
    public void	ResumeRegister()
    {
        mPermissionIntent = PendingIntent.getBroadcast(pContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        pContext.registerReceiver(mUsbReceiver, filter);

    }
    public void	PauseUnRegister()
    {
        if(mUsbReceiver != null){
            pContext.unregisterReceiver(mUsbReceiver);
        }
    }

    /**
     * Must come before any other call, since the USB lookups use pContext and every status message
     * goes through mHandler.
     */
    public void	SetContextHandler(Context c,Handler h)
    {
        pContext = c;
        mHandler = h;
    }
    public void	SetHandler(Handler h)
    {
        mHandler = h;
    }

    public boolean	isOpening()
    {
        return isopening;
    }

    /**
     * Both failure paths return DEV_NOFOUND, including the case where permission is still pending,
     * so the result does not say which step failed.
     */
    public int	OpenDevice()
    {
        if(usb_get_device())
        {
            if(usb_open_device())
            {
                isopening = true;
                return DEV_OK;
            }else
            {
                return DEV_NOFOUND;
            }
        }else {
            return DEV_NOFOUND;
        }

    }
    /**
     * Closes the connection and clears isopening; the cached device and endpoints stay set.
     */
    public int	CloseDevice()
    {
        usb_close_device();
        isopening = false;
        return 0;
    }

    /**
     * Protocol for each step: write a 40-byte command, read a 44-byte reply, and read the payload
     * only when ProcessCmd returns 0. The return value is 1 when the reply or the payload does not
     * arrive in full, or the reply is rejected.
     */
    public int	GetImage()
    {
        // The status from Preprocessing is overwritten below; only the ProcessCmd result and the
        // read results decide success.
        int ret = Preprocessing(1, cmd);
        usb_write_device(cmd, 40, 8000);
        if( usb_read_device(retcmd, 44, 8000) != 0) return 1;
        ret = ProcessCmd(1, retcmd);
        if( ret == 0 && usb_read_device(rawdata, RESRAW_SIZE, 8000) == 0)
        {
            ProcessData(1, rawdata);
            return 0;
        }else
        {
            return 1;
        }
    }
    /**
     * Converts the last capture, so it is meaningful only after GetImage returned 0; the result is
     * in bmpdata with its size in bmpsize[0].
     */
    public void	ImageToBitmap()
    {
        FPImageToBitmap(rawdata, bmpdata);
    }
    /**
     * Only the type-2 reply and its serial payload gate the sequence. The results for types 5, 3
     * and 4 are not checked, and their payload lengths are 256, 32 and 256 bytes.
     */
    public int	InitDevice()
    {
        int ret = Preprocessing(2, cmd);

        usb_write_device(cmd, 40, 8000);
        if( usb_read_device(retcmd, 44, 8000) != 0) return 1;

        ret = ProcessCmd(2, retcmd);
        // The type-2 payload is 32 bytes and goes into the public retsn buffer.
        if( ret == 0 && usb_read_device(retsn, 32, 8000) == 0)
        {

            ProcessData(2, retsn);

            Preprocessing(5, cmd);
            usb_write_device(cmd, 40, 8000);
            usb_read_device(retcmd, 44, 8000);
            ProcessCmd(5, retcmd);
            usb_read_device(retval, 256, 8000);
            ProcessData(5, retval);

            // retdat is shared by types 3 and 4, so the type-4 payload replaces the type-3 one.
            Preprocessing(3, cmd);
            usb_write_device(cmd, 40, 8000);
            usb_read_device(retcmd, 44, 8000);
            ProcessCmd(3, retcmd);
            usb_read_device(retdat, 32, 8000);
            ProcessData(3, retdat);

            Preprocessing(4, cmd);
            usb_write_device(cmd, 40, 8000);
            usb_read_device(retcmd, 44, 8000);
            ProcessCmd(4, retcmd);
            usb_read_device(retdat, 256, 8000);
            ProcessData(4, retdat);


        }else
        {
            return 1;
        }
        return 0;
    }

    private void	PostNclMsg(int DevType,int NclMsg)
    {
        // Message what is DevType, arg1 the status code and arg2 always -1; mHandler must have
        // been set or this throws NullPointerException.
        mHandler.obtainMessage(DevType,NclMsg,-1).sendToTarget();
    }

    static {
        // Loads the native library when the class is first initialized, before any native method
        // below can be called.
        System.loadLibrary("fpinit");
    }

    public native int		CheckDevice();
    public native int		Init(byte[] ret);
    /**
     * Called with a type code and the 256-byte cmd buffer before each write; only the first 40
     * bytes of cmd are sent.
     */
    public native int		Preprocessing(int type,byte[] data);
    public native int		ProcessData(int type,byte[] data);
    /**
     * A return of 0 is what lets GetImage, and the type-2 step of InitDevice, go on to read the
     * payload.
     */
    public native int		ProcessCmd(int type,byte[] data);
    public native int		DetectFinger(byte[] src);
    public native int		MergeImageEasy(byte[] src1,byte[] src2);
    public native void		MergeInit();
    public native void		MergeImage(byte[] src,byte[] dst);
    public native void		ResetImage(byte[] src,byte[] dst);
    public native void		GetTestData(byte[] src,byte[] dst,byte[] sz);
    public native int		Lightness(byte[] src,int size,int lightness);
    public native int		Contrast(byte[] src,int size,int contrast);

}
