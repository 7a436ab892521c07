/*
 * Holds a value as an int, a number or text; render formats the current one, then caches the
 * result as text and switches to text state.
 */
package unnamed;

public class LazyText {
   int state;   // 0 = int, 1 = num, 2 = text
   volatile int intValue;
   volatile int numValue;
   volatile String text;

   public String render() {
      String out = "";
      if ((this.state == 0))
         out = out + intValue;
      else if ((this.state == 1))
         out = out + numValue;
      else if ((this.state == 2))
         out = out + text;
      this.state = 2;
      this.text = out;
      return out;
   }
}
