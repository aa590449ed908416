/*
 * A plain stand-in for the Norverex API server, for running and testing the SDK on this machine
 * only: it is not the real service. It serves on 127.0.0.1 just the requests that NorverexProxy
 * makes, keeps tokens, scores and achievements in memory, and reads its accounts and client apps
 * from stubs/accounts.txt (or the file given as the second argument).
 *
 *   java stubs/com/norverex/stubs/NorverexApiServer.java PORT [ACCOUNTS_FILE]
 *
 * then run the SDK with -Dnorverex.api=http://127.0.0.1:PORT/
 */
package com.norverex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class NorverexApiServer
{
    public static final String DEFAULT_ACCOUNTS_FILE = "stubs/accounts.txt";
    private static final long EXPIRES_IN = 3600L;

    static class Account
    {
        String login, password, nickname;
        long subscriberId;
        int level;
        List<String> contacts;
    }

    static class Score
    {
        long score, timestamp;
    }

    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, String> mClientNames = new HashMap<String, String>();
    private final Map<String, Account> mAccessTokens = new HashMap<String, Account>();
    private final Map<String, Account> mRefreshTokens = new HashMap<String, Account>();
    /** Best score of each subscriber login, by client id. */
    private final Map<String, Map<String, Score>> mScores = new HashMap<String, Map<String, Score>>();
    /** Achievement ids of each subscriber login, by client id. */
    private final Map<String, Set<Long>> mAchievements = new HashMap<String, Set<Long>>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    public static void main(String[] args) throws IOException
    {
        NorverexApiServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_ACCOUNTS_FILE);
        System.out.println("Norverex API stand-in on http://127.0.0.1:" + server.getPort() + "/");
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static NorverexApiServer start(int port, String accountsFile) throws IOException
    {
        NorverexApiServer server = new NorverexApiServer();
        for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8))
        {
            String[] fields = line.trim().split("\\s+", 7);
            if (fields[0].equals("account"))
            {
                Account account = new Account();
                account.login = fields[1];
                account.password = fields[2];
                account.nickname = fields[3];
                account.subscriberId = Long.parseLong(fields[4]);
                account.level = Integer.parseInt(fields[5]);
                account.contacts = fields[6].equals("-") ? new ArrayList<String>() : Arrays.asList(fields[6].split(","));
                server.mAccounts.put(account.login, account);
            }
            else if (fields[0].equals("client"))
            {
                server.mClientNames.put(fields[1], line.trim().split("\\s+", 3)[2]);
            }
        }
        server.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.mServer.createContext("/", server::handle);
        server.mServer.start();
        return server;
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String route = method + " " + path[0] + "/" + (path.length > 1 ? path[1] : "");
            synchronized (this)
            {
                if (route.equals("GET internal/client") && path.length == 3)
                {
                    String name = mClientNames.get(path[2]);
                    reply(exchange, name == null ? 404 : 200, "{\"client_id\":" + quote(path[2]) + ",\"name\":" + quote(name) + "}");
                }
                else if (route.equals("GET auth/token"))
                {
                    token(exchange, query);
                }
                else if (route.equals("PUT resource/leaderboard") && path.length == 4)
                {
                    Account account = mAccessTokens.get(path[3]);
                    if (account == null)
                    {
                        reply(exchange, 401, "");
                        return;
                    }
                    long value = Long.parseLong(query.get("score"));
                    Map<String, Score> board = mScores.computeIfAbsent(path[2], k -> new HashMap<String, Score>());
                    Score best = board.get(account.login);
                    if (best == null || value > best.score)
                    {
                        best = new Score();
                        best.score = value;
                        best.timestamp = System.currentTimeMillis();
                        board.put(account.login, best);
                    }
                    reply(exchange, 200, "");
                }
                else if (route.equals("GET resource/leaderboard") && path.length == 3)
                {
                    leaderboard(exchange, path[2], query);
                }
                else if (route.equals("PUT resource/achievement") && path.length == 5 || route.equals("GET resource/achievement") && path.length == 4)
                {
                    Account account = mAccessTokens.get(path[3]);
                    if (account == null)
                    {
                        reply(exchange, 401, "");
                        return;
                    }
                    Set<Long> held = mAchievements.computeIfAbsent(path[2] + "/" + account.login, k -> new LinkedHashSet<Long>());
                    if (method.equals("PUT"))
                    {
                        held.add(Long.parseLong(path[4]));
                        reply(exchange, 200, "");
                        return;
                    }
                    StringBuilder json = new StringBuilder("[");
                    for (Long id : held)
                    {
                        json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(id).append("}");
                    }
                    reply(exchange, 200, json.append("]").toString());
                }
                else if (route.equals("GET resource/subscriber") && path.length == 4 && path[2].equals("avatar"))
                {
                    avatar(exchange, Long.parseLong(path[3]), Integer.parseInt(query.get("size")));
                }
                else
                {
                    reply(exchange, 404, "");
                }
            }
        }
        catch (RuntimeException e)
        {
            reply(exchange, 400, "");
        }
    }

    private void token(HttpExchange exchange, Map<String, String> query) throws IOException
    {
        Account account = null;
        if (mClientNames.containsKey(query.get("client_id")))
        {
            if ("password".equals(query.get("grant_type")))
            {
                Account named = mAccounts.get(query.get("login"));
                if (named != null && md5(named.password).equals(query.get("md5")))
                {
                    account = named;
                }
            }
            else if ("refresh_token".equals(query.get("grant_type")))
            {
                account = mRefreshTokens.get(query.get("refresh_token"));
            }
        }
        if (account == null)
        {
            reply(exchange, 401, "");
            return;
        }
        String accessToken = newToken();
        String refreshToken = newToken();
        mAccessTokens.put(accessToken, account);
        mRefreshTokens.put(refreshToken, account);
        reply(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken + "\",\"expires_in\":" + EXPIRES_IN + "}");
    }

    private void leaderboard(HttpExchange exchange, String clientId, Map<String, String> query) throws IOException
    {
        Set<String> logins = null;
        if ("contacts".equals(query.get("type")))
        {
            Account account = mAccessTokens.get(query.get("access_token"));
            if (account == null)
            {
                reply(exchange, 401, "");
                return;
            }
            logins = new LinkedHashSet<String>(account.contacts);
            logins.add(account.login);
        }
        List<Map.Entry<String, Score>> entries = new ArrayList<Map.Entry<String, Score>>();
        for (Map.Entry<String, Score> entry : mScores.getOrDefault(clientId, new HashMap<String, Score>()).entrySet())
        {
            if (logins == null || logins.contains(entry.getKey()))
            {
                entries.add(entry);
            }
        }
        entries.sort((a, b) -> Long.compare(b.getValue().score, a.getValue().score));
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(entries.size())));
        StringBuilder json = new StringBuilder("[");
        for (int i = Math.max(start, 0); i < entries.size() && i < start + limit; i++)
        {
            Account account = mAccounts.get(entries.get(i).getKey());
            Score score = entries.get(i).getValue();
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(account.subscriberId)
                .append(",\"nickname\":").append(quote(account.nickname)).append(",\"score\":").append(score.score)
                .append(",\"timestamp\":").append(score.timestamp).append(",\"level\":").append(account.level).append("}");
        }
        reply(exchange, 200, json.append("]").toString());
    }

    /** One plain colour a subscriber, from its id. */
    private void avatar(HttpExchange exchange, long subscriberId, int size) throws IOException
    {
        boolean known = false;
        for (Account account : mAccounts.values())
        {
            known |= account.subscriberId == subscriberId;
        }
        if (!known || size <= 0)
        {
            reply(exchange, known ? 400 : 404, "");
            return;
        }
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((subscriberId % 12) / 12f, 0.6f, 0.9f);
        for (int x = 0; x < size; x++)
        {
            for (int y = 0; y < size; y++)
            {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        reply(exchange, 200, jpeg.toByteArray());
    }

    private String newToken()
    {
        return new BigInteger(128, mRandom).toString(16);
    }

    public static String md5(String text)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String quote(String text)
    {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException
    {
        if (!body.isEmpty())
        {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
