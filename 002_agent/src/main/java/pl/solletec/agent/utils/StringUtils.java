package pl.solletec.agent.utils;

/**
 * Text checks used by the web client's forms.
 */
public class StringUtils {

  /** True for null, "" and text made only of whitespace. */
  public static boolean isEmptyOrWhitespaceOrNull(String text) {
    // trim removes only characters up to U+0020, so other Unicode spaces count as text.
    return text == null || text.trim().isEmpty();
  }
}
