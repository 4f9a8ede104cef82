package model;

import java.util.ArrayList;

/**
 * A parsed <select name=".."> list of an attribute (ManagerXmlParser); not stored.
 */
public class SelectOption {

    private String name;
    private ArrayList<Option> listiOptions = new ArrayList<>();

    public SelectOption() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Option> getListiOptions() {
        return listiOptions;
    }

    public void setListiOptions(ArrayList<Option> listiOptions) {
        this.listiOptions = listiOptions;
    }
}
