/*
 * Serves a game client and its forum over HTTP, holding all state in memory. An acceptor thread
 * gives each connection its own thread, serve() parses the request and routes it to forum() or
 * game(), and both take the server's lock, so accounts, cities, letters, alliances, chat and arena
 * change one request at a time. answer() dispatches on the request id to helpers for accounts,
 * cities, items and letters, alliances, chat and the arena. Many requests hand state on: 15 sets
 * what 17 pays out, 28 stores what 29 returns, 60 sets up what 61 answers, and moves from 63 are
 * resolved by round() or by poll()'s timeout.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A plain stand-in for the game's server, which can't be had. It listens on 127.0.0.1 only, so it
 * is reached from this machine only, and it keeps everything in memory: all is lost when it stops.
 * <p>
 * Game channel: a POST whose body is one request packet (int 0, int 1, int id, UTF account key,
 * then the fields sendRequest writes for that id) gets one reply, writeInt(code) + writeUTF(text),
 * with code = the request id, or 0 with the reason when the request is refused. Forum channel: a GET
 * with c=getNotify, c=getMSG or c=sendMSG in its query gets UTF-8 text whose first character is a
 * throwaway (the client drops it).
 * <p>
 * It grants no 元宝 (yuanbao): they come only by paid SMS, which this server has no part in, so every
 * service that costs them is refused while the account holds too few.
 * <p>
 * HTTP is read from the socket here rather than with com.sun.net.httpserver: the forum client sends
 * raw spaces, '|' and '&' in its query, which that server answers with 400 or cuts short.
 * <p>
 * Start: {@code java -cp target/classes server.GameServer [port]} (port 8765 by default); tests use
 * {@code new GameServer(0)}, {@link #port()} and {@link #stop()}.
 */
public class GameServer {
    /** Cities whose attack fee is 2 yuanbao (the client shows it so). */
    private static final int[] YUANBAO_CITIES = {25, 38, 53, 55};
    /**
     * Rows per page for auction listings (request 9) and for warehouse or alliance store pages
     * (items()); page p covers indices (p-1)*16 to p*16-1, so page 2 is entries 16 to 31.
     */
    private static final int PAGE = 16;

    static class Account {
        /**
         * key is issued by register and sent with every request to pick the account; warNo is the
         * public number that letters, trades, chat and alliance actions name; password is the
         * six-digit code request 29 checks.
         */
        String key, warNo, name, password;
        /**
         * cls is 1 to 3, since register turns anything else into 3; level and gold follow the
         * client's own uploads (requests 4, 10, 15, 26, 28, 57); zone is the last zone city() was
         * asked about, which picks the news of request 17 and the board of ranking 0.
         */
        int cls, yuanbao, reputation, level = 1, gold, zone;
        /** Reputation given here and not yet sent to the client in a reply 2 or 3. */
        int repPending;
        /** Warehouse money. */
        int money;
        String allianceId = "", spouse = "";
        /** 1 member, 2 vice-leader, 3 leader. */
        int role;
        /**
         * taskItem -1 means no task is open; request 26 fills both fields, and 27 pays for them
         * and resets taskItem.
         */
        int taskItem = -1, taskCount;
        final List<Item> warehouse = new ArrayList<>();
        /** The fields of the last request 28, in its order (request 29 sends them back). */
        String[] save;
        /**
         * inChat and chatSeen give the presence state in request 54 and the chatter lists; every
         * chat request refreshes chatSeen.
         */
        boolean inChat;
        long chatSeen;
        /** The city whose fee reply 15 named; request 17 (the player entered) pays it. */
        int entryCity = -1, entryZone, entryFee;
        /**
         * Set by request 15 and honoured by request 17 only within 120 s of it.
         */
        long entryTime;
    }

    static class Item {
        /**
         * entry is unique among all items, since it comes from the shared nextId, and is what
         * requests 14 and 44 name; id is the item number the client knows; fee is 0 for an item
         * that owes no one.
         */
        int entry, id, level, kind, fee;
        /** Who is paid the fee when the item is taken (a trade's seller). */
        Account payee;
    }

    static class City {
        /**
         * ownerId "-" marks an unowned city: account keys start with "k" and alliance ids with
         * "m", so byKey, alliances and owns() never match it; siegeHour -1 means no siege is
         * booked.
         */
        String ownerName = "无", ownerId = "-", message = "", siegeBy = "";
        int ownerClass, score, fee, mine, siegeHour = -1;
    }

    static class Listing {
        int id, itemId, level, kind, price;
        Account seller;
    }

    static class Letter {
        int id;
        /** 0 plain; 1 trade offer, 2 proposal, 6 divorce request (these three take yes/no). */
        int type;
        /**
         * to is the recipient; other is the account a yes/no letter acts for (the seller, the
         * suitor or the spouse who asks); item and price belong to a trade offer until settle()
         * moves the item.
         */
        Account to, other;
        String from, text;
        boolean read;
        Item item;
        int price;
    }

    static class Alliance {
        /**
         * id is "m" plus a number from nextId, the key in alliances; the ownerId of a zone 4 city
         * holds it while the alliance owns that city.
         */
        String id, name, intro, notice = "";
        /**
         * Each level adds five to the member limit (request 34), up to level 10 (request 51);
         * funds collect the entry fees of the alliance's cities (request 17) and are paid out by
         * request 41.
         */
        int level = 1, funds;
        Account leader;
        /**
         * Join order, with the founder first.
         */
        final List<Account> members = new ArrayList<>();
        final List<Item> store = new ArrayList<>();
    }

    static class ChatLine {
        Account from;
        /**
         * 0 for a line to everyone; otherwise the recipient's war number as an int, which request
         * 54 compares with warNo as text.
         */
        int to;
        String text;
    }

    static class Fighter {
        Account acc;
        /**
         * Stats as the client last reported them on entering the arena (request 57); challengeMode
         * is 1 to 3, as request 60 checks.
         */
        int level, maxHp, atk, def, agi, challengeMode;
        /**
         * seen is refreshed by every arena request and drives the 90 s sweep; challengeTime starts
         * at the challenge and restarts when poll() first shows it.
         */
        long seen, challengeTime;
        /**
         * The fighter who challenged this one and awaits an answer; null when there is none.
         */
        Fighter challenger;
        boolean challengeShown;
        Duel duel;
        /**
         * Messages for this fighter's client, handed out one per poll (request 59) in the order
         * queued.
         */
        final LinkedList<String> outbox = new LinkedList<>();
    }

    static class Duel {
        /**
         * a is the challenger and b the one who accepted (request 61); each hp starts at that
         * side's maxHp.
         */
        Fighter a, b;
        /**
         * A move of -1 is not chosen yet this round and 0 is no move; moveTime is when the round's
         * first move came in, 0 while none has.
         */
        int mode, hpA, hpB, moveA = -1, moveB = -1;
        long moveTime;
        /**
         * Items each side put up with request 62; only a mode 3 duel hands them to the winner.
         */
        Item stakeA, stakeB;
    }

    /** A refused request: answered with code 0 and this text. */
    static class Refused extends Exception {
        Refused(String text) {
            super(text);
        }
    }

    private final ServerSocket socket;
    /**
     * The acceptor is a daemon thread, so main() joins it to keep the process running.
     */
    private final Thread acceptor;
    private final Random random = new Random();
    /**
     * One counter for listing ids, item entries, letter ids and alliance ids, so no two of these
     * share a number; it is only advanced inside answer(), under the server's lock.
     */
    private int nextId = 1;
    /**
     * War numbers are handed out in sequence from this start.
     */
    private int nextWarNo = 10000001;
    private final List<Account> accounts = new ArrayList<>();
    /**
     * byKey, byWarNo and byName index the same accounts; register is the only place that adds to
     * them, and nothing removes from them.
     */
    private final Map<String, Account> byKey = new HashMap<>();
    private final Map<String, Account> byWarNo = new HashMap<>();
    private final Map<String, Account> byName = new HashMap<>();
    /**
     * Indexed [zone][city]: five zones of 60 cities. Only alliances capture in zone 4 (requests 6
     * and 49); players capture in zones 0 to 3.
     */
    private final City[][] cities = new City[5][60];
    /**
     * Per zone, the newest capture reports come first, at most three (see addNews).
     */
    private final List<List<String>> news = new ArrayList<>();
    private final List<Listing> listings = new ArrayList<>();
    private final List<Letter> letters = new ArrayList<>();
    /**
     * Keyed by alliance id; insertion order is the order request 31 lists them in.
     */
    private final Map<String, Alliance> alliances = new LinkedHashMap<>();
    /**
     * Shared chat log, oldest first, capped at 200 lines by request 53.
     */
    private final LinkedList<ChatLine> chat = new LinkedList<>();
    /**
     * Players in the arena, by account; insertion order sets the arena list pages.
     */
    private final Map<Account, Fighter> arena = new LinkedHashMap<>();
    /**
     * Two forum boards, chosen by the query's type (0 or 1); each is kept newest first.
     */
    private final List<List<String[]>> posts = new ArrayList<>();

    /** Listens on 127.0.0.1:port (0 picks a free port) until {@link #stop()}. */
    public GameServer(int port) throws IOException {
        // Bound to the loopback address with a backlog of 50; every zone gets its cities and news
        // list, and both forum boards exist, before the acceptor starts taking requests.
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        for (int z = 0; z < 5; z++) {
            for (int c = 0; c < 60; c++) {
                cities[z][c] = new City();
            }
            news.add(new ArrayList<String>());
        }
        posts.add(new ArrayList<String[]>());
        posts.add(new ArrayList<String[]>());
        // Each accepted connection gets its own thread. After stop() closes the socket, accept()
        // throws, the catch swallows it, and the loop ends because isClosed() is then true.
        acceptor = new Thread(new Runnable() {
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket connection = socket.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                serve(connection);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "GameServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public static void main(String[] args) throws Exception {
        // The port comes from the first argument, 8765 without one; 0 picks a free port.
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("GameServer listening on 127.0.0.1:" + server.port());
        // Blocks until the acceptor thread ends, which happens after stop(); since the acceptor is
        // a daemon, the JVM would exit at once without this.
        server.acceptor.join();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket connection) {
        try {
            // A client that stalls for 10 s makes a read throw, and the connection then ends
            // without a reply.
            connection.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            // The header is read a byte at a time so nothing past it leaves the buffer. last holds
            // the last four bytes read, shifted in from the right, so CR LF CR LF reads as
            // 0x0d0a0d0a and two bare LFs show as 0x0a0a in its low half. Reading stops there, at
            // end of stream, or at 64 KiB.
            int last = 0;
            while ((b = in.read()) != -1 && head.size() < 65536) {
                head.write(b);
                last = last << 8 | b;
                if (last == 0x0d0a0d0a || (last & 0xffff) == 0x0a0a) {
                    break;
                }
            }
            // ISO-8859-1 maps each byte to one char, so raw UTF-8 in the query reaches decode() as
            // its original bytes; the first line is "METHOD target VERSION".
            String[] lines = head.toString("ISO-8859-1").split("\r?\n");
            String request = lines[0];
            int space = request.indexOf(' ');
            String method = space < 0 ? request : request.substring(0, space);
            String target = space < 0 ? "" : request.substring(space + 1);
            int version = target.indexOf(' ');
            if (version >= 0) {
                target = target.substring(0, version);
            }
            // The last Content-Length header wins, and one that is not a number throws and drops
            // the connection; with no such header the body is empty.
            int length = 0;
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(lines[i].substring(15).trim());
                }
            }
            // The body is capped at 1 MiB, and a negative length becomes 0; readFully then waits
            // for all of it, so a shorter body ends in EOF or the 10 s timeout.
            byte[] body = new byte[Math.max(0, Math.min(length, 1 << 20))];
            new DataInputStream(in).readFully(body);
            int mark = target.indexOf('?');
            Map<String, String> query = query(mark < 0 ? "" : target.substring(mark + 1));
            String status = "200 OK";
            String type = "text/plain; charset=UTF-8";
            byte[] reply;
            // Any request with a c field goes to the forum, whatever its method; other POSTs go to
            // the game channel, and the rest get 404. The forum runs under the lock here, the game
            // under the lock inside game().
            if (query.containsKey("c")) {
                synchronized (this) {
                    // The leading newline is the throwaway first character the client drops.
                    reply = utf8("\n" + forum(query));
                }
            } else if (method.equals("POST")) {
                type = "application/octet-stream";
                reply = game(body);
            } else {
                status = "404 Not Found";
                reply = utf8("not found\n");
            }
            OutputStream out = connection.getOutputStream();
            // Every reply closes the connection, so the client opens a new one per request.
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            // a broken connection: nothing to answer
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    /** '&' splits fields; %xx is UTF-8; '+' stays. */
    static Map<String, String> query(String q) {
        // Example: "c=getMSG&type=1&page=2" gives c, type and page; a field without '=' or with
        // nothing before it is dropped, and a repeated name keeps its last value.
        Map<String, String> fields = new HashMap<>();
        while (q.length() > 0) {
            int amp = q.indexOf('&');
            String field = amp < 0 ? q : q.substring(0, amp);
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(field.substring(0, eq), decode(field.substring(eq + 1)));
            }
            q = amp < 0 ? "" : q.substring(amp + 1);
        }
        return fields;
    }

    /** %xx to bytes (other chars as they came), then UTF-8 as the client writes it (CESU-8 too). */
    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only a % followed by two hex digits is unescaped, so a lone % or "%zz" stays text. Every
        // other char is written as its low byte, which gives back the raw bytes that serve() read
        // as ISO-8859-1.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        byte[] b = bytes.toByteArray();
        StringBuilder text = new StringBuilder();
        // The lead byte gives the length n (1 to 4), its low 7-n bits start the value, and each
        // following byte adds six bits; for example, E4 BD A0 gives n 3 and the value 0x4, then
        // 0x13D, then 0x4F60. A stray continuation byte, a lead of 0xF8 or more, or a sequence cut
        // short at the end becomes '?', and reading moves on one byte; the continuation bytes
        // themselves are not checked.
        for (int i = 0; i < b.length; ) {
            int lead = b[i] & 0xff;
            int n = lead < 0x80 ? 1 : lead < 0xe0 ? 2 : lead < 0xf0 ? 3 : 4;
            if (i + n > b.length || lead >= 0x80 && lead < 0xc0 || lead >= 0xf8) {
                text.append('?');
                i++;
                continue;
            }
            int value = n == 1 ? lead : lead & (0xff >> (n + 1));
            for (int k = 1; k < n; k++) {
                value = value << 6 | b[i + k] & 0x3f;
            }
            // A surrogate decoded from CESU-8 goes in as a single char, so a high and a low
            // surrogate decoded in turn form one supplementary character in the string.
            text.appendCodePoint(value);
            i += n;
        }
        return text.toString();
    }

    /** One to three bytes a char (surrogates one by one), the only forms the client decodes. */
    static byte[] utf8(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each char is encoded alone: U+00E9 gives C3 A9, a char from U+0800 up takes three bytes,
        // and each half of a surrogate pair takes three, so no four-byte form is ever written.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                bytes.write(c);
            } else if (c < 0x800) {
                bytes.write(0xc0 | c >> 6);
                bytes.write(0x80 | c & 0x3f);
            } else {
                bytes.write(0xe0 | c >> 12);
                bytes.write(0x80 | c >> 6 & 0x3f);
                bytes.write(0x80 | c & 0x3f);
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- forum channel

    private String forum(Map<String, String> q) {
        // serve() only calls this when c is present; getNotify reports the account count, the size
        // of board 0 and the newest capture report of zone 0.
        String command = q.get("c");
        if (command.equals("getNotify")) {
            return "江湖告示：本服已有" + accounts.size() + "位英雄注册，论坛有" + posts.get(0).size() + "条留言。"
                    + (news.get(0).isEmpty() ? "" : "最新战报：" + news.get(0).get(0));
        }
        // Any type other than 1, including a missing or unreadable one, means board 0.
        int type = number(q.get("type")) == 1 ? 1 : 0;
        if (command.equals("sendMSG")) {
            // '|' separates names and texts in the getMSG reply, so it is swapped for the
            // full-width bar; clean() has already replaced commas and cut names to 16 chars and
            // messages to 128. An empty name is stored as the default name.
            String name = clean(q.get("uname"), 16).replace('|', '｜');
            String text = clean(q.get("msg"), 128).replace('|', '｜');
            if (text.length() == 0) {
                return "留言不能为空";
            }
            posts.get(type).add(0, new String[] {name.length() == 0 ? "无名" : name, text});
            return "发送成功";
        }
        if (command.equals("getMSG")) {
            List<String[]> list = posts.get(type);
            // rc defaults to 5 when it is missing or 0 and is held to 1..20, and pages count from
            // 1; for example, rc=5 and page=3 give posts 10 to 14 of the newest-first list, sent
            // as name|text|name|text.
            int rows = Math.max(1, Math.min(20, number(q.get("rc")) == 0 ? 5 : number(q.get("rc"))));
            int from = (Math.max(1, number(q.get("page"))) - 1) * rows;
            StringBuilder page = new StringBuilder();
            for (int i = from; i < list.size() && i < from + rows; i++) {
                page.append(page.length() == 0 ? "" : "|").append(list.get(i)[0]).append('|').append(list.get(i)[1]);
            }
            return page.length() > 0 ? page.toString() : "没有更多留言";
        }
        return "未知命令";
    }

    // ---------------------------------------------------------------- game channel

    private byte[] game(byte[] body) throws IOException {
        // code keeps the request id on success, so the client can match the reply; any refusal or
        // malformed body replaces it with 0.
        int code;
        String message;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            // The first two ints must be 0 and 1; a body too short for any field read here or in
            // answer() throws EOFException, which is caught below as a format error.
            if (in.readInt() != 0 || in.readInt() != 1) {
                throw new Refused("请求格式错误");
            }
            code = in.readInt();
            String key = in.readUTF();
            // Only answer() runs under the lock; reading the header and writing the reply touch no
            // shared state.
            synchronized (this) {
                message = answer(code, key, in);
            }
        } catch (Refused refused) {
            code = 0;
            message = refused.getMessage();
        } catch (IOException e) {
            code = 0;
            message = "请求格式错误";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(code);
        // writeUTF writes a two-byte length followed by Java's modified UTF-8, and it throws if
        // the text needs more than 65535 bytes.
        out.writeUTF(message);
        return bytes.toByteArray();
    }

    /** The reply text for request id, sent by the account whose key is given. */
    private String answer(int id, String key, DataInputStream in) throws IOException, Refused {
        // Request 1 has no account yet, so its key field carries the chosen role name; request 29
        // identifies the account by name and password, so it also runs before the key lookup.
        if (id == 1) {
            return register(key, in.readInt());
        }
        if (id == 29) {
            return restore(in.readUTF(), in.readUTF());
        }
        // Every other request needs a registered key; with an unknown key, an id outside 1..70 is
        // reported as an unknown request and any other as a request to register first.
        Account a = byKey.get(key);
        if (a == null) {
            throw new Refused(id < 1 || id > 70 ? "未知请求" : "请先注册");
        }
        // now is read once, so all the timestamps one request sets agree.
        long now = System.currentTimeMillis();
        switch (id) {
            case 2: {
                // Request 2: the city number comes before the zone in the body; the reply is the
                // player block followed by one city record.
                int c = in.readInt();
                City city = city(a, in.readInt(), c);
                return player(a) + record(city);
            }
            case 3: {
                // Request 3: regions 0, 1 and 2 list cities 2-25, 29-45 and 46-59 of the zone.
                // city(a, zone, 0) only checks the zone and records it on the account, and any
                // other region gets just the player block.
                int region = in.readByte();
                int zone = in.readInt();
                city(a, zone, 0);
                StringBuilder reply = new StringBuilder(player(a));
                int[] first = {2, 29, 46};
                int[] end = {26, 46, 60};
                if (region >= 0 && region < 3) {
                    for (int c = first[region]; c < end[region]; c++) {
                        reply.append(record(cities[zone][c]));
                    }
                }
                return reply.toString();
            }
            case 4:
            case 6: {
                int c = in.readInt();
                int score = in.readInt();
                int zone = in.readInt();
                // Requests 4 and 6 claim a city with a score; only request 4 also carries the
                // player's level.
                if (id == 4) {
                    a.level = in.readInt();
                }
                City city = city(a, zone, c);
                boolean alliance = id == 6;
                // Personal claims (4) are refused in zone 4, and alliance claims (6) are allowed
                // only there. The city must be capturable, the score must beat the stored one
                // strictly (a stored 300 needs 301 or more), and an alliance claim needs an
                // alliance.
                if ((zone == 4) != alliance || !capturable(c) || score <= city.score
                        || alliance && a.allianceId.length() == 0) {
                    return "0";
                }
                // al is only used for an alliance claim, which the check above lets through only
                // with a non-empty allianceId.
                Alliance al = alliances.get(a.allianceId);
                city.ownerName = alliance ? al.name : a.name;
                city.ownerId = alliance ? al.id : a.key;
                city.ownerClass = alliance ? 0 : a.cls;
                city.score = score;
                // A new owner resets the city: the fee is ten times the city number (city 30
                // charges 300), and the message, mines and any siege booking are cleared.
                city.fee = 10 * c;
                city.message = "";
                city.mine = 0;
                city.siegeHour = -1;
                city.siegeBy = "";
                if (alliance) {
                    // An alliance capture adds one item, numbered 201 to 204 by c mod 4, to the
                    // alliance store; city 30, for example, gives 203.
                    al.store.add(item(201 + c % 4, 0, 0, 0, null));
                }
                addNews(zone, city.ownerName + "攻下了第" + c + "城");
                return "1";
            }
            case 5:
            case 7: {
                int c = in.readInt();
                String text = clean(in.readUTF(), 40);
                City city = city(a, in.readInt(), c);
                // Request 5 lets the owning player set the city message, and request 7 lets a
                // vice-leader or leader of the owning alliance do so; the text is cut to 40 chars.
                boolean leader = id == 7 && a.role > 1 && city.ownerId.equals(a.allianceId);
                if (!leader && !(id == 5 && city.ownerId.equals(a.key))) {
                    throw new Refused("只有城主才能留言");
                }
                city.message = text;
                return "1";
            }
            case 8: {
                int c = in.readInt();
                City city = city(a, in.readInt(), c);
                if (!owns(a, city)) {
                    throw new Refused("只能在自己的城里埋雷");
                }
                // At most two mines per city; the first costs 1 yuanbao and the second 2, charged
                // before the count rises, so a refusal leaves the count unchanged.
                if (city.mine >= 2) {
                    throw new Refused("已经埋满雷了");
                }
                pay(a, city.mine + 1);
                city.mine++;
                return "1";
            }
            case 9: {
                final int category = in.readInt();
                final int sort = in.readInt();
                int page = in.readInt();
                List<Listing> found = new ArrayList<>();
                for (Listing l : listings) {
                    // Kinds 1 to 12 each have their own category; every other kind is listed under
                    // 0.
                    if (category == (l.kind >= 1 && l.kind <= 12 ? l.kind : 0)) {
                        found.add(l);
                    }
                }
                Collections.sort(found, new Comparator<Listing>() {
                    public int compare(Listing x, Listing y) {
                        // sort 0 and 1 order by price and 2 and 3 by level; even values ascend and
                        // odd ones descend.
                        int by = sort < 2 ? Integer.compare(x.price, y.price) : Integer.compare(x.level, y.level);
                        return sort % 2 == 0 ? by : -by;
                    }
                });
                StringBuilder reply = new StringBuilder();
                // A page below 1 counts as page 1; each row is id,itemId,level,price, and an empty
                // page is "-1".
                for (int i = (Math.max(1, page) - 1) * PAGE; i < found.size() && i < Math.max(1, page) * PAGE; i++) {
                    Listing l = found.get(i);
                    reply.append(l.id).append(',').append(l.itemId).append(',').append(l.level).append(',')
                            .append(l.price).append(',');
                }
                return reply.length() > 0 ? reply.toString() : "-1";
            }
            case 10: {
                int listing = in.readInt();
                // Request 10 gives "2" when reputation is below ten per item level (a level 5 item
                // needs 50), "3" when the listing is gone, and otherwise removes the listing and
                // credits its price to the seller's warehouse money with a letter.
                a.level = in.readInt();
                for (Listing l : listings) {
                    if (l.id == listing) {
                        if (a.reputation < 10 * l.level) {
                            return "2";
                        }
                        // The method returns right after the removal, so the loop never advances
                        // over the changed list.
                        listings.remove(l);
                        l.seller.money += l.price;
                        letter(l.seller, "拍卖场", 0, a.name + "以" + l.price + "钱买下了你的" + l.level
                                + "级物品，钱已存入你的仓库");
                        return "1";
                    }
                }
                return "3";
            }
            case 11: {
                Listing l = new Listing();
                l.itemId = in.readShort();
                l.level = in.readInt();
                l.kind = in.readInt();
                l.price = in.readInt();
                // A negative item number or a price of 0 or less gets "0"; an accepted listing
                // takes its id from the shared counter.
                if (l.itemId < 0 || l.price <= 0) {
                    return "0";
                }
                l.id = nextId++;
                l.seller = a;
                listings.add(l);
                return "1";
            }
            case 12: {
                // Hands over all the warehouse money at once and empties it, so a second call
                // returns 0.
                int amount = a.money;
                a.money = 0;
                return String.valueOf(amount);
            }
            case 13:
                return items(a.warehouse, in.readInt(), true);
            case 14: {
                // take() refuses an entry that is gone. An item bought by trade carries its price
                // and seller, and the seller is credited now, when the item is taken.
                Item it = take(a.warehouse, in.readInt());
                if (it.payee != null && it.fee > 0) {
                    it.payee.money += it.fee;
                    letter(it.payee, "仓库", 0, a.name + "取走了交易物品，" + it.fee + "钱已存入你的仓库");
                }
                return "1";
            }
            case 15: {
                int c = in.readInt();
                int zone = in.readInt();
                a.level = in.readInt();
                City city = city(a, zone, c);
                // An owner, personally or through an alliance, pays nothing. In one of
                // YUANBAO_CITIES a non-owner pays 2 yuanbao here instead of money, and pay()
                // refuses when that is short, before anything is recorded.
                int fee = owns(a, city) ? 0 : city.fee;
                for (int y : YUANBAO_CITIES) {
                    if (y == c && !owns(a, city)) {
                        pay(a, 2);
                        fee = 0;
                    }
                }
                // Remembered for request 17, which pays the fee out to the owner.
                a.entryCity = c;
                a.entryZone = zone;
                a.entryFee = fee;
                a.entryTime = now;
                return String.valueOf(fee);
            }
            case 16: {
                // Request 16 offers an item (number, level, kind) to the trimmed war number; the
                // offer becomes a type 1 letter carrying the item and price for settle().
                Item it = item(in.readShort(), in.readInt(), in.readInt(), 0, null);
                int price = in.readInt();
                Account to = byWarNo.get(in.readUTF().trim());
                if (to == null || to == a || it.id < 0 || price < 0) {
                    return "0";
                }
                Letter l = letter(to, a.name, 1, a.name + "(战号" + a.warNo + ")要以" + price + "钱卖给你一件" + it.level
                        + "级物品(编号" + it.id + ")。买下后到仓库取货时付钱。是否买下？");
                l.other = a;
                l.item = it;
                l.price = price;
                return "1";
            }
            case 17: {
                StringBuilder text = new StringBuilder();
                // Request 17 honours a pending entry only within 120 s of request 15. The fee goes
                // to the alliance's funds when the owner id is an alliance, otherwise to the
                // owning player's money, and the notice shows the owner, the message and any
                // siege. The entry is cleared either way, so it pays out at most once.
                if (a.entryCity >= 0 && now - a.entryTime < 120000) {
                    City city = cities[a.entryZone][a.entryCity];
                    if (a.entryFee > 0) {
                        Alliance al = alliances.get(city.ownerId);
                        Account owner = byKey.get(city.ownerId);
                        if (al != null) {
                            al.funds += a.entryFee;
                        } else if (owner != null) {
                            owner.money += a.entryFee;
                        }
                    }
                    text.append("第").append(a.entryCity).append("城 城主：").append(city.ownerName);
                    if (city.message.length() > 0) {
                        text.append(" 留言：").append(city.message);
                    }
                    if (city.siegeHour >= 0) {
                        text.append(" ").append(city.siegeBy).append("预定").append(city.siegeHour).append("点攻城");
                    }
                    text.append("。");
                }
                a.entryCity = -1;
                // The news of the account's current zone follows; with nothing to say, the default
                // line is sent.
                for (String line : news.get(a.zone)) {
                    text.append(line).append("。");
                }
                return text.length() > 0 ? text.toString() : "此城太平无事。";
            }
            case 18:
                return ranking(a, in.readInt());
            case 19: {
                List<Letter> mine = letters(a);
                // letters(a) is in arrival order, so this keeps the newest 50; the reply is the
                // count, then id,from,type per letter.
                mine = mine.subList(Math.max(0, mine.size() - 50), mine.size());
                StringBuilder reply = new StringBuilder().append(mine.size()).append(',');
                for (Letter l : mine) {
                    reply.append(l.id).append(',').append(clean(l.from, 16)).append(',').append(l.type).append(',');
                }
                return reply.toString();
            }
            case 20: {
                Letter l = letter(a, in.readInt());
                if (l == null) {
                    return "0,这封信已经不在了";
                }
                // Reading marks a letter as read, which lowers the unread count in the player
                // block.
                l.read = true;
                return l.type + "," + l.text;
            }
            case 21: {
                Letter l = letter(a, in.readInt());
                if (l != null) {
                    // Deleting an unanswered offer, proposal or divorce request counts as a no:
                    // settle() returns a traded item to its seller and tells the asker.
                    settle(l, false);
                    letters.remove(l);
                }
                return "1";
            }
            case 22: {
                // Request 22 skips its first string; the war number is trimmed and the text cut to
                // 60 chars.
                in.readUTF();
                Account to = byWarNo.get(in.readUTF().trim());
                String text = clean(in.readUTF(), 60);
                if (to == null) {
                    return "0";
                }
                letter(to, a.name, 0, text);
                return "1";
            }
            case 23: {
                Item it = item(in.readShort(), in.readInt(), in.readInt(), 0, null);
                // Request 23 raises an item one level for 1 yuanbao, only for items 0 to 179 below
                // level 60; a refusal is a plain "0" rather than a refusal message, and the raised
                // item goes to the warehouse.
                if (it.id < 0 || it.id >= 180 || it.level >= 60 || a.yuanbao < 1) {
                    return "0";
                }
                a.yuanbao--;
                it.level++;
                a.warehouse.add(it);
                return "1";
            }
            case 24: {
                // Request 24 skips its first string and sends the proposal as a type 2 letter;
                // settle() checks again at answer time whether either side is married.
                in.readUTF();
                Account to = byWarNo.get(in.readUTF().trim());
                if (to == null || to == a) {
                    throw new Refused("没有这个战号");
                }
                if (a.spouse.length() > 0 || to.spouse.length() > 0) {
                    throw new Refused("已经结过婚了");
                }
                letter(to, a.name, 2, a.name + "(战号" + a.warNo + ")向你求婚。答应后对方付3个元宝。是否答应？").other = a;
                return "1";
            }
            case 25: {
                // spouse holds a name, so byName finds the partner. Request 25 asks by letter
                // (type 6), while request 42 divorces at once for 5 yuanbao and clears both sides.
                Account spouse = byName.get(a.spouse);
                if (spouse == null) {
                    throw new Refused("你还没有结婚");
                }
                letter(spouse, a.name, 6, a.name + "要与你离婚。同意后对方付1个元宝。是否同意？").other = a;
                return "1";
            }
            case 42: {
                Account spouse = byName.get(a.spouse);
                if (spouse == null) {
                    throw new Refused("你还没有结婚");
                }
                pay(a, 5);
                a.spouse = "";
                spouse.spouse = "";
                letter(spouse, "月老", 0, a.name + "已与你强制离婚");
                return "1";
            }
            case 26: {
                int level = in.readInt();
                a.level = level;
                if (a.taskItem < 0) {
                    // A task stays open until request 27 completes it: item 185 to 200, count 1
                    // plus level/20, at most 5. For example, level 45 asks for 3.
                    a.taskItem = 185 + random.nextInt(16);
                    a.taskCount = 1 + Math.min(4, level / 20);
                }
                return "请为我寻来" + a.taskCount + "件宝物(编号" + a.taskItem + ")," + a.taskItem + "," + a.taskCount;
            }
            case 27: {
                if (a.taskItem < 0) {
                    return "0";
                }
                // The reward is 1000 money and 5 reputation per item asked for; reputation() also
                // queues the reputation in repPending for the player block.
                a.money += 1000 * a.taskCount;
                reputation(a, 5 * a.taskCount);
                a.taskItem = -1;
                return "1";
            }
            case 28: {
                // Request 28 stores the client's save as 147 strings in upload order: a string, 18
                // ints, 2 bytes, 2 strings, a byte, 2 ints, a string, then 40 triples of short,
                // byte, byte at indices 27 to 146. restore() sends them back, and canDuel() reads
                // the first field of each of the last four triples.
                String[] save = new String[147];
                int n = 0;
                save[n++] = in.readUTF();
                for (int i = 0; i < 18; i++) {
                    save[n++] = String.valueOf(in.readInt());
                }
                save[n++] = String.valueOf(in.readByte());
                save[n++] = String.valueOf(in.readByte());
                save[n++] = in.readUTF();
                save[n++] = in.readUTF();
                save[n++] = String.valueOf(in.readByte());
                save[n++] = String.valueOf(in.readInt());
                save[n++] = String.valueOf(in.readInt());
                save[n++] = in.readUTF();
                for (int i = 0; i < 40; i++) {
                    save[n++] = String.valueOf(in.readShort());
                    save[n++] = String.valueOf(in.readByte());
                    save[n++] = String.valueOf(in.readByte());
                }
                a.save = save;
                a.level = number(save[1]);
                a.gold = number(save[3]);
                // The uploaded reputation lacks what the server granted since the last player
                // block, so repPending is added back; an upload of 100 with 5 pending, for
                // example, stores 105.
                a.reputation = number(save[13]) + a.repPending;
                return "1";
            }
            case 30: {
                // Request 30 checks membership, a name clash and an empty name before charging 2
                // yuanbao, so a refusal costs nothing; the name is cut to 6 chars, and the creator
                // becomes leader (role 3).
                String name = clean(in.readUTF(), 6);
                String intro = clean(in.readUTF(), 20);
                if (a.allianceId.length() > 0) {
                    throw new Refused("你已经加入了战盟");
                }
                for (Alliance al : alliances.values()) {
                    if (al.name.equals(name)) {
                        throw new Refused("这个战盟名已被使用");
                    }
                }
                if (name.length() == 0) {
                    throw new Refused("战盟名不能为空");
                }
                pay(a, 2);
                Alliance al = new Alliance();
                al.id = "m" + nextId++;
                al.name = name;
                al.intro = intro;
                al.leader = a;
                al.members.add(a);
                alliances.put(al.id, al);
                a.allianceId = al.id;
                a.role = 3;
                return al.id + "," + al.name;
            }
            case 31: {
                if (alliances.isEmpty()) {
                    throw new Refused("还没有战盟");
                }
                // The reply is the count, then name,id for each alliance in creation order.
                StringBuilder reply = new StringBuilder().append(alliances.size()).append(',');
                for (Alliance al : alliances.values()) {
                    reply.append(al.name).append(',').append(al.id).append(',');
                }
                return reply.toString();
            }
            case 32: {
                Alliance al = alliances.get(a.allianceId);
                if (al == null) {
                    return "0";
                }
                // When the leader leaves, the whole alliance is dissolved (see leave()).
                leave(al, a);
                return "1";
            }
            case 33: {
                Alliance al = alliances.get(in.readUTF());
                if (al == null) {
                    throw new Refused("这个战盟已经解散");
                }
                return al.name + "," + al.members.size() + "," + al.leader.name + "," + al.leader.warNo + ","
                        + "等级" + al.level + " " + al.intro;
            }
            case 34: {
                Alliance al = alliances.get(in.readUTF());
                // Joining gets "0" when the alliance is gone, the player already belongs to one,
                // or it is full: 15 members at level 1, 20 at level 2.
                if (al == null || a.allianceId.length() > 0 || al.members.size() >= 10 + 5 * al.level) {
                    return "0";
                }
                al.members.add(a);
                a.allianceId = al.id;
                a.role = 1;
                return "1";
            }
            case 35: {
                Alliance al = alliances.get(a.allianceId);
                return al == null ? "你还没有加入战盟" : al.notice.length() > 0 ? al.notice : "本盟暂无公告";
            }
            case 36:
            case 40: {
                Alliance al = alliance(a);
                StringBuilder reply = new StringBuilder();
                // Request 40 is request 36 with the alliance's funds put in front of the member
                // list.
                if (id == 40) {
                    reply.append(al.funds).append(',');
                }
                reply.append(al.members.size()).append(',');
                for (Account m : al.members) {
                    reply.append(m.name).append(',').append(m.cls).append(',').append(m.warNo).append(',');
                }
                return reply.toString();
            }
            case 37:
            case 38:
            case 39: {
                Alliance al = alliance(a);
                Account m = member(al, in.readUTF());
                // 37 removes a member of lower rank, so a vice-leader may remove members and the
                // leader anyone but himself; 38 and 39 let the leader promote a member or demote a
                // vice-leader. Every other case is refused.
                if (id == 37 && a.role >= 2 && m.role < a.role) {
                    leave(al, m);
                    letter(m, al.name, 0, "你已被请出战盟" + al.name);
                } else if (id == 38 && a.role == 3 && m.role == 1) {
                    m.role = 2;
                } else if (id == 39 && a.role == 3 && m.role == 2) {
                    m.role = 1;
                } else {
                    throw new Refused("没有权限");
                }
                return "1";
            }
            case 41: {
                Alliance al = alliances.get(a.allianceId);
                Account m = byWarNo.get(in.readUTF());
                int amount = in.readInt();
                // Request 41: only the leader may pay, only to a current member, and no more than
                // the funds hold; the money goes to the member's warehouse.
                if (al == null || a.role != 3 || m == null || !al.members.contains(m) || amount <= 0
                        || amount > al.funds) {
                    return "0";
                }
                al.funds -= amount;
                m.money += amount;
                letter(m, al.name, 0, "盟主分给你" + amount + "钱，已存入你的仓库");
                return "1";
            }
            case 43: {
                int page = in.readInt();
                Alliance al = alliances.get(a.allianceId);
                // Store pages show 0 in the fee column.
                return al == null ? "-1" : items(al.store, page, false);
            }
            case 44: {
                Alliance al = alliance(a);
                Account m = byWarNo.get(in.readUTF().trim());
                int entry = in.readInt();
                // Request 44 lets a vice-leader or the leader give a store item to a member's
                // warehouse; take() refuses a missing entry.
                if (a.role < 2 || m == null || !al.members.contains(m)) {
                    return "0";
                }
                m.warehouse.add(take(al.store, entry));
                letter(m, al.name, 0, "战盟分给你一件物品，已放入你的仓库");
                return "1";
            }
            case 45: {
                Alliance al = alliance(a);
                String text = clean(in.readUTF(), 30);
                // The broadcast goes as a letter to every member, the sender included.
                for (Account m : al.members) {
                    letter(m, al.name, 0, a.name + "：" + text);
                }
                return "1";
            }
            case 46:
            case 47: {
                Alliance al = alliance(a);
                String text = clean(in.readUTF(), 40);
                // The intro (46) needs the leader, and the notice (47) needs a vice-leader or
                // above.
                if (a.role < (id == 46 ? 3 : 2)) {
                    throw new Refused("没有权限");
                }
                if (id == 46) {
                    al.intro = text;
                } else {
                    al.notice = text;
                }
                return "1";
            }
            case 48: {
                int token = in.readInt();
                if (token < 1 || token > 4) {
                    return "0";
                }
                // Tokens 1 to 4 buy the class's gear: item (cls-1)*60 + (token-1)*15 + level/10
                // capped at 14, kind (cls-1)*4 + token. For example, class 2, token 3 and level 57
                // give item 95, kind 7.
                int cls = Math.max(1, a.cls);
                a.warehouse.add(item((cls - 1) * 60 + (token - 1) * 15 + Math.min(14, a.level / 10), 0,
                        (cls - 1) * 4 + token, 0, null));
                return "1";
            }
            case 49: {
                int c = in.readInt();
                int hour = in.readInt();
                City city = city(a, 4, c);
                Alliance al = alliances.get(a.allianceId);
                // Request 49 lets a vice-leader or leader book a siege hour from 0 to 23 on a
                // capturable zone 4 city, but not on the alliance's own city and not over another
                // alliance's booking; the same alliance may change its hour.
                if (al == null || a.role < 2 || !capturable(c) || hour < 0 || hour > 23 || city.ownerId.equals(al.id)
                        || city.siegeHour >= 0 && !city.siegeBy.equals(al.name)) {
                    return "0";
                }
                city.siegeHour = hour;
                city.siegeBy = al.name;
                return "1";
            }
            case 50: {
                Letter l = letter(a, in.readInt());
                int answer = in.readInt();
                // A plain letter, or one already settled (now type 0), gets "0".
                if (l == null || l.type == 0) {
                    return "0";
                }
                // The client sends 0 for yes.
                settle(l, answer == 0);
                return "1";
            }
            case 51: {
                Alliance al = alliances.get(a.allianceId);
                // The leader raises the alliance level for free, up to 10.
                if (al == null || a.role != 3 || al.level >= 10) {
                    return "0";
                }
                al.level++;
                return "1";
            }
            case 52:
            case 55:
                // 52 enters chat and 55 leaves it; both count as activity.
                a.inChat = id == 52;
                a.chatSeen = now;
                return "1";
            case 53: {
                // Request 53 skips four ints; to is 0 for everyone, or a war number.
                in.readInt();
                in.readInt();
                in.readInt();
                in.readInt();
                ChatLine line = new ChatLine();
                line.from = a;
                line.to = in.readInt();
                line.text = clean(in.readUTF(), 60);
                a.inChat = true;
                a.chatSeen = now;
                chat.add(line);
                // The log keeps the newest 200 lines.
                if (chat.size() > 200) {
                    chat.removeFirst();
                }
                return "1";
            }
            case 54: {
                in.readInt();
                a.chatSeen = now;
                List<ChatLine> seen = new ArrayList<>();
                for (ChatLine line : chat) {
                    // A player sees public lines, his own lines and private lines to his war
                    // number, the newest 30 of them; the reply starts with the number of players
                    // in chat.
                    if (line.to == 0 || line.from == a || String.valueOf(line.to).equals(a.warNo)) {
                        seen.add(line);
                    }
                }
                seen = seen.subList(Math.max(0, seen.size() - 30), seen.size());
                StringBuilder reply = new StringBuilder().append(chatters(null).size()).append(',')
                        .append(seen.size()).append(',');
                for (ChatLine line : seen) {
                    Account f = line.from;
                    // Sender state: 2 has left chat, 1 idle for over 120 s, 0 active.
                    int state = !f.inChat ? 2 : now - f.chatSeen > 120000 ? 1 : 0;
                    reply.append(state).append(',').append(f.name).append(',').append(f.warNo).append(',')
                            .append(line.to == 0 ? "" : "(私)").append(line.text).append(',');
                }
                return reply.toString();
            }
            case 56: {
                in.readInt();
                a.chatSeen = now;
                // Request 56 lists everyone else in chat as name,warNo.
                List<Account> others = chatters(a);
                StringBuilder reply = new StringBuilder().append(others.size()).append(',');
                for (Account m : others) {
                    reply.append(m.name).append(',').append(m.warNo).append(',');
                }
                return reply.toString();
            }
            case 57: {
                // Entering the arena creates the fighter once and refreshes its stats on every
                // call; maxHp is at least 1.
                sweepArena(now);
                Fighter f = arena.get(a);
                if (f == null) {
                    f = new Fighter();
                    f.acc = a;
                    arena.put(a, f);
                }
                a.level = f.level = in.readInt();
                f.maxHp = Math.max(1, in.readInt());
                f.atk = in.readInt();
                f.def = in.readInt();
                f.agi = in.readInt();
                f.seen = now;
                return arenaPage(f, 1);
            }
            case 58:
                sweepArena(now);
                return arenaPage(fighter(a, now), in.readInt());
            case 59:
                sweepArena(now);
                return poll(fighter(a, now), now);
            case 60: {
                sweepArena(now);
                Fighter f = fighter(a, now);
                String name = in.readUTF();
                int mode = in.readInt();
                Fighter t = null;
                // register refuses duplicate names, so at most one fighter matches.
                for (Fighter g : arena.values()) {
                    if (g.acc.name.equals(name)) {
                        t = g;
                    }
                }
                // A challenge needs another fighter, neither side in a duel, no challenge already
                // waiting on the target, a mode from 1 to 3, and canDuel() true for the target; it
                // then waits for poll() to show it.
                if (t == null || t == f || t.duel != null || f.duel != null || t.challenger != null || mode < 1
                        || mode > 3 || !canDuel(t.acc, mode)) {
                    return "0";
                }
                t.challenger = f;
                t.challengeMode = mode;
                t.challengeShown = false;
                t.challengeTime = now;
                return "1";
            }
            case 61: {
                Fighter f = fighter(a, now);
                int answer = in.readInt();
                Fighter c = f.challenger;
                // The challenge is cleared first, so any answer consumes it, even one refused
                // below; a challenger who has left the arena, or re-entered as a new fighter,
                // gives "0".
                f.challenger = null;
                if (c == null || arena.get(c.acc) != c) {
                    return "0";
                }
                // A non-zero answer, or either side having entered a duel meanwhile, turns it down
                // and tells the challenger "8,".
                if (answer != 0 || c.duel != null || f.duel != null) {
                    c.outbox.add("8,");
                    return "1";
                }
                // Accepting starts the duel with the challenger as side a; both outboxes are
                // emptied, and each gets "4,mode,opponent class,opponent max hp,0,".
                Duel d = new Duel();
                d.a = c;
                d.b = f;
                d.mode = f.challengeMode;
                d.hpA = c.maxHp;
                d.hpB = f.maxHp;
                c.duel = d;
                f.duel = d;
                c.outbox.clear();
                f.outbox.clear();
                c.outbox.add("4," + d.mode + "," + Math.max(1, f.acc.cls) + "," + f.maxHp + ",0,");
                f.outbox.add("4," + d.mode + "," + Math.max(1, c.acc.cls) + "," + c.maxHp + ",0,");
                return "1";
            }
            case 62: {
                Fighter f = fighter(a, now);
                // Request 62 records a stake of three ints for the side that sends it; a later
                // stake replaces an earlier one.
                Item stake = item(in.readInt(), in.readInt(), in.readInt(), 0, null);
                Duel d = f.duel;
                if (d == null || stake.id < 0) {
                    return "0";
                }
                if (f == d.a) {
                    d.stakeA = stake;
                } else {
                    d.stakeB = stake;
                }
                return "1";
            }
            case 63: {
                Fighter f = fighter(a, now);
                int move = in.readInt();
                Duel d = f.duel;
                if (d == null) {
                    return "0";
                }
                // A move outside 1-5 counts as 0, no move. The round's first move starts the 45 s
                // timeout that poll() enforces, and the round runs as soon as both sides have
                // moved.
                move = move < 1 || move > 5 ? 0 : move;
                if (f == d.a) {
                    d.moveA = move;
                } else {
                    d.moveB = move;
                }
                if (d.moveTime == 0) {
                    d.moveTime = now;
                }
                if (d.moveA >= 0 && d.moveB >= 0) {
                    round(d);
                }
                return "1";
            }
            case 64: {
                Fighter f = arena.get(a);
                if (f != null) {
                    leaveArena(f);
                }
                return "1";
            }
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
                // Requests 65-70 each cost 1 yuanbao, charged first so a refusal grants nothing:
                // 66 gives 3000 money, 70 ten reputation, 67 five of item 180, 68 five of item
                // 183, 69 one of item 184, and 65 nothing beyond the charge.
                pay(a, 1);
                if (id == 66) {
                    a.money += 3000;
                } else if (id == 70) {
                    reputation(a, 10);
                } else if (id != 65) {
                    int itemId = id == 67 ? 180 : id == 68 ? 183 : 184;
                    for (int i = 0; i < (id == 69 ? 1 : 5); i++) {
                        a.warehouse.add(item(itemId, 0, 0, 0, null));
                    }
                }
                return "1";
            default:
                throw new Refused("未知请求");
        }
    }

    // ---------------------------------------------------------------- accounts

    private String register(String name, int cls) throws Refused {
        // The name is trimmed and must be unique and free of commas, since replies are
        // comma-separated. The key is "k" plus a random non-negative long in base 36, drawn again
        // on a clash; the reply is key,warNo, and the welcome letter carries the password request
        // 29 needs.
        name = name.trim();
        if (name.length() == 0 || name.indexOf(',') >= 0) {
            throw new Refused("角色名不能为空或含逗号");
        }
        if (byName.containsKey(name)) {
            throw new Refused("角色名" + name + "已经注册过了");
        }
        Account a = new Account();
        a.name = name;
        a.cls = cls >= 1 && cls <= 3 ? cls : 3;
        do {
            a.key = "k" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        } while (byKey.containsKey(a.key));
        a.warNo = String.valueOf(nextWarNo++);
        accounts.add(a);
        byKey.put(a.key, a);
        byWarNo.put(a.warNo, a);
        byName.put(a.name, a);
        a.password = String.valueOf(100000 + random.nextInt(900000));
        letter(a, "系统", 0, "欢迎！你的战号是" + a.warNo + "。在隐士处恢复等级时，密码是" + a.password + "，请记好。");
        return a.key + "," + a.warNo;
    }

    /** Request 29: the password is the one the welcome letter gave (the war number is public). */
    private String restore(String name, String password) throws Refused {
        // The stored save is cloned, and the fields the server owns are overwritten in the copy:
        // war number at 0, reputation at 13, alliance id, name and role at 21-23, spouse at 26.
        // Sending the reputation clears repPending, and each field after the key is cleaned to 40
        // chars.
        Account a = byName.get(name.trim());
        if (a == null || !a.password.equals(password.trim())) {
            throw new Refused("角色名或密码错误");
        }
        if (a.save == null) {
            throw new Refused("这个角色还没有存档");
        }
        String[] save = a.save.clone();
        Alliance al = alliances.get(a.allianceId);
        save[0] = a.warNo;
        save[13] = String.valueOf(a.reputation);
        save[21] = a.allianceId;
        save[22] = al == null ? "" : al.name;
        save[23] = String.valueOf(a.role);
        save[26] = a.spouse;
        a.repPending = 0;
        StringBuilder reply = new StringBuilder(a.key).append(',');
        for (String field : save) {
            reply.append(clean(field, 40)).append(',');
        }
        return reply.toString();
    }

    private void pay(Account a, int yuanbao) throws Refused {
        // Checks before deducting, so a refusal leaves the balance as it was.
        if (a.yuanbao < yuanbao) {
            throw new Refused("元宝数量不足（需要" + yuanbao + "个元宝）");
        }
        a.yuanbao -= yuanbao;
    }

    private void reputation(Account a, int amount) {
        // Counted twice: in reputation at once, and in repPending until the client is told through
        // the player block or a restore.
        a.reputation += amount;
        a.repPending += amount;
    }

    /** The player block P of replies 2 and 3 (it hands over the reputation given here). */
    private String player(Account a) {
        // Fields: unread letters, reputation, yuanbao, two fixed values, alliance id and name,
        // role, spouse. Building it clears repPending, so the next upload by request 28 does not
        // add the same reputation again.
        int unread = 0;
        for (Letter l : letters(a)) {
            unread += l.read ? 0 : 1;
        }
        Alliance al = alliances.get(a.allianceId);
        a.repPending = 0;
        return unread + "," + a.reputation + "," + a.yuanbao + ",10,1," + a.allianceId + ","
                + (al == null ? "" : al.name) + "," + a.role + "," + a.spouse + ",";
    }

    private String ranking(Account a, final int type) throws Refused {
        // Boards 0 and 1 count cities per owner: 0 counts players in the account's current zone, 1
        // counts alliances in zone 4. Boards 2 to 4 rank every account by reputation, level, or
        // gold plus warehouse money. The top ten are sent as name,class,value, with class 0 for
        // alliances.
        if (type < 0 || type > 4) {
            throw new Refused("没有这个排行榜");
        }
        final Map<Object, Integer> values = new HashMap<>();
        List<Object> rows = new ArrayList<>();
        if (type <= 1) {
            for (City city : cities[type == 0 ? a.zone : 4]) {
                // Unowned cities carry "-", which neither map holds, so they are skipped.
                Object owner = type == 0 ? byKey.get(city.ownerId) : alliances.get(city.ownerId);
                if (owner != null) {
                    if (!values.containsKey(owner)) {
                        rows.add(owner);
                        values.put(owner, 0);
                    }
                    values.put(owner, values.get(owner) + 1);
                }
            }
        } else {
            for (Account m : accounts) {
                rows.add(m);
                values.put(m, type == 2 ? m.reputation : type == 3 ? m.level : m.gold + m.money);
            }
        }
        Collections.sort(rows, new Comparator<Object>() {
            public int compare(Object x, Object y) {
                return values.get(y) - values.get(x);
            }
        });
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < rows.size() && i < 10; i++) {
            Object row = rows.get(i);
            boolean player = row instanceof Account;
            reply.append(player ? ((Account) row).name : ((Alliance) row).name).append(',')
                    .append(player ? ((Account) row).cls : 0).append(',').append(values.get(row)).append(',');
        }
        return reply.toString();
    }

    // ---------------------------------------------------------------- cities

    private City city(Account a, int zone, int c) throws Refused {
        // Besides validating, this moves the account: a.zone becomes the zone asked about, which
        // later picks the news of request 17 and ranking board 0.
        if (zone < 0 || zone > 4 || c < 0 || c >= 60) {
            throw new Refused("没有这座城");
        }
        a.zone = zone;
        return cities[zone][c];
    }

    private static boolean capturable(int c) {
        // Cities 0, 1, 26, 27 and 28 can never be taken.
        return c >= 2 && c < 60 && c != 26 && c != 27 && c != 28;
    }

    private static boolean owns(Account a, City city) {
        // A player owns a city held by his key or by his alliance's id.
        return city.ownerId.equals(a.key) || a.allianceId.length() > 0 && city.ownerId.equals(a.allianceId);
    }

    /** City record C: owner, owner id, class, score to beat, message, fee, mine. */
    private static String record(City city) {
        // Each field ends with a comma, so records can follow one another, as in reply 3.
        return city.ownerName + "," + city.ownerId + "," + city.ownerClass + "," + city.score + "," + city.message + ","
                + city.fee + "," + city.mine + ",";
    }

    private void addNews(int zone, String line) {
        // Newest first; a fourth report pushes out the oldest.
        news.get(zone).add(0, line);
        if (news.get(zone).size() > 3) {
            news.get(zone).remove(3);
        }
    }

    // ---------------------------------------------------------------- items and letters

    private Item item(int id, int level, int kind, int fee, Account payee) {
        Item it = new Item();
        // The entry comes from the shared counter, so it never repeats across warehouses and
        // stores.
        it.entry = nextId++;
        it.id = id;
        it.level = level;
        it.kind = kind;
        it.fee = fee;
        it.payee = payee;
        return it;
    }

    /** A warehouse (or alliance store) page: entry,id,level,kind,fee (or 0) for up to 16, or -1. */
    private static String items(List<Item> list, int page, boolean fees) {
        StringBuilder reply = new StringBuilder();
        // A page below 1 counts as page 1; page 2 covers indices 16 to 31.
        for (int i = (Math.max(1, page) - 1) * PAGE; i < list.size() && i < Math.max(1, page) * PAGE; i++) {
            Item it = list.get(i);
            reply.append(it.entry).append(',').append(it.id).append(',').append(it.level).append(',').append(it.kind)
                    .append(',').append(fees ? it.fee : 0).append(',');
        }
        return reply.length() > 0 ? reply.toString() : "-1";
    }

    private static Item take(List<Item> list, int entry) throws Refused {
        // Returns right after removing, so the loop never continues over the changed list.
        for (Item it : list) {
            if (it.entry == entry) {
                list.remove(it);
                return it;
            }
        }
        throw new Refused("物品已经不在了");
    }

    private Letter letter(Account to, String from, int type, String text) {
        // All letters live in one list in arrival order; letters(a) filters it by recipient.
        Letter l = new Letter();
        l.id = nextId++;
        l.to = to;
        l.from = from;
        l.type = type;
        l.text = text;
        letters.add(l);
        return l;
    }

    private List<Letter> letters(Account a) {
        List<Letter> mine = new ArrayList<>();
        for (Letter l : letters) {
            if (l.to == a) {
                mine.add(l);
            }
        }
        return mine;
    }

    private Letter letter(Account a, int id) {
        // Only the account's own letters are searched, so an id addressed to someone else gives
        // null.
        for (Letter l : letters(a)) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    /** Applies the yes/no of a trade (1), proposal (2) or divorce (6) letter, once. */
    private void settle(Letter l, boolean yes) {
        int type = l.type;
        // The type becomes 0 before anything else, so a second answer, or a later delete, finds a
        // plain letter and does nothing.
        l.type = 0;
        Account o = l.other;
        Account to = l.to;
        if (type == 1) {
            if (yes) {
                // A bought item owes its price to the seller, paid when the buyer takes it out
                // (request 14); a refused item goes back to the seller's warehouse.
                l.item.fee = l.price;
                l.item.payee = o;
                to.warehouse.add(l.item);
                letter(o, "交易", 0, to.name + "买下了你的物品，对方取货时" + l.price + "钱存入你的仓库");
            } else {
                o.warehouse.add(l.item);
                letter(o, "交易", 0, to.name + "没有买你的物品，物品已放回你的仓库");
            }
            l.item = null;
        } else if (type == 2) {
            if (!yes) {
                letter(o, "月老", 0, to.name + "拒绝了你的求婚");
            } else if (o.spouse.length() > 0 || to.spouse.length() > 0 || o.yuanbao < 3) {
                letter(o, "月老", 0, "与" + to.name + "结婚不成：" + (o.yuanbao < 3 ? "元宝数量不足" : "已经有人结过婚了"));
                letter(to, "月老", 0, "与" + o.name + "结婚不成");
            } else {
                o.yuanbao -= 3;
                o.spouse = to.name;
                to.spouse = o.name;
                letter(o, "月老", 0, to.name + "答应了你的求婚，你们已结为夫妻");
            }
        } else if (type == 6) {
            if (!yes) {
                letter(o, "月老", 0, to.name + "不同意离婚");
            } else if (o.spouse.equals(to.name) && o.yuanbao >= 1) {
                o.yuanbao--;
                o.spouse = "";
                to.spouse = "";
                letter(o, "月老", 0, to.name + "同意离婚，你们已经离婚");
            } else {
                letter(o, "月老", 0, "离婚不成：" + (o.yuanbao < 1 ? "元宝数量不足" : "你们已经不是夫妻"));
            }
        }
    }

    // ---------------------------------------------------------------- alliances

    private Alliance alliance(Account a) throws Refused {
        // For requests that need membership: refuses with a message rather than returning null.
        Alliance al = alliances.get(a.allianceId);
        if (al == null) {
            throw new Refused("你还没有加入战盟");
        }
        return al;
    }

    private Account member(Alliance al, String warNo) throws Refused {
        // The war number is looked up as given, without trimming.
        Account m = byWarNo.get(warNo);
        if (m == null || !al.members.contains(m)) {
            throw new Refused("他不是本盟盟员");
        }
        return m;
    }

    /** A member leaves; when the leader leaves, the alliance ends and its cities fall free. */
    private void leave(Alliance al, Account a) {
        // Copying the member list lets the loop remove from it. The leader's departure removes
        // everyone, sends the others a letter, drops the alliance with its funds and store, and
        // resets its zone 4 cities to fresh unowned ones.
        List<Account> gone = al.leader == a ? new ArrayList<>(al.members) : Collections.singletonList(a);
        for (Account m : gone) {
            al.members.remove(m);
            m.allianceId = "";
            m.role = 0;
            if (m != a) {
                letter(m, al.name, 0, "盟主退出，战盟" + al.name + "已解散");
            }
        }
        if (al.leader == a) {
            alliances.remove(al.id);
            for (int c = 0; c < 60; c++) {
                if (cities[4][c].ownerId.equals(al.id)) {
                    cities[4][c] = new City();
                }
            }
        }
    }

    // ---------------------------------------------------------------- chat

    private List<Account> chatters(Account except) {
        // except is left out; null keeps everyone, which request 54 uses for its count.
        List<Account> in = new ArrayList<>();
        for (Account m : accounts) {
            if (m.inChat && m != except) {
                in.add(m);
            }
        }
        return in;
    }

    // ---------------------------------------------------------------- arena

    private Fighter fighter(Account a, long now) throws Refused {
        // Every arena request that goes through here refreshes seen, which keeps the fighter out
        // of the 90 s sweep.
        Fighter f = arena.get(a);
        if (f == null) {
            throw new Refused("请先进入对战区");
        }
        f.seen = now;
        return f;
    }

    /** Players not heard from for 90 s have left the arena. */
    private void sweepArena(long now) {
        // Fighters are collected first and removed afterwards, since leaveArena() changes the map
        // being walked.
        List<Fighter> gone = new ArrayList<>();
        for (Fighter f : arena.values()) {
            if (now - f.seen > 90000) {
                gone.add(f);
            }
        }
        for (Fighter f : gone) {
            leaveArena(f);
        }
    }

    private void leaveArena(Fighter f) {
        // The fighter is removed first, so nothing afterwards finds it. An open duel goes to the
        // opponent, challenges it made are dropped, and a player who challenged it is told "9,".
        arena.remove(f.acc);
        if (f.duel != null) {
            end(f.duel, f.duel.a == f ? f.duel.b : f.duel.a);
        }
        for (Fighter g : arena.values()) {
            if (g.challenger == f) {
                g.challenger = null;
            }
        }
        if (f.challenger != null) {
            f.challenger.outbox.add("9,");
        }
    }

    /** Whether the last upload shows what the challenged needs to accept (gold, an equipped item). */
    private static boolean canDuel(Account t, int mode) {
        // Mode 1 always passes, and so does a target that has never uploaded. A spar (2) needs
        // more than 1000 gold; a duel (3) needs a value other than -1 at any of save indices 135,
        // 138, 141 and 144.
        if (t.save == null || mode == 1) {
            return true;
        }
        if (mode == 2) {
            return t.gold > 1000;
        }
        for (int i = 135; i < 147; i += 3) {
            if (number(t.save[i]) != -1) {
                return true;
            }
        }
        return false;
    }

    /** Ten rows of the arena list (the others in it): name,class,level,title,power. */
    private String arenaPage(Fighter self, int page) {
        // Power is atk + def + agi + maxHp/10; for example, 30, 20, 10 and 500 hp give 110. An
        // empty page sends one blank row.
        List<Fighter> others = new ArrayList<>(arena.values());
        others.remove(self);
        StringBuilder reply = new StringBuilder();
        for (int i = (Math.max(1, page) - 1) * 10; i < others.size() && i < Math.max(1, page) * 10; i++) {
            Fighter g = others.get(i);
            Alliance al = alliances.get(g.acc.allianceId);
            reply.append(g.acc.name).append(',').append(g.acc.cls).append(',').append(g.level).append(',')
                    .append(g.duel != null ? "对战中" : al != null ? al.name : "无").append(',')
                    .append(g.atk + g.def + g.agi + g.maxHp / 10).append(',');
        }
        return reply.length() > 0 ? reply.toString() : ",0,0,,0,";
    }

    /** Reply 59: the next duel message for f, else a challenge to show, else "0,". */
    private String poll(Fighter f, long now) {
        Duel d = f.duel;
        // 45 s after a round's first move, a missing move counts as 0 and the round is resolved on
        // this poll.
        if (d != null && d.moveTime > 0 && now - d.moveTime > 45000) {
            d.moveA = Math.max(0, d.moveA);
            d.moveB = Math.max(0, d.moveB);
            round(d);
        }
        if (!f.outbox.isEmpty()) {
            return f.outbox.removeFirst();
        }
        // A challenge is shown once, and the 60 s for answering count from then; after that the
        // challenger gets "9,".
        if (f.challenger != null && !f.challengeShown) {
            f.challengeShown = true;
            f.challengeTime = now;
            Fighter c = f.challenger;
            return "3," + c.acc.cls + "," + c.level + "," + c.acc.name + "," + f.challengeMode + ",";
        }
        if (f.challenger != null && now - f.challengeTime > 60000) {
            f.challenger.outbox.add("9,");
            f.challenger = null;
        }
        return "0,";
    }

    /**
     * One round: moves 1-5 in a circle, each beating the next two (a double hit), losing to the
     * two before it (no effect), an equal move hitting once; 0 (no move) does nothing.
     */
    private void round(Duel d) {
        // Both sides strike at once. Damage per hit is atk minus half the other's def, at least 1:
        // atk 30 against def 20 deals 20, or 40 on a double hit.
        int hitA = hit(d.moveA, d.moveB);
        int hitB = hit(d.moveB, d.moveA);
        d.hpB -= hitA * Math.max(1, d.a.atk - d.b.def / 2);
        d.hpA -= hitB * Math.max(1, d.b.atk - d.a.def / 2);
        d.moveA = -1;
        d.moveB = -1;
        d.moveTime = 0;
        if (d.hpA <= 0 || d.hpB <= 0) {
            // Reaching 0 hp or less ends the duel: the higher hp wins, a tie goes to side a if its
            // agility is higher, and otherwise to b.
            end(d, d.hpA > d.hpB || d.hpA == d.hpB && d.a.agi > d.b.agi ? d.a : d.b);
            return;
        }
        // Each side gets 5,0,hits taken,hits dealt,own hp,other hp.
        d.a.outbox.add("5,0," + hitB + "," + hitA + "," + d.hpA + "," + d.hpB + ",");
        d.b.outbox.add("5,0," + hitA + "," + hitB + "," + d.hpB + "," + d.hpA + ",");
    }

    private static int hit(int mine, int theirs) {
        // No move hits once when the other side also has none, and otherwise not at all. A move
        // against no move hits twice. Otherwise ahead is how far their move lies past mine around
        // 1-5: one or two steps hit twice, zero hits once, three or four not at all. For example,
        // mine 1 against theirs 2 gives 2 hits, and against 4 gives 0.
        if (mine == 0) {
            return theirs == 0 ? 1 : 0;
        }
        int ahead = (theirs - mine + 5) % 5;
        return theirs == 0 || ahead == 1 || ahead == 2 ? 2 : ahead == 0 ? 1 : 0;
    }

    /** The winner is told "6," and the loser "7,"; spar money and duel stakes go to the winner. */
    private void end(Duel d, Fighter winner) {
        // Both sides leave the duel, and their queues are replaced by the result. A spar (mode 2)
        // pays the winner 2000 money, and a mode 3 duel hands over both stakes, each with a
        // letter.
        Fighter loser = winner == d.a ? d.b : d.a;
        d.a.duel = null;
        d.b.duel = null;
        winner.outbox.clear();
        loser.outbox.clear();
        winner.outbox.add("6,");
        loser.outbox.add("7,");
        if (d.mode == 2) {
            winner.acc.money += 2000;
            letter(winner.acc, "对战场", 0, "你赢了切磋，2000钱已存入你的仓库");
        }
        for (Item stake : new Item[] {d.stakeA, d.stakeB}) {
            if (d.mode == 3 && stake != null) {
                winner.acc.warehouse.add(stake);
                letter(winner.acc, "对战场", 0, "你赢了决斗，赌注已放入你的仓库");
            }
        }
    }

    // ---------------------------------------------------------------- text

    /** No commas (they split the client's fields), at most max chars. */
    static String clean(String s, int max) {
        // null gives an empty string; commas become full-width commas and NUL becomes a space,
        // then the text is cut to max chars.
        s = s == null ? "" : s.trim().replace(',', '，').replace('\0', ' ');
        return s.length() > max ? s.substring(0, max) : s;
    }

    static int number(String s) {
        // null, blanks and non-numbers all read as 0.
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
