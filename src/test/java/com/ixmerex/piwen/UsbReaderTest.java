/*
 * Tests the FAP30 reader's events as MainActivity reports them, through the action bar title and
 * Global, and the user editor's fields and finger capture. Each test starts from a fresh Global
 * and a launched MainActivity, then plugs in a Fap30Device. The device's product name decides
 * whether it answers anything beyond the serial request, and its permission answer decides whether
 * the reader opens. The main looper is idled after each broadcast so the activity's handling has
 * run before the asserts.
 */
package com.ixmerex.piwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.ellavo.fpdevice.FAP30UsbReader;
import com.ixmerex.data.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Fap30Device;
import stubs.PiwenServer;

/** The FAP30 reader's events in MainActivity, and the user editor that captures with it. */
@RunWith(RobolectricTestRunner.class)
public class UsbReaderTest {
    private PiwenServer server;
    /**
     * Launched fresh in setUp, and used as the context through which each device sends its
     * broadcasts.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = MainActivityTest.newProcess();
        main = MainActivityTest.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fap30Device plugIn(String product, boolean granted) {
        // Every device here gets the serial FAP30A0123456789. Idling after the permission answer
        // lets the activity handle both the attach and the answer.
        Fap30Device device = new Fap30Device(main, product, "FAP30A0123456789");
        device.attach();
        device.answerPermission(granted);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    private String title() {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void grantedReaderIsOpenedAndItsSerialStored() {
        plugIn("FAP30", true);
        assertEquals("Piwen：已连接指纹仪", title());
        assertTrue(Global.getInstance().isFAP30UsbReaderLinked());
        // MYFA30 is the serial's 16 ASCII bytes written as hex, with F as 46, A as 41 and so on,
        // 32 digits in all. The block's zero padding does not appear in it.
        assertEquals("46415033304130313233343536373839", Global.getInstance().MYFA30);
        assertEquals("46415033304130313233343536373839", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachedThenPulledOut() {
        Fap30Device device = new Fap30Device(main, "FAP30", "FAP30A0123456789");
        device.attach();
        shadowOf(Looper.getMainLooper()).idle();
        // Attached but not yet answered, so the title reports only that a USB device came in.
        assertEquals("Piwen：USB设备插入", title());

        device.answerPermission(true);
        // The permission answer and the pull-out are both queued before idling, so the detach is
        // handled last and leaves the reader unlinked.
        device.detach();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Piwen：指纹仪已拨出", title());
        assertFalse(Global.getInstance().isFAP30UsbReaderLinked());
    }

    @Test
    public void otherUsbDeviceComingAndGoingLeavesTheReaderOpen() {
        plugIn("FAP30", true);
        FAP30UsbReader reader = Global.getInstance().getFAP30UsbReader();
        // The reader's open connection is kept so the test can check afterwards that it is the
        // very same object.
        Object connection = ReflectionHelpers.getField(reader, "usbConn");
        // A bare UsbDevice instance, distinct from the FAP30, sent with both the attach and the
        // detach actions.
        UsbDevice mouse = Shadow.newInstanceOf(UsbDevice.class);
        for (String action : new String[] {UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.ACTION_USB_DEVICE_DETACHED}) {
            main.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, mouse));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(connection, ReflectionHelpers.getField(reader, "usbConn"));
        assertTrue(Global.getInstance().isFAP30UsbReaderLinked());
    }

    @Test
    public void refusedPermissionFailsToOpen() {
        plugIn("FAP30", false);
        assertEquals("Piwen：打开USB设备失败", title());
        assertFalse(Global.getInstance().isFAP30UsbReaderLinked());
    }

    @Test
    public void deviceThatRefusesInitIsNoReader() {
        // Keyboard answers only the serial request and refuses the rest, so it is reported as no
        // reader, and MYFA30 keeps the value asserted below instead of the serial.
        plugIn("Keyboard", true);
        assertEquals("Piwen：非采集设备", title());
        assertEquals("xwnihao", Global.getInstance().MYFA30);
    }

    private UserActivity editor(String user) {
        Intent intent = new Intent(main, UserActivity.class).putExtra("user", user);
        // setup() runs the editor's create, start and resume with the user JSON in its intent.
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    @Test
    public void editorShowsTheUserPassedIn() {
        UserActivity editor = editor("{\"name\":\"张三\",\"sex\":\"男\",\"pho\":\"13800000000\",\"bsd\":\"北京\"}");
        assertEquals("张三", ((EditText) editor.findViewById(R.id.xwname)).getText().toString());
        assertEquals("男", ((EditText) editor.findViewById(R.id.xwsex)).getText().toString());
        assertEquals("13800000000", ((EditText) editor.findViewById(R.id.xwpho)).getText().toString());
        assertEquals("北京", ((EditText) editor.findViewById(R.id.xwbsd)).getText().toString());

        // Unparsable JSON shows the error toast and leaves the fields empty, while the editor
        // still starts.
        editor = editor("{name");
        assertEquals("传递参数错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) editor.findViewById(R.id.xwname)).getText().toString());
    }

    @Test
    public void tapCapturesTheFingerFromTheReader() {
        plugIn("FAP30", true);
        ImageView finger = editor("{}").findViewById(R.id.fpImage3);
        // The click captures without any looper idling, so the ImageView already holds the 640 x
        // 640 bitmap when performClick returns.
        finger.performClick();
        Bitmap bitmap = ((BitmapDrawable) finger.getDrawable()).getBitmap();
        assertEquals(640, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());
    }

    @Test
    public void tapWithoutReaderOrWithRefusedCaptureSaysSo() {
        // No device has been plugged in, so the tap finds no linked reader.
        ImageView finger = editor("{}").findViewById(R.id.fpImage0);
        finger.performClick();
        assertEquals("指纹仪未连接", ShadowToast.getTextOfLatestToast());

        // After the Keyboard device is plugged in, the tap is no longer turned away for lack of a
        // reader, but the capture is refused and no image is set.
        plugIn("Keyboard", true);
        finger.performClick();
        assertEquals("指纹采集失败", ShadowToast.getTextOfLatestToast());
        assertNull(finger.getDrawable());
    }
}
