package com.welrovik.ultralabtools.tasks;

import org.json.JSONObject;

/**
 * Redeems a gift code; the result is the product id of the pack it gives, or null.
 */
public class CheckGiftTask extends BaseBackgroundTask<String> {
    private final String code;

    public CheckGiftTask(String code, OnCompleteListener<String> listener) {
        super(listener);
        this.code = code;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            return new JSONObject(new String(get("/gift?code=" + encode(code)), "UTF-8")).optString("productId", null);
        } catch (Exception e) {
            return null;
        }
    }
}
