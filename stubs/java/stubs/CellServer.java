/*
 * Stand-in for the two servers that the app asks and that can't be had here: the cell-lookup
 * service (Util.geoPointFromID) and the build server (Util.checkLatestBuild). It listens on
 * 127.0.0.1, reads a lookup request field by field as Util.WriteData writes it, answers from a data
 * file of cell sites (stubs/cells.txt) as geoPointFromID reads, and serves the latest build number
 * from a file (stubs/LatestBuild.txt). Run alone: CellServer PORT [CELLS [BUILD]].
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class CellServer {
    public static final String LOOKUP_PATH = "/glm/mmap";
    public static final String BUILD_PATH = "/android/antennas/LatestBuild.txt";

    /** The answer's code for a site that the data file lacks. */
    private static final int NOT_FOUND = 1;

    private final Map<String, int[]> sites = new HashMap<String, int[]>();
    private final File buildFile;
    private final HttpServer server;

    public CellServer(int port, File cells, File buildFile) throws IOException {
        for (String line : Files.readAllLines(cells.toPath())) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] f = line.split("\\s*,\\s*");
            sites.put(f[0] + "," + f[1] + "," + f[2] + "," + f[3], new int[] {
                (int) Math.round(Double.parseDouble(f[4]) * 1e6), (int) Math.round(Double.parseDouble(f[5]) * 1e6)});
        }
        this.buildFile = buildFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(LOOKUP_PATH, this::lookup);
        server.createContext(BUILD_PATH, this::build);
        server.start();
    }

    /** Points the app's two settings at this server. */
    public void pointAppHere() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("antennas.lookupUrl", base + LOOKUP_PATH);
        System.setProperty("antennas.buildUrl", base + BUILD_PATH);
    }

    public void stop() {
        server.stop(0);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        short version = in.readShort();
        in.readLong();
        in.readUTF(); // language
        in.readUTF(); // platform
        in.readUTF(); // platform version
        in.readUTF(); // client
        byte command = in.readByte();
        in.readInt();
        in.readInt();
        int system = in.readInt();
        in.readUTF();
        int a = in.readInt();
        int b = in.readInt();
        int c = in.readInt();
        in.readInt();
        in.readInt();
        in.readInt();

        int[] site = sites.get(system + "," + a + "," + b + "," + c);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(version);
        out.writeByte(command);
        if (site == null) {
            out.writeInt(NOT_FOUND);
        } else {
            out.writeInt(0);
            out.writeInt(site[0]);
            out.writeInt(site[1]);
            out.writeInt(0); // accuracy
            out.writeInt(0);
            out.writeUTF("");
        }
        send(exchange, body.toByteArray());
    }

    private void build(HttpExchange exchange) throws IOException {
        send(exchange, Files.readAllBytes(buildFile.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        new CellServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/cells.txt"),
            new File(args.length > 2 ? args[2] : "stubs/LatestBuild.txt"));
        System.out.println("Serving " + LOOKUP_PATH + " and " + BUILD_PATH + " on 127.0.0.1:" + args[0]);
    }
}
