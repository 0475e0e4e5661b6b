package ru.gartazo.discordsupport.client;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * JSON of the IPC frames; Gson escapes the config's quotes, backslashes and newlines.
 */
final class DiscordPayloads {

    private DiscordPayloads() {
    }

    static String handshake(String applicationId) {
        JsonObject handshake = new JsonObject();
        handshake.addProperty("v", 1);
        handshake.addProperty("client_id", applicationId);
        return handshake.toString();
    }

    static String setActivity(int processId, DiscordActivity activity) {
        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", activity.getStartTimestamp());
        JsonObject assets = new JsonObject();
        assets.addProperty("large_image", activity.getLargeImageKey());
        assets.addProperty("large_text", activity.getLargeImageText());

        JsonObject json = new JsonObject();
        json.addProperty("details", activity.getDetails());
        json.addProperty("state", activity.getState());
        json.add("timestamps", timestamps);
        json.add("assets", assets);
        return setActivityCommand(processId, json);
    }

    // The same command without an activity clears it.
    static String clearActivity(int processId) {
        return setActivityCommand(processId, null);
    }

    private static String setActivityCommand(int processId, JsonObject activity) {
        JsonObject args = new JsonObject();
        args.addProperty("pid", processId);
        if (activity != null) {
            args.add("activity", activity);
        }

        JsonObject command = new JsonObject();
        command.addProperty("cmd", "SET_ACTIVITY");
        command.add("args", args);
        // Discord echoes the nonce in its answer.
        command.addProperty("nonce", UUID.randomUUID().toString());
        return command.toString();
    }
}
