package com.talvetro.jong.thenew_pcounter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The start, with Robolectric as the phone (see README): copies the files of the folder named by
 * -Dzips into Pcounter, starts MainActivity, prints each row's file name and saves the screen as
 * target/screen.png. Not a test: a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
    @Test
    public void run() throws IOException
    {
        File pcounter = new File(Environment.getExternalStorageDirectory(), "Pcounter");
        pcounter.mkdirs();
        for (File file : new File(System.getProperty("zips", ".")).listFiles())
            if (file.isFile())
                Files.copy(file.toPath(), new File(pcounter, file.getName()).toPath());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.listview1);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("row: " + ((TextView) list.getChildAt(i)).getText());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
