package com.garmevia.seen.util;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the device's folders in a list dialog: ".." goes up, a folder opens, and a file whose
 * name ends with the given suffix is handed to the file listeners. In directory mode a button hands
 * the folder being shown to the directory listeners. A start folder that does not exist opens its
 * nearest existing parent.
 */
public class FileDialog {
    private static final String PARENT_DIR = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public interface DirectorySelectedListener {
        void directorySelected(File directory);
    }

    private final Activity activity;
    private final String fileEndsWith;
    private final boolean selectDirectoryOption;
    private final List<FileSelectedListener> fileListeners = new ArrayList<>();
    private final List<DirectorySelectedListener> dirListeners = new ArrayList<>();

    private File currentPath;
    private String[] fileList;

    public FileDialog(Activity activity, File initialPath, String fileEndsWith) {
        this(activity, initialPath, fileEndsWith, false);
    }

    public FileDialog(Activity activity, File initialPath, String fileEndsWith, boolean selectDirectoryOption) {
        this.activity = activity;
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : "";
        this.selectDirectoryOption = selectDirectoryOption;

        File path = initialPath != null ? initialPath.getAbsoluteFile() : new File(File.separator);

        while (path.getParentFile() != null && !path.isDirectory())
            path = path.getParentFile();

        loadFileList(path);
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListeners.add(listener);
    }

    public void addDirectoryListener(DirectorySelectedListener listener) {
        dirListeners.add(listener);
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(currentPath.getPath())
                .setItems(fileList, (dialog, which) -> {
                    File chosen = getChosenFile(fileList[which]);

                    if (chosen.isDirectory()) {
                        loadFileList(chosen);
                        dialog.dismiss();
                        showDialog();
                    } else {
                        dialog.dismiss();
                        for (FileSelectedListener l : fileListeners) l.fileSelected(chosen);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        if (selectDirectoryOption) {
            builder.setPositiveButton("Choose directory", (dialog, which) -> {
                for (DirectorySelectedListener l : dirListeners) l.directorySelected(currentPath);
            });
        }

        builder.show();
    }

    private File getChosenFile(String name) {
        return name.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, name);
    }

    /**
     * Folders first, then the files that end with the suffix, each sorted by name.
     */
    private void loadFileList(File path) {
        currentPath = path;

        List<String> dirs = new ArrayList<>(), files = new ArrayList<>();
        File[] children = path.listFiles();

        if (children != null) {
            for (File f : children) {
                if (!f.canRead()) continue;

                if (f.isDirectory()) dirs.add(f.getName());
                else if (f.getName().toLowerCase().endsWith(fileEndsWith)) files.add(f.getName());
            }
        }

        String[] d = dirs.toArray(new String[0]), f = files.toArray(new String[0]);
        Arrays.sort(d);
        Arrays.sort(f);

        List<String> all = new ArrayList<>();
        if (path.getParentFile() != null) all.add(PARENT_DIR);
        all.addAll(Arrays.asList(d));
        all.addAll(Arrays.asList(f));

        fileList = all.toArray(new String[0]);
    }
}
