/*
 * Saves JPEG bytes into a fixed folder under external storage, creating the folder on demand, and
 * counts the files there whose names start with a given prefix. isSdCardMounted reports whether
 * that storage is available, and every path is built from the external storage directory.
 */
package jp.obnodex.digimerce.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ファイルユーティリティ（外部ストレージのアプリ用フォルダへの画像保存）
 */
public class FileUtils {

    /** 外部ストレージ上のアプリ用フォルダ名 */
    private static final String APP_DIR_NAME = "digimerce";

    /**
     * 外部ストレージがマウントされているかどうかを判定する。
     *
     * @return マウントされていればtrue、それ以外はfalse
     */
    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * アプリ用フォルダ内で、名前がキーで始まるファイルの数を取得する。
     *
     * @param dateKey ファイル名の先頭（日付）
     * @return ファイル数（フォルダが無い場合は0）
     */
    public static int getSdCardAppDirFileCount(String dateKey) {
        // listFiles gives null when the folder does not exist, which yields a count of 0.
        File[] files = getAppDir().listFiles();
        int count = 0;
        if (files != null) {
            for (File file : files) {
                // This is a plain prefix match on any file: with a key K, the files K_1.jpg and
                // K_2.jpg give a count of 2, while a file with another prefix is skipped.
                if (file.getName().startsWith(dateKey)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * JPEG画像をアプリ用フォルダに保存する。フォルダが無い場合は作成する。
     *
     * @param image 画像データ
     * @param filename ファイル名
     * @return 保存したファイルのパス
     * @throws IOException 保存に失敗した場合
     */
    public static String saveJpegToSdCard(byte[] image, String filename) throws IOException {
        File dir = getAppDir();
        // mkdirs runs only when the folder is absent; if the path exists as a plain file or
        // creation fails, the save aborts with an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, filename);
        // A file of the same name is overwritten.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(image);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }

    private static File getAppDir() {
        return new File(Environment.getExternalStorageDirectory(), APP_DIR_NAME);
    }
}
