package com.talvetro.jong.thenew_pcounter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: shows ThirdFragment and hands checked files to the phone's mail apps.
 */
public class MainActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ThirdFragment()).commit();
    }
    /**
     * Opens a chooser for an email with the subject, the text and one attachment per path. The
     * intent holds its own copy of the paths, so the caller may clear the list afterwards.
     */
    public static void email(Context context, String subject, String text, List<String> file_list)
    {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for(String x : file_list)
            uris.add(Uri.fromFile(new File(x)));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, "Send email"));
    }
}
