/*
 * Holds one selectable choice: a value, a display title, a checked flag, and an optional nested
 * SelectOption together with its name.
 */
package model;

public class Option {
    private String value;
    private String title;
    private boolean isCheck;
    private SelectOption subSelect;
    private String subSelectName;


    public Option() {
    }

    /**
     * Takes the value first and the title second; isCheck starts false and subSelect starts null.
     */
    public Option( String value,String title ) {
        this.value = value;
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean check) {
        isCheck = check;
    }

    public SelectOption getSubSelect() {
        return subSelect;
    }

    public void setSubSelect(SelectOption subSelect) {
        this.subSelect = subSelect;
    }

    public String getSubSelectName() {
        return subSelectName;
    }

    public void setSubSelectName(String subSelectName) {
        this.subSelectName = subSelectName;
    }
}
