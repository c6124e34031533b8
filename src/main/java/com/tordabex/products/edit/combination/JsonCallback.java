/*
 * Callback interface that receives one JSONObject through its accept method.
 */
package com.tordabex.products.edit.combination;

import org.json.JSONObject;

public interface JsonCallback {
    void accept(JSONObject json);
}
