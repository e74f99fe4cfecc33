/*
 * Checks Animation against a tiny .lqa image built in memory: frame offsets, which frame is shown
 * at a given time with and without looping, and which palette a variant number selects. A proxy
 * device is installed once for the class and captures the pixel array handed to createRGBImage, so
 * the palette colours can be read back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/** Tests the .lqa reading, the frame timing rule and the palette variant of Animation. */
public class AnimationTest {

    static int[] lastArgb;
    static Device previous;

    /** A stand-in device whose display only records the pixels given to createRGBImage. */
    @BeforeClass
    public static void fakeDevice() {
        // One handler serves both proxies. getDeviceDisplay returns a DeviceDisplay proxy backed
        // by the same handler, so its createRGBImage call lands here too, and every other call
        // returns null.
        InvocationHandler h = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("getDeviceDisplay")) {
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DeviceDisplay.class}, this);
                }
                if (m.getName().equals("createRGBImage")) {
                    lastArgb = (int[]) args[0];
                }
                return null;
            }
        };
        // The current device is kept so restoreDevice can put it back after the class has run.
        previous = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(AnimationTest.class.getClassLoader(), new Class[]{Device.class}, h));
    }

    @AfterClass
    public static void restoreDevice() {
        if (previous != null) {
            DeviceFactory.setDevice(previous);
        }
    }

    /** Palettes 0xFFFF0000 and 0xFF00FF00, frames 0..2 of 1x1 pixel, anim 0 = 0:100, 1:200, 2:50 ms. */
    static byte[] lqa() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each ARGB colour is written as two shorts, high half first, so 0xFFFF followed by 0x0000
        // reads back as the int 0xFFFF0000.
        shorts(out, 2, 1, 0xFFFF, 0x0000, 0xFF00, 0xFF00, 3);
        for (int f = 0; f < 3; f++) {
            // The fifth and sixth shorts are the frame's x and y offsets, which the first test
            // reads back: frame 1 gets x 9 and frame 2 gets y 20. The byte after each record is
            // its single pixel.
            shorts(out, 1, 1, 0, 0, 8 + f, 20, 0);
            out.writeByte(0);
        }
        // The frame/duration pairs add up to 350 ms: frame 0 covers 0..99, frame 1 covers 100..299
        // and frame 2 covers 300..349.
        shorts(out, 1, 3, 0, 100, 1, 200, 2, 50);
        return bytes.toByteArray();
    }

    static void shorts(DataOutputStream out, int... values) throws Exception {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    @Test
    public void picksFrameByTimeLoopingOrHoldingTheLast() throws Exception {
        Animation a = new Animation(lqa());
        assertEquals(9, a.frameOffsetX(1));
        assertEquals(20, a.frameOffsetY(2));
        // A negative time stays on frame 0, and a boundary time such as 100 already belongs to the
        // next frame.
        assertEquals(0, a.frameAt(0, -5, false));
        assertEquals(0, a.frameAt(0, 99, false));
        assertEquals(1, a.frameAt(0, 100, false));
        assertEquals(2, a.frameAt(0, 349, false));
        // Without looping, any time past 350 holds the last frame.
        assertEquals(2, a.frameAt(0, 5000, false));
        assertEquals(0, a.frameAt(0, 350, true));
        // With looping, time is taken modulo 350, so 1550 leaves 150, which falls inside frame 1.
        assertEquals(1, a.frameAt(0, 350 * 4 + 150, true));
    }

    @Test
    public void variantPicksPaletteModuloCount() throws Exception {
        new Animation(lqa(), 0);
        assertEquals(0xFFFF0000, lastArgb[0]);
        // Variant 3 wraps to palette 3 mod 2 = 1. lastArgb holds the pixels from the most recent
        // constructor call.
        new Animation(lqa(), 3);
        assertEquals(0xFF00FF00, lastArgb[0]);
    }
}
