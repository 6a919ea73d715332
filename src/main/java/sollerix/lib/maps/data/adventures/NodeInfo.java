/*
 * Holds two integers, arr_id and node_corine, filled from a JSON object by BaseModel.fromJson
 * using the keys on the field annotations, and exposes them read-only; onLoaded adds no post-load
 * step.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.jsonsql.BaseModel;
import sollerix.lib.jsonsql.JsonField;

import org.json.JSONObject;

public class NodeInfo extends BaseModel {
    @JsonField(key = "arr_id")
    private int arrId;

    @JsonField(key = "node_corine")
    private int nodeCorine;


    public NodeInfo() {
    }

    public NodeInfo(JSONObject node) {

        super.fromJson(node);
    }

    @Override
    public void onLoaded() {
    }

    public int getArrId() {
        return arrId;
    }

    public int getNodeCorine() {
        return nodeCorine;
    }
}
