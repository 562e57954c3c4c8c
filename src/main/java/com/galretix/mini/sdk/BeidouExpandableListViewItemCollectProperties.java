/*
 * Callback that supplies custom properties for an expandable-list item: one method for a child by
 * group and child position, one for a group. Either may throw JSONException.
 */
package com.galretix.mini.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  ExpandableListView 列表选项全埋点自定义属性
 */
public interface BeidouExpandableListViewItemCollectProperties {
    JSONObject getBeidouChildItemTrackProperties(int groupPosition, int childPosition) throws JSONException;
    JSONObject getBeidouGroupItemTrackProperties(int groupPosition) throws JSONException;
}
