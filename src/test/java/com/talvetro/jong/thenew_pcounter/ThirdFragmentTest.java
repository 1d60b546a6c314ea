/*
 * Most tests build fixture zips under the Pcounter folder of external storage with zip(), start
 * MainActivity through Robolectric, then act on the list, the select-all box, the buttons and the
 * dialogs. They then check what the fragment shows, writes or sends. Every helper reads the
 * activity field that start() sets, so start() must run first. The UI posts work to the main
 * looper, so list(), row() and click() drain it with idle() before reading views. Titles and
 * attachments are compared as sets, so no test depends on listing order.
 */
package com.talvetro.jong.thenew_pcounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Drives ThirdFragment's jobs from MainActivity on files in a fresh Pcounter folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThirdFragmentTest
{
    /**
     * Null until start() runs.
     */
    private MainActivity activity;

    private File pcounter(String name)
    {
        // This builds only the path; the file or folder may not exist yet.
        return new File(Environment.getExternalStorageDirectory(), "Pcounter/" + name);
    }

    /** Writes a zip into Pcounter whose entries are given as name, bytes pairs. */
    private File zip(String name, Object... entries) throws IOException
    {
        File file = pcounter(name);
        // The first fixture creates the Pcounter folder here, and later calls find it already
        // present.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // The entries argument alternates name and bytes, so i steps by two; with no entries
            // an empty zip is written, as the listing tests use.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
            }
        }
        return file;
    }

    private void idle()
    {
        // Runs the tasks queued on the main looper, so posted view updates land before the
        // assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView start()
    {
        // setup() takes the activity through create, start and resume, so the fragment added in
        // onCreate is attached.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return list();
    }

    private ListView list()
    {
        idle();
        return activity.findViewById(R.id.listview1);
    }

    private CheckBox box()
    {
        return activity.findViewById(R.id.CH_selall);
    }

    private CheckedTextView row(ListView list, int i)
    {
        idle();
        // getChildAt counts only laid-out rows; the few fixture files all fit on screen, so child
        // i is row i.
        return (CheckedTextView) list.getChildAt(i);
    }

    private TreeSet<String> titles(ListView list)
    {
        TreeSet<String> titles = new TreeSet<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(row(list, i).getText().toString());
        return titles;
    }

    private Bitmap bitmap(Object drawable)
    {
        // Casting to BitmapDrawable lets two images be compared pixel by pixel with sameAs.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void listsZipFilesWithTheLogo() throws IOException
    {
        // Both lower-case and upper-case .zip files are expected in the list, while notes.txt is
        // not.
        zip("a.zip");
        zip("b.ZIP");
        pcounter("notes.txt").createNewFile();
        ListView list = start();
        assertEquals(new TreeSet<String>(Arrays.asList("a.zip", "b.ZIP")), titles(list));
        Bitmap logo = bitmap(ContextCompat.getDrawable(activity, R.drawable.logo_black));
        // Index 0 of getCompoundDrawables is the left drawable that the adapter sets.
        assertTrue(bitmap(row(list, 0).getCompoundDrawables()[0]).sameAs(logo));
    }

    @Test
    public void listsNothingWithoutTheFolder()
    {
        // No fixture means no Pcounter folder, and the list must then hold zero rows.
        assertEquals(0, start().getCount());
    }

    @Test
    public void tappedRowsToggleAndAreCounted() throws IOException
    {
        zip("a.zip");
        zip("b.zip");
        ListView list = start();
        // Passing the row, position and id mimics a tap. Two taps make the box read Select 2, and
        // a third tap on row 0 unchecks it, so the count drops to 1.
        list.performItemClick(row(list, 0), 0, 0);
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("Select 2", box().getText().toString());
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals("Select 1", box().getText().toString());
        assertFalse(row(list, 0).isChecked());
        assertTrue(row(list, 1).isChecked());
    }

    @Test
    public void selectAllChecksEveryRowThenNone() throws IOException
    {
        zip("a.zip");
        zip("b.zip");
        ListView list = start();
        // The first click checks all rows and the second clears them; the box text follows the
        // checked count.
        box().performClick();
        assertEquals("Select 2", box().getText().toString());
        assertTrue(row(list, 0).isChecked() && row(list, 1).isChecked());
        box().performClick();
        assertEquals("Select 0", box().getText().toString());
        assertEquals(0, list.getCheckedItemCount());
    }

    @Test
    public void reloadReadsTheFolderAgain() throws IOException
    {
        File a = zip("a.zip");
        start();
        // The folder changes after start: a.zip is removed and c.zip is added, and the reload
        // button must bring the list in line with it.
        a.delete();
        zip("c.zip");
        click(R.id.rere);
        assertEquals(new TreeSet<String>(Arrays.asList("c.zip")), titles(list()));
    }

    @Test
    public void previewShowsMarkedPictureAndInfo() throws IOException
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 PNG gives a width to check the shown picture against.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The entry with a ../../ path is followed by checks that no x.txt appears in Pcounter and
        // that no ViewData folder remains there.
        zip("a.zip", "info.txt", "cells 42".getBytes(), "marked.png", png.toByteArray(),
                "../../x.txt", "outside".getBytes());
        ListView list = start();
        // Calls the long-click listener directly, as a long press on row 0 would.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // The expected text ends in a newline that the fixture entry lacks.
        assertEquals("cells 42\n", ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
        assertEquals(3, bitmap(((ImageView) dialog.findViewById(R.id.imgv)).getDrawable()).getWidth());
        assertFalse(pcounter("x.txt").exists());
        assertFalse(pcounter("ViewData").exists());
        dialog.findViewById(R.id.btnfinish).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void previewFallsBackWithoutInfoOrPicture() throws IOException
    {
        // The zip holds neither info.txt nor marked.png, so the dialog must show No Info and the
        // nonoimg picture.
        zip("a.zip", "other.txt", "x".getBytes());
        ListView list = start();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No Info", ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
        Bitmap nonoimg = bitmap(ContextCompat.getDrawable(activity, R.drawable.nonoimg));
        assertTrue(bitmap(((ImageView) dialog.findViewById(R.id.imgv)).getDrawable()).sameAs(nonoimg));
    }

    @Test
    public void deleteAsksAndDeletesOnlyOnYes() throws IOException
    {
        File a = zip("a.zip");
        ListView list = start();
        // The row is checked first, so Delete has a target; the No answer must leave the file in
        // place.
        list.performItemClick(row(list, 0), 0, 0);
        click(R.id.del);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.exists());
        // The row is tapped again before Yes, after which both the file and its row must be gone.
        list.performItemClick(row(list, 0), 0, 0);
        click(R.id.del);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, list().getCount());
        assertFalse(a.exists());
    }

    @Test
    public void sendEmailsTheCheckedFiles() throws IOException
    {
        File a = zip("a.zip");
        File b = zip("b.zip");
        zip("c.zip");
        ListView list = start();
        // Sending with nothing checked still opens the chooser, with an empty stream list.
        click(R.id.fab);
        // The chooser intent carries the send intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(0, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Rows are picked by title rather than position, so only a.zip and b.zip get checked.
        for (int i = 0; i < 3; i++)
            if (!row(list, i).getText().toString().equals("c.zip"))
                list.performItemClick(row(list, i), i, i);
        click(R.id.fab);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Pcounter Cell Data", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Transmitted Time: "));
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(new TreeSet<Uri>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b))), new TreeSet<Uri>(streams));
        // After sending, the checks are cleared and the box reads Select All again.
        assertEquals(0, list.getCheckedItemCount());
        assertEquals("Select All", box().getText().toString());
    }
}
