// Stand-in for the Discord app's IPC end, not Discord's code. On Linux the pipe name \\.\pipe\discord-ipc-0
// is a file name in the working folder: it links it to a raw pseudo-terminal, a two-way byte stream for
// RandomAccessFile. It reads frames (little-endian opcode and length, UTF-8 JSON) and reports each as a line.
package discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class StandInDiscord {

    public static final Path PIPE = Paths.get("\\\\.\\pipe\\discord-ipc-0");
    private static final int O_RDWR = 2;
    private static final int O_NOCTTY = 0400;
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    interface LibC extends Library {
        LibC C = Native.load("c", LibC.class);
        int posix_openpt(int flags);
        int grantpt(int fd);
        int unlockpt(int fd);
        String ptsname(int fd);
        int tcgetattr(int fd, byte[] termios);
        void cfmakeraw(byte[] termios);
        int tcsetattr(int fd, int optionalActions, byte[] termios);
        int open(String path, int flags);
        long read(int fd, byte[] buffer, long count);
        long write(int fd, byte[] buffer, long count);
        int close(int fd);
    }

    public final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final int master;
    // Kept open, so the terminal lives while no client has it open.
    private final int slave;
    private final Thread reader;
    private volatile boolean stopping;
    private boolean ready;

    public StandInDiscord() throws IOException {
        master = LibC.C.posix_openpt(O_RDWR | O_NOCTTY);
        if (master < 0 || LibC.C.grantpt(master) != 0 || LibC.C.unlockpt(master) != 0) {
            throw new IOException("No pseudo-terminal.");
        }
        String slavePath = LibC.C.ptsname(master);
        slave = LibC.C.open(slavePath, O_RDWR | O_NOCTTY);
        byte[] termios = new byte[256];
        if (slave < 0 || LibC.C.tcgetattr(slave, termios) != 0) {
            throw new IOException("Cannot open " + slavePath + ".");
        }
        LibC.C.cfmakeraw(termios);
        LibC.C.tcsetattr(slave, 0, termios);

        Files.deleteIfExists(PIPE);
        Files.createSymbolicLink(PIPE, Paths.get(slavePath));
        reader = new Thread(this::readFrames, "stand-in-discord");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Wakes the reader with a byte from its own slave side, closes the terminal, removes the link.
     */
    public void stop() throws IOException, InterruptedException {
        stopping = true;
        LibC.C.write(slave, new byte[1], 1);
        reader.join(2000L);
        LibC.C.close(slave);
        Files.deleteIfExists(PIPE);
    }

    private void readFrames() {
        try {
            while (true) {
                ByteBuffer header = ByteBuffer.wrap(readFully(8)).order(ByteOrder.LITTLE_ENDIAN);
                int opcode = header.getInt();
                handle(opcode, new String(readFully(header.getInt()), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException exception) {
            reports.add("STOPPED " + exception);
        } finally {
            LibC.C.close(master);
        }
    }

    private byte[] readFully(int length) throws IOException {
        byte[] bytes = new byte[length];
        byte[] one = new byte[1];
        for (int i = 0; i < length; i++) {
            if (LibC.C.read(master, one, 1) != 1 || stopping) {
                throw new EOFException();
            }
            bytes[i] = one[0];
        }
        return bytes;
    }

    private void handle(int opcode, String payload) {
        if (opcode == OP_HANDSHAKE) {
            JsonObject handshake = new JsonParser().parse(payload).getAsJsonObject();
            String clientId = handshake.has("client_id") ? handshake.get("client_id").getAsString() : "";
            ready = handshake.has("v") && handshake.get("v").getAsInt() == 1 && clientId.matches("[0-9]+");
            if (!ready) {
                reports.add("HANDSHAKE REFUSED " + payload);
                send(OP_CLOSE, "{\"code\":4000,\"message\":\"Invalid client_id or version\"}");
                return;
            }
            reports.add("HANDSHAKE client_id=" + clientId);
            send(OP_FRAME, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\"}");
            String ping = "{\"nonce\":\"" + UUID.randomUUID() + "\"}";
            reports.add("PING " + ping);
            send(OP_PING, ping);
        } else if (opcode == OP_FRAME && ready) {
            setActivity(new JsonParser().parse(payload).getAsJsonObject());
        } else if (opcode == OP_CLOSE) {
            ready = false;
            reports.add("CLOSE " + payload);
        } else if (opcode == OP_PONG) {
            reports.add("PONG " + payload);
        }
    }

    private void setActivity(JsonObject command) {
        JsonObject answer = new JsonObject();
        answer.add("cmd", command.get("cmd"));
        answer.add("nonce", command.get("nonce"));
        JsonElement activity = command.getAsJsonObject("args").get("activity");
        if (activity == null || activity.isJsonNull()) {
            reports.add("CLEARED");
        } else {
            String error = lengthError(activity.getAsJsonObject(), "details") + lengthError(activity.getAsJsonObject(), "state");
            if (!error.isEmpty()) {
                // What was shown stays.
                reports.add("ERROR " + error);
                answer.addProperty("evt", "ERROR");
                JsonObject data = new JsonObject();
                data.addProperty("code", 4000);
                data.addProperty("message", error);
                answer.add("data", data);
            } else {
                reports.add("ACTIVITY " + activity);
                answer.add("data", activity);
            }
        }
        send(OP_FRAME, answer.toString());
    }

    // Discord takes details and state of 2 to 128 characters.
    private static String lengthError(JsonObject activity, String field) {
        int length = activity.has(field) ? activity.get(field).getAsString().length() : 2;
        return length >= 2 && length <= 128 ? "" : field + " must be 2 to 128 characters long. ";
    }

    private void send(int opcode, String payload) {
        byte[] json = payload.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(json.length).put(json);
        LibC.C.write(master, frame.array(), frame.capacity());
    }

    public static void main(String[] args) throws Exception {
        final StandInDiscord discord = new StandInDiscord();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                discord.stop();
            } catch (IOException | InterruptedException exception) {
                exception.printStackTrace();
            }
        }));
        System.out.println("Serving " + PIPE.toAbsolutePath() + ". Ctrl-C stops.");
        while (true) {
            System.out.println(discord.reports.take());
        }
    }
}
