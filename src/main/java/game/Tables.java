package game;

/**
 * Two five-entry byte tables, one stepping by 5 from 0 and the other by 8 from 26.
 */
public interface Tables {
  byte[] ramp = new byte[] {0, 5, 10, 15, 20};
  byte[] offsets = new byte[] {26, 34, 42, 50, 58};
}
