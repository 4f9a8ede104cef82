/*
 * Describes one ad attribute for an edit form, a filter or a view: its title, current value, unit
 * postfix, bounds, dependency and root strings, and how it is edited. It is a plain in-memory
 * object with no persistence annotations. The editing kind is set either directly or from a type
 * name through updateTypeEditByString, and the usage context through setType.
 */
package model;

public class TypeAdValue {
    /**
     * A boxed Long, so it may be null, and unboxing it into a long would then throw.
     */
    private Long close;
    private String title;
    private String value;
    private String postfix;
    private String depend;
    private String root;
    /**
     * Typed as Object, so any value fits; callers must cast to whatever type they stored.
     */
    private Object min;
    private Object max;
    private Type type;
    /**
     * Null until setTypeEdit, or an updateTypeEditByString call with a recognised name, sets it.
     */
    private TypeEdit typeEdit;
    private AdValue adValue;

    /**
     * 0-Edit;
     * 1 - Filter;
     * 2 - view;
     */
    public enum Type {
        EDIT(0), FILTER(1), VIEW(2);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Returns the declared code, which equals ordinal() here but stays fixed if the constants
         * are reordered.
         */
        public int getNumber() {
            return value;
        }
    }

    /*
     * 0 - Range
     * 1 - Select
     * 2 - MultiSelect
     */
    public enum TypeEdit {
        /**
         * getNumber returns these declared codes, 0 to 5 in declaration order.
         */
        RANGE(0), SELECT(1), MULTISELECT(2), SUBSELECT(3), INTEGER(4), DOUBLE(5);

        private final int value;

        TypeEdit(int value) {
            this.value = value;
        }

        public int getNumber() {
            return value;
        }
    }

    /**
     * Matches the name with exact, case-sensitive equals. An unrecognised name such as "Select" or
     * "float" leaves typeEdit unchanged, and a null argument throws NullPointerException because
     * equals is called on it.
     */
    public void updateTypeEditByString(String type) {
        if (type.equals("select")) {
            setTypeEdit(TypeEdit.SELECT);
        } else if (type.equals("range")) {
            setTypeEdit(TypeEdit.RANGE);
        } else if (type.equals("multiselect")) {
            setTypeEdit(TypeEdit.MULTISELECT);
        } else if (type.equals("subselect")) {
            setTypeEdit(TypeEdit.SUBSELECT);
        } else if (type.equals("int")) {
            setTypeEdit(TypeEdit.INTEGER);
        } else if (type.equals("double")) {
            setTypeEdit(TypeEdit.DOUBLE);
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public TypeEdit getTypeEdit() {
        return typeEdit;
    }

    public void setTypeEdit(TypeEdit typeEdit) {
        this.typeEdit = typeEdit;
    }

    public Object getMin() {
        return min;
    }

    public void setMin(Object min) {
        this.min = min;
    }

    public Object getMax() {
        return max;
    }

    public void setMax(Object max) {
        this.max = max;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public String getDepend() {
        return depend;
    }

    public void setDepend(String depend) {
        this.depend = depend;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }



    public AdValue getAdValue() {
        return adValue;
    }

    public void setAdValue(AdValue adValue) {
        this.adValue = adValue;
    }

    public Long getClose() {
        return close;
    }

    public void setClose(Long close) {
        this.close = close;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }
}
