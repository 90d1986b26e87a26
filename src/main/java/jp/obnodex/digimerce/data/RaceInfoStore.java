/*
 * Keeps the whole list of RaceInfo in one app-private file using Java serialization. Each save
 * rewrites the file, and each load reads the list back in one piece. save prints and swallows any
 * failure. load drops failures silently and turns a missing, unreadable or incompatible file into
 * an empty list, so callers always get a non-null list.
 */
package jp.obnodex.digimerce.data;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * レース情報永続化クラス.
 *
 */
public class RaceInfoStore {

	private static final String FILE_NAME = "raceinfo.dat";

	/**
	 * レース情報保存
	 *@param context コンテキスト
     *@param raceInfoList レース情報リスト
	 */
    public static void save(Context context, ArrayList<RaceInfo> raceInfoList) {

        try {
            // A failed write leaves nothing for the caller to act on, and the next load may then
            // see the previous file or an empty list.
            saveToFile(context, raceInfoList);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	/**
	 * レース情報リスト読み込み
	 *@param context コンテキスト
	 *@return レース情報リスト
	 */
    public static ArrayList<RaceInfo> load(Context context) {

        ArrayList<RaceInfo> raceInfoList = null;

        try {
            // This also catches a ClassCastException from the unchecked cast and failures from a
            // missing file, which happens on the first run before any save.
            raceInfoList = loadFromFile(context);
        } catch (Exception e) {
        }
        
        // nullセーフ
        if (raceInfoList == null) {
            return new ArrayList<RaceInfo>();
        } else {
            return raceInfoList;
        }
        
    }

    /**
     * レース情報保存
     *@param context コンテキスト
     *@param raceInfoList レース情報リスト
     *@throws Exception 例外
     */
    private static void saveToFile(Context context, ArrayList<RaceInfo> raceInfoList) throws Exception {

        // MODE_PRIVATE replaces any existing file, so the list passed in becomes the whole stored
        // history.
        FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
        ObjectOutputStream out = new ObjectOutputStream(fos);

        out.writeObject(raceInfoList);

        fos.close();
        out.close();

    }

    /**
     * レース情報リスト読み込み
     *@param context コンテキスト
     *@return レース情報リスト
     *@throws Exception 例外
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<RaceInfo> loadFromFile(Context context) throws Exception {

        FileInputStream fis = context.openFileInput(FILE_NAME);
        ObjectInputStream in = new ObjectInputStream(fis);

        // The cast is unchecked, so the element type is not verified here; a stored object that is
        // not an ArrayList fails with a ClassCastException, which load absorbs.
        ArrayList<RaceInfo> raceInfoList = (ArrayList<RaceInfo>) in.readObject();

        in.close();

        return raceInfoList;

    }

}
