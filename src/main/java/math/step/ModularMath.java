/*
 * Provides integer step arithmetic: `wrapToward` finds the last value of start's step sequence
 * that does not pass end, using a floor-mod that keeps remainders non-negative.
 */
package math.step;

public abstract class ModularMath
{
  /**
   * Java's % keeps the dividend's sign: -7 % 3 is -1, which becomes 2. This assumes a positive
   * modulus.
   */
  private static final int floorMod(int value, int modulus)
  {
    value %= modulus;
    if (value < 0) {
      return value + modulus;
    }
    return value;
  }
  
  /**
   * Computes (a - b) mod c with a non-negative result: a=10, b=3, c=4 gives 2 - 3 = -1, which
   * becomes 3.
   */
  private static final int stepDistance(int a, int b, int c)
  {
    return floorMod(floorMod(a, c) - floorMod(b, c), c);
  }
  
  // Last value reachable from start in steps of step without passing end.
  public static final int wrapToward(int start, int end, int step)
  {
    // For start=3, end=10, step=4, the distance is 3 and the result is 7, the last of 3, 7. If
    // start is already at or beyond end, end comes back unchanged.
    if (step > 0)
    {
      if (start < end) {
        end -= stepDistance(end, start, step);
      }
      return end;
    }
    if (step < 0)
    {
      // For start=10, end=3, step=-4, the distance is (2 - 3) mod 4 = 3 and the result is 6, the
      // last of 10, 6 before 3.
      if (start > end) {
        end += stepDistance(start, end, -step);
      }
      return end;
    }
    throw new IllegalArgumentException("Step is zero.");
  }
}
