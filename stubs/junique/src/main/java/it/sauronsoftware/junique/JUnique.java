// Stand-in for the single-instance library that no registry serves: a file lock per name, held by this process,
// and a loopback socket that hands a message to the holder's handler and returns its answer.
package it.sauronsoftware.junique;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JUnique {

    /** Locks held by this process, kept reachable so that they last as long as it. */
    private static final Map<String, FileLock> LOCKS = new ConcurrentHashMap<>();

    private JUnique() {
    }

    private static Path dir() throws IOException {
        return Files.createDirectories(Paths.get(System.getProperty("user.home"), ".junique"));
    }

    public static void acquireLock(String id, MessageHandler handler) throws AlreadyLockedException {
        try {
            RandomAccessFile file = new RandomAccessFile(dir().resolve(id + ".lock").toFile(), "rw");
            FileLock lock;
            try {
                lock = file.getChannel().tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            }
            if (lock == null) {
                file.close();
                throw new AlreadyLockedException(id);
            }
            LOCKS.put(id, lock);
            ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            Files.write(dir().resolve(id + ".port"), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
            Thread thread = new Thread(() -> serve(server, handler), "junique-" + id);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void serve(ServerSocket server, MessageHandler handler) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                String message = new DataInputStream(socket.getInputStream()).readUTF();
                String answer = handler == null ? null : handler.handle(message);
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeBoolean(answer != null);
                out.writeUTF(answer == null ? "" : answer);
            } catch (IOException e) {
                // a broken exchange leaves the holder listening
            }
        }
    }

    /** Returns the holder's answer, or null when no holder could be reached. */
    public static String sendMessage(String id, String message) {
        try {
            int port = Integer.parseInt(new String(Files.readAllBytes(dir().resolve(id + ".port")), StandardCharsets.UTF_8).trim());
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                new DataOutputStream(socket.getOutputStream()).writeUTF(message);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                boolean answered = in.readBoolean();
                String answer = in.readUTF();
                return answered ? answer : null;
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
