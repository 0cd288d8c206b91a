// Stand-in for the push SDK's handler of a tapped notification, which is not served here. A
// tapped notification launches the activity with the extras "title", "summary" and "extraMap",
// the last a JSON object of strings; a plain launch has none of them.
package com.alibaba.sdk.android.push.popup;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PopupNotifyClick {
    private final PopupNotifyClickListener listener;

    public PopupNotifyClick(PopupNotifyClickListener listener) {
        this.listener = listener;
    }

    public void onCreate(Activity activity, Intent intent) {
        if (intent == null || !intent.hasExtra("title")) {
            return;
        }
        Map<String, String> extraMap = new LinkedHashMap<>();
        String extras = intent.getStringExtra("extraMap");
        if (extras != null) {
            try {
                JSONObject json = new JSONObject(extras);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extraMap.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("extraMap is not a JSON object: " + extras, e);
            }
        }
        listener.onSysNoticeOpened(intent.getStringExtra("title"), intent.getStringExtra("summary"), extraMap);
    }
}
