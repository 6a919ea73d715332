/*
 * List of NodeInfo built from a JSON object whose keys are ordered by SortedIntStringList; a null
 * object, or the no-argument constructor, gives an empty list.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.SortedIntStringList;

import java.util.ArrayList;

import org.json.JSONObject;

public class NodeInfoList extends ArrayList<NodeInfo> {

    public NodeInfoList() {
    }

    public NodeInfoList(JSONObject json) {
        if (json == null) {
            return;
        }

        // Children are added in the order SortedIntStringList gives the keys. A key whose value is
        // not an object, or fails to build, is skipped.
        for (String sort : new SortedIntStringList(json.keys())) {
            try {
                JSONObject child = json.getJSONObject(sort);
                super.add(new NodeInfo(child));
            } catch (Exception e) {
                continue;
            }
        }
    }


}
