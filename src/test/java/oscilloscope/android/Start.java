/*
 * Produces a picture of the running app. It starts the main screen, connects either the simulated
 * Bluetooth scope or the emulator, and lets acquisition run for the chosen number of seconds. It
 * then draws the window into one bitmap and writes it as a PNG. After the decor view, the two
 * oscilloscope views are drawn again through their own drawing methods at their window positions,
 * and the visible overlays are drawn over them last.
 */
package oscilloscope.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import btscope.SimulatedScope;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app's main screen under Robolectric, runs a source for a while and writes what the
 * screen shows to target/screen.png. Run with
 * {@code mvn -B test -Dtest=Start [-Dsource=emulator|bluetooth] [-Dseconds=3]}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        SimulatedScope device = null;
        // Any value of the source property other than "bluetooth", including none, selects the
        // emulator.
        boolean bluetooth = "bluetooth".equals(System.getProperty("source"));
        if (bluetooth)
            device = BluetoothTest.pairDevice();
        Oscilloscope a = AcquisitionTest.start();
        if (bluetooth)
            a.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("device_address", BluetoothTest.ADDRESS));
        else
            AcquisitionTest.startSource(a, R.id.settings_start_emulator_button);
        // Integer.getInteger falls back to 3 when the property is unset or not a number, so by
        // default the loop ends 3000 ms from now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 3);
        while (System.currentTimeMillis() < end) {
            // Alternates AcquisitionTest.idle(50) with a 50 ms sleep, so each pass takes about 100
            // ms and the default run makes about 30 passes.
            AcquisitionTest.idle(50);
            Thread.sleep(50);
        }

        View root = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        int[] at = new int[2];
        a.oscilloscopeView2.getLocationInWindow(at);
        // The canvas is moved to the view's window position and clipped to its size, so drawing
        // that starts at the view's own 0,0 lands in place and cannot spill outside it. restore
        // undoes both before the next view.
        canvas.save();
        canvas.translate(at[0], at[1]);
        canvas.clipRect(0, 0, a.oscilloscopeView2.getWidth(), a.oscilloscopeView2.getHeight());
        a.oscilloscopeView2.onDraw(canvas);
        canvas.restore();
        a.oscilloscopeView.getLocationInWindow(at);
        canvas.save();
        canvas.translate(at[0], at[1]);
        canvas.clipRect(0, 0, a.oscilloscopeView.getWidth(), a.oscilloscopeView.getHeight());
        // The surface view is drawn through drawFrame, given its bufferCanvas and the screen
        // canvas, rather than through draw.
        a.oscilloscopeView.drawFrame(a.oscilloscopeView.bufferCanvas, canvas);
        canvas.restore();
        // the drawers and the picker lie over the surfaces
        for (int id : new int[] { R.id.rightSlidingPanel, R.id.sigInfoSD, R.id.measureInfoSD, R.id.mainNumPicker }) {
            View over = a.findViewById(id);
            // Hidden drawers and the hidden picker are skipped so they do not cover the traces.
            if (over.getVisibility() != View.VISIBLE)
                continue;
            over.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            over.draw(canvas);
            canvas.restore();
        }
        File out = new File("target/screen.png");
        // Closing the stream through try-with-resources happens even if compress throws. PNG is
        // lossless, so the quality of 100 has no effect.
        try (FileOutputStream file = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
        // The data provider is shut down first, then the simulated device if one was paired.
        a.dataProvider.shutdown();
        if (device != null)
            device.shutdown();
    }
}
