/*
 * Stores, as an ActiveAndroid row, the parsed settings of one attribute: its id, its edit, filter
 * and view TypeAdValue entries, and an optional select list. ManagerXmlParser.parseAtts fills it,
 * and getAllByParent loads all rows for one attribute id.
 */
package model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "AdValue")
public class AdValue extends Model {
    @Column(name = "adatrId")
    private long adatrId;
    @Column(name = "ad")
    private Ad ad;
    @Column(name = "edit")
    private TypeAdValue edit;
    @Column(name = "filter")
    private TypeAdValue filter;
    @Column(name = "view")
    private TypeAdValue view;
    /**
     * Has no Column annotation, so the select list lives only in memory; getSelect/setSelect and
     * getOption/setOption read and write this same field.
     */
    private SelectOption option;
    @Column(name = "title")
    private String title;
    @Column(name = "close")
    private Long close;

    /**
     * Matches the adatrId column, so parent must be the attribute server id that parseAtts stores.
     */
    public static List<AdValue> getAllByParent(long parent) {
        return new Select().
                from(AdValue.class).
                where("adatrId=?", parent).execute();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getClose() {
        return close;
    }

    public void setClose(Long close) {
        this.close = close;
    }

    public long getAdatrId() {
        return adatrId;
    }

    public void setAdatrId(long adatrId) {
        this.adatrId = adatrId;
    }

    public TypeAdValue getEdit() {
        return edit;
    }

    public void setEdit(TypeAdValue edit) {
        this.edit = edit;
    }

    public TypeAdValue getFilter() {
        return filter;
    }

    public void setFilter(TypeAdValue filter) {
        this.filter = filter;
    }

    public TypeAdValue getView() {
        return view;
    }

    public void setView(TypeAdValue view) {
        this.view = view;
    }

    public Ad getAd() {
        return ad;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public SelectOption getSelect() {
        return option;
    }

    public void setSelect(SelectOption select) {
        this.option = select;
    }

    public SelectOption getOption() {
        return option;
    }

    public void setOption(SelectOption option) {
        this.option = option;
    }
}
