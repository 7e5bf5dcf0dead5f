/*
 * Robolectric tests that fix the behaviour of the app's helper classes: MathUtil's hex, binary,
 * decimal and byte conversions, WriteLog's switchable file log and tap debounce, ToastUtil's
 * replacement of the shown toast, MainActivity's density rewrite on a configuration change and
 * SetImageUtil's resizing. WriteLog keeps static state that outlives a test, so tearDown turns its
 * logging flag off after each one. The log test depends on call order: it clears the file, tries a
 * write while logging is off, then enables logging and reads the file back.
 */
package com.example.nightlamp.Util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.example.nightlamp.Lamp;
import com.example.nightlamp.MainActivity;
import com.example.nightlamp.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The helpers the app's callers use. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Rule
    public final Lamp.Reset reset = new Lamp.Reset();

    @After
    public void tearDown() {
        // writeCan is static, so leaving it true would let later tests in the same JVM write to
        // the log.
        WriteLog.writeCan = false;
    }

    @Test
    public void hexBinaryAndDecimalConversions() {
        // decimal to hex, as colours and timer values are sent
        assertEquals("00", MathUtil.decimal2Hex(0));
        assertEquals("0a", MathUtil.decimal2Hex(10));
        assertEquals("ff", MathUtil.decimal2Hex(255));
        // Results are padded to an even digit count, so 256 gives four digits rather than three.
        assertEquals("0100", MathUtil.decimal2Hex(256));
        // A negative input prints its 32-bit two's complement, with no minus sign.
        assertEquals("ffffffff", MathUtil.decimal2Hex(-1));
        // The second argument sets the width, padding 255 to four digits.
        assertEquals("00ff", MathUtil.decimal2Hex(255, 4));
        assertEquals("0101", MathUtil.decimal2Binary(5));
        // hex to decimal, as reports are read; only lowercase digits count
        assertEquals("16777215", MathUtil.toD("ffffff", 16));
        assertEquals("75", MathUtil.toD("4b", 16));
        assertEquals("0", MathUtil.toD("FF", 16));
        // advertisement bytes
        assertArrayEquals(new byte[]{2, 3, 1, -1}, MathUtil.hexToBytes("020301ff"));
        // Uppercase is accepted here, and the trailing odd digit is dropped: 0xAB is 171, which is
        // -85 as a signed byte.
        assertArrayEquals(new byte[]{-85}, MathUtil.hexToBytes("ABc"));
        assertEquals(0, MathUtil.hexToBytes(" ").length);
        byte[] bytes = {2, -1, 0x4b, -91};
        // All three implementations must agree; -91 is 0xa5 as an unsigned byte.
        assertEquals("02ff4ba5", MathUtil.bytesToHexFun1(bytes));
        assertEquals("02ff4ba5", MathUtil.bytesToHexFun2(bytes));
        assertEquals("02ff4ba5", MathUtil.bytesToHexFun3(bytes));
        // binary
        assertEquals("10100101", MathUtil.hex2Binary("A5"));
        // Three hex digits are not accepted and give null.
        assertNull(MathUtil.hex2Binary("a5b"));
        // The array holds eight bits with the least significant first, so "1" sets only index 0.
        assertArrayEquals(new int[]{1, 0, 0, 0, 0, 0, 0, 0}, MathUtil.hex2BinaryInt("1"));
        // Three bits are padded to two hex digits.
        assertEquals("05", MathUtil.binary2Hex("101"));
        assertNull(MathUtil.binary2Hex(""));
        // int to four bytes, the sign kept
        assertArrayEquals(new byte[]{0, 0, 0, -1}, MathUtil.int2Byte(255));
        assertArrayEquals(new byte[]{-1, -1, -1, 0}, MathUtil.int2Byte(-256));
    }

    @Test
    public void logOnlyWhenEnabledDebounceAndToast() throws Exception {
        // filePath is private, so reflection reads it; "log.txt" is appended directly.
        Field path = WriteLog.class.getDeclaredField("filePath");
        path.setAccessible(true);
        File log = new File(path.get(null) + "log.txt");
        // Clears any file left by an earlier run, so the check below only sees writes from this
        // test.
        WriteLog.deleteSingleFile();
        WriteLog.writeTxtToFile("关");
        assertFalse(log.exists());
        WriteLog.writeCan = true;
        WriteLog.writeTxtToFile("开");
        String text = new String(Files.readAllBytes(log.toPath()));
        // One line is expected, ending in a full-width colon, the message and CRLF, with no other
        // CRLF in the file.
        assertTrue(text, text.endsWith("：开\r\n") && text.indexOf("\r\n") == text.length() - 2);
        assertTrue(WriteLog.deleteSingleFile());

        // The first call only records the tap time; its result is not checked.
        WriteLog.isFastClick();
        assertFalse("a second tap within 500 ms is refused", WriteLog.isFastClick());
        // 550 ms clears the 500 ms window with a 50 ms margin.
        Thread.sleep(550);
        assertTrue(WriteLog.isFastClick());

        ToastUtil.Toast(RuntimeEnvironment.getApplication(), "一");
        Toast first = ShadowToast.getLatestToast();
        ToastUtil.Toast(RuntimeEnvironment.getApplication(), "二");
        assertTrue("a new toast cancels the previous", shadowOf(first).isCancelled());
        assertEquals("二", Lamp.lastToast());
    }

    @Test
    public void densityOnConfigurationChangeAndImages() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        DisplayMetrics metrics = main.getResources().getDisplayMetrics();
        float screen = metrics.density;
        // Density is expected to become screen width over 360, so a 1080 px wide screen gives 3.0;
        // the inequality makes sure the later checks prove a change.
        float expected = metrics.widthPixels / 360f;
        assertNotEquals(screen, expected, 0.001f);

        // The splash background is checked only after a pre-draw pass has run.
        main.findViewById(R.id.main_weclome).getViewTreeObserver().dispatchOnPreDraw();
        BitmapDrawable splash = (BitmapDrawable) main.findViewById(R.id.main_weclome).getBackground();
        assertEquals("splash scaled to the screen width", metrics.widthPixels, splash.getBitmap().getWidth());

        Configuration portrait = new Configuration(main.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(expected, main.getResources().getDisplayMetrics().density, 0.001f);
        assertEquals(expected, main.getApplication().getResources().getDisplayMetrics().density, 0.001f);
        // densityDpi is 160 times the new density, truncated, so 3.0 gives 480.
        assertEquals((int) (160 * expected), main.getResources().getDisplayMetrics().densityDpi);

        // The target size is taken as given: 100x50 becomes 30x20 without keeping the aspect
        // ratio.
        Bitmap resized = SetImageUtil.resizeBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 30, 20);
        assertEquals(30, resized.getWidth());
        assertEquals(20, resized.getHeight());
    }
}
