/*
 * Holds a single integer constant named as an activity layout id.
 */
package app.resources2;

public final class ActivityLayoutId
{
  public final static int layoutId = 2130969427;
}
