/*
 * Requests /store with the project and device ids URL-encoded and turns each JSON entry of the
 * returned array into a StoreModel through fill, keeping server order. fill is shared with
 * GetDetailTask, which passes a StoreDetailModel so the same pack fields land on detail items. Any
 * exception, from the request, the parsing or fill, is logged and yields null for the listener.
 */
package com.welrovik.ultralabtools.tasks;

import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.models.StoreModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the store's pack list for this project and device; null when the request fails.
 */
public class GetStoreDataTask extends BaseBackgroundTask<List<StoreModel>> {
    private final String deviceId;

    public GetStoreDataTask(OnCompleteListener<List<StoreModel>> listener, String deviceId) {
        super(listener);
        this.deviceId = deviceId;
    }

    @Override
    protected List<StoreModel> doInBackground(List<StoreModel>... params) {
        try {
            JSONArray packs = getJsonArray("/store?project=" + encode(UltralabApp.projectId) + "&device=" + encode(deviceId));
            List<StoreModel> result = new ArrayList<>();
            for (int i = 0; i < packs.length(); i++) {
                result.add(fill(new StoreModel(), packs.getJSONObject(i)));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Copies the pack fields of one JSON entry into the model; pictures become full URLs.
     */
    static <M extends StoreModel> M fill(M model, JSONObject json) {
        // Missing numbers read as 0 and missing texts as the fallback given, null for most and ""
        // for the display fields below.
        model.setPackId(json.optInt("packId"));
        model.setPackVersion(json.optInt("packVersion"));
        model.setPackTitle(json.optString("packTitle", null));
        model.setPackDescription(json.optString("packDescription", null));
        model.setProductId(json.optString("productId", null));
        model.setPackIcon(toUrl(json.optString("packIcon", null)));
        model.setPackPreview(toUrl(json.optString("packPreview", null)));
        // The type text is upper-cased before valueOf, so "paid" maps to PAID and a missing key
        // defaults to PAID; a name with no matching constant throws IllegalArgumentException,
        // failing the whole list.
        model.setType(StoreModel.Type.valueOf(json.optString("type", StoreModel.Type.PAID.name()).toUpperCase()));
        model.setDisplayPackPrice(json.optString("displayPackPrice", ""));
        // A missing price is 0; optDouble gives a double, narrowed to float.
        model.setPackPrice((float) json.optDouble("packPrice", 0));
        model.setDownloadButtonTitle(json.optString("downloadButtonTitle", ""));
        model.setPackAuthor(json.optString("packAuthor", ""));
        model.setSize(json.optString("size", ""));
        model.setPackType(json.optInt("packType"));
        model.setActionTitle(json.optString("actionTitle", null));
        model.setActionMessage(json.optString("actionMessage", null));
        model.setActionSubmitButtonTitle(json.optString("actionSubmitButtonTitle", null));
        model.setActionCancelButtonTitle(json.optString("actionCancelButtonTitle", null));
        model.setActionUrl(json.optString("actionUrl", null));
        model.setOfferProductId(json.optString("offerProductId", null));
        model.setOfferTitle(json.optString("offerTitle", null));
        model.setOfferDescription(json.optString("offerDescription", null));
        return model;
    }
}
