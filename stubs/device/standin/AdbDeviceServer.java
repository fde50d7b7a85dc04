/*
 * Stand-in for an adb server with one Android device attached, as no device or emulator can run
 * here. It speaks the adb protocol that ddmlib talks on the loopback interface. The device's file
 * system and shell are this machine's; the package and activity managers (pm, am) are kept by the
 * server, and pm reads an .apk's package with Debian's aapt.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The adb server stand-in. Start it with its main method; it listens on 127.0.0.1 on the port in
 * ANDROID_ADB_SERVER_PORT (a system property, else the environment), by default 5037.
 */
public class AdbDeviceServer implements Runnable {

    /** The serial number of the one device. */
    public static final String SERIAL = "standin-0001";

    private static final int SYNC_DATA_MAX = 64 * 1024;
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private static final Pattern AAPT_PACKAGE = Pattern.compile("^package: name='([^']+)'", Pattern.MULTILINE);

    private final ServerSocket server;
    /** The installed packages; each start of the stand-in begins with none. */
    private final Set<String> packages = new TreeSet<String>();

    public AdbDeviceServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        String port = System.getProperty("ANDROID_ADB_SERVER_PORT", System.getenv("ANDROID_ADB_SERVER_PORT"));
        AdbDeviceServer server = new AdbDeviceServer(port == null ? 5037 : Integer.parseInt(port.trim()));
        System.out.println("adb server stand-in listening on 127.0.0.1:" + server.getPort() + " with device " + SERIAL);
        server.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections until the server socket is closed, each on a thread of its own. */
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "adb connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                // Closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String request = readRequest(in);
            if (request.startsWith("host:transport")) {
                if (!request.equals("host:transport-any") && !request.equals("host:transport:" + SERIAL)) {
                    fail(out, "device '" + request.substring(request.lastIndexOf(':') + 1) + "' not found");
                    return;
                }
                out.write(ascii("OKAY"));
                request = readRequest(in);
                if (request.startsWith("shell:")) {
                    out.write(ascii("OKAY"));
                    shell(request.substring("shell:".length()), in, out);
                } else if (request.equals("sync:")) {
                    out.write(ascii("OKAY"));
                    sync(in, out);
                } else {
                    fail(out, "unknown device service: " + request);
                }
            } else if (request.equals("host:version")) {
                out.write(ascii("OKAY" + hexMessage(String.format("%04x", 32))));
            } else if (request.equals("host:track-devices")) {
                out.write(ascii("OKAY" + hexMessage(SERIAL + "\tdevice\n")));
                out.flush();
                // The device list never changes: hold the connection until the client leaves
                while (in.read() != -1) {
                }
            } else {
                fail(out, "unknown host service: " + request);
            }
        } catch (IOException ex) {
            // The client went away
        }
    }

    /** Reads a request: four hex digits giving its length, then the request text. */
    private static String readRequest(DataInputStream in) throws IOException {
        byte[] len = new byte[4];
        in.readFully(len);
        byte[] request = new byte[Integer.parseInt(new String(len, StandardCharsets.US_ASCII), 16)];
        in.readFully(request);
        return new String(request, StandardCharsets.UTF_8);
    }

    private static String hexMessage(String message) {
        return String.format("%04x", message.length()) + message;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void fail(OutputStream out, String message) throws IOException {
        out.write(ascii("FAIL" + hexMessage(message)));
    }

    /**
     * Runs a shell command: pm and am here, anything else with /bin/sh, whose standard output and
     * error go to the client as they come. The command is ended when the client leaves.
     */
    private void shell(String command, InputStream in, OutputStream out) throws IOException {
        List<String> args = new ArrayList<String>();
        Matcher m = TOKEN.matcher(command);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        if (!args.isEmpty() && (args.get(0).equals("pm") || args.get(0).equals("am"))) {
            out.write(ascii(args.get(0).equals("pm") ? packageManager(args) : activityManager(args)));
            return;
        }
        ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true);
        // ls -l then prints the dates the way that ddmlib's file listing reads them
        pb.environment().put("TIME_STYLE", "long-iso");
        Process p = pb.start();
        Thread watch = new Thread(() -> {
            try {
                while (in.read() != -1) {
                }
            } catch (IOException ex) {
                // Closed
            }
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
        });
        watch.setDaemon(true);
        watch.start();
        byte[] buffer = new byte[4096];
        int len;
        InputStream output = p.getInputStream();
        while ((len = output.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            out.flush();
        }
    }

    /** pm install [-r] PATH, pm uninstall NAME and pm list packages. */
    private String packageManager(List<String> args) throws IOException {
        String cmd = args.size() > 1 ? args.get(1) : "";
        synchronized (packages) {
            if (cmd.equals("install") && args.size() > 2) {
                String name = readPackageName(args.get(args.size() - 1));
                if (name == null) {
                    return "Failure [INSTALL_FAILED_INVALID_APK]\n";
                }
                if (packages.contains(name) && !args.contains("-r")) {
                    return "Failure [INSTALL_FAILED_ALREADY_EXISTS]\n";
                }
                packages.add(name);
                return "Success\n";
            } else if (cmd.equals("uninstall") && args.size() > 2) {
                return packages.remove(args.get(2)) ? "Success\n" : "Failure [DELETE_FAILED_INTERNAL_ERROR]\n";
            } else if (cmd.equals("list") && args.size() > 2 && args.get(2).equals("packages")) {
                StringBuilder sb = new StringBuilder();
                for (String name : packages) {
                    sb.append("package:").append(name).append('\n');
                }
                return sb.toString();
            }
        }
        return "Error: unknown command '" + String.join(" ", args) + "'\n";
    }

    /** Reads the package name from an .apk with aapt, or null if aapt can't read it. */
    private static String readPackageName(String apk) throws IOException {
        Process p = new ProcessBuilder("aapt", "dump", "badging", apk).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = AAPT_PACKAGE.matcher(output);
        return m.find() ? m.group(1) : null;
    }

    /** am start -n PKG/ACT, am force-stop PKG and am kill PKG. */
    private String activityManager(List<String> args) {
        String cmd = args.size() > 1 ? args.get(1) : "";
        if (cmd.equals("start") && args.size() > 3 && args.get(2).equals("-n")) {
            String component = args.get(3);
            String pkg = component.substring(0, Math.max(0, component.indexOf('/')));
            synchronized (packages) {
                if (packages.contains(pkg)) {
                    return "Starting: Intent { cmp=" + component + " }\n";
                }
            }
            return "Error: Activity class {" + component + "} does not exist.\n";
        } else if ((cmd.equals("force-stop") || cmd.equals("kill")) && args.size() > 2) {
            return "";
        }
        return "Error: unknown command '" + String.join(" ", args) + "'\n";
    }

    /**
     * The file transfer service: requests of a four letter id and a little-endian length, until
     * QUIT.
     */
    private static void sync(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] id = new byte[4];
            in.readFully(id);
            String request = new String(id, StandardCharsets.US_ASCII);
            int len = Integer.reverseBytes(in.readInt());
            if (request.equals("QUIT")) {
                return;
            }
            byte[] arg = new byte[len];
            in.readFully(arg);
            String path = new String(arg, StandardCharsets.UTF_8);
            if (request.equals("STAT")) {
                stat(path, out);
            } else if (request.equals("SEND")) {
                // The path is followed by a comma and the file mode
                receive(path.substring(0, path.lastIndexOf(',')), in, out);
            } else if (request.equals("RECV")) {
                send(path, out);
            } else {
                syncMessage(out, "FAIL", ascii("unknown sync request " + request));
                return;
            }
            out.flush();
        }
    }

    private static void syncMessage(OutputStream out, String id, byte[] data) throws IOException {
        out.write(ascii(id));
        out.write(littleEndian(data.length));
        out.write(data);
    }

    private static byte[] littleEndian(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** Answers the mode, size and modification time of a file; all zero when it doesn't exist. */
    private static void stat(String path, OutputStream out) throws IOException {
        int mode = 0, size = 0, time = 0;
        Path p = Paths.get(path);
        if (Files.exists(p)) {
            mode = (Integer) Files.getAttribute(p, "unix:mode");
            size = (int) Files.size(p);
            time = (int) (Files.getLastModifiedTime(p).toMillis() / 1000L);
        }
        out.write(ascii("STAT"));
        out.write(littleEndian(mode));
        out.write(littleEndian(size));
        out.write(littleEndian(time));
    }

    /** Stores the DATA chunks that follow SEND in the file, creating missing parent folders. */
    private static void receive(String path, DataInputStream in, OutputStream out) throws IOException {
        Path p = Paths.get(path);
        OutputStream file = null;
        String error = null;
        try {
            if (p.getParent() != null) {
                Files.createDirectories(p.getParent());
            }
            file = new FileOutputStream(p.toFile());
        } catch (IOException ex) {
            error = ex.getMessage();
        }
        while (true) {
            byte[] id = new byte[4];
            in.readFully(id);
            String chunk = new String(id, StandardCharsets.US_ASCII);
            int len = Integer.reverseBytes(in.readInt());
            if (chunk.equals("DATA")) {
                byte[] data = new byte[len];
                in.readFully(data);
                if (file != null) {
                    try {
                        file.write(data);
                    } catch (IOException ex) {
                        error = ex.getMessage();
                    }
                }
            } else if (chunk.equals("DONE")) {
                if (file != null) {
                    file.close();
                    if (error == null) {
                        // The length field of DONE holds the modification time in seconds
                        p.toFile().setLastModified(len * 1000L);
                    }
                }
                if (error == null) {
                    syncMessage(out, "OKAY", new byte[0]);
                } else {
                    syncMessage(out, "FAIL", ascii(error));
                }
                return;
            } else {
                throw new EOFException("Unexpected chunk " + chunk);
            }
        }
    }

    /** Sends a file as DATA chunks and DONE, or FAIL when it can't be read. */
    private static void send(String path, OutputStream out) throws IOException {
        try (InputStream file = new FileInputStream(path)) {
            byte[] buffer = new byte[SYNC_DATA_MAX];
            int len;
            while ((len = file.read(buffer)) != -1) {
                out.write(ascii("DATA"));
                out.write(littleEndian(len));
                out.write(buffer, 0, len);
            }
        } catch (IOException ex) {
            syncMessage(out, "FAIL", ascii(ex.getMessage()));
            return;
        }
        syncMessage(out, "DONE", new byte[0]);
    }
}
