/*
 * Requests /detail with the project, device and product ids URL-encoded, then builds one
 * StoreDetailModel per JSON entry: GetStoreDataTask.fill copies the pack fields shared with the
 * store list, and the loop adds the item's own fields. Any failure, including a malformed entry,
 * logs the stack trace and hands null to the listener instead of a partial list.
 */
package com.welrovik.ultralabtools.tasks;

import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.models.StoreDetailModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the items of one pack; each item carries the pack's fields too. Null on failure.
 */
public class GetDetailTask extends BaseBackgroundTask<List<StoreDetailModel>> {
    private final String deviceId;
    private final String productId;

    public GetDetailTask(OnCompleteListener<List<StoreDetailModel>> listener, String deviceId, String productId) {
        super(listener);
        this.deviceId = deviceId;
        this.productId = productId;
    }

    @Override
    protected List<StoreDetailModel> doInBackground(List<StoreDetailModel>... params) {
        try {
            JSONArray items = getJsonArray("/detail?project=" + encode(UltralabApp.projectId)
                    + "&device=" + encode(deviceId) + "&product=" + encode(productId));
            List<StoreDetailModel> result = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject json = items.getJSONObject(i);
                // fill returns the same StoreDetailModel it was given, so the item setters below
                // write into it.
                StoreDetailModel item = GetStoreDataTask.fill(new StoreDetailModel(), json);
                item.setActionId(json.optInt("actionId"));
                item.setTitle(json.optString("title", null));
                item.setItemType(json.optString("itemType", null));
                // Missing keys give null, which toUrl passes through; a leading "/" resolves
                // against the server.
                item.setItemIcon(toUrl(json.optString("itemIcon", null)));
                item.setItemPreview(toUrl(json.optString("itemPreview", null)));
                item.setFile(toUrl(json.optString("file", null)));
                item.setFolderApplication(json.optInt("folderApplication"));
                item.setVsco(json.optBoolean("vsco"));
                result.add(item);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
