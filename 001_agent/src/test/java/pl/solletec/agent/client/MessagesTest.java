/*
 * Checks the message bundles against the sources and against the JVM's locale fallback. The first
 * test scans every .java file under src/main/java, relative to the working directory, for literal
 * getString("...") keys and requires each key in the base, _pl and _ru property files. The second
 * pins the default locale to pl_PL and shows that en_US still resolves to the base file.
 */
package pl.solletec.agent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

public class MessagesTest {

    private static final String BUNDLE = "pl/solletec/agent/client/i18n/messages";

    /** Every key the sources read with getString("...") is in the English, Polish and Russian files. */
    @Test
    public void everyKeyTheCodeReadsIsInAllThreeBundles() throws IOException {
        Set<String> keys = new TreeSet<String>();
        // Only a quoted literal directly inside getString( ) matches; keys built at run time, or
        // with spaces around the quotes, are not collected.
        Pattern pattern = Pattern.compile("getString\\(\"([^\"]+)\"\\)");
        try (Stream<Path> files = Files.walk(Paths.get("src", "main", "java"))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher matcher = pattern.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    keys.add(matcher.group(1));
                }
            }
        }
        // Guards against a scan that matches too few calls, which would let the bundle checks pass
        // with little to check.
        assertTrue(keys.size() > 150);
        for (String suffix : new String[] { "", "_pl", "_ru" }) {
            Properties properties = new Properties();
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(BUNDLE + suffix + ".properties")) {
                properties.load(in);
            }
            Set<String> missing = new TreeSet<String>(keys);
            missing.removeAll(properties.stringPropertyNames());
            // Comparing the printed set with "[]" makes a failure message list the missing keys.
            assertEquals("missing in messages" + suffix, "[]", missing.toString());
        }
    }

    /** en_US gets the English texts even on a server whose default locale has its own bundle. */
    @Test
    public void enUsDoesNotFallBackToTheServerLocale() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("pl", "PL"));
            // ResourceBundle caches lookups, so the cache is cleared after changing the default
            // and again in finally so later tests resolve bundles afresh.
            ResourceBundle.clearCache();
            assertEquals("Log in", ResourceBundle.getBundle(BUNDLE.replace('/', '.'), new Locale("en", "US")).getString("LoginWindow.buttonLogin"));
            assertEquals("Zaloguj", ResourceBundle.getBundle(BUNDLE.replace('/', '.'), new Locale("pl")).getString("LoginWindow.buttonLogin"));
        } finally {
            Locale.setDefault(saved);
            ResourceBundle.clearCache();
        }
    }
}
