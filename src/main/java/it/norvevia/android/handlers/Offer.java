/*
 * One offer read by Gson from the service's JSON, with prices, shipping and seller kept as the
 * strings the service sends. The payment codes arrive raw in rawPaymentMethods. Their text form is
 * stored separately through setParsedPaymentOptions, and because that field is transient Gson
 * neither fills nor writes it.
 */
package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

public class Offer {

    @SerializedName("OfferID")
    private String id;

    @SerializedName("Title")
    private String title;

    @SerializedName("ImageUrl")
    private String imageUrl;

    @SerializedName("Summary")
    private String summary;

    @SerializedName("BasePrice")
    private String basePrice;

    @SerializedName("ShippingCost")
    private String shippingCost;

    @SerializedName("ShippingTime")
    private String shippingTime;

    /**
     * Comma separated payment codes, such as "0,2".
     */
    @SerializedName("PaymentMethods")
    private String rawPaymentMethods;

    @SerializedName("Seller")
    private String seller;

    /**
     * The payment methods as text, built by the app; not part of the JSON.
     */
    private transient String parsedPaymentOptions;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSummary() {
        return summary;
    }

    public String getBasePrice() {
        return basePrice;
    }

    public String getShippingCost() {
        return shippingCost;
    }

    public String getShippingTime() {
        return shippingTime;
    }

    public String getRawPaymentMethods() {
        return rawPaymentMethods;
    }

    public String getSeller() {
        return seller;
    }

    public String getParsedPaymentOptions() {
        return parsedPaymentOptions;
    }

    /**
     * Nothing sets this during parsing, so getParsedPaymentOptions returns null until this setter
     * is called.
     */
    public void setParsedPaymentOptions(String parsedPaymentOptions) {
        this.parsedPaymentOptions = parsedPaymentOptions;
    }
}
