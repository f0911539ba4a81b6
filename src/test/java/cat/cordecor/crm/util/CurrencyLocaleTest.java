/*
 * Tests CurrencyLocale's conversions between doubles and Catalan money text in both directions.
 */
package cat.cordecor.crm.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The Catalan money format that product, order and total views rest on. */
public class CurrencyLocaleTest {

    @Test
    public void formatsWithCatalanSeparatorsTwoDecimalsAndOptionalSymbol() {
        // A dot for thousands, a comma for decimals and always two decimals; the euro sign comes
        // after a space only when the flag is true.
        assertEquals("1.234,50 €", CurrencyLocale.doubleToString(1234.5, true));
        assertEquals("1.234,50", CurrencyLocale.doubleToString(1234.5, false));
        assertEquals("0,50", CurrencyLocale.doubleToString(0.5, false));
    }

    @Test
    public void readsCatalanFormatAndGivesZeroForUnreadableText() {
        // "1.234,5" reads back as 1234.5.
        assertEquals(1234.5, CurrencyLocale.stringToDouble("1.234,5"), 1e-9);
        // Unreadable text or null gives 0 rather than an exception.
        assertEquals(0, CurrencyLocale.stringToDouble("preu"), 0);
        assertEquals(0, CurrencyLocale.stringToDouble(null), 0);
    }
}
