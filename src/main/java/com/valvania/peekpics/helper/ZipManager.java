/*
 * Builds and extracts zip archives on AsyncTask background threads and reports start, percent
 * progress and completion to listeners. Each zip or unzip call resets its own cancel flag and
 * starts a new task. The task reads that shared flag before each item, so a cancel takes effect at
 * the next item. Listeners must be registered before a task starts, because onPreExecute calls
 * them directly. A failed or cancelled task shows a long toast with the cancel message, and a
 * failed zip also deletes its target file.
 */
package com.valvania.peekpics.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.valvania.peekpics.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipManager {

    private Context mContext;
    /**
     * Used both as the read buffer of the input stream and as the chunk size copied into the
     * archive.
     */
    private static final int  BUFFER = 80000;
    private OnZipListener mOnZipListener;
    private OnUnzipListener mOnUnzipListener;
    private boolean mZipCanceled, mUnZipCanceled;

    public ZipManager(Context context) {
        mContext = context;
    }

    private void showToast(String msg){
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the sources array is handed to the task; the target file is held by the task itself.
     */
    public void zip(File[] sources, File target){
        mZipCanceled = false;
        new Zip(target).execute(sources);
    }

    public void cancelZip(){
        mZipCanceled = true;
    }

    /**
     * Both paths are passed as strings, with the archive first and the destination second, which
     * is the order doInBackground reads them in.
     */
    public void unzip(String archivePath, String destination){
        mUnZipCanceled = false;
        new UnZip().execute(archivePath,destination);

    }

    public void cancelUnZip(){
        mUnZipCanceled = true;
    }

    /**
     * Runs on the background thread and writes each source into one zip file at the target path.
     */
    public class Zip extends AsyncTask<File[], Integer, Boolean> {
        private int mFilesCount;
        private File mTarget;
        private String mErrorMsg;

        public Zip(File target){
            mTarget = target;
            mErrorMsg = mContext.getResources().getString(R.string.alert_task_canceled);
        }

        @Override
        protected void onPreExecute() {
            mOnZipListener.onStart();
        }

        @Override
        protected Boolean doInBackground(File[]... params) {
            // All sources arrive as a single array, the first and only varargs element.
            File[] files = params[0];
            ZipOutputStream out = null;

            try {
                if(!mZipCanceled) {
                    FileOutputStream dest = new FileOutputStream(mTarget.getAbsolutePath());
                    out = new ZipOutputStream(new BufferedOutputStream(dest));
                    mFilesCount = files.length;
                    // The cancel flag is checked before each top-level source. A cancel returns
                    // false; the stream is closed below and the partial archive deleted afterwards.
                    for (int i = 0; i < mFilesCount; i++) {
                        if (mZipCanceled){
                            return false;
                        }
                        publishProgress(i);
                        // Only the direct children of a directory are read, and each is written as
                        // a flat entry under the prefix.
                        if (files[i].isDirectory()) {
                            File[] children = files[i].listFiles();
                            for (File afile : children){
                                // The folder name in the archive comes from the child's absolute
                                // path. For example, /x/Database/a.db becomes Database/a.db, and
                                // anything else goes under Pictures.
                                String prefix = afile.getAbsolutePath().contains("Database") ? "Database" : "Pictures";
                                writeFile(afile, out, prefix + "/" + afile.getName());
                            }
                        } else {
                            writeFile(files[i], out, files[i].getName());
                        }
                    }
                    // Closing here finishes the central directory before success is reported. The
                    // close in finally then runs again on the already closed stream.
                    out.close();
                    return true;
                }
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // The index is published before each item is written. For 4 sources the listener sees
            // 0, 25, 50 and 75, and 100 is never sent. Zero sources publish nothing, so there is
            // no division by zero.
            int percent = progress[0] * 100 / mFilesCount;
            mOnZipListener.onProgress(percent);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The listener runs before the target is deleted, so at that moment a failed archive
            // may still exist on disk.
            mOnZipListener.onCompleted(success);
            if(!success){
                mTarget.delete();
                showToast(mErrorMsg);
            }
        }

        /**
         * Errors are caught per file, so a file that cannot be read is skipped and the archive
         * carries on.
         */
        private void writeFile(File afile, ZipOutputStream out, String zipEntryName){
            BufferedInputStream origin = null;
            try {
                FileInputStream fi = new FileInputStream(afile);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(zipEntryName);
                out.putNextEntry(entry);
                byte data[] = new byte[BUFFER];
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();

                // A source whose path contains settings.peekpics is deleted from disk once it has
                // been copied into the archive.
                if (afile.getAbsolutePath().contains("settings.peekpics")) {
                    afile.delete();
                }
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                try {
                    if (origin != null) origin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the background thread, extracts every entry of the archive under the destination
     * directory, and deletes the archive once all entries are written.
     */
    public class UnZip extends AsyncTask<String, Integer, Boolean> {
        private String mArchivePath;
        private int mFilesCount;
        /**
         * This initializer reads mContext from the outer ZipManager, so UnZip can only be created
         * through a manager instance.
         */
        private String mErrorMsg = mContext.getResources().getString(R.string.alert_task_canceled);

        @Override
        protected void onPreExecute() {
            mOnUnzipListener.onStart();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String fileZip = params[0];
            mArchivePath = fileZip;
            String destination = params[1];

            File archive = new File(fileZip);
            ZipFile zipfile = null;
            try {
                if(!mUnZipCanceled) {
                    zipfile = new ZipFile(archive);
                    // zipfile.size() is the entry count and sets the progress denominator. As with
                    // zip, progress runs from 0 up to (n-1)/n and never reaches 100.
                    mFilesCount = zipfile.size();
                    int i = 0;
                    Enumeration e = zipfile.entries();
                    while (e.hasMoreElements()) {
                        if (mUnZipCanceled){
                            return false;
                        }
                        publishProgress(i);
                        i++;
                        ZipEntry entry = (ZipEntry) e.nextElement();
                        unzipEntry(zipfile, entry, destination);
                    }
                    // The archive is removed only after every entry is extracted. On failure or
                    // cancel it stays on disk.
                    archive.delete();
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (zipfile != null) zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            int percent = progress[0] * 100 / mFilesCount;
            mOnUnzipListener.onProgress(percent);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The toast is shown before the listener runs, which is the reverse of the zip order.
            // The archive path is passed back so the caller knows which archive ended.
            if(!success){
                showToast(mErrorMsg);
            }
            mOnUnzipListener.onCompleted(success, mArchivePath);
        }

        /**
         * Directory entries only create folders. File entries create any missing parent folders
         * first, so archives that list no directory entries still extract.
         */
        private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {
            if (entry.isDirectory()) {
                createDir(entryFile(outputDir, entry));
            } else {
                File outputFile = entryFile(outputDir, entry);

                if (!outputFile.getParentFile().exists()) {
                    createDir(outputFile.getParentFile());
                }

                BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

                try {
                    // Copies one byte at a time, and the buffered streams on both sides keep the
                    // actual disk reads and writes in chunks.
                    int c = inputStream.read();
                    while (c != -1) {
                        outputStream.write(c);
                        c = inputStream.read();
                    }
                } finally {
                    inputStream.close();
                    outputStream.close();
                }
            }
        }

        // Rejects entries whose names would resolve outside the output directory
        private File entryFile(String outputDir, ZipEntry entry) throws IOException {
            String dirPath = new File(outputDir).getCanonicalPath();
            File file = new File(outputDir, entry.getName());
            String filePath = file.getCanonicalPath();
            if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
                throw new IOException("Entry is outside the target directory: " + entry.getName());
            }
            return file;
        }

        /**
         * A folder that cannot be created throws an unchecked exception. doInBackground catches it
         * like any other failure, and the task returns false.
         */
        private void createDir(File dir) {
            if (dir.exists()) {
                return;
            }
            if (!dir.mkdirs()) {
                throw new RuntimeException("Couldn't create a directory " + dir);
            }
        }
    }

    /**
     * Must be called before zip(), because the task's onPreExecute calls this listener without a
     * null check.
     */
    public void setOnZipListener(OnZipListener listener){
        this.mOnZipListener = listener;
    }

    public void setOnUnzipListener(OnUnzipListener listener){
        this.mOnUnzipListener = listener;
    }

    public interface OnZipListener {
        public void onStart();
        public void onCompleted(boolean success);
        public void onProgress(int percent);
    }

    public interface OnUnzipListener {
        public void onStart();
        public void onCompleted(boolean success, String archivePath);
        public void onProgress(int percent);
    }

}
