/*
 * Holds the mod's settings as public static fields, which the presence code reads directly.
 * synchronizeConfiguration loads the Forge configuration file and overwrites each field with the
 * stored value, using the field's current value as the default. The file is written back only when
 * the library reports a change, for example when keys are missing on first run. hasApplicationId
 * tells callers whether presence can run at all.
 */
package ru.gartazo.discordsupport;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

public final class Config {

    private static final String CATEGORY_DISCORD = "discord";
    private static final String CATEGORY_PRESENCE = "presence";
    /**
     * Default application id, and also the value hasApplicationId rejects, so an unedited config
     * counts as having no id.
     */
    private static final String APPLICATION_ID_PLACEHOLDER = "PUT_DISCORD_APPLICATION_ID_HERE";

    public static boolean enabled = true;
    public static String applicationId = APPLICATION_ID_PLACEHOLDER;

    public static String details = "STALKER V4";
    public static String mainMenuState = "In the main menu";
    /**
     * The {player}, {health} and {maxHealth} tokens are replaced literally by the presence
     * controller when building the state line.
     */
    public static String serverState = "Nick: {player} | HP: {health}/{maxHealth}";
    public static String singleplayerState = "Nick: {player} | HP: {health}/{maxHealth}";
    public static String largeImageKey = "stalker";
    public static String largeImageText = "Stalker V4";
    /**
     * Seconds between presence refreshes; the controller multiplies this by 1000 to get the next
     * refresh time.
     */
    public static int updateIntervalSeconds = 15;

    private Config() {
    }

    /**
     * Each field is passed its current value as the default, so calling this before any load
     * stores the initializers above.
     */
    public static void synchronizeConfiguration(File configFile) {
        Configuration configuration = new Configuration(configFile);

        enabled = configuration.getBoolean(
            "enabled",
            CATEGORY_DISCORD,
            enabled,
            "Enable Discord Rich Presence."
        );
        applicationId = configuration.getString(
            "applicationId",
            CATEGORY_DISCORD,
            applicationId,
            "Discord Developer Application ID. Required for Rich Presence to work."
        );

        details = configuration.getString(
            "details",
            CATEGORY_PRESENCE,
            details,
            "Main activity line."
        );
        mainMenuState = configuration.getString(
            "mainMenuState",
            CATEGORY_PRESENCE,
            mainMenuState,
            "Shown in menu."
        );
        serverState = configuration.getString(
            "serverState",
            CATEGORY_PRESENCE,
            serverState,
            "Shown while connected to a server. Supports {player}, {health}, {maxHealth}."
        );
        singleplayerState = configuration.getString(
            "singleplayerState",
            CATEGORY_PRESENCE,
            singleplayerState,
            "Shown while playing a local world. Supports {player}, {health}, {maxHealth}."
        );
        largeImageKey = configuration.getString(
            "largeImageKey",
            CATEGORY_PRESENCE,
            largeImageKey,
            "Discord Rich Presence asset key. Upload the icon to the Discord application with this exact key."
        );
        largeImageText = configuration.getString(
            "largeImageText",
            CATEGORY_PRESENCE,
            largeImageText,
            "Tooltip shown when hovering the large image in Discord."
        );
        // Min 5 and max 300 are passed as the allowed range for this setting.
        updateIntervalSeconds = configuration.getInt(
            "updateIntervalSeconds",
            CATEGORY_PRESENCE,
            updateIntervalSeconds,
            5,
            300,
            "How often the activity is refreshed."
        );

        // Skips the disk write when every key already existed with its stored value.
        if (configuration.hasChanged()) {
            configuration.save();
        }
    }

    /**
     * Trims before both checks, so "  123  " is accepted, while blank or whitespace-padded
     * placeholder values are rejected.
     */
    public static boolean hasApplicationId() {
        return applicationId != null
            && !applicationId.trim().isEmpty()
            && !APPLICATION_ID_PLACEHOLDER.equals(applicationId.trim());
    }
}
