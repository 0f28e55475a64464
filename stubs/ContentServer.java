/*
 * A stand-in for the outside podcast and stream servers: the content arrays of the eleven screens
 * (src/main/res/values/arrays_content.xml) point at this server on localhost, so nothing calls an outside address.
 * It serves one RSS feed with two episodes, the episode audio, a live stream and that stream server's /7.html
 * statistics page (SHOUTcast v1 form). Not part of the app.
 *
 * The port is the one in the arrays' http://localhost:<port>/ URLs: change it there and both follow.
 * Run from the project root: java stubs/ContentServer.java (serves until killed); tests: ContentServer.start() ... stop().
 * Audio in stubs/audio/, made once with sox, e.g.
 *   sox -n -r 8000 -c 1 --comment "TITLE=Episode 1" episode1.ogg synth 0.5 sine 1200
 */
package com.callelor.music.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
   private static final String ARRAYS = "src/main/res/values/arrays_content.xml";
   private static final String AUDIO = "stubs/audio/";
   private static final String[] EPISODES = {"episode1.ogg", "episode2.ogg"};
   private static final int MAX_LISTENERS = 32;

   private final int port;
   private final HttpServer server;
   private final ExecutorService executor = Executors.newCachedThreadPool();
   private final byte[] stream;
   private final long streamMillis;
   private final int bitrate;
   private final Map<String, Integer> listeners = new HashMap<>();
   private int currentListeners;
   private int peakListeners;
   private volatile boolean statsPageValid = true;
   private volatile boolean feedAvailable = true;
   private volatile boolean stopped;

   /** The port of the http://localhost:<port>/ URLs in the content arrays. */
   public static int port() throws IOException {
      String arrays = new String(Files.readAllBytes(Paths.get(ARRAYS)), StandardCharsets.UTF_8);
      Matcher m = Pattern.compile("http://localhost:(\\d+)/").matcher(arrays);
      m.find();
      return Integer.parseInt(m.group(1));
   }

   public static ContentServer start() throws IOException {
      ContentServer s = new ContentServer(port());
      s.server.start();
      return s;
   }

   private ContentServer(int port) throws IOException {
      this.port = port;
      stream = Files.readAllBytes(Paths.get(AUDIO + "stream.ogg"));
      streamMillis = oggMillis(stream);
      bitrate = (int) Math.round(stream.length * 8.0 / streamMillis);
      server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      server.setExecutor(executor);
      server.createContext("/podcast.xml", this::feed);
      server.createContext("/episodes/", this::episode);
      server.createContext("/stream", this::stream);
      server.createContext("/7.html", this::stats);
   }

   public void stop() {
      stopped = true;
      server.stop(0);
      executor.shutdownNow();
   }

   /** false: /7.html answers 200 with a page that is not the seven statistics fields (the app's parse error). */
   public void setStatsPageValid(boolean valid) {
      statsPageValid = valid;
   }

   /** false: the feed answers 503, as a podcast host that is down. */
   public void setFeedAvailable(boolean available) {
      feedAvailable = available;
   }

   private void feed(HttpExchange ex) throws IOException {
      if (!feedAvailable) {
         send(ex, 503, "text/plain", "Unavailable".getBytes(StandardCharsets.UTF_8));
         return;
      }
      StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
            + "<title>Stand-in podcast</title>\n<link>http://localhost:" + port + "/podcast.xml</link>\n"
            + "<description>Two short tones</description>\n");
      for (int i = 0; i < EPISODES.length; i++) {
         byte[] audio = Files.readAllBytes(Paths.get(AUDIO + EPISODES[i]));
         String url = "http://localhost:" + port + "/episodes/" + EPISODES[i];
         rss.append("<item>\n<title>").append(title(audio)).append("</title>\n")
               .append("<description>Episode ").append(i + 1).append(" of the stand-in podcast, ")
               .append(oggMillis(audio)).append(" ms</description>\n")
               .append("<enclosure url=\"").append(url).append("\" length=\"").append(audio.length)
               .append("\" type=\"audio/ogg\"/>\n<guid>").append(url).append("</guid>\n</item>\n");
      }
      rss.append("</channel>\n</rss>\n");
      send(ex, 200, "application/rss+xml", rss.toString().getBytes(StandardCharsets.UTF_8));
   }

   private void episode(HttpExchange ex) throws IOException {
      String name = ex.getRequestURI().getPath().substring("/episodes/".length());
      for (String episode : EPISODES) {
         if (episode.equals(name)) {
            send(ex, 200, "audio/ogg", Files.readAllBytes(Paths.get(AUDIO + name)));
            return;
         }
      }
      send(ex, 404, "text/plain", "no such episode\n".getBytes(StandardCharsets.UTF_8));
   }

   /** The stream file over and over, at its own pace, until the listener goes away or the server stops. */
   private void stream(HttpExchange ex) throws IOException {
      String address = ex.getRemoteAddress().getAddress().getHostAddress();
      synchronized (this) {
         listeners.merge(address, 1, Integer::sum);
         peakListeners = Math.max(peakListeners, ++currentListeners);
      }
      try (OutputStream out = ex.getResponseBody()) {
         ex.getResponseHeaders().set("Content-Type", "audio/ogg");
         ex.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
         ex.sendResponseHeaders(200, 0);
         int step = (int) (stream.length * 250 / streamMillis);
         while (!stopped) {
            for (int i = 0; i < stream.length; i += step) {
               out.write(stream, i, Math.min(step, stream.length - i));
               out.flush();
               Thread.sleep(250);
            }
         }
      } catch (IOException | InterruptedException e) {
         // the listener closed the connection, or the server stopped
      } finally {
         synchronized (this) {
            currentListeners--;
            listeners.merge(address, -1, (a, b) -> a + b == 0 ? null : a + b);
         }
      }
   }

   /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
   private void stats(HttpExchange ex) throws IOException {
      String body;
      synchronized (this) {
         body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + ","
               + bitrate + "," + title(stream);
      }
      if (!statsPageValid) {
         body = "Statistics are not available";
      }
      send(ex, 200, "text/html", ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + body
            + "</body></html>").getBytes(StandardCharsets.UTF_8));
   }

   private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(status, body.length);
      try (OutputStream out = ex.getResponseBody()) {
         out.write(body);
      }
   }

   /** The TITLE= comment of an Ogg Vorbis file (each comment follows its 32-bit little-endian length). */
   private static String title(byte[] ogg) {
      int at = indexOf(ogg, "TITLE=", 0);
      return new String(ogg, at + 6, littleEndian(ogg, at - 4) - 6, StandardCharsets.UTF_8);
   }

   /** Length of an Ogg Vorbis file: the last page's granule position over the identification header's rate. */
   private static long oggMillis(byte[] ogg) {
      int rate = littleEndian(ogg, indexOf(ogg, "vorbis", 0) + 11);
      int last = 0;
      for (int at = 0; (at = indexOf(ogg, "OggS", at)) >= 0; at++) {
         last = at;
      }
      long granule = 0;
      for (int i = 7; i >= 0; i--) {
         granule = granule << 8 | (ogg[last + 6 + i] & 0xff);
      }
      return granule * 1000 / rate;
   }

   private static int littleEndian(byte[] b, int at) {
      int v = 0;
      for (int i = 3; i >= 0; i--) {
         v = v << 8 | (b[at + i] & 0xff);
      }
      return v;
   }

   private static int indexOf(byte[] b, String s, int from) {
      byte[] p = s.getBytes(StandardCharsets.US_ASCII);
      outer:
      for (int i = from; i <= b.length - p.length; i++) {
         for (int j = 0; j < p.length; j++) {
            if (b[i + j] != p[j]) {
               continue outer;
            }
         }
         return i;
      }
      return -1;
   }

   public static void main(String[] args) throws IOException {
      start();
      int port = port();
      System.out.println("Serving http://localhost:" + port + "/podcast.xml, /episodes/" + EPISODES[0] + ", /episodes/"
            + EPISODES[1] + ", /stream and /7.html until killed");
   }
}
