// Stand-in for the app's REST server, which can't be had here: over HTTPS with the key in stubs/gift.p12, it keeps
// JSON bodies by path and checks requests signed as DCApiClient signs them. Start: java stubs/GiftServer.java PORT TOKEN...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class GiftServer {
	private static final String SALT = "SIGNATURE_SALT_PLACEHOLDER";
	private static final Map<String, byte[]> bodies = new HashMap<>();
	private static List<String> tokens;

	public static void main(String[] args) throws Exception {
		tokens = Arrays.asList(args).subList(1, args.length);
		System.setProperty("javax.net.ssl.keyStore", "stubs/gift.p12");
		System.setProperty("javax.net.ssl.keyStorePassword", "secret");
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", GiftServer::handle);
		server.start();
		System.out.println("GiftServer on 127.0.0.1:" + args[0]);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		if (auth != null && !signed(exchange, auth)) {
			status = 401;
			body = detail("Invalid token.");
		} else if (auth == null && !method.equals("GET")) {
			status = 401;
			body = detail("Authentication credentials were not provided.");
		} else if (method.equals("POST")) {
			status = 201;
			bodies.put(path, body);
		} else if (!bodies.containsKey(path)) {
			status = 404;
			body = detail("Not found.");
		} else if (method.equals("PUT")) {
			bodies.put(path, body);
		} else if (method.equals("DELETE")) {
			status = 204;
			body = new byte[0];
			bodies.remove(path);
		} else {
			body = bodies.get(path);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static boolean signed(HttpExchange exchange, String auth) {
		try {
			long timestamp = Long.parseLong(exchange.getRequestHeaders().getFirst("Timestamp"));
			String signature = md5Hash(md5Hash(1992 * timestamp + SALT + auth + SALT));
			return auth.startsWith("Token ") && tokens.contains(auth.substring(6)) && signature.equals(exchange.getRequestHeaders().getFirst("AuthToken"));
		} catch (NumberFormatException | NoSuchAlgorithmException e) {
			return false;
		}
	}

	private static byte[] detail(String text) {
		return ("{\"detail\":\"" + text + "\"}").getBytes(StandardCharsets.UTF_8);
	}

	private static String md5Hash(String string) throws NoSuchAlgorithmException {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8)));
	}
}
