/*
 * Holds the parsed offers search result that Gson fills from the JSON keys given in the
 * annotations.
 */
package it.norvevia.android.handlers;

import com.google.gson.annotations.SerializedName;

import it.norvevia.android.ParcelableHashMap;

import java.util.List;

public class OfferResponse {
    /**
     * Each brand is kept as a generic key–value map rather than a typed object.
     */
    @SerializedName("Brands")
    private List<ParcelableHashMap> brands;

    /**
     * Kept as the raw string from the JSON, not as a boolean.
     */
    @SerializedName("HasGuide")
    private String hasGuide;

    @SerializedName("Offers")
    private List<Offer> offers;

    /**
     * Primitive ints stay at 0 when the key is absent from the JSON.
     */
    @SerializedName("RowsCount")
    private int rowsCount;

    @SerializedName("QuestionsCount")
    private int questionsCount;

    public List<ParcelableHashMap> getBrands() {
        return brands;
    }

    public void setBrands(List<ParcelableHashMap> brands) {
        this.brands = brands;
    }

    /**
     * Despite the "is" prefix, this returns the raw string and does not evaluate it as a boolean.
     */
    public String isHasGuide() {
        return hasGuide;
    }

    public void setHasGuide(String hasGuide) {
        this.hasGuide = hasGuide;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public int getRowsCount() {
        return rowsCount;
    }

    public void setRowsCount(int rowsCount) {
        this.rowsCount = rowsCount;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public void setQuestionsCount(int questionsCount) {
        this.questionsCount = questionsCount;
    }
}
