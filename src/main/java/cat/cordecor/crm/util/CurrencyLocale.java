package cat.cordecor.crm.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Configuració de format moneda
 */
public class CurrencyLocale {

  private static final Locale LOCALE = new Locale("ca", "ES");
  private static final Currency CURRENCY = Currency.getInstance("EUR");
  private static final NumberFormat numberFormat = NumberFormat.getInstance(LOCALE);



  /**
   * Símbol de la moneda
   */
  public static String getCurrencySymbol() {
    return CURRENCY.getSymbol();
  }

  /**
   * Estandarització del format string cap a double (0 si no es pot llegir)
   */
  public static double stringToDouble(String stringToDouble) {
    double aux = 0;

    try {
      // Uses the Catalan format, so "1.234,5" reads as 1234.5. Null or unreadable text throws and
      // yields 0, so a 0 result can also mean failure.
      aux = numberFormat.parse(stringToDouble).doubleValue();

    } catch (Exception e) {
      e.printStackTrace();
    }
    return aux;
  }


  /**
   * Retorna un string amb el número especific formatejat
   *
   * @param price Número a formatejar
   * @param currencySymbol Si afeguir el símbol de la moneda o no
   */
  public static String doubleToString(double price, boolean currencySymbol) {
    String auxReturn = "";

    try {

      // A fresh instance, so applyPattern below leaves the shared numberFormat unchanged.
      NumberFormat numberFormat = NumberFormat.getNumberInstance(LOCALE);
      DecimalFormat decimalFormat = (DecimalFormat) numberFormat;
      // Always two decimals and a leading zero: 1234.5 gives "1.234,50" and 0.5 gives "0,50".
      decimalFormat.applyPattern("###,##0.00");
      auxReturn = decimalFormat.format(price);

      if(auxReturn != null && auxReturn.length() > 0 && currencySymbol){
        auxReturn = auxReturn + " " + getCurrencySymbol();
      }

    } catch (Exception e) {
      e.printStackTrace();
      auxReturn = "";
    }

    return auxReturn;
  }

}
