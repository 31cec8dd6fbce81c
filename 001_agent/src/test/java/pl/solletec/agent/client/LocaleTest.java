/*
 * Checks that AgentClientApplication.setLocale keeps the Polish and Russian locales it supports
 * and swaps every other one for en_US, by setting each input on one application and reading
 * getLocale back.
 */
package pl.solletec.agent.client;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class LocaleTest {

    @Test
    public void unsupportedLocalesFallBackToEnUs() {
        AgentClientApplication application = new AgentClientApplication();
        // Each pair is input then expected result; plain "pl" is kept while plain "ru" falls back.
        Locale[][] cases = {
                { new Locale("pl"), new Locale("pl") },
                { new Locale("pl", "PL"), new Locale("pl", "PL") },
                { new Locale("ru", "RU"), new Locale("ru", "RU") },
                { new Locale("ru"), new Locale("en", "US") },
                { new Locale("en", "GB"), new Locale("en", "US") },
                { new Locale("de", "DE"), new Locale("en", "US") } };
        for (Locale[] c : cases) {
            application.setLocale(c[0]);
            assertEquals(c[0].toString(), c[1], application.getLocale());
        }
    }
}
