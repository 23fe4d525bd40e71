/*
 * Stores string values as one file per key inside a directory chosen by storage type. Each file
 * holds the 16-byte MD5 of the UTF-8 payload, followed by the payload. tryToInitialize must
 * succeed first, because every other instance method resolves keys against the directory it sets.
 * store hashes the new value and checks any existing file against that hash, then deletes that
 * file, moves it to a ".bak" copy or skips the write. restore checks the stored hash and falls
 * back once to the ".bak" copy when the main file is missing, short or corrupt.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Pattern;

public class FileStorage {

    /**
     * Results of validateAndCheckHashOfFile. FAIL: the file is missing, short, unreadable or
     * disagrees with its own header. NO_NEED_WRITE: the header already equals the new hash.
     * NEED_WRITE: the file is sound but holds different content. WRONG_ARGS: the key is empty or
     * the hash is not 16 bytes.
     */
    private static final int VALIDATE_FAIL = 0;
    private static final int VALIDATE_NO_NEED_WRITE = 1;
    private static final int VALIDATE_NEED_WRITE = 2;
    private static final int VALIDATE_WRONG_ARGS = 3;

    private static final String AUTOSAVE_EXT = ".bak";
    /**
     * Chunk size for readAllBytes and for the payload reads in validateAndCheckHashOfFile.
     */
    public static final int MAX_BUFFER_SIZE = 8 * 1024;

    private File dir;

    /**
     * storageType values for getDirectoryForType; any other value gives a null directory.
     */
    public static final int TYPE_INTERNAL = 0;
    public static final int TYPE_EXTERNAL = 1;
    public static final int TYPE_TEMP = 2;
    public static final int TYPE_FILES = 3;


    /**
     * Returns false when no directory is found, for example for an unknown type or when external
     * storage is unavailable; the instance must not be used then.
     */
    public boolean tryToInitialize(String directory, Context context, int storageType) {
        dir = getDirectoryForType(directory, context, storageType);

        return dir != null;
    }

    public synchronized boolean store(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            LogFactory.get().e(FileStorage.class, "store: key is empty!");
            return false;
        }

        File old = new File(dir, key);
        boolean needStoreData = true;

        byte[] data;
        byte[] hash;

        try {
            // A null value is stored as an empty payload, so restore later returns "" for it
            // rather than the default.
            if (value == null) {
                data = new byte[0];
                LogFactory.get().w(FileStorage.class, "store: value is Null, key=" + key);
            } else {
                data = value.getBytes("utf8");
            }

            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException ex) {
                LogFactory.get().e(FileStorage.class, "store: WTF: MD5 algorithm not supported!!!");
                return false;
            }

            // MD5 always yields 16 bytes, the header size that restore and validation expect.
            hash = md.digest(data);
        } catch (Exception ex) {
            LogFactory.get().e(FileStorage.class, "store: Error in store: can`t start write key=" + key, ex);
            return false;
        }

        // Example: "k" holds "a" and store("k", "b") is called. The file is sound and its header
        // differs from the new hash, so it becomes "k.bak" and "k" is rewritten, which leaves "a"
        // for restore to fall back on.
        if (old.exists()) {
            int validation = validateAndCheckHashOfFile(key, hash);
            // A corrupt or unreadable file is only deleted: no backup is made from it, and an
            // existing ".bak" stays as it is.
            if (validation == VALIDATE_FAIL || validation == VALIDATE_WRONG_ARGS) {
                // delete bad file and write
                if (!old.delete()) {
                    LogFactory.get().e(FileStorage.class, "store: Can`t delete file=" + old.getAbsolutePath());
                }


            } else if (validation == VALIDATE_NEED_WRITE) {
                File autosave = new File(dir, key + AUTOSAVE_EXT);
                if (autosave.exists() && !autosave.delete()) {
                    LogFactory.get().e(FileStorage.class, "store: Can`t delete .bak file=" + autosave.getAbsolutePath());
                }

                if (!old.renameTo(autosave)) {
                    LogFactory.get().e(FileStorage.class, "store: Can`t rename file=<" + old.getAbsolutePath() + ">, to <" + autosave.getAbsolutePath() + ">");
                }

                // write new data & hash in old
            } else {
                // The header already matches the new data, so nothing is written and store still
                // returns true.
                needStoreData = false;
            }
        }

        if (needStoreData) {
            // Creates the directory on first write. Its result is not checked; a failure shows up
            // when the stream below fails to open.
            dir.mkdirs();
            File file = new File(dir, key);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Header first, then payload; restore and validation read the first 16 bytes as
                // the hash.
                out.write(hash);
                out.write(data);
                out.close();
            } catch (Exception ex) {
                LogFactory.get().e(FileStorage.class, "store: Error in store: in write to file=" + file, ex);
                return false;
            }
        }

        return true;
    }

    /**
     * An empty key returns defaultValue without touching the disk.
     */
    public synchronized String restore(String key, String defaultValue) {
        if (!TextUtils.isEmpty(key)) {
            File file = new File(dir, key);
            return internalRestore(file.getAbsolutePath(), true, defaultValue);
        }

        return defaultValue;
    }

    /**
     * Only the main file counts, so a key with only its ".bak" left reports false even though
     * restore could still read that backup.
     */
    public synchronized boolean hasKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            File file = new File(dir, key);
            return file.exists();
        }

        return false;
    }

    public synchronized boolean removeKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            File file = new File(dir, key);
            // The backup goes too, or restore would fall back to it.
            new File(dir, key + AUTOSAVE_EXT).delete();
            // Returns false when the main file was already missing, even if a backup was just
            // removed.
            if (file.exists()) {
                return file.delete();
            }
        }

        return false;
    }

    /**
     * Lists key file names and hides backups; a file named exactly ".bak" is kept, since it cannot
     * be the backup of a non-empty key.
     */
    public synchronized ArrayList<String> listKeys() {
        ArrayList<String> res = new ArrayList<String>();

        // listFiles gives null when dir is missing or not a directory, and the result is then
        // empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : dir.listFiles()) {
                String fileName = f.getName();
                boolean endsWithBak = fileName.endsWith(AUTOSAVE_EXT);
                boolean nameIsBak = fileName.length() == AUTOSAVE_EXT.length();
                if (!endsWithBak || (endsWithBak && nameIsBak)) {
                    res.add(fileName);
                }
            }
        }

        return res;
    }

    public synchronized ArrayList<String> listKeys(String regExpFilter, int maskFlag) {
        ArrayList<String> res = new ArrayList<String>();

        // maskFlag takes java.util.regex.Pattern flags such as CASE_INSENSITIVE. matches() needs
        // the whole name to match, so "song.*" lists "song1" but not "my_song1". A null filter
        // becomes the empty pattern, which matches no non-empty name.
        Pattern pat = Pattern.compile(regExpFilter == null ? "" : regExpFilter, maskFlag);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : dir.listFiles()) {
                String fileName = f.getName();
                boolean endsWithBak = fileName.endsWith(AUTOSAVE_EXT);
                boolean nameIsBak = fileName.length() == AUTOSAVE_EXT.length();
                if ((!endsWithBak || (endsWithBak && nameIsBak))
                        && pat.matcher(fileName).matches()) {
                    res.add(fileName);
                }
            }
        }

        return res;
    }

    /**
     * reccursive is true only for the main file, so at most one fallback read happens: "k", then
     * "k.bak", never "k.bak.bak". When the backup also fails, defaultValue is returned.
     */
    private String internalRestore(String fileName, boolean reccursive, String defaultValue) {
        File file = new File(fileName);
        String res = defaultValue;
        boolean needReccursive = false;

        if (file.exists()) {
            byte[] data = readAllBytes(file.getAbsolutePath());

            // Fewer than 16 bytes cannot hold the MD5 header, so such a file counts as corrupt.
            if (data != null && data.length >= 16) {
                MessageDigest md = null;
                try {
                    md = MessageDigest.getInstance("MD5");
                } catch (NoSuchAlgorithmException ex) {
                    LogFactory.get().e(FileStorage.class, "restore: WTF: MD5 algorithm not supported!!!");
                    return defaultValue;
                }

                byte[] hash = new byte[16];
                System.arraycopy(data, 0, hash, 0, 16);
                // Hashes only the payload after the header; isEqual then compares the result with
                // the stored header.
                md.update(data, 16, data.length - 16);

                byte[] payloadHash = md.digest();
                if (MessageDigest.isEqual(payloadHash, hash)) {
                    try {
                        res = new String(data, 16, data.length - 16, "utf8");
                    } catch (UnsupportedEncodingException ex) {
                        LogFactory.get().e(FileStorage.class, "restore: utf8 - Unsupported Encoding.", ex);
                        res = defaultValue;
                        needReccursive = true;
                    }
                } else {
                    LogFactory.get().e(FileStorage.class, "restore: Hashes not equals.");
                    needReccursive = true;
                }
            } else {
                LogFactory.get().e(FileStorage.class, "restore: Can`t read data or data size less size of hash.");
                needReccursive = true;
            }

        } else {
            LogFactory.get().e(FileStorage.class, "restore: File <" + file + ">not exist.");
            needReccursive = true;
        }

        if (reccursive && needReccursive) {
            res = internalRestore(fileName + AUTOSAVE_EXT, false, defaultValue);
        }

        return res;
    }

    /**
     * Reads a whole file into one exact-size array, or returns null on any error. Each full 8 KiB
     * buffer is kept in a list and a new buffer is started, so nothing is copied until the end.
     * Example: a 20000-byte file leaves two full chunks plus 3616 bytes in the last buffer, so
     * totalSize is 3616 + 2 * 8192 = 20000.
     */
    public static byte[] readAllBytes(String filePath) {
        try (FileInputStream in = new FileInputStream(filePath)) {
            LinkedList<byte[]> chunks = new LinkedList<byte[]>();
            byte[] buff = new byte[MAX_BUFFER_SIZE];
            int total = 0;
            int read = 0;

            do {
                // Fills the current buffer from offset total. The requested length is never 0,
                // because a full buffer is swapped out at once, so the loop ends only at end of
                // stream, where read returns -1.
                read = in.read(buff, total, buff.length - total);
                if (read > 0) {
                    total += read;
                    if (total >= buff.length) {
                        chunks.addLast(buff);
                        buff = new byte[MAX_BUFFER_SIZE];
                        total = 0;
                    }
                }
            } while (read > 0);

            in.close();

            int totalSize = total + (chunks.size() * buff.length);
            byte[] res = new byte[totalSize];

            ByteBuffer target = ByteBuffer.wrap(res);
            for (byte[] b : chunks) {
                target.put(b);
            }

            target.put(buff, 0, total);
            chunks.clear();
            return res;
        } catch (Exception ex) {
            LogFactory.get().e(FileStorage.class, "readAllBytes: Error. file=" + filePath, ex);
        }

        return null;
    }

    /**
     * Reads the 16-byte header and compares it with the hash of the new data, then hashes the rest
     * of the file and checks that against the same header. A corrupt file gives FAIL even when its
     * header equals the new hash, so store rewrites it.
     */
    private int validateAndCheckHashOfFile(String key, byte[] hashOfNewData) {
        boolean wrongParams = false;

        if (TextUtils.isEmpty(key)) {
            LogFactory.get().e(FileStorage.class, "validate: keys is empty");
            wrongParams = true;
        }


        if (hashOfNewData == null) {
            LogFactory.get().e(FileStorage.class, "validate: Hash data is null");
            wrongParams = true;
        } else if (hashOfNewData.length != 16) {
            LogFactory.get().e(FileStorage.class, "validate: wrong hash data (size is not 16 bytes - for md5).");
            wrongParams = true;
        }

        if (wrongParams) {
            return VALIDATE_WRONG_ARGS;
        }

        File file = new File(dir, key);
        if (!file.exists()) {
            LogFactory.get().e(FileStorage.class, "validate: file <" + file.getAbsolutePath() + "> not exist");
            return VALIDATE_FAIL;
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            LogFactory.get().e(FileStorage.class, "validate: WTF: MD5 algorithm not supported!!!");
            return VALIDATE_FAIL;
        }

        try (FileInputStream fin = new FileInputStream(file)) {
            byte[] hashInFile = new byte[16];

            int read = 0;
            int total = 0;
            do {
                read = fin.read(hashInFile, total, 16 - total);
                total += read;
            } while (read > 0 && total < 16);

            // The stream ended before 16 header bytes arrived, so the file cannot be valid.
            if (total < 16) {
                fin.close();
                return VALIDATE_FAIL;
            }

            boolean sameHashes = MessageDigest.isEqual(hashOfNewData, hashInFile);

            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            do {
                read = fin.read(buffer);
                if (read > 0) {
                    md.update(buffer, 0, read);
                }

            } while (read > 0);

            fin.close();

            byte[] reCalculatedHash = md.digest();

            boolean hashChsumFail = !MessageDigest.isEqual(hashInFile, reCalculatedHash);

            if (hashChsumFail) {
                return VALIDATE_FAIL;
            }

            return sameHashes ? VALIDATE_NO_NEED_WRITE : VALIDATE_NEED_WRITE;
        } catch (Exception ex) {
            LogFactory.get().e(FileStorage.class, "validate: read error file=" + file.getAbsolutePath(), ex);
        }

        return VALIDATE_FAIL;
    }

    /**
     * Static, so callers can resolve a directory without a FileStorage instance. Returns null for
     * an unknown type. Android's getDir creates the TYPE_INTERNAL directory; the other paths may
     * not exist yet, and store creates them on its first write.
     */
    public static File getDirectoryForType(String directory, Context context, int storageType) {
        File dir = null;

        switch (storageType) {
            case TYPE_INTERNAL: {
                // store settings in internal memmory
                dir = context.getDir(directory, Context.MODE_PRIVATE);
                break;
            }

            case TYPE_EXTERNAL: {
                // store settings in external memmory in <Android/Data/package/files>
                dir = context.getExternalFilesDir(null);
                // getExternalFilesDir gives null when external storage is unavailable, and null is
                // then returned.
                if (dir != null) {
                    dir = new File(dir, directory);
                }
                break;
            }

            case TYPE_TEMP: {
                dir = new File(context.getCacheDir(), directory);
                break;
            }

            case TYPE_FILES: {
                dir = context.getFilesDir();
                if (dir != null) {
                    dir = new File(dir, directory);
                }
                break;
            }
        }

        return dir;
    }

}
