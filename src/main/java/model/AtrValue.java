/*
 * Plain in-memory pairing of an Adatr with a string value; it has no table annotation, so it is
 * not persisted.
 */
package model;

public class AtrValue {

    private Adatr adatr;

    private String value;

    public Adatr getAdatr() {
        return adatr;
    }

    public void setAdatr( Adatr adatr ) {
        this.adatr = adatr;
    }

    public String getValue() {
        return value;
    }

    public void setValue( String value ) {
        this.value = value;
    }

}
