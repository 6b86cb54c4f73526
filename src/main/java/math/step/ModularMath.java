package math.step;

public abstract class ModularMath
{
  /**
   * For a positive modulus the result lies in [0, m). For example, floorMod(-7, 5) is 3.
   */
  private static final int floorMod(int paramInt1, int paramInt2)
  {
    paramInt1 %= paramInt2;
    if (paramInt1 < 0) {
      return paramInt1 + paramInt2;
    }
    return paramInt1;
  }
  
  /**
   * Gives (a - b) mod c, with both operands reduced first.
   */
  private static final int stepDistance(int paramInt1, int paramInt2, int paramInt3)
  {
    return floorMod(floorMod(paramInt1, paramInt3) - floorMod(paramInt2, paramInt3), paramInt3);
  }
  
  // Last value reachable from paramInt1 in steps of paramInt3 without passing paramInt2.
  public static final int wrapToward(int paramInt1, int paramInt2, int paramInt3)
  {
    // wrapToward(0, 10, 3) gives 10 - 1 = 9. If the start is not below the end, the end is
    // returned unchanged.
    if (paramInt3 > 0)
    {
      if (paramInt1 < paramInt2) {
        paramInt2 -= stepDistance(paramInt2, paramInt1, paramInt3);
      }
      return paramInt2;
    }
    if (paramInt3 < 0)
    {
      if (paramInt1 > paramInt2) {
        // wrapToward(10, 0, -3) gives 0 + 1 = 1, the last value of the sequence 10, 7, 4, 1.
        paramInt2 += stepDistance(paramInt1, paramInt2, -paramInt3);
      }
      return paramInt2;
    }
    throw new IllegalArgumentException("Step is zero.");
  }
}
