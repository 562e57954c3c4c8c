/*
 * Each folder is shown in a new AlertDialog built by show_dir, which records the folder in m_dir
 * and lists its sorted children under "..". Clicking a row dismisses the dialog, and for ".." or a
 * folder it calls show_dir again, so navigation is a chain of dialogs rather than one updated
 * list. The listener gets an absolute path only on an explicit choice, and "取消" just closes the
 * dialog.
 */
package com.evletix.tpaiface.v1908.face.tpaiface;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folder (or file) chooser in a plain AlertDialog: the title shows the current folder, ".."
 * goes up, a folder entry goes into it, "确定" hands the current folder to the listener. In the
 * "FolderChoose" mode only folders are listed; otherwise files are listed too and clicking one
 * chooses it.
 */
public class SimpleFileDialog {
    public static final String MODE_FOLDER_CHOOSE = "FolderChoose";

    public interface SimpleFileDialogListener {
        void onChosenDir(String chosenDir);
    }

    Context m_context;
    String m_mode;
    SimpleFileDialogListener m_listener;
    String m_dir;

    public SimpleFileDialog(Context context, String mode, SimpleFileDialogListener listener) {
        m_context = context;
        m_mode = mode;
        m_listener = listener;
        // Browsing starts at the root of shared external storage.
        m_dir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public void chooseFile_or_Dir() {
        show_dir(m_dir);
    }

    void show_dir(final String dir) {
        m_dir = dir;
        final List<File> entries = new ArrayList<File>();
        // listFiles gives null for an unreadable path or one that is not a folder, and the list
        // then holds only "..".
        File[] children = new File(dir).listFiles();
        if (children != null) {
            // File compares by pathname, so entries appear in name order.
            Arrays.sort(children);
            for (File child : children) {
                // Folder mode drops plain files, and any other mode string lists everything.
                if (child.isDirectory() || !MODE_FOLDER_CHOOSE.equals(m_mode)) {
                    entries.add(child);
                }
            }
        }
        String[] items = new String[entries.size() + 1];
        items[0] = "..";
        for (int i = 0; i < entries.size(); i++) {
            File entry = entries.get(i);
            items[i + 1] = entry.getName() + (entry.isDirectory() ? "/" : "");
        }

        new AlertDialog.Builder(m_context)
                .setTitle(dir)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                            // At the filesystem root getParentFile is null, so ".." shows the same
                            // folder again.
                            File parent = new File(dir).getParentFile();
                            show_dir(parent == null ? dir : parent.getAbsolutePath());
                            return;
                        }
                        // Rows are offset by one because row 0 is "..".
                        File chosen = entries.get(which - 1);
                        if (chosen.isDirectory()) {
                            show_dir(chosen.getAbsolutePath());
                        } else if (m_listener != null) {
                            m_listener.onChosenDir(chosen.getAbsolutePath());
                        }
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (m_listener != null) {
                            // dir is the folder this dialog was built for, captured by the
                            // listener, so the path given matches the dialog's title.
                            m_listener.onChosenDir(dir);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
