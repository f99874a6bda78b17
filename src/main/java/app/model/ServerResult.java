/*
 * Outcome of a server request: a success flag, message, JSON response, numeric code and a params
 * array. CallsAdapter.onPostExecute checks isSuccess before acting on a result.
 */
package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ServerResult extends BaseModel implements Serializable {
    public boolean success;
    public String message;
    public JSONObject response;
    public Object[] params;
    public Integer code;

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public JSONObject getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return success;
    }
}
