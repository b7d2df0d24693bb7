/*
 * Builds the mediation answer an ad acts on from the server's JSON. Its Parser runs after
 * ApiResponse.Parser has read status and handshake and turns each "commands" entry, in array
 * order, into a MediationCommand, using a ClientAdCommand with a settings map for GET_CLIENT_AD
 * entries. The token and timing fields are read with fallbacks when absent.
 */
package com.privito.sdk.network.response;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.CommandType;
import com.privito.sdk.banner.Handshake;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.mediation.ResponseStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a mediation request.
 */
public class MediationResponse extends AdResponse {

    /**
     * Private, so instances come only from this Parser.
     */
    private MediationResponse(@NonNull ResponseStatus status, @Nullable Handshake handshake,
                              @NonNull List<MediationCommand> commands, @NonNull String mediationToken,
                              int refreshIntervalSeconds, int showDelay, boolean nativeLayout) {
        super(status, handshake, commands, mediationToken, refreshIntervalSeconds, showDelay, nativeLayout);
    }

    /**
     * Reads {"mediationToken", "refreshInterval", "showDelay", "nativeLayout", "commands": [{"type",
     * "adNetworkId", "requestData", "settings"}]}.
     */
    public static class Parser extends ApiResponse.Parser {

        public Parser(@NonNull String body) {
            super(body);
        }

        @NonNull
        @Override
        protected ApiResponse build(@NonNull JSONObject json, @NonNull ResponseStatus status,
                                    @Nullable Handshake handshake) throws JSONException {
            List<MediationCommand> commands = new ArrayList<>();
            // A missing "commands" array gives an empty list, not an error; the loop condition
            // checks for null before each step.
            JSONArray array = json.optJSONArray("commands");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject command = array.getJSONObject(i);
                // An unknown type name throws IllegalArgumentException, which parse turns into a
                // ResponseException, so one bad command rejects the whole answer.
                CommandType type = CommandType.valueOf(command.getString("type"));
                // "adNetworkId" is required, while "requestData" falls back to an empty string.
                String adNetworkId = command.getString("adNetworkId");
                String requestData = command.optString("requestData");
                if (type == CommandType.GET_CLIENT_AD) {
                    Map<String, String> settings = new HashMap<>();
                    JSONObject values = command.optJSONObject("settings");
                    // The iterator is null when "settings" is missing, so the loop ends at once
                    // and the command gets an empty map.
                    for (Iterator<String> keys = values == null ? null : values.keys(); keys != null && keys.hasNext(); ) {
                        String key = keys.next();
                        // Values are kept under their JSON names, so {"x": "1"} gives x mapped to
                        // "1".
                        settings.put(key, values.getString(key));
                    }
                    commands.add(new ClientAdCommand(adNetworkId, requestData, settings));
                } else {
                    commands.add(new MediationCommand(type, adNetworkId, requestData));
                }
            }
            // Absent fields fall back to "" for the token, 0 for refreshInterval and showDelay,
            // and false for nativeLayout.
            return new MediationResponse(status, handshake, commands, json.optString("mediationToken"),
                    json.optInt("refreshInterval"), json.optInt("showDelay"), json.optBoolean("nativeLayout"));
        }
    }
}
