// Stand-in for the widget's ad server, which can't be had here; not the real service.
// It answers the ad settings that Battery reads (refresh, link, image) and serves the ad image,
// a plain solid PNG. Start: java stubs/AdServer.java PORT, then run the program with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so that its requests come here.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AdServer {
	static final String PATH = "/android/ad/widget/";

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext(PATH + "settings.pl", exchange -> {
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
			String query = exchange.getRequestURI().getRawQuery();
			Matcher appName = Pattern.compile("(?:^|&)app_name=([^&]*)").matcher(query == null ? "" : query);
			String link = base + "redirect.pl?app_name=" + (appName.find() ? appName.group(1) : "");
			String settings = "<settings><refresh>60</refresh><link>" + link + "</link><image>" + base + "ad.png</image></settings>";
			reply(exchange, "text/xml", settings.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext(PATH + "ad.png", exchange -> {
			BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
			Graphics graphics = image.getGraphics();
			graphics.setColor(new Color(0x99, 0x33, 0xCC));
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			reply(exchange, "image/png", png.toByteArray());
		});
		server.start();
		System.out.println("Ad server stand-in on 127.0.0.1:" + args[0]);
	}

	static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
