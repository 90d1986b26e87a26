/*
 * A serializable record of one received race notification: payload strings, two flags with their
 * detail text, and an optional list of placed horses. RaceInfoStore keeps lists of these, and the
 * messaging service passes one to the dialog activity as an intent extra.
 */
package jp.obnodex.digimerce.data;

import java.io.Serializable;
import java.util.List;

/**
 * レース情報のデータクラス.
 *
 */
public class RaceInfo implements Serializable {

    /**
     * If this value changes, lists saved earlier no longer deserialize, and RaceInfoStore.load
     * then returns an empty list.
     */
    private static final long serialVersionUID = 1L;
    
    public String date;
    public String dataType;
    public String linkUrl;
    public String message;
    /**
     * When false, horses stays null, because the list is only built when this flag is true.
     */
    public boolean hasDetail;
    public boolean hasDetailText;
    public String detailText;

    // push通知用
    public List<Horse> horses;

    /**
     * 馬情報クラス(Push通知「予想」用).
     *
     */
    public static class Horse implements Serializable{

		private static final long serialVersionUID = 2L;

		// 着順
		public int order;
		// 馬名
		public String name;
		// 馬番
		public String number;
		
	}

    @Override
    public String toString() {
        
        StringBuilder sb = new StringBuilder();
        sb.append("date" + " : " + date + ", ");
        sb.append("dataType" + " : " + dataType + ", ");
        sb.append("linkUrl" + " : " + linkUrl + ", ");        
        sb.append("message" + " : " + message + ", ");
        sb.append("hasDetail" + " : " + hasDetail + ", ");
        sb.append("hasDetailText" + " : " + hasDetailText + ", ");        
        sb.append("detailText" + " : " + detailText + ", ");
        
        // The horses list is not included in this text.
        return "[RaceInfo]" + "    " + sb.toString();
    }
    
}
