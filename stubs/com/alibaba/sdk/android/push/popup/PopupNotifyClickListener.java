// Stand-in for the push SDK's listener of a tapped notification, which is not served here.
package com.alibaba.sdk.android.push.popup;

import java.util.Map;

public interface PopupNotifyClickListener {
    void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);
}
