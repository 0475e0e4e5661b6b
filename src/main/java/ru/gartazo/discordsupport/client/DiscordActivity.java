/*
 * Immutable snapshot of one Rich Presence activity, built by the controller and read by the IPC
 * payload code.
 */
package ru.gartazo.discordsupport.client;

final class DiscordActivity {

    private final String details;
    private final String state;
    private final long startTimestamp;
    private final String largeImageKey;
    private final String largeImageText;

    DiscordActivity(
        String details,
        String state,
        long startTimestamp,
        String largeImageKey,
        String largeImageText
    ) {
        this.details = details;
        this.state = state;
        this.startTimestamp = startTimestamp;
        this.largeImageKey = largeImageKey;
        this.largeImageText = largeImageText;
    }

    String getDetails() {
        return details;
    }

    String getState() {
        return state;
    }

    long getStartTimestamp() {
        return startTimestamp;
    }

    String getLargeImageKey() {
        return largeImageKey;
    }

    String getLargeImageText() {
        return largeImageText;
    }

    /**
     * Fields are joined with newlines and the start timestamp is left out. Two activities that
     * differ only in start time get equal keys, so that difference alone never makes an update
     * count as a change.
     */
    String getCacheKey() {
        return details + '\n' + state + '\n' + largeImageKey + '\n' + largeImageText;
    }
}
