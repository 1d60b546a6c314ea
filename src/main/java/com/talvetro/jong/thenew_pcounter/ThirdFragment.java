/*
 * Lists the zip archives in the Pcounter folder on external storage and lets the user check rows,
 * preview one archive, delete the checked archives or pass them to MainActivity.email.
 * onCreateView scans the folder, fills the adapter and wires every listener. The ListView's
 * checked positions are the shared selection; delete and send turn positions back into paths by
 * rebuilding each row view and reading its title. A long press unpacks one archive into ViewData,
 * shows its marked.png and info.txt in a dialog, then removes ViewData. rere reloads the fragment
 * so onCreateView rescans the folder after changes.
 */
package com.talvetro.jong.thenew_pcounter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ThirdFragment extends Fragment
{
    /**
     * The Pcounter folder, set on each onCreateView before its zip files are listed.
     */
    private File file;
    /**
     * Chunk size in bytes for copying each zip entry to disk in unpackZip.
     */
    private static final int BUFFER_SIZE = 2048;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_third, container, false);

        final CheckBox chall;
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        file = new File(extStorageDirectory+"/Pcounter");
        // The filter lowercases with a fixed locale, so "A.ZIP" matches as well. listFiles gives
        // null when the folder is missing or unreadable, which the null check below turns into an
        // empty list.
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().toLowerCase(Locale.US).endsWith(".zip");
            }
        });

        final CustomChoiceListViewAdapter adapter = new CustomChoiceListViewAdapter();
        chall = rootView.findViewById(R.id.CH_selall);
        final ListView listview = rootView.findViewById(R.id.listview1);
        listview.setAdapter(adapter);
        if(files!=null) {
            for (int i = 0; i < files.length; i++) {
                adapter.addItem(ContextCompat.getDrawable(getContext(),R.drawable.logo_black), files[i].getName());
            }
        }
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Counts checked positions and shows the total on the select-all box, e.g. three
                // of five rows checked gives "Select 3".
                int count = adapter.getCount();
                SparseBooleanArray checkedItems = listview.getCheckedItemPositions();
                int checkedItmCount =0;
                for(int k = count-1; k >= 0; k--)
                {
                    if(checkedItems.get(k))
                       checkedItmCount++;
                }
                chall.setText("Select "+checkedItmCount);
            }
        });
        rootView.findViewById(R.id.rere).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rere();
                listview.invalidateViews();

            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                // getView with a null recycled view builds a fresh row for position i, so the
                // title is read even when that row is scrolled off screen.
                View v = listview.getAdapter().getView(i, null, listview);
                String title = ((TextView)v.findViewById(R.id.TV_list)).getText().toString();
                // The same replace is used in unpackZip, so this folder is exactly where the
                // archive gets unpacked; e.g. "a.zip" maps to ViewData/a.
                String filePath = extStorageDirectory+"/Pcounter/ViewData/"+title.replace(".zip","");
                String path = extStorageDirectory+"/Pcounter/";
                File vdact = new File(filePath);
                // Creates the target folder first, so removeDir below finds ViewData even when the
                // zip writes nothing.
                if(!vdact.exists())
                    vdact.mkdirs();

                // The result is ignored; if unpacking fails, the missing image and text fall back
                // to the placeholder image and "No Info" below.
                unpackZip(path,title);
                //다이얼로그로 마킹사진보여주자
                final Dialog myDialog = new Dialog(getActivity(),R.style.hidetitle);
                myDialog.setContentView(R.layout.my_custom_dialog);
                TextView tv = myDialog.findViewById(R.id.tv);
                ImageView myImage = myDialog.findViewById(R.id.imgv);

                // decodeFile returns null when marked.png is absent or not a decodable image,
                // which selects the placeholder branch.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath+"/marked.png");
                File file = new File(filePath,"info.txt");
                if(bitmap!=null) {
                    myImage.setImageBitmap(bitmap);
                }
                else
                {myImage.setImageResource(R.drawable.nonoimg);}
                StringBuilder text = new StringBuilder();
                String line;
                // A missing or unreadable info.txt throws here and leaves text empty, so the
                // dialog shows "No Info".
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }
                    br.close();
                }
                catch (IOException e) {
                }
                if(text.length()>0)
                {tv.setText(text.toString());}
                else
                {tv.setText("No Info");}

                Button btnfinish = myDialog.findViewById(R.id.btnfinish);
                btnfinish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        myDialog.cancel();
                    }
                });
                myDialog.show();
                // The image and text are already in memory, so the unpacked files can be removed
                // while the dialog is still open.
                removeDir(path+"ViewData");
                return true;
            }
        });
        FloatingActionButton del = rootView.findViewById(R.id.del);
        del.setOnClickListener(new View.OnClickListener() {
            // This list belongs to the listener object and survives between clicks.
            ArrayList<String> file_list = new ArrayList<String>();
            @Override
            public void onClick(View view) {
                // Start from an empty selection so files from an earlier, cancelled request are not deleted
                file_list.clear();
                String filePath = Environment.getExternalStorageDirectory().toString();
                SparseBooleanArray checkedItems = listview.getCheckedItemPositions();
                int count = adapter.getCount();
                // Counting down adds paths from the last checked row to the first.
                for(int k = count-1; k >= 0; k--) {
                    if(checkedItems .get(k)) {
                        View v = listview.getAdapter().getView(k, null, listview);
                        String title = ((TextView)v.findViewById(R.id.TV_list)).getText().toString();
                        String realFilePath = filePath+"/Pcounter/"+title;
                        file_list.add(realFilePath);
                    } }
                // The selection is cleared before the confirmation dialog, so the rows are
                // unchecked even if the user answers No.
                listview.clearChoices();
                chall.setChecked(false);
                del(file_list);
                adapter.notifyDataSetChanged();
            }
        });
        chall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sets every row to the box's new state, then recounts, so the label reads "Select
                // 0" after unchecking or "Select N" for N rows.
                int chklen = adapter.getCount();
                if(chall.isChecked())
                {
                    for(int j=0;j<chklen;j++)
                    {listview.setItemChecked(j,true);}

                }
                else
                {
                    for(int j=0;j<chklen;j++)
                    {listview.setItemChecked(j,false);}
                }
                SparseBooleanArray checkedItems = listview.getCheckedItemPositions();
                int checkedItmCount =0;
                for(int k = chklen-1; k >= 0; k--)
                {
                    if(checkedItems.get(k))
                        checkedItmCount++;
                }
                chall.setText("Select "+checkedItmCount);

            }
        });
        // Gathers the checked archives the same way as delete, stamps the current time and hands
        // the paths to MainActivity.email.
        rootView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            ArrayList<String> file_list = new ArrayList<String>();
            @Override
            public void onClick(View view) {

                String filePath = Environment.getExternalStorageDirectory().toString();
                SparseBooleanArray checkedItems = listview.getCheckedItemPositions();
                int count = adapter.getCount();
                for(int k = count-1; k >= 0; k--) {
                    if(checkedItems.get(k)) {
                        View v = listview.getAdapter().getView(k, null, listview);
                        String title = ((TextView)v.findViewById(R.id.TV_list)).getText().toString();
                        String realFilePath = filePath+"/Pcounter/"+title;
                        file_list.add(realFilePath);
                    } }
                listview.clearChoices();
                chall.setChecked(false);
                adapter.notifyDataSetChanged();

                long now = System.currentTimeMillis();
                Date date = new Date(now);
                // Pattern gives year-month-day then hours, minutes and seconds on a 24-hour clock,
                // in the device's default locale.
                SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String transmission_time = sdfNow.format(date);

                MainActivity.email(getContext(), "Pcounter Cell Data","Transmitted Time: "+transmission_time, file_list);
                // Emptied after the send so the next tap starts with no paths from this one.
                file_list.clear();
                chall.setText("Select All");
            }
        });
        return rootView;
    }
    public  void rere()
    {
        // Detaching and reattaching destroys and recreates the view, so onCreateView runs again
        // and rebuilds the list from the folder; commit only schedules this.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }
    //각각 삭제하기
    public void del(final List<String> file_list)
    {
        // Nothing is deleted until Yes is pressed; No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Delete?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // rere runs after each deletion, so one transaction is committed per
                        // deleted file.
                        for(String x : file_list) {
                            File file = new File(x);
                            file.delete();
                            rere();
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle("Delete");
        alert.show();
    }
    //압축 해제하는 함수
    private  boolean unpackZip(String path, String zipname)
    {
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        String filename;
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(path+zipname)));
            File targetDir = new File(path+"/ViewData/"+zipname.replace(".zip",""));
            // The trailing separator makes the prefix check exact, so a target of ViewData/a does
            // not accept a sibling such as ViewData/ab.
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((ze=zis.getNextEntry())!=null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                filename = ze.getName();
                File outFile = new File(targetDir, filename);
                // An entry whose resolved path leaves the target folder, e.g. "../x", is skipped
                // rather than written.
                if (!outFile.getCanonicalPath().startsWith(targetPath)) {
                    zis.closeEntry();
                    continue;
                }
                // FileOutputStream does not create missing parent folders, so folder entries and
                // the folders in an entry's path are made here.
                if (ze.isDirectory()) {
                    outFile.mkdirs();
                    zis.closeEntry();
                    continue;
                }
                outFile.getParentFile().mkdirs();
                fout = new FileOutputStream(outFile);
                // Each chunk passes through baos and is reset after writing, so baos never holds
                // more than one chunk.
                while ((count=zis.read(buffer))!=-1)
                {
                    baos.write(buffer,0,count);
                    byte[] bytes = baos.toByteArray();
                    fout.write(bytes);
                    baos.reset();

                }fout.close();

                zis.closeEntry();
            }
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still runs after this return and closes whatever was opened.
            return false;
        } finally {
            // Closes the streams that a failed read or write left open.
            try {
                if (fout != null) fout.close();
                if (zis != null) zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    /**
     * Deletes depth first: files and subfolders are removed before the folder itself, because
     * File.delete does not remove a folder that still has contents.
     */
    public static  void removeDir(String path) {
        File dir = new File(path);
        for (File subDir : dir.listFiles()) {
            if(subDir.isDirectory()) {
                // recursive하게 call하는 함수내부는 동일하다.
                removeDir(subDir.getAbsolutePath());
            } else {
                subDir.delete();
            }
        }
        dir.delete();
    }
}
