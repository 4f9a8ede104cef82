/*
 * ActiveAndroid model for a claim choice tied to one ad's server id, holding a value and a display
 * text, with a query and a bulk delete by that id.
 */
package model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "ClaimType" )
public class ClaimType extends ExtendedModel {


    @Column(name = "value" )
    private String value;

    @Column(name = "text" )
    private String text;


    @Column(name = "ad_server_id" )
    private long adServerId;

    public static List<ClaimType> getAllByAdId(long id) {
        return new Select().from(ClaimType.class)
                .where("ad_server_id=?", id)
                .execute();
    }

    /**
     * Loads the matching rows and deletes them one by one. Each delete runs separately, so an
     * exception partway stops the loop with the earlier rows already gone.
     */
    public static void deleteAllByAdId(long id) {
        List<ClaimType> list = getAllByAdId(id);

        if (list.size() >0) {
            for (ClaimType c : list) {
                c.delete();
            }
        }
    }

    public String getText() {
        return text;
    }

    public void setText( String text ) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }

    public long getAdServerId() {
        return adServerId;
    }

    public void setAdServerId(long adServerId) {
        this.adServerId = adServerId;
    }
}
