package model;

import java.util.ArrayList;

/**
 * Payment provider from api-attach, with the services it offers; not stored.
 */
public class PayingProvider {

    private String title;
    private String name;
    private boolean def;
    private ArrayList<PayingService> service;

    public PayingProvider() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDef(boolean def) {
        this.def = def;
    }

    /**
     * Null when the provider came without services.
     */
    public ArrayList<PayingService> getService() {
        return service;
    }

    public void setService(ArrayList<PayingService> service) {
        this.service = service;
    }
}
