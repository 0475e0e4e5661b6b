package ru.gartazo.discordsupport.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.fml.common.Loader;
import cpw.mods.fml.relauncher.Side;

import discord.StandInDiscord;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.gartazo.discordsupport.ClientProxy;
import ru.gartazo.discordsupport.CommonProxy;
import ru.gartazo.discordsupport.Config;
import ru.gartazo.discordsupport.DiscordSupport;

/**
 * Loads the mod on the stand-in host in game folders beside the stand-in Discord's pipe.
 */
class DiscordSupportTest {

    private static final StringWriter LOG = new StringWriter();
    private static final String APPLICATION = "discord {\nS:applicationId= 123 \n}\n";

    static {
        Appender appender = WriterAppender.createAppender(
            PatternLayout.newBuilder().withPattern("%level %msg%n").build(), null, LOG, "test", false, true);
        appender.start();
        Logger logger = ((LoggerContext) LogManager.getContext(false)).getLogger(DiscordSupport.MODID);
        logger.addAppender(appender);
        logger.setLevel(Level.DEBUG);
        logger.setAdditive(false);
    }

    private StandInDiscord discord;
    private Loader loader;

    @BeforeEach
    void startDiscord() throws Exception {
        discord = new StandInDiscord();
    }

    @AfterEach
    void stopDiscord() throws Exception {
        if (discord != null) {
            discord.stop();
        }
    }

    /**
     * Loads as the client start does. An interval of 0 or more replaces updateIntervalSeconds once
     * the config is read.
     */
    private void start(Side side, String config, int updateIntervalSeconds) throws Exception {
        Path game = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "game");
        if (config != null) {
            Files.createDirectories(game.resolve("config"));
            Files.write(game.resolve("config/discordsupport.cfg"), config.getBytes(StandardCharsets.UTF_8));
        }
        LOG.getBuffer().setLength(0);
        loader = new Loader(side, game.toFile());
        loader.preInit();
        if (updateIntervalSeconds >= 0) {
            loader.classes.loadClass(Config.class.getName()).getField("updateIntervalSeconds").setInt(null, updateIntervalSeconds);
        }
        loader.init();
    }

    /**
     * A static field as this load defined it.
     */
    private Object get(Class<?> owner, String name) throws Exception {
        return loader.classes.loadClass(owner.getName()).getField(name).get(null);
    }

    private String configFile() throws Exception {
        return new String(Files.readAllBytes(new File(loader.configDirectory, "discordsupport.cfg").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Skips other reports; ticks while Discord is quiet if asked.
     */
    private String next(String prefix, boolean tick) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            String report = discord.reports.poll(100L, TimeUnit.MILLISECONDS);
            if (report != null && report.startsWith(prefix)) {
                return report;
            }
            if (report == null && tick) {
                Loader.tick();
            }
        }
        return fail("Discord reported no " + prefix);
    }

    /**
     * Ticks until Discord shows this state under the default details.
     */
    private void awaitState(String state) throws InterruptedException {
        next("ACTIVITY {\"details\":\"STALKER V4\",\"state\":\"" + state + "\"", true);
    }

    private static void awaitLog(String line) throws InterruptedException {
        for (int i = 0; !LOG.toString().contains(line); i++) {
            if (i == 50) {
                fail("Not logged: " + line + "\n" + LOG);
            }
            Thread.sleep(100L);
        }
    }

    private static JsonObject parse(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    @Test
    void clientLoadWritesEveryKeyThenReadsTheEditedFileWithoutRewritingIt() throws Exception {
        start(Side.CLIENT, null, -1);
        assertEquals(ClientProxy.class.getName(), get(DiscordSupport.class, "proxy").getClass().getName());
        String written = configFile();
        String[] keys = {
            "B:enabled=true", "S:applicationId=PUT_DISCORD_APPLICATION_ID_HERE", "S:details=STALKER V4",
            "S:mainMenuState=In the main menu", "S:serverState=Nick: {player} | HP: {health}/{maxHealth}",
            "S:singleplayerState=Nick: {player} | HP: {health}/{maxHealth}", "S:largeImageKey=stalker",
            "S:largeImageText=Stalker V4", "I:updateIntervalSeconds=15"
        };
        for (String key : keys) {
            assertTrue(written.contains(key), key);
        }
        assertEquals(keys.length + 1, written.split("    # ").length);

        String edited = written.replace("=PUT_DISCORD_APPLICATION_ID_HERE", "= 123 ").replace("=STALKER V4", "=Edited")
            .replace("=true", "=false").replace("=15", "=1");
        start(Side.CLIENT, edited, -1);
        assertEquals(" 123 ", get(Config.class, "applicationId"));
        assertEquals("Edited", get(Config.class, "details"));
        assertEquals(5, get(Config.class, "updateIntervalSeconds"));
        assertEquals(edited, configFile());
        start(Side.CLIENT, edited.replace("=1\n", "=999\n"), -1);
        assertEquals(300, get(Config.class, "updateIntervalSeconds"));
    }

    @Test
    void disabledOrWithoutApplicationIdTicksDoNothing() throws Exception {
        start(Side.CLIENT, "discord {\nB:enabled=false\nS:applicationId=123\n}\n", 0);
        Loader.tick();
        assertTrue(LOG.toString().contains("INFO Discord Rich Presence is disabled in config."));

        start(Side.CLIENT, null, 0);
        Loader.tick();
        assertEquals(2, LOG.toString().split("WARN Discord Rich Presence needs a Discord applicationId in config/discordsupport.cfg.").length);
        assertNull(discord.reports.poll(300L, TimeUnit.MILLISECONDS));
    }

    @Test
    void applicationIdMustBeSetAndNotThePlaceholder() {
        for (String id : new String[] {null, "", "   ", "PUT_DISCORD_APPLICATION_ID_HERE", " PUT_DISCORD_APPLICATION_ID_HERE "}) {
            Config.applicationId = id;
            assertFalse(Config.hasApplicationId(), id);
        }
        Config.applicationId = " 123 ";
        assertTrue(Config.hasApplicationId());
    }

    @Test
    void dedicatedServerOnlyLoadsTheConfig() throws Exception {
        start(Side.SERVER, null, -1);

        assertEquals(CommonProxy.class.getName(), get(DiscordSupport.class, "proxy").getClass().getName());
        assertTrue(configFile().contains("S:details=STALKER V4"));
        for (String name : new String[] {"ClientProxy", "client.ClientPresenceController", "client.DiscordIpcClient"}) {
            assertFalse(loader.classes.isLoaded("ru.gartazo.discordsupport." + name), name);
        }
    }

    @Test
    void connectsWithTheTrimmedApplicationIdAndAnswersPing() throws Exception {
        start(Side.CLIENT, APPLICATION, -1);

        assertEquals("HANDSHAKE client_id=123", next("HANDSHAKE", false));
        awaitLog("INFO Connected to Discord IPC pipe \\\\.\\pipe\\discord-ipc-0.");
        String ping = next("PING ", false);
        assertEquals("PONG " + ping.substring("PING ".length()), next("PONG ", false));
    }

    @Test
    void mainMenuShowsTheConfiguredPresenceAndStartTime() throws Exception {
        long before = System.currentTimeMillis() / 1000L;
        start(Side.CLIENT, APPLICATION + "presence {\nS:details=Zone\nS:mainMenuState=Menu\nS:largeImageKey=key\nS:largeImageText=Text\n}\n", 0);

        String first = next("ACTIVITY", false);
        long start = parse(first.substring("ACTIVITY ".length())).getAsJsonObject("timestamps").get("start").getAsLong();
        assertTrue(start >= before && start <= System.currentTimeMillis() / 1000L, first);
        assertEquals("ACTIVITY {\"details\":\"Zone\",\"state\":\"Menu\",\"timestamps\":{\"start\":" + start
            + "},\"assets\":{\"large_image\":\"key\",\"large_text\":\"Text\"}}", first);
        assertEquals(first, next("ACTIVITY", true));
    }

    @Test
    void localWorldFillsThePlayerIntoSingleplayerState() throws Exception {
        start(Side.CLIENT, APPLICATION, 0);

        Loader.command("world Steve 19.98 20");
        awaitState("Nick: Steve | HP: 20/20");
        Loader.command("world Steve 19.5 20");
        awaitState("Nick: Steve | HP: 19.5/20");
    }

    @Test
    void serverFillsThePlayerIntoServerState() throws Exception {
        start(Side.CLIENT, APPLICATION + "presence {\nS:serverState=On a server: {player} {health}/{maxHealth}\n}\n", 0);

        Loader.command("server Alex 7 20 mc.example.org");
        awaitState("On a server: Alex 7/20");
    }

    @Test
    void refreshesEveryIntervalFromTicksAndNotInBetween() throws Exception {
        start(Side.CLIENT, APPLICATION, 2);
        next("ACTIVITY", false);

        Loader.command("world Steve 20 20");
        Loader.tick();
        for (String report; (report = discord.reports.poll(300L, TimeUnit.MILLISECONDS)) != null; ) {
            assertFalse(report.startsWith("ACTIVITY"), report);
        }
        Thread.sleep(2000L);
        awaitState("Nick: Steve | HP: 20/20");
    }

    @Test
    void closeFromDiscordEndsTheLinkAndTheNextRefreshConnectsAgain() throws Exception {
        start(Side.CLIENT, "discord {\nS:applicationId=abc\n}\n", 0);

        next("HANDSHAKE REFUSED", false);
        next("HANDSHAKE REFUSED", true);
    }

    @Test
    void errorAnswerIsLoggedAsWarning() throws Exception {
        start(Side.CLIENT, APPLICATION + "presence {\nS:details=X\n}\n", -1);

        next("ERROR details", false);
        awaitLog("WARN Discord Rich Presence returned an error: {\"cmd\":\"SET_ACTIVITY\"");
    }

    @Test
    void withoutDiscordTheClientLogsAndTriesAgainAtTheNextRefresh() throws Exception {
        discord.stop();
        discord = null;
        // Folders stand for pipes that nobody serves: RandomAccessFile cannot open them.
        for (int i = 0; i < 10; i++) {
            Files.createDirectory(Paths.get("\\\\.\\pipe\\discord-ipc-" + i));
        }
        try {
            start(Side.CLIENT, APPLICATION, 0);
            awaitLog("DEBUG Discord IPC is unavailable. Is the Discord client running?");
            LOG.getBuffer().setLength(0);
            Loader.tick();
            awaitLog("DEBUG Discord IPC is unavailable. Is the Discord client running?");
        } finally {
            for (int i = 0; i < 10; i++) {
                Files.delete(Paths.get("\\\\.\\pipe\\discord-ipc-" + i));
            }
        }
    }

    @Test
    void quitClearsTheActivityAndClosesThePipe() throws Exception {
        Files.createDirectories(Paths.get("config"));
        Files.write(Paths.get("config", "discordsupport.cfg"), APPLICATION.getBytes(StandardCharsets.UTF_8));
        Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), Loader.class.getName()).inheritIO().redirectInput(Redirect.PIPE).start();
        next("ACTIVITY", false);

        try (OutputStream typed = client.getOutputStream()) {
            typed.write("quit\n".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(client.waitFor(10L, TimeUnit.SECONDS));
        next("CLEARED", false);
        next("CLOSE", false);
    }

    @Test
    void payloadsEscapeConfigText() {
        String text = "say \"hi\" \\ back\nnext line";
        JsonObject set = parse(DiscordPayloads.setActivity(42, new DiscordActivity(text, "state", 7L, "key", text)));
        assertEquals(text, set.getAsJsonObject("args").getAsJsonObject("activity").get("details").getAsString());
        assertEquals(text, parse(DiscordPayloads.handshake(text)).get("client_id").getAsString());
        JsonObject clear = parse(DiscordPayloads.clearActivity(42));
        assertEquals("{\"pid\":42}", clear.get("args").toString());
        assertNotEquals(set.get("nonce"), clear.get("nonce"));
    }
}
