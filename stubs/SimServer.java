/*
 * Stand-in for the simulation server that Garsania 3D Client connects to. It is no
 * simulator (no physics, no genetics): it keeps a world and a population and answers the client's
 * requests from that state, in the wire format that Client reads.
 *
 * Start: java stubs/SimServer.java [port]   (port 9009 unless given)
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SimServer {

    /** One creature: its body model (x, y, z with z up), its joints and where it stands now. */
    static class Creature {
        int index;
        String name;
        float[][] parts;
        int[][] joints;
        float x, y, dx, dy;
    }

    final Map<String, String> world = new LinkedHashMap<>();
    final List<Creature> creatures = new ArrayList<>();
    final Random random = new Random();
    Thread runner;

    SimServer() {
        world.put("wrldsiz", "20");
        world.put("wrldwat", "0");
        world.put("wrldbnd", "1");
        world.put("wrldmap", "");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9009;
        SimServer server = new SimServer();
        try (ServerSocket listener = new ServerSocket(port)) {
            System.out.println("SimServer listening on port " + port);
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> server.serve(socket)).start();
            }
        }
    }

    void serve(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                String reply;
                try {
                    synchronized (this) {
                        reply = answer(line.trim());
                    }
                } catch (RuntimeException e) {
                    reply = "error " + e.getMessage();
                }
                out.print(reply);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("Client gone: " + e);
        }
    }

    String answer(String request) {
        String[] w = request.split("\\s+", 4);
        if (request.equals("call /simulator init")) {
            init();
            return "ok\n";
        }
        if (w.length == 4 && w[0].equals("set") && w[1].equals("/simulator") && w[2].equals("running")) {
            running(w[3].equals("1"));
            return "ok\n";
        }
        if (w.length >= 3 && w[0].equals("set") && w[1].equals("/simulator/world") && world.containsKey(w[2])) {
            world.put(w[2], w.length > 3 ? w[3] : "");
            return "ok\n";
        }
        if (w.length == 3 && w[0].equals("get") && w[1].equals("/simulator/world")) {
            StringBuilder sb = new StringBuilder("file\nWorld:\n");
            for (String field : w[2].split(",")) {
                if (!world.containsKey(field)) return "error unknown field " + field + "\n";
                sb.append(field).append(':').append(world.get(field)).append('\n');
            }
            return sb.append("\neof\nok\n").toString();
        }
        if (w.length == 3 && w[0].equals("get") && w[1].equals("/simulator/populations/groups/+/creatures/+")) {
            return creatures(Arrays.asList(w[2].split(",")));
        }
        return "error unknown request: " + request + "\n";
    }

    /** A few creatures of a few parts each: chains of 2, 3 and 4 parts, placed on the ground. */
    void init() {
        creatures.clear();
        float size = Float.parseFloat(world.get("wrldsiz"));
        for (int i = 0; i < 3; i++) {
            Creature c = new Creature();
            c.index = i;
            c.name = "Chain " + (i + 2);
            c.parts = new float[i + 2][];
            c.joints = new int[i + 1][];
            for (int k = 0; k < c.parts.length; k++) {
                c.parts[k] = new float[] { k, (k % 2) * 0.5f, 0.5f };
                if (k > 0) c.joints[k - 1] = new int[] { k - 1, k };
            }
            c.x = 1 + random.nextFloat() * (size - 6);
            c.y = 1 + random.nextFloat() * (size - 2);
            double angle = random.nextDouble() * 2 * Math.PI;
            c.dx = (float) Math.cos(angle) * 0.1f;
            c.dy = (float) Math.sin(angle) * 0.1f;
            creatures.add(c);
        }
    }

    /** While running, every creature walks in a straight line, turning back at the world's edge. */
    void running(boolean on) {
        if (on && runner == null) {
            runner = new Thread(() -> {
                try {
                    while (true) {
                        Thread.sleep(100);
                        synchronized (this) {
                            step();
                        }
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            });
            runner.setDaemon(true);
            runner.start();
        } else if (!on && runner != null) {
            runner.interrupt();
            runner = null;
        }
    }

    void step() {
        float size = Float.parseFloat(world.get("wrldsiz"));
        for (Creature c : creatures) {
            if (c.x + c.dx < 0 || c.x + c.dx + c.parts.length - 1 > size) c.dx = -c.dx;
            if (c.y + c.dy < 0 || c.y + c.dy + 0.5f > size) c.dy = -c.dy;
            c.x += c.dx;
            c.y += c.dy;
        }
    }

    String creatures(List<String> fields) {
        StringBuilder sb = new StringBuilder("file\n");
        for (Creature c : creatures) {
            sb.append("Creature:\n");
            if (fields.contains("group")) sb.append("group:0\n");
            if (fields.contains("index")) sb.append("index:").append(c.index).append('\n');
            if (fields.contains("name")) sb.append("name:").append(c.name).append('\n');
            sb.append('\n');
            if (fields.contains("parts")) {
                for (float[] p : c.parts) point(sb, "Part", p[0], p[1], p[2]);
            }
            if (fields.contains("joints")) {
                for (int[] j : c.joints) sb.append("Joint:\np1:").append(j[0]).append("\np2:").append(j[1]).append("\n\n");
            }
            if (fields.contains("mechparts")) {
                for (float[] p : c.parts) point(sb, "MechPart", c.x + p[0], c.y + p[1], p[2]);
            }
        }
        return sb.append("eof\nok\n").toString();
    }

    static void point(StringBuilder sb, String className, float x, float y, float z) {
        sb.append(className).append(":\nx:").append(x).append("\ny:").append(y).append("\nz:").append(z).append("\n\n");
    }
}
