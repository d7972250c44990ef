/*
 * Parses the offers endpoint's JSON into an OfferResponse and hands it to a listener.
 * GsonHttpHandler does the parsing with the type from getType, and onSuccess then routes the
 * result. Both a null parse and a missing listener are logged instead of delivered.
 */
package it.norvevia.android.handlers;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import org.apache.http.Header;

public class OffersHandler extends GsonHttpHandler<OfferResponse> {

    private OfferResponseListener listener;

    public OffersHandler(Context context, FragmentManager fm) {
        super(context, fm);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        // Supplies the concrete target class to the base parser.
        return new TypeToken<OfferResponse>() {
        }.getType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, String response, OfferResponse parsedResponse) {
        // A JSON null body yields a null object; this branch stops it before it reaches the
        // listener.
        if (parsedResponse == null) {
            Log.e("Norvevia", "Error: OfferResponse null!!");
        } else if (listener != null) {
            listener.onOfferResponseReady(parsedResponse);
        } else {
            Log.e("Norvevia", "OfferResponseListener not set");
        }
    }

    /**
     * Must be called before the request completes, otherwise the response is only logged.
     */
    public void setListener(OfferResponseListener listener) {
        this.listener = listener;
    }

    public interface OfferResponseListener {
        void onOfferResponseReady(OfferResponse offerResponse);
    }

}
