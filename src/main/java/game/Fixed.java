/*
 * Fixed-point arithmetic with 6 fraction bits, so 64 stands for 1.0, plus an arctangent
 * approximation built on it. Conversions, multiply and divide feed atanFixed, which atan2Fixed
 * extends to all four quadrants.
 */
package game;

public final class Fixed {
  /**
   * 6400 is a multiple of 64, so divFixed does plain integer division: 20096 / 100 gives 200,
   * about 3.125.
   */
  public static final int PI = divFixed(20096, 6400);
  private static int atanCoefficient = divFixed(1792, 6400);

  public static final int toInt(int fixed) {
    // Rounds half away from zero: 96 gives 2 and -96 gives -2.
    return fixed < 0 ? -((32 - fixed) >> 6) : (fixed + 32) >> 6;
  }

  public static final int toFixed(int integer) {
    return integer << 6;
  }

  private static int mulFixed(int a, int b) {
    // An operand with no fraction bits is a whole number and can multiply the other directly.
    if ((a & 0x3f) == 0) {
      return (a >> 6) * b;
    } else if ((b & 0x3f) == 0) {
      return a * (b >> 6);
    } else {
      int sign = (a < 0 ? 1 : 0) ^ (b < 0 ? 1 : 0);
      if (a < 0) {
        a = -a;
      }

      if (b < 0) {
        b = -b;
      }

      int shift = 6;

      int skip;
      // While either operand is large enough that the product would overflow, drops low bits from
      // both and narrows the mask to match.
      for (skip = 63; Math.max(a, b) >= 1 << 31 - shift; --shift) {
        a >>= 1;
        b >>= 1;
        skip >>= 1;
      }

      // Sums the cross products of the whole and fraction parts so that no single product
      // overflows.
      int mid1 = ((a & skip) * (b & skip) >> shift) + ((a & ~skip) * (b & skip) >> shift) + ((a & skip) * (b & ~skip) >> shift);
      int product = ((a >> shift) * (b >> shift) << shift) + mid1 << 6 - shift;
      return sign != 0 ? -product : product;
    }
  }

  public static final int divFixed(int a, int b) {
    // Dividing by 1.0 or by a whole number needs no rescaling.
    if (b == 64) {
      return a;
    } else if ((b & 0x3f) == 0) {
      return a / (b >> 6);
    } else {
      int sign = (a < 0 ? 1 : 0) ^ (b < 0 ? 1 : 0);
      if (a < 0) {
        a = -a;
      }

      if (b < 0) {
        b = -b;
      }

      int shift;
      for (shift = 6; Math.max(a, b) >= 1 << 31 - shift; --shift) {
        a >>= 1;
        b >>= 1;
      }

      // Pre-shifts the dividend so the quotient keeps as many fraction bits as the range allows,
      // then shifts in the rest.
      int result = (a << shift) / b << 6 - shift;
      return sign != 0 ? -result : result;
    }
  }

  private static int atanFixed(int x) {
    // Uses x / (1 + c·x²) for |x| up to 1 and ±pi/2 - x / (x² + c) beyond that, where c is 1792 /
    // 100 = 17, about 0.27. Here |x| exceeds 64, so x < -1 only tests the sign.
    return Math.abs(x) <= 64
        ? divFixed(x, 64 + mulFixed(atanCoefficient, mulFixed(x, x)))
        : divFixed(-x, mulFixed(x, x) + atanCoefficient) + (x < -1 ? -(PI / 2) : PI / 2);
  }

  public static int atan2Fixed(int y, int x) {
    if (y == 0 && x == 0) {
      return 0;
    } else if (x > 0) {
      return atanFixed(divFixed(y, x));
    } else if (x < 0) {
      // For negative x the result is reflected from pi and is negated when y is negative.
      return y < 0 ? -(PI - atanFixed(divFixed(y, x))) : PI - atanFixed(divFixed(-y, x));
    } else {
      return y >= 0 ? PI / 2 : -PI / 2;
    }
  }
}
