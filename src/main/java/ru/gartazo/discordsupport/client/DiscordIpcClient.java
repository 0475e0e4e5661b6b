/*
 * Speaks Discord's local IPC protocol over a Windows named pipe. connect opens the first reachable
 * pipe, sends a handshake and starts a reader thread. Callers then send frames, each an opcode and
 * a length written little-endian, followed by a UTF-8 payload. The reader answers pings and notes
 * close frames. Methods that touch the pipe share one monitor, so frames written from the worker
 * and from the reader cannot interleave.
 */
package ru.gartazo.discordsupport.client;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import ru.gartazo.discordsupport.DiscordSupport;

final class DiscordIpcClient {

    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;
    /**
     * 64 KiB cap on an incoming payload; longer or negative lengths end the reader.
     */
    private static final int MAX_PAYLOAD_SIZE = 64 * 1024;

    private final String applicationId;
    private final int processId;

    private RandomAccessFile pipe;
    private Thread readerThread;
    /**
     * Volatile because the worker, the reader and the shutdown hook each read or clear it.
     */
    private volatile boolean connected;

    DiscordIpcClient(String applicationId) {
        this.applicationId = applicationId;
        this.processId = resolveProcessId();
    }

    /**
     * Returns true as soon as one pipe accepts the handshake write. It returns false after all ten
     * indexes fail.
     */
    synchronized boolean connect() {
        // Closes any earlier pipe first, so a stale reader sees it is no longer active and exits.
        disconnect();

        // Try the pipes discord-ipc-0 .. discord-ipc-9 in order
        for (int i = 0; i < 10; i++) {
            String pipePath = "\\\\.\\pipe\\discord-ipc-" + i;
            try {
                pipe = new RandomAccessFile(pipePath, "rw");
                // Set before the reader starts, because the read loop stops as soon as connected
                // is false.
                connected = true;
                sendFrame(OP_HANDSHAKE, DiscordPayloads.handshake(applicationId));
                startReaderThread(pipePath, pipe);
                DiscordSupport.LOG.info("Connected to Discord IPC pipe {}.", pipePath);
                return true;
            } catch (IOException exception) {
                // A failed open or handshake write releases the handle before the next index is
                // tried.
                closePipe();
            }
        }

        return false;
    }

    boolean isConnected() {
        // Checks both, because a failed attempt can leave connected true while pipe is null.
        return connected && pipe != null;
    }

    void sendActivity(DiscordActivity activity) throws IOException {
        sendFrame(OP_FRAME, DiscordPayloads.setActivity(processId, activity));
    }

    void clearActivity() {
        try {
            if (isConnected()) {
                sendFrame(OP_FRAME, DiscordPayloads.clearActivity(processId));
            }
        } catch (IOException exception) {
            DiscordSupport.LOG.debug("Failed to clear Discord Rich Presence.", exception);
        }
    }

    /**
     * Sends a close frame with an empty payload only while connected, then always releases the
     * handle. A failed close frame is only logged.
     */
    synchronized void disconnect() {
        if (pipe != null) {
            try {
                if (connected) {
                    sendFrame(OP_CLOSE, "");
                }
            } catch (IOException exception) {
                DiscordSupport.LOG.debug("Failed to close Discord IPC gracefully.", exception);
            }
        }

        connected = false;
        closePipe();
    }

    private void startReaderThread(final String pipePath, final RandomAccessFile activePipe) {
        readerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                readLoop(pipePath, activePipe);
            }
        }, "discordsupport-ipc-reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Runs on its own daemon thread for one handle. It exits when that handle stops being the
     * current connected pipe, when the stream ends, or when a frame is bad.
     */
    private void readLoop(String pipePath, RandomAccessFile activePipe) {
        try {
            // A read left waiting on a synchronous Windows pipe handle holds up every write to it,
            // so the reader waits until bytes have come before it reads.
            FileInputStream arrived = new FileInputStream(activePipe.getFD());
            while (isActivePipe(activePipe)) {
                if (arrived.available() == 0) {
                    Thread.sleep(50L);
                    continue;
                }
                int opcode = readIntLE(activePipe);
                int length = readIntLE(activePipe);

                // Rejects the length before allocating, so a corrupt header cannot request a huge
                // array.
                if (length < 0 || length > MAX_PAYLOAD_SIZE) {
                    throw new IOException("Discord IPC payload is too large: " + length);
                }

                byte[] payload = new byte[length];
                activePipe.readFully(payload);
                handleFrame(opcode, new String(payload, StandardCharsets.UTF_8));
            }
        } catch (IOException | InterruptedException exception) {
            // Only unexpected stops are logged; after a disconnect, connected is already false.
            if (connected) {
                DiscordSupport.LOG.debug("Discord IPC reader stopped for {}.", pipePath, exception);
            }
        } finally {
            // Marks the client disconnected if this handle is still current, otherwise only closes
            // the stale handle.
            closePipe(activePipe);
        }
    }

    private synchronized boolean isActivePipe(RandomAccessFile activePipe) {
        return connected && pipe == activePipe;
    }

    /**
     * A ping is answered with a pong carrying the same payload. A close makes the loop stop on its
     * next check. Any other frame is only scanned for an ERROR event.
     */
    private void handleFrame(int opcode, String payload) throws IOException {
        if (opcode == OP_PING) {
            sendFrame(OP_PONG, payload);
        } else if (opcode == OP_CLOSE) {
            connected = false;
        } else if (payload.contains("\"evt\":\"ERROR\"")) {
            DiscordSupport.LOG.warn("Discord Rich Presence returned an error: {}", payload);
        }
    }

    // Frame layout: little-endian opcode, little-endian length, UTF-8 payload
    private synchronized void sendFrame(int opcode, String payload) throws IOException {
        // A null pipe raises EOFException, so callers take their IOException path.
        if (pipe == null) {
            throw new EOFException("Discord IPC pipe is not connected.");
        }

        // Example: an empty close frame is written as 02 00 00 00 then 00 00 00 00.
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        writeIntLE(pipe, opcode);
        writeIntLE(pipe, bytes.length);
        pipe.write(bytes);
    }

    /**
     * Clears the field even if close throws, so isConnected reports false afterward.
     */
    private synchronized void closePipe() {
        if (pipe == null) {
            return;
        }

        try {
            pipe.close();
        } catch (IOException exception) {
            DiscordSupport.LOG.debug("Failed to close Discord IPC pipe.", exception);
        } finally {
            pipe = null;
        }
    }

    /**
     * Compares the handle by identity to tell the current pipe from one already replaced by a
     * reconnect.
     */
    private synchronized void closePipe(RandomAccessFile activePipe) {
        if (pipe == activePipe) {
            connected = false;
            closePipe();
            return;
        }

        try {
            activePipe.close();
        } catch (IOException exception) {
            DiscordSupport.LOG.debug("Failed to close stale Discord IPC pipe.", exception);
        }
    }

    private static int readIntLE(RandomAccessFile file) throws IOException {
        int b0 = file.read();
        int b1 = file.read();
        int b2 = file.read();
        int b3 = file.read();

        // read returns -1 at end of stream, so any missing byte makes the OR negative.
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new EOFException("Unexpected end of Discord IPC frame.");
        }

        // Bytes 01 00 01 00 decode to 1 + 65536 = 65537.
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    /**
     * write(int) keeps the low eight bits of each shifted value: 300 is written as 2C 01 00 00.
     */
    private static void writeIntLE(RandomAccessFile file, int value) throws IOException {
        file.write(value);
        file.write(value >> 8);
        file.write(value >> 16);
        file.write(value >> 24);
    }

    private static int resolveProcessId() {
        // Runtime name is usually "pid@hostname"
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        int separator = runtimeName.indexOf('@');

        // Requires a non-empty prefix before '@': "1234@host" yields 1234.
        if (separator > 0) {
            try {
                return Integer.parseInt(runtimeName.substring(0, separator));
            } catch (NumberFormatException ignored) {
                DiscordSupport.LOG.debug("Could not parse JVM process id from {}.", runtimeName);
            }
        }

        // If no number can be parsed, an arbitrary int stands in as the process id sent with
        // activity payloads.
        return UUID.randomUUID().hashCode();
    }
}
