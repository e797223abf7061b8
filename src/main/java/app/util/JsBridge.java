/*
 * Builds javascript: URLs that call the page functions getCrop, getPage and cancelSign, logging
 * each script first.
 */
package app.util;

public class JsBridge {

   public static String getCropScript(String jsonData) {
      Logger.log("javascript:getCrop("+ jsonData +")");
      // jsonData is inserted unescaped, so it must already be a valid JavaScript expression.
      return "javascript:getCrop(".concat(jsonData).concat(");");
   }

   public static String getPageScript(final int pageNumber) {
      Logger.log("javascript:getPage("+ pageNumber +")");
      return "javascript:getPage(" + pageNumber + ");";
   }

   public static String cancelSignScript() {
      Logger.log("javascript:cancelSign()");
      return "javascript:cancelSign();";
   }
}
