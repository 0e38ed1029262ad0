/*
 * Requests /ids with the purchase id URL-encoded and collects the JSON array's entries as strings;
 * the list starts empty, so a failure returns whatever was added before it, usually nothing.
 */
package com.welrovik.ultralabtools.tasks;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server which pack product ids one purchase id stands for; empty on failure.
 */
public class GetIdsTask extends BaseBackgroundTask<List<String>> {
    private final String id;

    public GetIdsTask(OnCompleteListener<List<String>> listener, String id) {
        super(listener);
        this.id = id;
    }

    @Override
    protected List<String> doInBackground(List<String>... params) {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray array = getJsonArray("/ids?id=" + encode(id));
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }
}
