package com.cyvitra.textdrive.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;

import com.cyvitra.textdrive.R;
import com.cyvitra.textdrive.TextDriveApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the manifest's Application and launcher activity on a fresh install. The README's
 * start command runs this class alone; it saves the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherShowsMainScreenWithActivateButton() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TextDriveApplication);
        ActivityController<TextDriveMain> controller = Robolectric.buildActivity(TextDriveMain.class).setup();
        TextDriveMain main = controller.get();
        assertEquals(main, TextDriveMain.Instance);
        ImageButton activate = main.findViewById(R.id.ActivateBtn);
        assertNotNull(activate);
        assertEquals(View.VISIBLE, activate.getVisibility());

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen saved to " + png);
    }
}
