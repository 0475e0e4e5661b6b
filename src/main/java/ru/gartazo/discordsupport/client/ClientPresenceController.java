/*
 * Drives Discord Rich Presence from the game client. start checks the config and creates the IPC
 * client. After that, the end-of-tick handler finds when a refresh is due, builds an activity from
 * the menu, server or local-world state, and queues it on one daemon worker thread. The worker
 * connects lazily and sends the activity, and drops the connection on any failure so a later
 * update reconnects. A JVM shutdown hook clears the presence and stops the worker.
 */
package ru.gartazo.discordsupport.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.multiplayer.ServerData;

import ru.gartazo.discordsupport.Config;
import ru.gartazo.discordsupport.DiscordSupport;

@SideOnly(Side.CLIENT)
public final class ClientPresenceController {

    /**
     * One thread runs IPC work in submission order. Being a daemon, it does not keep the JVM alive
     * on exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "discordsupport-rpc");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Fixed when the controller is built and sent with every activity, so Discord's elapsed timer
     * counts from then rather than from each refresh.
     */
    private final long startedAtSeconds = System.currentTimeMillis() / 1000L;

    /**
     * Stays null when presence is disabled or has no application id; the tick handler checks it
     * before doing anything.
     */
    private DiscordIpcClient client;
    private String lastActivityKey = "";
    private long nextRefreshMillis;
    private boolean warnedMissingApplication;
    private boolean shutdownHookRegistered;

    /**
     * Presence runs only if this gets past both checks; otherwise client stays null and ticks do
     * nothing.
     */
    public void start() {
        if (!Config.enabled) {
            DiscordSupport.LOG.info("Discord Rich Presence is disabled in config.");
            return;
        }

        if (!Config.hasApplicationId()) {
            warnMissingApplicationId();
            return;
        }

        client = new DiscordIpcClient(Config.applicationId.trim());
        registerShutdownHook();
        // Forced, so the first activity is queued even before any refresh time has been set.
        submitUpdate(true);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Filters to the END phase so the check runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END || client == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now >= nextRefreshMillis) {
            submitUpdate(false);
        }
    }

    private void submitUpdate(boolean force) {
        final DiscordActivity activity = buildActivity();
        String activityKey = activity.getCacheKey();
        long now = System.currentTimeMillis();

        // An unforced call is skipped only when nothing visible changed and the interval has not
        // elapsed. Calls from the tick handler come after nextRefreshMillis has passed, so they
        // never skip here.
        if (!force && activityKey.equals(lastActivityKey) && now < nextRefreshMillis) {
            return;
        }

        lastActivityKey = activityKey;
        // The long literal makes the product long; with the default 15 the next refresh is now +
        // 15000 ms.
        nextRefreshMillis = now + Config.updateIntervalSeconds * 1000L;
        // IPC calls block, so they run off the client thread
        worker.submit(new Runnable() {

            @Override
            public void run() {
                updateDiscord(activity);
            }
        });
    }

    private DiscordActivity buildActivity() {
        Minecraft minecraft = Minecraft.func_71410_x();
        String state = Config.mainMenuState;

        // The menu text is kept unless both fields are non-null. Then a non-null ServerData
        // selects the server template, and null selects the single-player template.
        if (minecraft.field_71441_e != null && minecraft.field_71439_g != null) {
            ServerData serverData = minecraft.func_147104_D();
            if (serverData != null) {
                state = applyPlayerPlaceholders(Config.serverState, minecraft.field_71439_g);
            } else {
                state = applyPlayerPlaceholders(Config.singleplayerState, minecraft.field_71439_g);
            }
        }

        return new DiscordActivity(
            Config.details,
            state,
            startedAtSeconds,
            Config.largeImageKey,
            Config.largeImageText
        );
    }

    /**
     * String.replace substitutes every literal occurrence. "{maxHealth}" does not contain
     * "{health}", so the order of the calls does not matter.
     */
    private String applyPlayerPlaceholders(String template, EntityClientPlayerMP player) {
        return template
            .replace("{player}", player.func_70005_c_())
            .replace("{health}", formatHealth(player.func_110143_aJ()))
            .replace("{maxHealth}", formatHealth(player.func_110138_aP()));
    }

    /**
     * Whole values within 0.05 print as integers and others with one decimal: 19.97 gives "20",
     * 17.5 gives "17.5". Locale.ROOT keeps the dot as the separator.
     */
    private String formatHealth(float value) {
        int rounded = Math.round(value);
        if (Math.abs(value - rounded) < 0.05F) {
            return String.valueOf(rounded);
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Runs on the worker thread. If the connect attempt fails it just returns, so each later
     * submission tries again.
     */
    private void updateDiscord(DiscordActivity activity) {
        try {
            if (!client.isConnected() && !client.connect()) {
                DiscordSupport.LOG.debug("Discord IPC is unavailable. Is the Discord client running?");
                return;
            }

            client.sendActivity(activity);
        } catch (Exception exception) {
            DiscordSupport.LOG.debug("Failed to update Discord Rich Presence.", exception);
            // Drops the pipe so the next update goes through connect again.
            client.disconnect();
        }
    }

    /**
     * The flag keeps repeated calls from adding more than one hook.
     */
    private void registerShutdownHook() {
        if (shutdownHookRegistered) {
            return;
        }

        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

            @Override
            public void run() {
                shutdown();
            }
        }, "discordsupport-shutdown"));
        shutdownHookRegistered = true;
    }

    /**
     * Runs on the hook thread at JVM exit. It clears the presence before disconnecting, then
     * interrupts any pending worker task.
     */
    private void shutdown() {
        if (client != null) {
            client.clearActivity();
            client.disconnect();
        }
        worker.shutdownNow();
    }

    /**
     * Logs the warning at most once per controller.
     */
    private void warnMissingApplicationId() {
        if (!warnedMissingApplication) {
            DiscordSupport.LOG.warn("Discord Rich Presence needs a Discord applicationId in config/{}.cfg.", DiscordSupport.MODID);
            warnedMissingApplication = true;
        }
    }
}
