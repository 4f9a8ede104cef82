package model;

import java.util.ArrayList;

/**
 * A parsed <select name=".."> list of an attribute (ManagerXmlParser); not stored.
 */
public class SelectOption {

    private String name;
    private ArrayList<Option> listOptions = new ArrayList<>();

    public SelectOption() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Option> getListOptions() {
        return listOptions;
    }

    public void setListOptions(ArrayList<Option> listOptions) {
        this.listOptions = listOptions;
    }
}
