/*
 * Holds one payment service as plain fields filled one at a time through setters; only title and
 * serviceUrl can be read back through getters.
 */
package model;

/**
 * One service of a PayingProvider (api-attach); serviceUrl is the page opened in the WebView.
 * Not stored.
 */
public class PayingService {

    /**
     * id and externalId are separate numbers, and both stay 0 until set.
     */
    private int id;
    private int externalId;
    /**
     * Kept as text only; nothing here compiles it or checks an account against it.
     */
    private String accountRegexp;
    private String title;
    private int currencyId;
    /**
     * Kept as the string given, not parsed into a date.
     */
    private String updateTime;
    private String serviceUrl;
    private String tag;
    /**
     * Amounts are doubles that stay 0.0 until their setters run, just as active stays false.
     */
    private double minAmount;
    private double maxAmount;
    private boolean active;
    /**
     * Raw XML text, stored unparsed.
     */
    private String commissionXml;
    private String accountName;

    public PayingService() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setExternalId(int externalId) {
        this.externalId = externalId;
    }

    public void setAccountRegexp(String accountRegexp) {
        this.accountRegexp = accountRegexp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMinAmount(double minAmount) {
        this.minAmount = minAmount;
    }

    public void setMaxAmount(double maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCommissionXml(String commissionXml) {
        this.commissionXml = commissionXml;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
