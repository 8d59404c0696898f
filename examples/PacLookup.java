import com.peldaria.ds.util.Pair;
import com.peldaria.platform.ProxyConfig;

import java.io.File;
import java.net.URL;

/**
 * Loads the PAC file named by the first argument (a path or a URL) and prints, for each further
 * URL, the proxy that serves it or DIRECT.
 */
public class PacLookup {
	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		ProxyConfig pc = new ProxyConfig();
		// A path that exists on disk is turned into a file: URI; anything else is passed on as a
		// URL.
		pc.setConfigurationURL(file.exists() ? file.toURI().toString() : args[0]);
		for (int i = 1; i < args.length; i++) {
			Pair<String, Integer> proxy = pc.getProxyFor(new URL(args[i]));
			// A null result means no proxy serves the URL, printed as DIRECT.
			System.out.println(args[i] + " -> " + (proxy == null ? "DIRECT" : proxy.first + ":" + proxy.second));
		}
	}
}
